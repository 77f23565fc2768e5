/*
 * Shows the driver's own position and nearby drivers on a Baidu map, and keeps the driver's work
 * status and position reported to the server. A location client updates latitude, longitude and
 * address about once a second. A timer tick, the end of a map pan or zoom, the refresh button and
 * the status toggle each start a background thread. That thread reads the visible map bounds with
 * getKen, posts them through sendDriverPosition with the session cookie and hands the parsed
 * driver list to the main-thread handler. The handler either draws markers or shows a
 * forced-logout dialog. Work status is kept in shared preferences as "0" or "1", and onDestroy
 * triggers an offline request through handler message 1.
 */
package com.seldevo.findcar.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.seldevo.findcar.R;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.fragment.UserCenterFragment;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;
import com.seldevo.findcar.util.MarkerClickListener;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.Request;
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
import com.baidu.mapapi.map.BitmapDescriptor;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, its own map status listener, and the Volley listener for
 * the refresh-interval request.
 */
public class DriverMainActivity extends BaseActivity implements View.OnClickListener, BaiduMap.OnMapStatusChangeListener, Response.Listener<JSONObject>, Response.ErrorListener {

    private BaiduMap mBaiduMap;
    private BitmapDescriptor mCurrentMarker;
    private MapView mMapView;
    private LinearLayout ll_drivermain_free, ll_drivermain_pricelist, ll_drivermain_usercenter, ll_drivermain_refresh;
    private ImageView iv_drivermain_free_icon, iv_drivermain_location, iv_drivermain_refresh;
    private TextView tv_drivermain_free;
    /**
     * Backed by the "userInfo" preferences file; its "user_work_status" key is read by every
     * report thread and flipped by the status toggle.
     */
    private SharedPreferences mSharedPreferences;

    private MyLocationConfiguration.LocationMode mLocationMode = null;
    /**
     * 定位客户端
     */
    private LocationClient mLocationClient;
    /**
     * Built at field initialisation so the same instance that initMap registers is the one
     * onDestroy unregisters.
     */
    private MyLocationListener mBDLocationListener = new MyLocationListener();
    /**
     * 定位图层配置
     */
    private MyLocationConfiguration configuration;
    /**
     * Rebuilt on every location fix from the fix's radius and coordinates.
     */
    private MyLocationData locData;
    /**
     * 是否第一次定位
     */
    private boolean isFirstLoc = true;

    /**
     * Parcel from the launching intent; its session id becomes the JSESSIONID cookie on every HTTP
     * post, and it is passed on to OptionsActivity.
     */
    private UserInfoBean userInfo;

    /**
     * Written by the location callback and read by worker threads when they build the report URL;
     * both are 0 until the first fix arrives.
     */
    private double latitude, longitude;
    /**
     * 当前地址信息
     */
    private String user_work_address;

    /**
     * 当前位置标志View
     */
    private View driver_currMarker;
    /**
     * Changing this image and then calling BitmapDescriptorFactory.fromView on driver_currMarker
     * is how the own-position icon is swapped.
     */
    private ImageView iv_driver_currmarker;

    private DriverMainReceiver mDriverMainReceiver;
    /**
     * A broadcast with this action and extra actionIndex 0 makes DriverMainReceiver take the
     * driver offline and close the activity.
     */
    public static final String ACTION_DRIVERMAINRECEIVER = "com.seldevo.DriverMainReceiver";

    /**
     * Shared queue from VolleyTool; requests are tagged with the class simple name so onDestroy
     * can cancel them by that tag.
     */
    private RequestQueue mRequestQueue;
    /**
     * Created in initView, scheduled in onStart and cancelled in onDestroy; after cancel it cannot
     * be scheduled again.
     */
    private Timer timer;
    /**
     * Kept so onStart can cancel the previous periodic task before scheduling a new one, rather
     * than stacking tasks on each restart.
     */
    private TimerTask task;
    /**
     * 请求间隔时间
     */
    private int requestTime = 60000;

    /**
     * 屏幕范围
     */
    private double nelat, nelng, swlat, swlng;

    /**
     * Zoom-to-17 update, reused when the location button recentres the map.
     */
    private MapStatusUpdate update;

    /**
     * Positive button of the forced-offline dialog; it is the only way to close that
     * non-cancelable dialog, and it logs the user out.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            UserCenterFragment.newInstance().logout(DriverMainActivity.this);
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread. what 0 carries a driver list to draw, 1 starts the offline request, and 2 shows
     * the forced-logout dialog.
     */
    Handler handler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Every successful report lands here, so the refresh spinner is stopped and the
                // button re-enabled whichever trigger sent the request.
                case 0:
                    iv_drivermain_refresh.setAnimation(null);
                    ll_drivermain_refresh.setEnabled(true);
                    List<UserInfoBean> userInfos = (List<UserInfoBean>) msg.obj;
                    try {
                        // If one entry fails to parse, drawing stops at that entry; markers
                        // already added remain on the map.
                        initOverlay(userInfos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Sent from onDestroy, so the offline request starts after the activity is being
                // torn down.
                case 1:
                    sendExit();
                    break;
                // Chosen when the server's statusCode is "userChanged"; the attached list is
                // ignored in this case.
                case 2:
                    AlertDialog.Builder builder = new AlertDialog.Builder(DriverMainActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("您的账号异常，已被迫下线,请与联系。");
                    builder.setPositiveButton("确定", listener);
                    builder.setCancelable(false);
                    builder.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK must be initialised before setContentView inflates the MapView in the
        // layout.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_driver_main);

        userInfo = getIntent().getParcelableExtra("userInfo");

        mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        mRequestQueue = VolleyTool.getInstance(this).getmRequestQueue();

        // initView must come first because initMap sets images on views it looks up, and hideZoom
        // must follow initMap because it searches mMapView's children.
        initView();
        initMap();
        hideZoom();
        // Asynchronous: onStart has usually already scheduled the timer with the default 60000 ms,
        // so a new interval only applies the next time onStart runs.
        getRequestTime();

        // Notifies the splash screen's receiver that the main screen is up.
        Intent intent = new Intent(SplashActivity.ACTION_SPLASHRECEIVER);
        sendBroadcast(intent);
    }

    /**
     * 获取刷新时间
     */
    private void getRequestTime() {
        // No request body; the result goes to onResponse and failures to onErrorResponse, because
        // this activity is passed as both listeners.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://www.ride-service.example/ride/ride/site/getStartPic.action?setting.setting_type=1", (JSONObject) null, this, this);
        jsonObjectRequest.setTag(DriverMainActivity.class.getSimpleName());
        mRequestQueue.add(jsonObjectRequest);
    }

    private void initView() {
        // A java.util.Timer runs its tasks on one background thread of its own.
        timer = new Timer();
        // Inflated without a parent and never shown; it only serves as a bitmap source for the
        // own-position marker.
        driver_currMarker = LayoutInflater.from(this).inflate(R.layout.driver_current_marker, null);
        iv_driver_currmarker = (ImageView) driver_currMarker.findViewById(R.id.iv_driver_currmarker);

        mDriverMainReceiver = new DriverMainReceiver();
        IntentFilter filter = new IntentFilter(ACTION_DRIVERMAINRECEIVER);
        // Registered for the activity's whole life; unregistered in onDestroy.
        registerReceiver(mDriverMainReceiver, filter);

        iv_drivermain_location = (ImageView) findViewById(R.id.iv_drivermain_location);
        iv_drivermain_free_icon = (ImageView) findViewById(R.id.iv_drivermain_free_icon);
        tv_drivermain_free = (TextView) findViewById(R.id.tv_drivermain_free);
        ll_drivermain_usercenter = (LinearLayout) findViewById(R.id.ll_drivermain_usercenter);
        ll_drivermain_free = (LinearLayout) findViewById(R.id.ll_drivermain_free);
        ll_drivermain_refresh = (LinearLayout) findViewById(R.id.ll_drivermain_refresh);
        ll_drivermain_pricelist = (LinearLayout) findViewById(R.id.ll_drivermain_pricelist);
        iv_drivermain_refresh = (ImageView) findViewById(R.id.iv_drivermain_refresh);

        iv_drivermain_location.setOnClickListener(this);
        ll_drivermain_usercenter.setOnClickListener(this);
        ll_drivermain_free.setOnClickListener(this);
        ll_drivermain_refresh.setOnClickListener(this);
        ll_drivermain_pricelist.setOnClickListener(this);
    }

    private void initMap() {
        mMapView = (MapView) findViewById(R.id.driverbmapView);
        mBaiduMap = mMapView.getMap();
        mLocationClient = new LocationClient(getApplicationContext());

        mMapView.removeViewAt(1);
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setOnMapStatusChangeListener(this);

        mLocationMode = MyLocationConfiguration.LocationMode.NORMAL;
        // A missing preference counts as "0". The icons and label set in each branch must match
        // the ones onClick sets for the same status.
        if (mSharedPreferences.getString("user_work_status", "0").equals("0")) {
            iv_driver_currmarker.setImageResource(R.drawable.driver_car);
            iv_drivermain_free_icon.setImageResource(R.drawable.redcar);
            tv_drivermain_free.setText("拉活");
        } else {
            iv_driver_currmarker.setImageResource(R.drawable.driver_car_red);
            iv_drivermain_free_icon.setImageResource(R.drawable.greencar);
            tv_drivermain_free.setText("立正");
        }
        // fromView takes a snapshot of the view as it is now, so it must run after the image above
        // has been set.
        mCurrentMarker = BitmapDescriptorFactory.fromView(driver_currMarker);
        configuration = new MyLocationConfiguration(mLocationMode, true,
                mCurrentMarker);
        mLocationClient.registerLocationListener(mBDLocationListener);// 注册定位函数
        mBaiduMap.setMyLocationConfigeration(configuration);

        LocationClientOption option = new LocationClientOption();// 配置定位SDK各配置参数，比如定位模式、定位时间间隔、坐标系类型等
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setOpenGps(true);
        // Fixes come back as bd09ll coordinates, and they are used as-is for the map data and the
        // report URL.
        option.setCoorType("bd09ll");
        // Requests a fix every 1000 ms, so MyLocationListener fires roughly once a second.
        option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms

        mLocationClient.setLocOption(option);
        mLocationClient.start(); // 开启定位服务

        // 设置地图的放大比例
        update = MapStatusUpdateFactory.zoomTo(17.0f);
        mBaiduMap.animateMapStatus(update);
    }

    /**
     * 隐藏放大缩小控件
     */
    private void hideZoom() {
        // Walks the MapView's direct children and hides the first ZoomControls it finds.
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

    private void initOverlay(List<UserInfoBean> userInfos) throws Exception {
        // Every response replaces all earlier overlays, so the map shows only the latest list.
        mBaiduMap.clear();
        // One view is reused for all markers. Its icon is set per driver and then snapshotted by
        // fromView, so each marker keeps the image it had at that moment.
        View view = LayoutInflater.from(this).inflate(R.layout.marker_driver, null);
        ImageView iv_marker_driver = (ImageView) view.findViewById(R.id.iv_marker_driver);
        for (int i = 0; i < userInfos.size(); i++) {
            UserInfoBean userInfo = userInfos.get(i);
            // Status "0" shows green and anything else red.
            if ("0".equals(userInfo.getUser_work_status()))
                iv_marker_driver.setImageResource(R.drawable.greencar);
            else
                iv_marker_driver.setImageResource(R.drawable.redcar);

            // parseDouble throws on null or non-numeric coordinates, and the exception goes back
            // to the handler's catch.
            LatLng position = new LatLng(Double.parseDouble(userInfo.getUser_latitude()),
                    Double.parseDouble(userInfo.getUser_longitude()));
            OverlayOptions oo = new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromView(view))
                    .zIndex(i);
            mBaiduMap.addOverlay(oo);
            // Set once per loop pass, each call replacing the previous listener, so the final one
            // holds the full list and the driver's latest position.
            mBaiduMap.setOnMarkerClickListener(new MarkerClickListener(userInfos, this, new LatLng(latitude, longitude), mBaiduMap));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancelling only the task leaves the timer usable for the new task scheduled below.
        if (task != null)
            task.cancel();
        // Runs at once and then every requestTime ms; requestTime is read here, at scheduling
        // time. Each tick starts its own thread for the HTTP work.
        timer.schedule(task = new TimerTask() {

            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Bounds are recomputed first so the report describes the viewport as
                            // it is now.
                            getKen();
                            String user_work_status = mSharedPreferences.getString("user_work_status", "0");
                            sendDriverPosition("http://www.ride-service.example/ride/ride/site/sitePostForDrivers.action?user_work_status=" + user_work_status + "&user_work_address=" + user_work_address + "&longitude="
                                    + longitude + "&latitude=" + latitude + "&swlng=" + swlng + "&swlat=" + swlat + "&nelng=" + nelng + "&nelat=" + nelat);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }, 0, requestTime);
    }

    /**
     * Converts two screen corners of the map view to coordinates. On a 1080×1920 view, point
     * (0,1920) gives the south-west bound swlat/swlng and point (1080,0) gives the north-east
     * bound nelat/nelng. It runs on worker threads.
     */
    private void getKen() {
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

    /**
     * Concatenating the null local appends the text "null" as user_work_status; the response is
     * not read.
     */
    private void sendOffline() throws Exception {
        HttpClient httpClient = new DefaultHttpClient();
        String user_work_status = null;
        String requestUrl = "http://www.ride-service.example/ride/ride/site/sitePostForDrivers.action?user_work_status=" + user_work_status;
        HttpPost request = new HttpPost(requestUrl);
        // The session id ties the post to the logged-in driver.
        request.setHeader("Cookie", "JSESSIONID=" + userInfo.getSessionId());// 添加SessionID
        httpClient.execute(request);
    }

    /**
     * 发送司机逻辑请求
     */
    private void sendDriverPosition(String requestUrl) throws Exception {

        // A new client is built for each call; this blocks, so callers run it off the main thread.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost request = new HttpPost(requestUrl);
        request.setHeader("Cookie", "JSESSIONID=" + userInfo.getSessionId());// 添加SessionID
        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            HttpEntity entity = response.getEntity();
            // When an entity declares no charset, EntityUtils.toString decodes it as ISO-8859-1.
            // Re-encoding to those bytes and decoding them as UTF-8 recovers UTF-8 text such as
            // Chinese addresses.
            String result = new String(EntityUtils.toString(entity).getBytes("ISO-8859-1"), "UTF-8");
            Gson gson = new Gson();
            JSONObject jsonObj = new JSONObject(result);
            // getString and getJSONArray throw JSONException when the key is missing; no message
            // is then sent, and the calling thread only logs the error.
            String statusCodeStr = jsonObj.getString("statusCode");
            Message msg = new Message();
            JSONArray array = jsonObj.getJSONArray("msg");
            List<UserInfoBean> userInfos = new ArrayList<UserInfoBean>();
            // Each element of "msg" is read back as a JSON string and mapped to a UserInfoBean by
            // Gson.
            for (int i = 0; i < array.length(); i++) {
                String userInfoStr = array.getString(i);
                UserInfoBean userInfo = gson.fromJson(userInfoStr, UserInfoBean.class);
                userInfos.add(userInfo);
            }

            msg.obj = userInfos;
            msg.what = 0;
            // Matched case-insensitively; every other statusCode leaves what at 0.
            if ("userChanged".equalsIgnoreCase(statusCodeStr)) {
                msg.what = 2;
            }
            handler.sendMessage(msg);
        } else {
            // Callers catch and log this; only the refresh path also restores its button.
            throw new Exception("HTTP " + statusCode);
        }
    }

    private void sendExit() {
        // Runs on a new thread because Android forbids network calls on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    sendOffline();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The message is handled after this method returns, so the offline post starts during
        // teardown and still reads userInfo.
        handler.sendEmptyMessage(1);
        // Stops future ticks; threads already started keep running and may still post results to
        // the handler.
        timer.cancel();

        // 关闭定位图层
        if (mBaiduMap != null)
            mBaiduMap.setMyLocationEnabled(false);
        // Cancels the refresh-interval request if it is still pending.
        mRequestQueue.cancelAll(DriverMainActivity.class.getSimpleName());
        mLocationClient.unRegisterLocationListener(mBDLocationListener);
        mLocationClient.stop();
        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        // The location listener checks for null here, so fixes that arrive late are ignored.
        mMapView = null;
        unregisterReceiver(mDriverMainReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The map view follows the activity's resume and pause.
        super.onResume();
        // 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles the stored status: any value other than "0" or "" becomes "0", and otherwise
            // it becomes "1". For example, a stored "1" becomes "0", while a missing key (read as
            // "0") becomes "1".
            case R.id.ll_drivermain_free:
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                String user_work_status = mSharedPreferences.getString("user_work_status", "0");
                if (user_work_status != null && !user_work_status.equals("0") && !user_work_status.equals("")) {
                    edit.putString("user_work_status", "0");
                    iv_driver_currmarker.setImageResource(R.drawable.driver_car);
                    iv_drivermain_free_icon.setImageResource(R.drawable.redcar);
                    tv_drivermain_free.setText("拉活");
                    // The marker is snapshotted again after the image change; otherwise the map
                    // would keep the old icon.
                    mCurrentMarker = BitmapDescriptorFactory.fromView(driver_currMarker);
                    mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mLocationMode, true, mCurrentMarker));
                } else {
                    edit.putString("user_work_status", "1");
                    iv_driver_currmarker.setImageResource(R.drawable.driver_car_red);
                    iv_drivermain_free_icon.setImageResource(R.drawable.greencar);
                    tv_drivermain_free.setText("立正");
                    // 更换当前位置标签
                    mCurrentMarker = BitmapDescriptorFactory.fromView(driver_currMarker);
                    mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mLocationMode, true, mCurrentMarker));
                }
                // apply writes to disk asynchronously but updates the in-memory value at once, so
                // the thread below already reads the new status.
                edit.apply();
                // Reports the new status right away instead of waiting for the next timer tick.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            getKen();
                            String user_work_status = mSharedPreferences.getString("user_work_status", "0");
                            sendDriverPosition("http://www.ride-service.example/ride/ride/site/sitePostForDrivers.action?user_work_status=" + user_work_status + "&user_work_address=" + user_work_address + "&longitude="
                                    + longitude + "&latitude=" + latitude + "&swlng=" + swlng + "&swlat=" + swlat + "&nelng=" + nelng + "&nelat=" + nelat);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            case R.id.ll_drivermain_pricelist:
                startActivity(new Intent(this, PriceListActivity.class));
                break;
            case R.id.ll_drivermain_usercenter:
                Intent intent = new Intent();
                intent.setClass(this, OptionsActivity.class);
                intent.putExtra("userInfo", userInfo);
                intent.putExtra("fragmentIndex", FragmentIndex.INDEX_USERCENTERFRAGMENT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.iv_drivermain_location:
                // FOLLOWING lasts only until the next fix, because MyLocationListener resets the
                // mode to NORMAL on every callback.
                mLocationMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mLocationMode, true, mCurrentMarker));
                mBaiduMap.animateMapStatus(update);
                break;
            case R.id.ll_drivermain_refresh:
                // Stays disabled until handler case 0 or the catch below re-enables it.
                ll_drivermain_refresh.setEnabled(false);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                LinearInterpolator lin = new LinearInterpolator();
                animation.setInterpolator(lin);
                iv_drivermain_refresh.startAnimation(animation);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Waits one second before reading the bounds and posting.
                            Thread.sleep(1000);
                            getKen();
                            String user_work_status = mSharedPreferences.getString("user_work_status", "0");
                            sendDriverPosition("http://www.ride-service.example/ride/ride/site/sitePostForDrivers.action?user_work_status=" + user_work_status + "&user_work_address=" + user_work_address + "&longitude="
                                    + longitude + "&latitude=" + latitude + "&swlng=" + swlng + "&swlat=" + swlat + "&nelng=" + nelng + "&nelat=" + nelat);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // View changes must run on the UI thread, so the button is restored
                            // there on failure.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_drivermain_refresh.setAnimation(null);
                                    ll_drivermain_refresh.setEnabled(true);
                                }
                            });
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    /**
     * Time of the last back press that showed the toast; starting at 0 means the first press
     * always shows it.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Finishes only on a second press within 2000 ms. For example, a press at 10000 ms
            // shows the toast, a press at 11500 ms finishes, and a press at 12500 ms would show
            // the toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Consuming the key stops the default back handling from closing the activity on the
            // first press.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMapStatusChange(MapStatus arg0) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus arg0) {
        // Runs after every pan, zoom or animation, including the first-fix centring and the
        // location button, so the server is asked again for the new viewport.
        new Thread() {
            @Override
            public void run() {
                try {
                    getKen();
                    String user_work_status = mSharedPreferences.getString("user_work_status", "0");
                    sendDriverPosition("http://www.ride-service.example/ride/ride/site/sitePostForDrivers.action?user_work_status=" + user_work_status + "&user_work_address=" + user_work_address + "&longitude="
                            + longitude + "&latitude=" + latitude + "&swlng=" + swlng + "&swlat=" + swlat + "&nelng=" + nelng + "&nelat=" + nelat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onMapStatusChangeStart(MapStatus arg0) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // setting_value is taken as the timer period in milliseconds; see getRequestTime for
            // when it takes effect.
            requestTime = Integer.parseInt(response.getString("setting_value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 定位监听器
     */
    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // mMapView is null once onDestroy has run, so fixes arriving after teardown are
            // dropped.
            if (location != null && mMapView != null) {

                try {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // When the fix carries a non-null address it replaces the stored one;
                    // otherwise the previous address is kept.
                    if (location.getAddrStr() != null || "".equals(location.getAddrStr())) {
                        user_work_address = location.getAddrStr();
                    }
                    // Direction is fixed at 0, so the own-position icon is not rotated; accuracy
                    // draws the fix radius.
                    locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(0).latitude(latitude).longitude(longitude).build();
                    mBaiduMap.setMyLocationData(locData);
                    mLocationMode = MyLocationConfiguration.LocationMode.NORMAL;
                    // Reapplied on each fix, so the mode returns to NORMAL after the location
                    // button switched it.
                    mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mLocationMode, true, mCurrentMarker));
                    // Only the first fix centres the map; later fixes move the marker but not the
                    // view.
                    if (isFirstLoc) {
                        isFirstLoc = false;
                        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                        mBaiduMap.animateMapStatus(u);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class DriverMainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which falls to default and does nothing.
            int actionIndex = intent.getIntExtra("actionIndex", -1);
            switch (actionIndex) {
                case 0:
                    // Takes the driver offline and closes via FragmentUtil; the onDestroy that
                    // follows sends message 1, which starts another offline request.
                    sendExit();
                    // 关闭定位图层
                    mBaiduMap.setMyLocationEnabled(false);
                    FragmentUtil.finish(DriverMainActivity.this);
                    break;
                default:
                    break;
            }
        }

    }

}
