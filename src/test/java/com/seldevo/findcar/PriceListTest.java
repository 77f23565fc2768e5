/*
 * Opens the passenger map, taps its price-list button and checks that PriceListActivity shows the
 * fares. Unlike the other screen tests it does not extend WithServer, so no server runs for it.
 */
package com.seldevo.findcar;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.PriceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the price list, from the passenger map's button. */
@RunWith(RobolectricTestRunner.class)
public class PriceListTest {

	@Test
	public void theMapsButtonShowsTheFares() throws Exception {
		Host host = new Host();
		host.open(new Intent(host.app, MainActivity.class)).findViewById(R.id.ll_main_pricelist).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof PriceListActivity, 2000));
		String text = ((TextView) host.top().findViewById(R.id.tv_priceList_remark)).getText().toString();
		// The shown text is the assertion message, so a failure prints what the screen displayed.
		assertTrue(text, text.startsWith("一.平谷城区范围内打车价格"));
		assertTrue(text, text.contains("2公里以内5元"));
	}
}
