/*
 * Shows a launch image and decides where to go next. With a connected network it shows the cached
 * image, or a bundled one, and asks the server for the image path. It then saves the fetched image
 * for the next launch and either sends the stored credentials to LoginFragment or, with none,
 * opens MainActivity after a one-second pause. Offline, and on request failures, it goes straight
 * to that delayed start. A broadcast on ACTION_SPLASHRECEIVER closes the screen, and onDestroy
 * cancels pending requests by tag.
 */
package com.seldevo.findcar.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.fragment.LoginFragment;
import com.seldevo.findcar.util.ToastUtil;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class SplashActivity extends Activity implements Response.Listener<JSONObject>,
		Response.ErrorListener {

	public static final String ACTION_SPLASHRECEIVER = "com.seldevo.SplashReceiver";

	private ImageView mImageView;
	public static boolean isLogin = false;
	private RequestQueue mRequestQueue;
	private ConnectivityManager conn;
	private NetworkInfo[] networkInfos;
	private SharedPreferences mSharedPreferences;
	private String path;
	/**
	 * This is true only on the online path, and onKeyDown returns it for the back key.
	 */
	private boolean flag = false;

	private SplashReceiver mSplashReceiver;

	// 休眠一秒后跳转到主页
	private Thread thread = new Thread() {
		@Override
		public void run() {
			try {
				// The sleep runs on this background thread, so it does not block the UI. The
				// splash activity itself is not finished here.
				Thread.sleep(1000);
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the intent says an existing task was brought to the front, the activity closes at
		// once and skips all setup. onDestroy checks the same flag, so it never unregisters a
		// receiver or cancels a queue that was never set up.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setContentView(R.layout.activity_splash);
			path = getFilesDir().getPath();
			registerReceiver();
			mImageView = (ImageView) findViewById(R.id.iv_splash_background);
			mRequestQueue = VolleyTool.getInstance(this).getmRequestQueue();
			conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// The network list is captured once here, so isNetworkAvailable reflects the state at
			// creation only.
			networkInfos = conn.getAllNetworkInfo();
			mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
			if (isNetworkAvailable()) {
				// 从应用私有目录读取缓存的启动图显示
				Bitmap bm_splashbg = BitmapFactory.decodeFile(path
						+ "/splash.png");
				if (bm_splashbg != null) {
					Drawable background = new BitmapDrawable(getResources(),
							bm_splashbg);
					mImageView.setBackground(background);
				} else {// 如果没有缓存，就读取自身图片资源显示
					Bitmap bitmap = BitmapFactory
							.decodeStream(getResources().openRawResource(
									R.raw.parkmain));
					BitmapDrawable drawable = new BitmapDrawable(
							getResources(), bitmap);
					mImageView.setBackground(drawable);
				}
				// 请求启动页地址
				requestSplashUrl();
				flag = true;
			} else {
				// 没网络的时候弹出Toast提示
				flag = false;
				Bitmap bitmap = BitmapFactory.decodeStream(getResources()
						.openRawResource(R.raw.hint_noconection));
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						bitmap);
				mImageView.setBackground(drawable);
				ToastUtil.showTextToast(this, "您的网络连接异常，请检查网络连接。");
				thread.start();
			}
		}
	}

	private void registerReceiver() {
		mSplashReceiver = new SplashReceiver();
		IntentFilter filter = new IntentFilter(ACTION_SPLASHRECEIVER);
		registerReceiver(mSplashReceiver, filter);
	}

	private void requestSplashUrl() {
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST,
				"http://api.example/ride/ride/site/getStartPic.action?setting.setting_type=0",
				(JSONObject) null, this, this);// 请求启动页URL
		// The class-name tag lets onDestroy cancel this request and the image request together.
		jsonObjectRequest.setTag(SplashActivity.class.getSimpleName());
		mRequestQueue.add(jsonObjectRequest);
	}

	private void requestSplashImg(String request_url) {
		// Width and height limits of 0 make Volley decode the image at full size, in ARGB_8888.
		ImageRequest imageRequest = new ImageRequest("http://api.example/ride/"
				+ request_url, new Response.Listener<Bitmap>() {
			@SuppressLint("NewApi")
			public void onResponse(Bitmap response) {// 获取图片成功，保存到应用私有目录下
				try {
					// The file is deleted and recreated so the new image fully replaces the old
					// one. onCreate decodes this same path on the next launch.
					File imgfile = new File(path + "/splash.png");
					if (imgfile.exists()) {
						imgfile.delete();
					}
					imgfile.createNewFile();
					FileOutputStream fos = new FileOutputStream(imgfile);
					response.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String user = mSharedPreferences.getString("username", "");
				String pwd = mSharedPreferences.getString("pwd", "");
				// If either stored value is empty there is nothing to log in with, so the delayed
				// start runs instead. The error listener below repeats this choice, so a failed
				// download still moves on.
				if ("".equals(user) || "".equals(pwd)) {
					thread.start();
				} else {
					try {
						LoginFragment.newInstance().requestLogin(user, pwd, SplashActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {// 获取图片失败
				error.printStackTrace();
				String user = mSharedPreferences.getString("username", "");
				String pwd = mSharedPreferences.getString("pwd", "");
				if ("".equals(user) || "".equals(pwd)) {
					thread.start();
				} else {
					try {
						LoginFragment.newInstance().requestLogin(user, pwd, SplashActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		imageRequest.setTag(SplashActivity.class.getSimpleName());
		mRequestQueue.add(imageRequest);
	}

	private boolean isNetworkAvailable() {
		// Returns true on the first network in CONNECTED state. An empty array yields false.
		for (int i = 0; i < networkInfos.length; i++) {
			if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
			mRequestQueue.cancelAll(SplashActivity.class.getSimpleName());
			unregisterReceiver(mSplashReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is answered with flag and never passed to the superclass, so its
			// default handling is skipped.
			return flag;
		}
		return super.onKeyDown(keyCode, event);
	}

	class SplashReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits delivery to this action, and this check repeats it before
			// closing the splash.
			if (ACTION_SPLASHRECEIVER.equals(intent.getAction())) {
				SplashActivity.this.finish();
			}
		}
	}

	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
		// A failed URL request skips the image and login steps and goes straight to the delayed
		// start.
		thread.start();
	}

	public void onResponse(JSONObject response) {
		try {
			// setting_value holds a path that requestSplashImg appends to its base address. If the
			// field is missing, getString throws and the code falls back to the delayed start.
			String imageUrl = response.getString("setting_value");
			requestSplashImg(imageUrl);
		} catch (Exception e) {
			e.printStackTrace();
			thread.start();
		}
	}
}
