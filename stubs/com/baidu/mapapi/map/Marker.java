// Stand-in for the map SDK's marker: one marker added to the stand-in map, shown as a child view of MapView.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.mapapi.model.LatLng;

public final class Marker {

	private final MarkerOptions options;

	Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public int getZIndex() {
		return options.zIndex;
	}

	Bitmap icon() {
		return options.icon.bitmap;
	}
}
