/*
 * Answers taps on driver markers on a Baidu map. onMarkerClick finds the driver by the marker's
 * z-index and fills an info window with name, plate, phone, distance from mPosition and work
 * status, then shows it. It also keeps that window's phone TextView in a field. onClick, fired by
 * the window's call icon, registers the shared PhoneReceiver for phone-state and outgoing-call
 * broadcasts and opens the dialer with that number.
 */
package com.seldevo.findcar.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.receiver.PhoneReceiver;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class MarkerClickListener implements BaiduMap.OnMarkerClickListener,View.OnClickListener{
	private Context context;
	private List<UserInfoBean> userInfos;
	private LatLng mPosition;
	private BaiduMap mBaiduMap;

	/**
	 * Phone field of the most recently opened window; onClick reads the number from here, so the
	 * call goes to the last marker tapped.
	 */
	private TextView tv_infowindow_drivertel;

	/**
	 * Static, so one receiver instance is kept across listeners and clicks.
	 */
	public static PhoneReceiver mPhoneReceiver;

	public MarkerClickListener(List<UserInfoBean> userInfos, Context context,
			LatLng mPosition,BaiduMap mBaiduMap) {
		super();
		this.context = context;
		this.userInfos = userInfos;
		this.mPosition = mPosition;
		this.mBaiduMap = mBaiduMap;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Each marker's z-index must equal its driver's position in userInfos, or the wrong driver
		// is shown or the index falls out of range.
		UserInfoBean userInfo = userInfos.get(marker.getZIndex());
		LatLng markerPosition = marker.getPosition();
		View view = LayoutInflater.from(context).inflate(R.layout.infowindow,null);
		TextView tv_infowindow_drivername = (TextView) view.findViewById(R.id.tv_infowindow_drivername);
		TextView tv_infowindow_carno = (TextView) view.findViewById(R.id.tv_infowindow_carno);
		tv_infowindow_drivertel = (TextView) view.findViewById(R.id.tv_infowindow_drivertel);
		TextView tv_infowindow_distance = (TextView) view.findViewById(R.id.tv_infowindow_distance);
		TextView tv_infowindow_lizheng = (TextView) view.findViewById(R.id.tv_infowindow_lizheng);
		TextView tv_infowindow_lahuo = (TextView) view.findViewById(R.id.tv_infowindow_lahuo);
		ImageView iv_infowindow_call = (ImageView) view.findViewById(R.id.iv_infowindow_call);
		tv_infowindow_drivername.setText(userInfo.getUser_name());
		tv_infowindow_carno.setText("车牌号：" + userInfo.getUser_carNo());
		tv_infowindow_drivertel.setText(userInfo.getUser_phoneNo());
		// Distance in metres is cut, not rounded, to two decimals; from 1000 up it is divided by
		// 1000 and cut again. Example: 1234.5678 becomes 1234.56 and then 1.23千米, while 850.129
		// shows as 850.12米.
		double distance = DistanceUtil.getDistance(mPosition, markerPosition);
		BigDecimal decimal = new BigDecimal(distance);
		BigDecimal b_distance = decimal.setScale(2, RoundingMode.DOWN);
		if (distance >= 1000) {
			BigDecimal bigDecimal = new BigDecimal(b_distance.doubleValue() / 1000);
			BigDecimal distance_km = bigDecimal.setScale(2, RoundingMode.DOWN);
			tv_infowindow_distance.setText(distance_km + "千米");
		} else {
			tv_infowindow_distance.setText(b_distance + "米");
		}
		String user_work_status = userInfo.getUser_work_status(); // 获取司机的拉货或离整状态
		// "0" highlights the lizheng label in green, "1" highlights the lahuo label in red, and
		// any other value, null included, greys both.
		if ("0".equals(user_work_status)) {
			tv_infowindow_lizheng.setTextColor(Color.GREEN);
			tv_infowindow_lizheng.setBackgroundResource(R.drawable.bluebox);
			tv_infowindow_lahuo.setTextColor(0xffc0c0c0);
			tv_infowindow_lahuo.setBackgroundResource(R.drawable.bluebottom);
		} else if ("1".equals(user_work_status)) {
			tv_infowindow_lizheng.setTextColor(0xffc0c0c0);
			tv_infowindow_lizheng.setBackgroundResource(R.drawable.bluebottom);
			tv_infowindow_lahuo.setTextColor(Color.RED);
			tv_infowindow_lahuo.setBackgroundResource(R.drawable.redbottom);
		} else {
			tv_infowindow_lizheng.setTextColor(0xffc0c0c0);
			tv_infowindow_lizheng.setBackgroundResource(R.drawable.bluebottom);
			tv_infowindow_lahuo.setTextColor(0xffc0c0c0);
			tv_infowindow_lahuo.setBackgroundResource(R.drawable.bluebottom);
		}
		iv_infowindow_call.setOnClickListener(this);
		// The window is anchored at the marker and offset by -40 on the y axis.
		InfoWindow infoWindow = new InfoWindow(view, markerPosition, -40);
		mBaiduMap.showInfoWindow(infoWindow);
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_infowindow_call:
			if (mPhoneReceiver == null) {
				mPhoneReceiver = new PhoneReceiver();
			}
			IntentFilter filter = new IntentFilter(
					TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			context.registerReceiver(mPhoneReceiver, filter);
			String tel = tv_infowindow_drivertel.getText().toString();
			// 创建调用拨号界面的Intent
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// 拼接号码
			Uri data = Uri.parse("tel:" + tel);
			// ACTION_DIAL only fills in the dialer and does not place the call; context must be an
			// Activity for the casts below.
			intent.setData(data);
			// 打开拨号界面
			((Activity) context).startActivityForResult(intent, 0);
			((Activity) context).overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_left);

			break;
		}
	}

}
