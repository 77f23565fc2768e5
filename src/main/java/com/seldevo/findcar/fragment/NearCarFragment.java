/*
 * Lists the drivers nearest the user: onCreateView reads the current position and a bounding box
 * from the hosting activity's intent and sends one GET request for drivers inside that box.
 * onResponse decodes the reply's msg array into UserInfoBean objects, orders them by distance from
 * the current position and gives at most ten to NearCarAdapter. The request is tagged with the
 * class name so onDestroy cancels it.
 */
package com.seldevo.findcar.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.adapter.NearCarAdapter;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.util.FragmentUtil;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearCarFragment extends Fragment implements
		Response.Listener<JSONObject>, Response.ErrorListener, View.OnClickListener {
	private static NearCarFragment mNearCarFragment = null;
	private ImageView iv_nearcar_back;
	private ListView lv_naercar_list;
	/**
	 * currPosition holds latitude then longitude; both arrays come from intent extras and are null
	 * when the extra is absent.
	 */
	private double[] currPosition,ken;
	private RequestQueue mRequestQueue;
	private List<UserInfoBean> userInfos;

	public static NearCarFragment newInstance() {
		return mNearCarFragment == null ? new NearCarFragment()
				: mNearCarFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nearcar, container,
				false);
		initView(view);
		// Created before the request is sent so onResponse has a list to add to.
		userInfos = new ArrayList<UserInfoBean>();
		mRequestQueue = VolleyTool.getInstance(getActivity()).getmRequestQueue();
		requestNearCar();
		return view;
	}

	/**
	 * 初始化控件
	 * 
	 * @param view
	 */
	private void initView(View view) {
		currPosition = getActivity().getIntent()
				.getDoubleArrayExtra("currPosition");
		ken = getActivity().getIntent()
				.getDoubleArrayExtra("ken");
		iv_nearcar_back = (ImageView) view.findViewById(R.id.iv_nearcar_back);
		lv_naercar_list = (ListView) view.findViewById(R.id.lv_naercar_list);		

		iv_nearcar_back.setOnClickListener(this);
	}
	/**
	 * 请求附近正在挂单的司机
	 */
	private void requestNearCar() {
		// ken: 西南角纬度, 西南角经度, 东北角纬度, 东北角经度
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://www.findcar.example/ride/ride/site/sitePostForDrivers.action?&swlng="+ken[1]+"&swlat="+ken[0]+"&nelng="+ken[3]+"&nelat="+ken[2]+"&mode=list",null, this, this );
		// The request passes no body, so Volley sends it as GET, with ken mapped to the sw and ne
		// latitude and longitude parameters plus mode=list.
		jsonObjectRequest.setTag(NearCarFragment.class.getSimpleName());
		mRequestQueue.add(jsonObjectRequest);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
	}

	@SuppressLint("NewApi")
	public void onResponse(JSONObject response) {
		try {
			JSONArray array = response.getJSONArray("msg");
			Gson gson = new Gson();
			for (int i=0;i<array.length();i++) {
				String userInfoStr = array.getString(i);
				// Same Latin-1 to UTF-8 repair as the login reply, done per element before Gson
				// parses it.
				userInfoStr = new String(userInfoStr.getBytes("ISO-8859-1"), "UTF-8");
				UserInfoBean userInfo = gson.fromJson(userInfoStr, UserInfoBean.class);
				userInfos.add(userInfo);				
			}
			// An empty result replaces the list background with the no-drivers image from raw
			// resources; otherwise the background is white.
			if (userInfos.size()<=0) {
				InputStream is = getResources().openRawResource(R.raw.hint_nodrivers);
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close();
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
				lv_naercar_list.setBackground(drawable);
			}else{
				lv_naercar_list.setBackgroundColor(Color.WHITE);
			}
			
			final LatLng currentPosition = new LatLng(currPosition[0], currPosition[1]);
			// Sorts nearest first, recomputing both distances on each comparison from the drivers'
			// latitude and longitude strings; a non-numeric value throws and the adapter is never
			// set.
			Collections.sort(userInfos, new Comparator<UserInfoBean>(){
				@Override
				public int compare(UserInfoBean lhs, UserInfoBean rhs) {
					Double distance1 = DistanceUtil.getDistance(currentPosition, new LatLng(Double.parseDouble(lhs.getUser_latitude()), Double.parseDouble(lhs.getUser_longitude())));
					Double distance2 = DistanceUtil.getDistance(currentPosition, new LatLng(Double.parseDouble(rhs.getUser_latitude()), Double.parseDouble(rhs.getUser_longitude())));
					return distance1.compareTo(distance2);
				}});
			// Shows at most ten rows: e.g. 15 drivers give sorted indexes 0 to 9, through a
			// subList view of userInfos.
			if (userInfos.size()>10) {
				lv_naercar_list.setAdapter(new NearCarAdapter(getActivity(), userInfos.subList(0, 10),currentPosition));				
			}else{
				lv_naercar_list.setAdapter(new NearCarAdapter(getActivity(), userInfos,currentPosition));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消Volley请求
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		// Cancels the tagged driver request so onResponse does not run after the fragment is
		// destroyed.
		mRequestQueue.cancelAll(NearCarFragment.class.getSimpleName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_nearcar_back:// 回退上一界面
			FragmentUtil.finish(getActivity());
			break;			
		default:
			break;
		}
	}
}
