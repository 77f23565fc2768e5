package com.seldevo.findcar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldevo.findcar.util.RequestUrl;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * 拨出电话时上传通话记录
 */
public class PhoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			StringRequest request = new StringRequest(Request.Method.POST, RequestUrl.UPLOADCALLLOGURL
					+ "?appUser.user_phoneNo=" + phoneNumber, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
				}
			});
			VolleyTool.getInstance(context).getmRequestQueue().add(request);
		}
	}
}
