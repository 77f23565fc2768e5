// Stand-in for the map SDK's projection: linear, 360/(256*2^zoom) degrees a pixel around the map's centre.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

	private final MapView mapView;
	private final MapStatus status;

	Projection(MapView mapView, MapStatus status) {
		this.mapView = mapView;
		this.status = status;
	}

	private double degreesPerPixel() {
		return 360 / (256 * Math.pow(2, status.zoom));
	}

	public LatLng fromScreenLocation(Point point) {
		double d = degreesPerPixel();
		return new LatLng(status.target.latitude - (point.y - mapView.getHeight() / 2.0) * d,
				status.target.longitude + (point.x - mapView.getWidth() / 2.0) * d);
	}

	Point toScreenLocation(LatLng latLng) {
		double d = degreesPerPixel();
		return new Point((int) Math.round(mapView.getWidth() / 2.0 + (latLng.longitude - status.target.longitude) / d),
				(int) Math.round(mapView.getHeight() / 2.0 - (latLng.latitude - status.target.latitude) / d));
	}
}
