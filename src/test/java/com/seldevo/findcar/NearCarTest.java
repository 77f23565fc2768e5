/*
 * Checks the nearby-cars list against the server. Drivers are added once per class at set
 * distances, and the list screen is reached in two ways: from the map's bottom bar once the
 * markers are drawn, or directly with an intent that carries a map area and a position. One test
 * checks the row count and order and dials a row. One reads the distance texts and status colours.
 * One checks the empty list.
 */
package com.seldevo.findcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.OptionsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the nearby cars list. */
@RunWith(RobolectricTestRunner.class)
public class NearCarTest extends WithServer {

	/**
	 * OTHER_LAT puts the three rule drivers in a group of their own, which listFor(host,
	 * OTHER_LAT) reads apart from the eleven near drivers.
	 */
	private static final double LAT = MapTest.LAT, LNG = MapTest.LNG, OTHER_LAT = 41;
	@BeforeClass
	public static void addDrivers() throws Exception {
		// Adds eleven drivers from k = 11 down to 1, each 0.0002 degrees of latitude (about 22 m)
		// further north. near1 is nearest and near11 furthest, so the order of a distance-sorted
		// list differs from the order of adding. Even k gets status "1" and odd k gets "0". The
		// phones run from 13922220011 for k = 1 to 13922220021 for k = 11.
		for (int k = 11; k >= 1; k--) {
			Host.driver("near" + k, "司机" + k, "139222200" + (10 + k), k % 2 == 0 ? "1" : "0", LAT + k * 0.0002, LNG);
		}
		// At about 111.19 km per degree, 甲 at 0.001 north, 乙 at 0.01 north and 丙 at 0.02 south lie
		// 111.19 m, 1.11 km and 2.22 km from OTHER_LAT. These are the distances the rows test
		// expects, in that order, with statuses 0, 1 and 2.
		Host.driver("rule1", "甲", "13933330001", "0", OTHER_LAT + 0.001, LNG);
		Host.driver("rule2", "乙", "13933330002", "1", OTHER_LAT + 0.01, LNG);
		Host.driver("rule3", "丙", "13933330003", "2", OTHER_LAT - 0.02, LNG);
	}

	@Test
	public void listsTheTenNearestDriversOfTheMapAreaAndDialsARow() throws Exception {
		Host host = new Host();
		MainActivity main = MapTest.openMapAt(host);
		MapView map = main.findViewById(R.id.bmapView);
		// All eleven near drivers must be drawn as markers before the bottom bar is tapped; the
		// assertion fails if that takes more than 5000 ms.
		assertTrue(host.runUntil(() -> MapTest.markers(map).size() == 11, 5000));
		main.findViewById(R.id.ll_main_bottom).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity, 5000));
		// The map screen hands its area on as "ken": south-west latitude and longitude, then
		// north-east latitude and longitude. listFor builds its area in the same order.
		double[] ken = host.top().getIntent().getDoubleArrayExtra("ken");
		assertTrue("south-west corner, then north-east", ken[0] < ken[2] && ken[1] < ken[3]);
		ListView list = host.top().findViewById(R.id.lv_naercar_list);
		assertTrue(host.runUntil(() -> list.getAdapter() != null, 5000));
		// Eleven drivers lie in the area but only ten rows are listed, near1 to near10 in
		// increasing distance; near11, the furthest, is left out.
		assertEquals(10, list.getAdapter().getCount());
		for (int k = 1; k <= 10; k++) {
			View row = list.getAdapter().getView(k - 1, null, list);
			assertEquals("司机" + k, MapTest.text(row, R.id.tv_nearcar_nickname));
		}
		// The first row is near1, so its phone button must send a dial intent for 13922220011.
		// host.run(100) lets the click finish before the last intent in host.otherApps is read.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_nearcar_telbutton).performClick();
		host.run(100);
		assertEquals("tel:13922220011", host.otherApps.get(host.otherApps.size() - 1).getDataString());
	}

	/**
	 * Opens OptionsActivity straight on fragment 4 with a 0.1-degree square centred on lat and
	 * LNG, and with currPosition at that centre. It then waits up to 5000 ms for the list's
	 * adapter. The expected distances below are measured from that centre.
	 */
	private static ListView listFor(Host host, double lat) throws Exception {
		Intent intent = new Intent(host.app, OptionsActivity.class).putExtra("fragmentIndex", 4)
				.putExtra("ken", new double[] { lat - 0.05, LNG - 0.05, lat + 0.05, LNG + 0.05 })
				.putExtra("currPosition", new double[] { lat, LNG });
		ListView list = host.open(intent).findViewById(R.id.lv_naercar_list);
		assertTrue(host.runUntil(() -> list.getAdapter() != null, 5000));
		return list;
	}

	@Test
	public void rowsShowTheDistanceInMetresOrKilometresAndTheStatusColours() throws Exception {
		Host host = new Host();
		ListView list = listFor(host, OTHER_LAT);
		// Rows come in distance order, so rows 0, 1 and 2 are 甲, 乙 and 丙.
		View free = list.getAdapter().getView(0, null, list);
		View busy = list.getAdapter().getView(1, null, list);
		View other = list.getAdapter().getView(2, null, list);
		// Under 1000 m the distance is shown in 米 with two decimals; 1111.95 m and above switch to
		// 千米, giving 1.11.
		assertEquals("111.19米", MapTest.text(free, R.id.tv_nearca_distance));
		assertEquals("1.11千米", MapTest.text(busy, R.id.tv_nearca_distance));
		assertEquals("2.22千米", MapTest.text(other, R.id.tv_nearca_distance));
		// Status 0 colours the first label Color.GREEN and status 1 colours the second Color.RED;
		// every other label, including both labels for status 2, stays 0xffc0c0c0.
		int[][] expected = { { Color.GREEN, 0xffc0c0c0 }, { 0xffc0c0c0, Color.RED }, { 0xffc0c0c0, 0xffc0c0c0 } };
		View[] rows = { free, busy, other };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], ((TextView) rows[i].findViewById(R.id.tv_nearcar_lizheng)).getCurrentTextColor());
			assertEquals(expected[i][1], ((TextView) rows[i].findViewById(R.id.tv_nearcar_lahuo)).getCurrentTextColor());
		}
	}

	@Test
	public void withNoDriversTheListShowsTheNoDriversPicture() throws Exception {
		Host host = new Host();
		// At latitude 0 the area holds none of the drivers added above, so the adapter is empty
		// and the list's background must be a bitmap, not a colour.
		ListView list = listFor(host, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(list.getBackground() instanceof BitmapDrawable);
	}
}
