// Stand-in for the map SDK's my-location layer settings: mode and mark icon (null: a default dot); the stand-in
// mark shows no direction.
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL, FOLLOWING
	}

	final LocationMode locationMode;
	final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = mode;
		this.customMarker = customMarker;
	}
}
