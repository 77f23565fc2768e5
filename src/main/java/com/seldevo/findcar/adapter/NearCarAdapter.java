/*
 * Feeds a list of nearby drivers into an AdapterView, one row per UserInfoBean, using the
 * constructor's fixed current position to show each driver's straight-line distance. getView
 * recycles row views through a ViewHolder kept in the view tag. It fills in name, plate, phone,
 * distance and two status labels, and gives each row's phone button a CallButtonClickListener
 * bound to that row's position. A click registers the shared PhoneReceiver for call-state
 * broadcasts and then opens the system dialer, so the context passed in must be an Activity.
 */
package com.seldevo.findcar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.receiver.PhoneReceiver;
import com.seldevo.findcar.util.MarkerClickListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class NearCarAdapter extends BaseAdapter {

	private List<UserInfoBean> userInfos;
	private Context context;
	private LayoutInflater inflater;
	private LatLng currentPosition;
	/**
	 * currentPosition is fixed here and used for every row's distance; the list is kept by
	 * reference, so changes made to it appear after notifyDataSetChanged.
	 */
	public NearCarAdapter(Context context, List<UserInfoBean> userInfos,
			LatLng currentPosition) {
		super();
		this.userInfos = userInfos;
		this.context = context;
		this.currentPosition = currentPosition;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view requests no rows and getItem and getView are
		// not reached with it.
		return userInfos != null ? userInfos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return userInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Inflation and the seven findViewById lookups happen only for a fresh row; recycled rows
		// reuse the holder from their tag, so every field set below must be set on each call or
		// values from another row remain.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_nearcar, null);
			vh = new ViewHolder();
			vh.tv_nearcar_nickname = (TextView) convertView
					.findViewById(R.id.tv_nearcar_nickname);
			vh.tv_nearcar_carno = (TextView) convertView
					.findViewById(R.id.tv_nearcar_carno);
			vh.tv_nearcar_lizheng = (TextView) convertView
					.findViewById(R.id.tv_nearcar_lizheng);
			vh.tv_nearcar_lahuo = (TextView) convertView
					.findViewById(R.id.tv_nearcar_lahuo);
			vh.tv_nearcar_tel = (TextView) convertView
					.findViewById(R.id.tv_nearcar_tel);
			vh.tv_nearca_distance = (TextView) convertView
					.findViewById(R.id.tv_nearca_distance);
			vh.iv_nearcar_telbutton = (ImageView) convertView
					.findViewById(R.id.iv_nearcar_telbutton);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		UserInfoBean userInfo = userInfos.get(position);
		vh.tv_nearcar_nickname.setText(userInfo.getUser_name());
		vh.tv_nearcar_carno.setText("车牌号：" + userInfo.getUser_carNo());
		vh.tv_nearcar_tel.setText(userInfo.getUser_phoneNo());
		// A new listener is attached on each bind so that a recycled button dials the row now
		// shown, not the one it was first built for.
		vh.iv_nearcar_telbutton.setOnClickListener(new CallButtonClickListener(position));

		
		//计算距离
		double distance = DistanceUtil.getDistance(currentPosition, new LatLng(Double
				.parseDouble(userInfo.getUser_latitude()), Double.parseDouble(userInfo
						.getUser_longitude())));	
		// 保留两位小数
		BigDecimal decimal = new BigDecimal(distance);
		// RoundingMode.DOWN truncates rather than rounds, so 1234.567 m becomes 1234.56.
		BigDecimal b_distance = decimal.setScale(2, RoundingMode.DOWN);
		// The unit choice tests the raw distance, so 999.999 m shows as 999.99 米; above that, the
		// truncated metres are divided and truncated again: 1234.56 / 1000 = 1.23456, shown as
		// 1.23 千米.
		if(distance>=1000){
			BigDecimal bigDecimal = new BigDecimal(b_distance.doubleValue()/1000);
			BigDecimal distance_km = bigDecimal.setScale(2, RoundingMode.DOWN);
			vh.tv_nearca_distance.setText(distance_km + "千米");
		}else{
			vh.tv_nearca_distance.setText(b_distance + "米");
		}
		
		// Status "0" highlights the first label (green text, bluebox) and "1" the second (red
		// text, redbottom). Any other value, null included, greys both with 0xffc0c0c0. Each
		// branch sets all four properties so recycled rows carry no leftover styling.
		String user_work_status = userInfo.getUser_work_status();
		if ("0".equals(user_work_status)) {
			vh.tv_nearcar_lizheng.setTextColor(Color.GREEN);
			vh.tv_nearcar_lizheng.setBackgroundResource(R.drawable.bluebox);
			vh.tv_nearcar_lahuo.setTextColor(0xffc0c0c0);
			vh.tv_nearcar_lahuo.setBackgroundResource(R.drawable.bluebottom);
		} else if ("1".equals(user_work_status)) {
			vh.tv_nearcar_lizheng.setTextColor(0xffc0c0c0);
			vh.tv_nearcar_lizheng.setBackgroundResource(R.drawable.bluebottom);
			vh.tv_nearcar_lahuo.setTextColor(Color.RED);
			vh.tv_nearcar_lahuo.setBackgroundResource(R.drawable.redbottom);
		} else {
			vh.tv_nearcar_lizheng.setTextColor(0xffc0c0c0);
			vh.tv_nearcar_lizheng.setBackgroundResource(R.drawable.bluebottom);
			vh.tv_nearcar_lahuo.setTextColor(0xffc0c0c0);
			vh.tv_nearcar_lahuo.setBackgroundResource(R.drawable.bluebottom);
		}
		return convertView;
	}

	// 点击拨打电话的按钮之后
	class CallButtonClickListener implements View.OnClickListener {
		/**
		 * Row index captured at bind time; it is looked up in userInfos only when the button is
		 * clicked.
		 */
		private int position;
		
		public CallButtonClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// 注册监听电话状态
			if (MarkerClickListener.mPhoneReceiver == null) {
				// The receiver is a static field of MarkerClickListener, created once and shared
				// with any other code that registers it.
				MarkerClickListener.mPhoneReceiver = new PhoneReceiver();
			}
			final IntentFilter filter = new IntentFilter(
					TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			// Registers for phone-state changes and new outgoing calls before the dialer opens, so
			// the receiver is listening when the call starts; each click registers again.
			context.registerReceiver(
					MarkerClickListener.mPhoneReceiver, filter); // 注册广播接收	
						
			UserInfoBean userInfo = userInfos.get(position);

			// 拨打电话
			String mobileNo = userInfo.getUser_phoneNo();
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// press call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + mobileNo));

			// 开启系统拨号器
			((Activity) context).startActivityForResult(intent, 0); 
			((Activity) context).overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			
		}
		
	}
	

	/**
	 * Caches a row's child views in the row's tag so findViewById runs once per inflated row.
	 */
	class ViewHolder {
		TextView tv_nearcar_nickname;
		TextView tv_nearcar_carno;
		TextView tv_nearcar_lizheng;
		TextView tv_nearcar_lahuo;
		TextView tv_nearcar_tel;
		TextView tv_nearca_distance;
		ImageView iv_nearcar_telbutton;
	}

}
