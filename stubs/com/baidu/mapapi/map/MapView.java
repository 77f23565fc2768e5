// Stand-in for the map SDK's map view, a plain renderer: child 0 is the map surface (a plain colour, no tiles),
// child 1 the logo, child 2 the zoom controls. Markers, the my-location mark and the info window are child views
// placed by the projection; a tap on a marker calls the map's OnMarkerClickListener with its Marker.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	/** A child view shown above a map position (its bottom centre there), moved down by yOffset pixels. */
	private static final class Overlay {
		final View view;
		final LatLng position;
		final int yOffset;

		Overlay(View view, LatLng position, int yOffset) {
			this.view = view;
			this.position = position;
			this.yOffset = yOffset;
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View surface = new View(context);
		surface.setBackgroundColor(0xFFE8EFE0);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		TextView logo = new TextView(context);
		logo.setText("MAP");
		addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
		addView(new ZoomControls(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/** Rebuilds the overlay views from the map's state. */
	void update() {
		for (Overlay overlay : overlays) {
			removeView(overlay.view);
		}
		overlays.clear();
		for (final Marker marker : map.markers) {
			ImageView markerView = new ImageView(getContext());
			markerView.setImageBitmap(marker.icon());
			markerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (map.markerClickListener != null) {
						map.markerClickListener.onMarkerClick(marker);
					}
				}
			});
			addOverlay(markerView, marker.getPosition(), 0);
		}
		MyLocationData data = map.myLocationData;
		if (map.myLocationEnabled && data != null) {
			ImageView mark = new ImageView(getContext());
			if (map.configuration != null && map.configuration.customMarker != null) {
				mark.setImageBitmap(map.configuration.customMarker.bitmap);
			} else {
				Bitmap dot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
				dot.eraseColor(Color.BLUE);
				mark.setImageBitmap(dot);
			}
			addOverlay(mark, new LatLng(data.latitude, data.longitude), 0);
		}
		InfoWindow infoWindow = map.infoWindow;
		if (infoWindow != null) {
			if (infoWindow.view.getParent() != null) {
				((ViewGroup) infoWindow.view.getParent()).removeView(infoWindow.view);
			}
			addOverlay(infoWindow.view, infoWindow.position, infoWindow.yOffset);
		}
	}

	private void addOverlay(View view, LatLng position, int yOffset) {
		overlays.add(new Overlay(view, position, yOffset));
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Projection projection = map.getProjection();
		for (Overlay overlay : overlays) {
			Point point = projection.toScreenLocation(overlay.position);
			overlay.view.setX(point.x - overlay.view.getWidth() / 2f);
			overlay.view.setY(point.y - overlay.view.getHeight() + overlay.yOffset);
		}
	}
}
