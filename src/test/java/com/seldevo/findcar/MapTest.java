package com.seldevo.findcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.seldevo.findcar.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 3 and 13: the passenger map, a driver marker's info window and the call record. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends WithServer {

	static final double LAT = 40.14, LNG = 117.12;
	@BeforeClass
	public static void addDrivers() throws Exception {
		Host.driver("free01", "张师傅", "13911110001", "0", LAT + 0.001, LNG);
		Host.driver("busy01", "李师傅", "13911110002", "1", LAT, LNG + 0.001);
		Host.driver("far001", "王师傅", "13911110003", "0", LAT + 0.05, LNG);
	}

	/** Opens the passenger map and gives it a location fix at LAT, LNG. */
	static MainActivity openMapAt(Host host) throws Exception {
		MainActivity main = (MainActivity) host.open(new Intent(host.app, MainActivity.class));
		host.run(500);
		host.fix(LAT, LNG);
		return main;
	}

	static List<ImageView> markers(MapView map) {
		List<ImageView> markers = new ArrayList<>();
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i).hasOnClickListeners()) {
				markers.add((ImageView) map.getChildAt(i));
			}
		}
		return markers;
	}

	private static int centreColour(ImageView marker) {
		BitmapDrawable drawable = (BitmapDrawable) marker.getDrawable();
		return drawable.getBitmap().getPixel(drawable.getBitmap().getWidth() / 2, drawable.getBitmap().getHeight() / 2);
	}

	@Test
	public void aFixCentresTheMapAndTheDriversInViewShowInTheirColours() throws Exception {
		Host host = new Host();
		MainActivity main = openMapAt(host);
		MapView map = main.findViewById(R.id.bmapView);
		assertTrue(host.runUntil(() -> markers(map).size() == 2, 5000));
		assertTrue("zoom controls hidden", map.getChildAt(1) instanceof ZoomControls
				&& map.getChildAt(1).getVisibility() == View.GONE);
		LatLng centre = map.getMap().getProjection().fromScreenLocation(new Point(map.getWidth() / 2,
				map.getHeight() / 2));
		assertEquals(LAT, centre.latitude, 1e-9);
		assertEquals(LNG, centre.longitude, 1e-9);
		List<Integer> colours = new ArrayList<>();
		for (ImageView marker : markers(map)) {
			colours.add(centreColour(marker));
		}
		assertTrue(colours.toString(), colours.contains(Color.rgb(46, 160, 67)));
		assertTrue(colours.toString(), colours.contains(Color.rgb(211, 47, 47)));

		View refresh = main.findViewById(R.id.ll_main_refresh);
		refresh.performClick();
		assertFalse(refresh.isEnabled());
		assertNotNull(main.findViewById(R.id.iv_main_refresh).getAnimation());
		assertTrue(host.runUntil(refresh::isEnabled, 5000));
		assertEquals(null, main.findViewById(R.id.iv_main_refresh).getAnimation());
		assertEquals(2, markers(map).size());

		main.finish();
		host.run(100);
		assertFalse("the closed map stops asking for fixes", host.locating());
	}

	@Test
	public void aMarkerTapShowsTheDriverAndItsCallButtonDialsAndRecordsTheCall() throws Exception {
		Host host = new Host();
		MainActivity main = openMapAt(host);
		MapView map = main.findViewById(R.id.bmapView);
		assertTrue(host.runUntil(() -> markers(map).size() == 2, 5000));
		for (ImageView marker : markers(map)) {
			if (centreColour(marker) == Color.rgb(46, 160, 67)) {
				marker.performClick();
			}
		}
		View window = map.getChildAt(map.getChildCount() - 1);
		assertEquals("张师傅", text(window, R.id.tv_infowindow_drivername));
		assertEquals("车牌号：京A12345", text(window, R.id.tv_infowindow_carno));
		assertEquals("13911110001", text(window, R.id.tv_infowindow_drivertel));
		assertEquals("111.19米", text(window, R.id.tv_infowindow_distance));
		assertEquals(Color.GREEN, ((TextView) window.findViewById(R.id.tv_infowindow_lizheng)).getCurrentTextColor());

		window.findViewById(R.id.iv_infowindow_call).performClick();
		host.run(100);
		Intent dial = host.otherApps.get(host.otherApps.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13911110001", dial.getDataString());

		host.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER,
				"13911110001"));
		assertTrue(host.runUntil(() -> server.callRecords().contains("13911110001"), 5000));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
