/*
 * Shows the signed-in user's name, phone and plate number, and keeps them current from three
 * sources. These are the Parcelable passed in the host activity's Intent, a server fetch made on a
 * background thread with the user's session cookie, and broadcasts on ACTION_USERCENTERRECEIVER.
 * The fetch result travels as a Message to the handler, which parses the JSON and refreshes the
 * views. Logging out clears the userInfo preferences, resets SplashActivity.isLogin, opens
 * MainActivity and broadcasts actionIndex 0 to DriverMainActivity's receiver. The receiver
 * registered in onCreateView is unregistered in onDestroy, so the two must stay paired.
 */
package com.seldevo.findcar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.activity.DriverMainActivity;
import com.seldevo.findcar.activity.EditUserInfoActivity;
import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.SplashActivity;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;
import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment implements View.OnClickListener {

	/**
	 * Action that other components broadcast with a "userInfo" extra to push changed details into
	 * this screen.
	 */
	public static final String ACTION_USERCENTERRECEIVER = "com.seldevo.UserCenterReceiver";
	private static UserCenterFragment mUserCenterFragment = null;
	private UserCenterReceiver mUserCenterReceiver;

	private UserInfoBean userInfo;
	private SharedPreferences mSharedPreferences;

	private ImageView iv_usercenter_back;
	private ImageView iv_usercenter_edit;
	private TextView tv_usercenter_nickname;
	private TextView tv_usercenter_tel;
	private TextView tv_usercenter_carno;
	private LinearLayout ll_usercenter_logout;

	public static UserCenterFragment newInstance() {
		if (mUserCenterFragment != null) {
			return mUserCenterFragment;
		} else {
			return new UserCenterFragment();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 从Activity的Intent中取出用户信息
		userInfo = getActivity().getIntent().getParcelableExtra("userInfo");

		View view = inflater.inflate(R.layout.fragment_usercenter, container,
				false);

		// initView dereferences userInfo, so it has to be loaded from the Intent before this call.
		initView(view);

		// Runs the blocking HTTP call off the main thread; userInfo is already set, so its session
		// id is available for the cookie.
		new Thread() {

			@Override
			public void run() {
				requestUserInfo("http://www.findcar.example/ride/ride/site/getUserInfo.action", 0);
			}
		}.start();

		mUserCenterReceiver = new UserCenterReceiver();
		IntentFilter filter = new IntentFilter(ACTION_USERCENTERRECEIVER);
		// Registered against the host activity rather than the fragment, and removed again in
		// onDestroy.
		getActivity().registerReceiver(mUserCenterReceiver, filter);
		return view;
	}

	private void initView(View view) {

		mSharedPreferences = getActivity().getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		tv_usercenter_nickname = (TextView) view
				.findViewById(R.id.tv_usercenter_nickname);
		tv_usercenter_tel = (TextView) view
				.findViewById(R.id.tv_usercenter_tel);
		tv_usercenter_carno = (TextView) view
				.findViewById(R.id.tv_usercenter_carno);
		iv_usercenter_edit = (ImageView) view
				.findViewById(R.id.iv_usercenter_edit);
		iv_usercenter_back = (ImageView) view
				.findViewById(R.id.iv_usercenter_back);
		ll_usercenter_logout = (LinearLayout) view
				.findViewById(R.id.ll_usercenter_logout);

		ll_usercenter_logout.setOnClickListener(this);
		iv_usercenter_edit.setOnClickListener(this);
		iv_usercenter_back.setOnClickListener(this);

		tv_usercenter_nickname.setText(userInfo.getUser_name());
		tv_usercenter_tel.setText(userInfo.getUser_phoneNo());
		tv_usercenter_carno.setText(userInfo.getUser_carNo());

	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 接收子线程传来的消息后,更新显示的用户信息
			try {
				// Turns the body's characters back into ISO-8859-1 bytes and reads them as UTF-8.
				// This recovers multi-byte text when EntityUtils decoded the response as Latin-1.
				String jsonStr = new String(msg.obj.toString().getBytes(
						"ISO-8859-1"), "Utf-8");
				JSONObject jsonObj = new JSONObject(jsonStr);
				switch (msg.what) {
				case 0:
					// Only a statusCode of success updates the screen; the msg field holds the
					// user object as a JSON string, which Gson maps to UserInfoBean. Any parse
					// error is printed, and the old values stay.
					if ("success".equalsIgnoreCase(jsonObj.getString("statusCode"))) {
						Gson gson = new Gson();
						userInfo = gson.fromJson(
								jsonObj.getString("msg"), UserInfoBean.class);
						tv_usercenter_nickname.setText(userInfo.getUser_name());
						tv_usercenter_tel.setText(userInfo.getUser_phoneNo());
						tv_usercenter_carno.setText(userInfo.getUser_carNo());

					}
					break;

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_usercenter_back:
			FragmentUtil.finish(getActivity());
			break;
		case R.id.iv_usercenter_edit:
			Intent intent = new Intent();
			intent.setClass(getActivity(), EditUserInfoActivity.class);
			// Passes the current userInfo, which may already have been replaced by the server
			// fetch or a broadcast.
			intent.putExtra("userInfo", userInfo);
			intent.putExtra("fragmentIndex", FragmentIndex.INDEX_EDITUSERINFOFRAGMENT);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.ll_usercenter_logout:
			logout();
			break;

		default:
			break;
		}

	}

	/**
	 * Variant used from this screen: it edits the preferences opened in initView and, after
	 * broadcasting, finishes the host activity.
	 */
	private void logout() {
		SplashActivity.isLogin = false;
		// 清除用户信息
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.clear();
		edit.apply();

		Intent intent = new Intent();
		intent.setClass(getActivity(), MainActivity.class);
		startActivity(intent);

		// 发广播通知主界面变化
		Intent receiver = new Intent();
		receiver.setAction(DriverMainActivity.ACTION_DRIVERMAINRECEIVER);
		receiver.putExtra("actionIndex", 0);
		getActivity().sendBroadcast(receiver);

		FragmentUtil.finish(getActivity());
	}
	
	/**
	 * Same sequence from any Context, for callers without this fragment's views; it finishes
	 * nothing, leaving that to the caller.
	 */
	public void logout(Context context) {
		SplashActivity.isLogin = false;
		// 清除用户信息
		SharedPreferences sf = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sf.edit();
		edit.clear();
		edit.apply();

		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		context.startActivity(intent);

		// 发广播通知主界面变化
		Intent receiver = new Intent();
		receiver.setAction(DriverMainActivity.ACTION_DRIVERMAINRECEIVER);
		receiver.putExtra("actionIndex", 0);
		context.sendBroadcast(receiver);
	}

	/**
	 * Synchronous POST with the session id sent as the JSESSIONID cookie. Only a 200 reply is
	 * forwarded, as a Message whose what is the given code and whose obj is the body text. Non-200
	 * replies and exceptions send nothing, so the screen keeps its current values.
	 */
	private void requestUserInfo(String path, int what) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(path);
			request.setHeader("Cookie", "JSESSIONID=" + userInfo.getSessionId());
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = response.getEntity();
				String httpResult = EntityUtils.toString(httpEntity);
				Message msg = new Message();
				msg.what = what;
				msg.obj = httpResult;
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView; the receiver is registered once per view
		// creation.
		getActivity().unregisterReceiver(mUserCenterReceiver);
	}

	class UserCenterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_USERCENTERRECEIVER.equalsIgnoreCase(intent.getAction())) {
				// Replaces userInfo with the broadcast's copy, so a later edit or logout starts
				// from it.
				userInfo = intent.getParcelableExtra("userInfo");
				tv_usercenter_nickname.setText(userInfo.getUser_name());
				tv_usercenter_tel.setText(userInfo.getUser_phoneNo());
				tv_usercenter_carno.setText(userInfo.getUser_carNo());
			}
		}

	}

}
