// Stand-in for the map SDK's map controller: keeps the centre, zoom, markers, info window, my-location data and
// configuration of the stand-in map, and has its MapView show them. No tiles are drawn.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnMapStatusChangeListener statusChangeListener;
	OnMarkerClickListener markerClickListener;
	MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindow infoWindow;
	boolean myLocationEnabled;
	MyLocationConfiguration configuration;
	MyLocationData myLocationData;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		mapView.update();
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		this.configuration = configuration;
		mapView.update();
	}

	/** Moves the my-location mark; in FOLLOWING mode the map centres on it too. */
	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		if (configuration != null && configuration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
			animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(data.latitude, data.longitude)));
		} else {
			mapView.update();
		}
	}

	/** Applies the update at once, then reports start, change and finish on the main thread. */
	public void animateMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
		mapView.update();
		final MapStatus newStatus = status;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = statusChangeListener;
				if (listener != null) {
					listener.onMapStatusChangeStart(newStatus);
					listener.onMapStatusChange(newStatus);
					listener.onMapStatusChangeFinish(newStatus);
				}
			}
		});
	}

	public Projection getProjection() {
		return new Projection(mapView, status);
	}

	/** Removes every marker and the info window. */
	public void clear() {
		markers.clear();
		infoWindow = null;
		mapView.update();
	}

	public Marker addOverlay(OverlayOptions options) {
		// Any OverlayOptions other than MarkerOptions throws ClassCastException here, unlike the
		// real SDK, which also adds polylines, circles and text overlays.
		Marker marker = new Marker((MarkerOptions) options);
		markers.add(marker);
		mapView.update();
		return marker;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
		mapView.update();
	}
}
