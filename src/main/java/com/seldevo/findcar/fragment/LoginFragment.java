/*
 * Drives the login screen: it wires the username and password fields, their clear icons and the
 * buttons, then sends a Volley POST with the URL-encoded credentials and acts on the JSON reply. A
 * login tap disables the button, waits one second on a worker thread and posts message 0 to the
 * handler, which checks for empty fields on the main thread before calling requestLogin. The
 * three-argument requestLogin lets code holding only a Context reuse the same callbacks for
 * auto-login, so onResponse and onErrorResponse use getActivity() when attached and the stored
 * context otherwise. Every request shares the class-name tag that onDestroy cancels.
 */
package com.seldevo.findcar.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.activity.DriverMainActivity;
import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.RegisterActivity;
import com.seldevo.findcar.activity.SplashActivity;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;
import com.seldevo.findcar.util.ToastUtil;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 登录
 */
public class LoginFragment extends Fragment implements
		View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener, View.OnFocusChangeListener {
	private ImageView iv_login_back;//返回按钮
	private EditText et_login_username,et_login_password;//用户名与密码
	private ImageView iv_login_uname_clear,iv_login_pwd_clear;
	private Button btn_login_login,btn_login_register;
	private TextView tv_login_hint;
	private static LoginFragment mLoginFragment = null;
	/**
	 * Opened in initView on the userInfo file; it stays null on an instance whose view was never
	 * created, which is why onResponse falls back to context.
	 */
	private SharedPreferences preferences;
	private RequestQueue mRequestQueue;
	
	public static LoginFragment newInstance() {
		return mLoginFragment == null ? new LoginFragment() : mLoginFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		initView(view);
		// Taken from VolleyTool for the hosting activity; onFocusChange and the private
		// requestLogin add to it, and onDestroy cancels on it.
		mRequestQueue = VolleyTool.getInstance(getActivity()).getmRequestQueue();
		return view;
	}

	/**
	 * 初始化控件
	 * @param view
	 */
	private void initView(View view) {
		iv_login_back = (ImageView) view.findViewById(R.id.iv_login_back);
		et_login_username = (EditText) view.findViewById(R.id.et_login_username);
		et_login_password = (EditText) view.findViewById(R.id.et_login_password);
		btn_login_login = (Button) view.findViewById(R.id.btn_login_login);
		btn_login_register = (Button) view.findViewById(R.id.btn_login_register);
		iv_login_uname_clear = (ImageView) view.findViewById(R.id.iv_login_uname_clear);
		iv_login_pwd_clear = (ImageView) view
				.findViewById(R.id.iv_login_pwd_clear);
		tv_login_hint = (TextView) view.findViewById(R.id.tv_login_hint);
		preferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		iv_login_back.setOnClickListener(this);
		btn_login_login.setOnClickListener(this);
		btn_login_register.setOnClickListener(this);
		iv_login_uname_clear.setOnClickListener(this);
		iv_login_pwd_clear.setOnClickListener(this);
		// Only the username field reports focus changes; losing focus starts the name check in
		// onFocusChange.
		et_login_username.setOnFocusChangeListener(this);
		et_login_username.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The clear icon shows only while the field has text and focus; emptying the text,
				// e.g. through the clear icon, hides it again.
				if (s.length() > 0 && et_login_username.isFocused()) {
					iv_login_uname_clear.setVisibility(View.VISIBLE);
				}else{
					iv_login_uname_clear.setVisibility(View.GONE);					
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
		et_login_password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Same rule as the username field: the icon is visible only for non-empty text in
				// the focused field.
				if (s.length() > 0 && et_login_password.isFocused()) {
					iv_login_pwd_clear.setVisibility(View.VISIBLE);
				}else{
					iv_login_pwd_clear.setVisibility(View.GONE);					
				}
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_login_back://退出登录界面
			FragmentUtil.finish(getActivity());
			break;
		case R.id.iv_login_uname_clear://清空用户名
			et_login_username.setText("");
			iv_login_uname_clear.setVisibility(View.GONE);
			break;
		case R.id.iv_login_pwd_clear://清空密码
			et_login_password.setText("");
			iv_login_pwd_clear.setVisibility(View.GONE);		
			break;
		case R.id.btn_login_login://进行登录
			// The button stays disabled until the handler rejects empty input or a response or
			// error restores it through updateButton.
			btn_login_login.setText("登录中...");			
			btn_login_login.setEnabled(false);
			// The one-second pause runs off the main thread; the field reading and request happen
			// later in the handler.
			new Thread(){
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			break;
		case R.id.btn_login_register:			
			startActivity(RegisterActivity.class, FragmentIndex.INDEX_REGISTERFRAGMENT);
			break;
		default:
			break;
		}
	}
	/**
	 * Bound to the looper of the thread that creates the fragment, so message 0 from the login
	 * thread is handled there; no other what value does anything.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String username = et_login_username.getText().toString();
				String pwd = et_login_password.getText().toString();
				// Username is checked before password, so with both empty only the username hint
				// shows; only the exact empty string is rejected, so whitespace passes.
				if (!"".equals(username)) {
					if (!"".equals(pwd)) {
						try {
							// On a sent request the button stays disabled until a callback
							// restores it; exceptions from encoding or queueing are only printed.
							requestLogin(username, pwd);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						tv_login_hint.setText("请输入密码！");
						tv_login_hint.setVisibility(View.VISIBLE);
						updateButton();
					}
				}else{
					tv_login_hint.setText("请输入用户名！");
					tv_login_hint.setVisibility(View.VISIBLE);
					updateButton();
				}
				
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Set only by the three-argument requestLogin; a non-null value marks the auto-login path and
	 * serves the callbacks when the fragment has no activity.
	 */
	private Context context;
	
	/**
	 * 恢复登录按钮状态
	 */
	private void updateButton(){
		btn_login_login.setText("登录");			
		btn_login_login.setEnabled(true);
	}
	
	/**
	 * 界面切换封装
	 * @param cls
	 * @param fragmentIndex
	 */
	private void startActivity(Class<?> cls,int fragmentIndex) {
		Intent intent = new Intent(getActivity(),cls);
		intent.putExtra("fragmentIndex", fragmentIndex);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * 取消网络请求
	 */
	@Override
	public void onDestroy() {	
		super.onDestroy();
		// All requests from this fragment carry the simple class name as tag, so one call drops
		// pending login and name-check requests before their callbacks run.
		mRequestQueue.cancelAll(LoginFragment.class.getSimpleName());		
	}
	
	/**
	 * Volley请求封装
	 * @param username
	 * @param pwd
	 * @throws Exception
	 */
	private void requestLogin(String username,String  pwd) throws Exception {
		username = URLEncoder.encode(username, "UTF-8");
		pwd = URLEncoder.encode(pwd, "UTF-8");
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://www.findcar.example/ride/ride/site/userLogin.action?appUser.user_login_name="+username+"&appUser.user_login_pwd="+pwd , (JSONObject) null, this, this);
		jsonObjectRequest.setTag(LoginFragment.class.getSimpleName());
		mRequestQueue.add(jsonObjectRequest);
	}
	/**
	 * 自动登录封装
	 * @param username
	 * @param pwd
	 * @param context
	 * @throws Exception 
	 */
	public void requestLogin(String username,String  pwd,Context context) throws Exception {
		this.context = context;
		username = URLEncoder.encode(username, "UTF-8");
		pwd = URLEncoder.encode(pwd, "UTF-8");
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "http://www.findcar.example/ride/ride/site/userLogin.action?appUser.user_login_name="+username+"&appUser.user_login_pwd="+pwd , (JSONObject) null, this, this);
		jsonObjectRequest.setTag(LoginFragment.class.getSimpleName());
		VolleyTool.getInstance(context).getmRequestQueue().add(jsonObjectRequest);
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		Intent intent = new Intent();		
		intent.setClass(context==null?getActivity():context, MainActivity.class);
		if (getActivity()!=null) {
			ToastUtil.showTextToast(getActivity(), "网络连接异常，登录失败");			
			startActivity(intent);
			updateButton();
		}else{
			ToastUtil.showTextToast(context, "服务器未响应，自动登录失败");			
			context.startActivity(intent);
		}
		error.printStackTrace();
		

	}
	
	/**
	 * 
	 * 请求成功时的封装
	 */
	@Override
	public void onResponse(JSONObject jsonObject) {
		try {
			String statusCode = jsonObject.getString("statusCode");
			String msg = jsonObject.getString("msg");
			// Turns the message chars back into ISO-8859-1 bytes and decodes those as UTF-8,
			// repairing text that was read as Latin-1.
			msg = new String(msg.getBytes("ISO-8859-1"), "UTF-8");
			if ("success".equalsIgnoreCase(statusCode)) {
				SplashActivity.isLogin  = true;
				Gson gson = new Gson();
				UserInfoBean userInfo = gson.fromJson(msg, UserInfoBean.class);
				SharedPreferences.Editor edit;				
				// preferences is null when no view was created, so the auto-login context opens
				// the same userInfo file.
				if (preferences!=null) {
					edit = preferences.edit();
				}else{
					edit = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
				}
				// Saves the login name and password from the server reply, not from the input
				// fields.
				edit.putString("username", userInfo.getUser_login_name());
				edit.putString("pwd",userInfo.getUser_login_pwd());
				edit.apply();				
				Intent intent = new Intent();
				intent.putExtra("userInfo", userInfo);
				intent.setClass(getActivity()==null?context:getActivity(),DriverMainActivity.class);
				if (getActivity()!=null) {
					startActivity(intent);	
					Intent intent2 = new Intent();
					// Sends MainActivity's receiver action with actionIndex 0 before the hosting
					// activity is finished.
					intent2.putExtra("actionIndex", 0);
					intent2.setAction(MainActivity.ACTION_MAINRECEIVER);
					getActivity().sendBroadcast(intent2);
					FragmentUtil.finish(getActivity());
				}else{
					context.startActivity(intent);
					Intent intent2 = new Intent();
					intent2.putExtra("actionIndex", 0);
					intent2.setAction(MainActivity.ACTION_MAINRECEIVER);
					context.sendBroadcast(intent2);
					// Here the auto-login context must be an Activity; any other Context makes the
					// cast throw, which the catch below only prints.
					FragmentUtil.finish((Activity) context);
				}
			}else if("error".equalsIgnoreCase(statusCode)){			
				// Null views mean auto-login, where no hint can be shown, so MainActivity is
				// started from context instead.
				if (tv_login_hint != null) {
					tv_login_hint.setText(msg);
					tv_login_hint.setVisibility(View.VISIBLE);
					updateButton();
				}
				if (context != null) {//自动登录失败时跳转
					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					context.startActivity(intent);
				}
			}else if ("userChanged".equalsIgnoreCase(statusCode)) {//用户状态异常
				Intent intent = new Intent();
				if (getActivity()!= null) {
					if (tv_login_hint != null) {
						tv_login_hint.setText(msg);
						tv_login_hint.setVisibility(View.VISIBLE);
						updateButton();
					}
				}else{
					ToastUtil.showTextToast(context, "您的账号状态异常，请联系客服。");
					intent.setClass(context, MainActivity.class);
					context.startActivity(intent);
				}
				(preferences != null ? preferences : context.getSharedPreferences("userInfo", Context.MODE_PRIVATE)).edit().clear().apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null button means no view exists, so there is nothing to restore.
			if (btn_login_login != null) {
				updateButton();
			}
		}
	}
	/**
	 * On losing focus the username, even an empty one, goes to the check endpoint; a reply body of
	 * exactly "success" (any case) shows the not-found hint, any other body hides the hint, and
	 * errors are only printed.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 用户名输入框监听
		if (!hasFocus) {//焦点不存在时
			try {
				String username = URLEncoder.encode(et_login_username.getText().toString(), "UTF-8");
				StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://www.findcar.example/ride/ride/site/checkUser.action?appUser.user_login_name="+username, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if ("success".equalsIgnoreCase(response)) {
							tv_login_hint.setText("用户名不存在，请重新输入!");
							tv_login_hint.setVisibility(View.VISIBLE);
						}else{
							tv_login_hint.setVisibility(View.GONE);													
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
				stringRequest.setTag(LoginFragment.class.getSimpleName());
				mRequestQueue.add(stringRequest);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}						
	}
	
}
