/*
 * Runs the map screen, which shows the device position on a Baidu map and car markers for drivers
 * inside the visible area. Location fixes reach MyLocationListener, which stores latitude and
 * longitude and updates the location layer. When the map stops moving, or the refresh button is
 * pressed, getKen turns the view corners into bound fields and requestDriver sends them to the
 * server. onResponse decodes the reply into UserInfoBean objects and initOverlay redraws the
 * markers. The bounds and the position are also passed to OptionsActivity, and broadcasts connect
 * this screen with the splash, options and register screens.
 */
package com.seldevo.findcar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.seldevo.findcar.R;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;
import com.seldevo.findcar.util.MarkerClickListener;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		Response.Listener<JSONObject>, Response.ErrorListener,
		BaiduMap.OnMapStatusChangeListener {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	// 定位相关
	private MyLocationListener mBDLocationListener = new MyLocationListener();// 定位监听器
	private MyLocationConfiguration.LocationMode mLocationMode = null;// 设置定位类型
	/**
	 * Cleared on the first fix, so the camera is centred on the user only once.
	 */
	private boolean isFirstLoc = true;
	private LocationClient mLocationClient;// 创建定位付注册监听类
	private MyLocationData locData;// 定义坐标
	private MyLocationConfiguration configuration;

	private LinearLayout ll_main_login;
	private LinearLayout ll_main_bottom;
	private ImageView iv_main_location;
	private ImageView iv_main_options;
	private ImageView iv_main_refresh;
	private LinearLayout ll_main_refresh;
	private LinearLayout ll_main_pricelist;
	/**
	 * Zoom-to-17 update built in initMap and replayed by the location button.
	 */
	private MapStatusUpdate update;

	private RequestQueue mRequestQueue;

	/**
	 * South-west and north-east corners of the visible map. getKen writes them, and requestDriver
	 * and the near-car click read them. They stay 0 until getKen first runs.
	 */
	private double nelat;
	private double nelng;
	private double swlat;
	private double swlng;
	/**
	 * Last device position from MyLocationListener, 0 until the first fix arrives.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;
	private MainReceiver mMainReceiver;
	public static final String ACTION_MAINRECEIVER = "com.seldevo.MainReceiver";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu map SDK has to be initialised before setContentView inflates the MapView from
		// the layout.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_main);
		// Shared Volley queue. Requests added to it are tagged so that onDestroy can cancel them.
		mRequestQueue = VolleyTool.getInstance(this).getmRequestQueue();
		initView();
		initMap();
		hideZoom();

		// 通知启动页广播接收者
		Intent intent = new Intent(SplashActivity.ACTION_SPLASHRECEIVER);
		sendBroadcast(intent);
	}

	private void initView() {
		this.mMainReceiver = new MainReceiver();
		IntentFilter actions = new IntentFilter(ACTION_MAINRECEIVER);
		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregisterReceiver throws for a receiver that was never registered.
		registerReceiver(this.mMainReceiver, actions);

		ll_main_bottom = (LinearLayout) findViewById(R.id.ll_main_bottom);
		ll_main_login = (LinearLayout) findViewById(R.id.ll_main_login);
		iv_main_location = (ImageView) findViewById(R.id.iv_main_location);
		iv_main_options = (ImageView) findViewById(R.id.iv_main_options);
		ll_main_refresh = (LinearLayout) findViewById(R.id.ll_main_refresh);
		iv_main_refresh = (ImageView) findViewById(R.id.iv_main_refresh);
		ll_main_pricelist = (LinearLayout) findViewById(R.id.ll_main_pricelist);
		ll_main_login.setOnClickListener(this);
		ll_main_bottom.setOnClickListener(this);
		iv_main_location.setOnClickListener(this);
		iv_main_options.setOnClickListener(this);
		ll_main_refresh.setOnClickListener(this);
		ll_main_pricelist.setOnClickListener(this);
	}

	private void initMap() {
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// Removes the map view's child at index 1. hideZoom later finds the zoom control by its
		// type, not by its index.
		mMapView.removeViewAt(1);
		mBaiduMap.setOnMapStatusChangeListener(this);

		mLocationClient = new LocationClient(getApplicationContext());
		// Fixes go to MyLocationListener. The listener is removed and the client stopped in
		// onDestroy.
		mLocationClient.registerLocationListener(mBDLocationListener);
		mBaiduMap.setMyLocationEnabled(true);

		mLocationMode = MyLocationConfiguration.LocationMode.NORMAL;
		configuration = new MyLocationConfiguration(mLocationMode, true, null);
		mBaiduMap.setMyLocationConfigeration(configuration);

		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix about every 1000 ms, so onReceiveLocation runs roughly once a second
		// while the client is started.
		option.setScanSpan(1000);
		mLocationClient.setLocOption(option);
		mLocationClient.start();

		update = MapStatusUpdateFactory.zoomTo(17f);
		mBaiduMap.animateMapStatus(update);
	}

	private void hideZoom() {
		// Finds the first ZoomControls child of the map view and hides it with GONE, so it also
		// takes no layout space.
		int childCount = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < childCount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationEnabled(false);
		}
		// Teardown reverses the setup. The listener and client go first, then every queued request
		// carrying this class's tag (set in requestDriver), then the map view, and last the
		// receiver from initView.
		mLocationClient.unRegisterLocationListener(mBDLocationListener);
		mLocationClient.stop();
		mRequestQueue.cancelAll(MainActivity.class.getSimpleName());
		mMapView.onDestroy();
		unregisterReceiver(this.mMainReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	/**
	 * 请求可见区域内的司机
	 */
	private void requestDriver() {
		// Volley sends a GET, since the body is null, with the four bounds from getKen as query
		// parameters. This activity handles both the reply and the error.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				"http://service.example/ride/ride/site/sitePostForDrivers.action?"
						+ "&swlng=" + swlng + "&swlat=" + swlat + "&nelng="
						+ nelng + "&nelat=" + nelat, null, this, this);
		// The tag lets onDestroy cancel every pending driver request with one cancelAll call.
		jsonObjectRequest.setTag(MainActivity.class.getSimpleName());
		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * 获得地图左下角右上角
	 */
	private void getKen() {

		// Converts two screen corners to map coordinates: (0, height) is the bottom-left, or
		// south-west, corner and (width, 0) is the top-right, or north-east, corner. For a 1080 by
		// 1920 view the points are (0, 1920) and (1080, 0). Before layout both width and height
		// are 0, so both corners become the top-left point.
		Projection projection = mBaiduMap.getProjection();
		Point point = new Point();
		point.x = 0;
		point.y = mMapView.getHeight();
		LatLng leftDown = projection.fromScreenLocation(point);
		swlat = leftDown.latitude;
		swlng = leftDown.longitude;
		point.x = mMapView.getWidth();
		point.y = 0;
		LatLng rightUp = projection.fromScreenLocation(point);
		nelat = rightUp.latitude;
		nelng = rightUp.longitude;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 选项
		case R.id.iv_main_options:
			startActivity(OptionsActivity.class, FragmentIndex.INDEX_OPTIONSFRAGMENT);
			break;
		// 附近车辆
		case R.id.ll_main_bottom:
			Intent nearCar = new Intent();
			nearCar.setClass(MainActivity.this, OptionsActivity.class);
			nearCar.putExtra("fragmentIndex", FragmentIndex.INDEX_NEARCARFRAGMENT);
			// Packed as swlat, swlng, nelat, nelng and as latitude, longitude. Whoever reads these
			// extras has to use the same order.
			nearCar.putExtra("ken", new double[] { swlat, swlng, nelat, nelng });
			nearCar.putExtra("currPosition", new double[] { latitude,
					longitude });
			startActivity(nearCar);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		// 价格表
		case R.id.ll_main_pricelist:
			startActivity(new Intent(MainActivity.this, PriceListActivity.class));
			break;
		// 登录
		case R.id.ll_main_login:
			startActivity(LoginActivity.class, FragmentIndex.INDEX_LOGINFRAGMENT);
			break;
		// 定位
		case R.id.iv_main_location:
			// FOLLOWING makes the location layer track the position, and then the stored zoom-17
			// update is animated. The next fix in MyLocationListener sets NORMAL again.
			mLocationMode = MyLocationConfiguration.LocationMode.FOLLOWING;
			mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
					mLocationMode, true, null));
			mBaiduMap.animateMapStatus(update);
			break;
		// 刷新
		case R.id.ll_main_refresh:
			// The button stays disabled, and the icon keeps spinning, until onResponse or
			// onErrorResponse enables it again, so it can't be tapped while a refresh is pending.
			ll_main_refresh.setEnabled(false);
			Animation animation = AnimationUtils.loadAnimation(
					MainActivity.this, R.anim.rotate);
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			iv_main_refresh.startAnimation(animation);
			 // A background thread waits 1000 ms and then reads the current bounds and queues the
			 // driver request.
			 new Thread() {
			 public void run() {
				 try {
				 Thread.sleep(1000);
				 getKen();
				 requestDriver();
				 } catch (InterruptedException e) {
				 e.printStackTrace();
				 }
			 }
			 }.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Overload that launches cls with the "fragmentIndex" extra that the target's addFragment
	 * switches on, then plays the slide-in-from-right transition.
	 */
	private void startActivity(Class<?> cls, int fragmentIndex) {
		Intent intent = new Intent(MainActivity.this, cls);
		intent.putExtra("fragmentIndex", fragmentIndex);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void initOverlay(List<UserInfoBean> userInfos) {
		// 清除之前的图标
		mBaiduMap.clear();
		// 车图标
		View view = LayoutInflater.from(MainActivity.this).inflate(
				R.layout.marker_driver, null);
		// One inflated view serves as the icon for all markers. fromView makes a bitmap of it for
		// each marker, so setting the image before each snapshot gives each driver its own colour.
		ImageView iv_marker_driver = (ImageView) view
				.findViewById(R.id.iv_marker_driver);
		// 添加新覆盖物
		for (int i = 0; i < userInfos.size(); i++) {
			UserInfoBean userInfo = userInfos.get(i);

			// Work status "0" gets the green car. Any other value, including null, gets the red
			// one.
			if ("0".equals(userInfo.getUser_work_status())) {
				iv_marker_driver.setImageResource(R.drawable.greencar);
			} else {
				iv_marker_driver.setImageResource(R.drawable.redcar);
			}

			// Coordinates arrive as strings. A value that is not a number makes parseDouble throw,
			// which ends the loop and is caught in onResponse after clear has already run.
			LatLng position = new LatLng(Double.parseDouble(userInfo
					.getUser_latitude()), Double.parseDouble(userInfo
					.getUser_longitude()));
			OverlayOptions oo = new MarkerOptions().position(position)
					.icon(BitmapDescriptorFactory.fromView(view)).zIndex(i);
			mBaiduMap.addOverlay(oo);

			// Each pass replaces the click listener. The one left is built with the full list, the
			// device position at that moment and the map.
			mBaiduMap
					.setOnMarkerClickListener(new MarkerClickListener(
							userInfos, MainActivity.this, new LatLng(latitude,
									longitude), mBaiduMap));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Press twice to exit. A press more than 2000 ms after the last toast shows the toast and
		// records the time, and a press within 2000 ms finishes. With a toast at t = 10000, a
		// press at 11500 (gap 1500) finishes, while one at 12500 (gap 2500) shows the toast again.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only actionIndex 0 acts. A missing extra gives -1 and is ignored.
			int actionIndex = intent.getIntExtra(
					"actionIndex", -1);
			switch (actionIndex) {
			// 退出
			case 0:
				// Case 0 turns off the location layer and hands this activity to
				// FragmentUtil.finish. It then broadcasts the OptionsActivity and RegisterActivity
				// receiver actions, and OptionsReceiver answers by passing its own activity to
				// FragmentUtil.finish.
				mBaiduMap.setMyLocationEnabled(false);
				FragmentUtil.finish(MainActivity.this);
				Intent optionsReceiver = new Intent();
				optionsReceiver
						.setAction(OptionsActivity.ACTION_OPTIONSRECEIVER);
				sendBroadcast(optionsReceiver);
				Intent registerReceiver = new Intent();
				registerReceiver
						.setAction(RegisterActivity.ACTION_REGISTERRECEIVER);
				sendBroadcast(registerReceiver);
				break;
			default:
				break;
			}
		}

	}

	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is dropped, as is any fix that arrives while mMapView is null.
			if (location == null || mMapView == null) {
				return;
			}
			try {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// Heading is fixed at 0, and the fix's radius sets the accuracy shown.
				locData = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(0)
						.latitude(latitude).longitude(longitude).build();
				mBaiduMap.setMyLocationData(locData);

				// Every fix sets NORMAL again, so the FOLLOWING mode chosen by the location button
				// lasts only until the next fix, about a second later.
				mLocationMode = MyLocationConfiguration.LocationMode.NORMAL;
				mBaiduMap
						.setMyLocationConfigeration(new MyLocationConfiguration(
								mLocationMode, true, null));
				// Only the first fix moves the camera to the position. Later fixes update the
				// marker without recentring.
				if (isFirstLoc) {
					isFirstLoc = false;
					LatLng ll = new LatLng(location.getLatitude(),
							location.getLongitude());
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.animateMapStatus(u);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
		// On failure the refresh icon's animation is cleared and the button enabled again. Markers
		// already on the map are left as they are.
		iv_main_refresh.setAnimation(null);
		ll_main_refresh.setEnabled(true);
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			// The button is restored before any parsing, so it comes back even if the parsing
			// below fails.
			iv_main_refresh.setAnimation(null);
			ll_main_refresh.setEnabled(true);
			// The reply must carry a "msg" array whose items are JSON strings for UserInfoBean.
			JSONArray array = response.getJSONArray("msg");
			List<UserInfoBean> userInfos = new ArrayList<UserInfoBean>();
			Gson gson = new Gson();
			for (int i = 0; i < array.length(); i++) {
				// Each string's characters are turned back into ISO-8859-1 bytes and decoded as
				// UTF-8. This rebuilds text whose UTF-8 bytes had been read as Latin-1; for
				// example, the two characters "Ã©" become "é".
				String userInfoStr = new String(array.getString(i).getBytes(
						"ISO-8859-1"), "UTF-8");
				UserInfoBean userInfo = gson.fromJson(userInfoStr,
						UserInfoBean.class);
				userInfos.add(userInfo);
			}

			initOverlay(userInfos);
		} catch (Exception e) {
			// A failure before initOverlay is only printed and leaves the previous markers on the
			// map.
			e.printStackTrace();
		}
	}

	@Override
	public void onMapStatusChange(MapStatus arg0) {

	}

	@Override
	public void onMapStatusChangeFinish(MapStatus arg0) {

		// After each pan or zoom ends, a background thread recomputes the bounds and queues a
		// driver request. Unlike the refresh button, this path leaves the button state and the
		// animation alone.
		new Thread() {
			public void run() {
				try {
					getKen();
					requestDriver();
				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		}.start();

	}

	@Override
	public void onMapStatusChangeStart(MapStatus arg0) {
	}
}
