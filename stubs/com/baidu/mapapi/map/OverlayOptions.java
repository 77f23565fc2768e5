// Stand-in for the map SDK's overlay description; markers are the only overlays of the stand-in map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
