package com.seldevo.findcar;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.seldevo.findcar.activity.PriceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceListTest {

	@Test
	public void showsTheFares() {
		PriceListActivity activity = Robolectric.setupActivity(PriceListActivity.class);
		String text = ((TextView) activity.findViewById(R.id.tv_priceList_remark)).getText().toString();
		assertTrue(text, text.startsWith("一.平谷城区范围内打车价格"));
		assertTrue(text, text.contains("2公里以内5元"));
	}
}
