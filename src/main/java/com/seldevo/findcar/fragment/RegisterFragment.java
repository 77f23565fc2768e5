/*
 * Drives a driver sign-up form. Clicking the confirm button disables it, and a background thread
 * waits one second before posting message 0 to the handler. The handler reads the six fields and
 * asks the server whether the login name or phone number is already taken. Only a "success" answer
 * to that check leads to requestRegister, which validates the fields locally in a fixed order and,
 * if all pass, posts the registration; its reply arrives in this fragment's own onResponse or
 * onErrorResponse. Every path that stops short of success calls updateButton so the button can be
 * used again. All Volley requests carry the class's simple name as tag, so onDestroy can cancel
 * any still pending.
 */
package com.seldevo.findcar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.activity.LoginActivity;
import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;
import com.seldevo.findcar.util.ToastUtil;
import com.seldevo.findcar.util.ValidateUtil;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;

public class RegisterFragment extends Fragment implements View.OnClickListener,
		Response.Listener<String>, Response.ErrorListener {

	private static RegisterFragment mRegisterFragment = null;
	/**
	 * Volley queue obtained from VolleyTool in onCreateView; every request here is added to it
	 * under the same tag so onDestroy can cancel them together.
	 */
	private RequestQueue mRequestQueue;

	private ImageView iv_register_back;
	private EditText et_register_name;
	private EditText et_register_username;
	private EditText et_register_pwd;
	private EditText et_register_confirm;
	private EditText et_register_tel;
	private EditText et_register_carno;
	private TextView tv_register_toLogin;
	private Button btn_register_confirm;

	/**
	 * Hands back mRegisterFragment when it is non-null; otherwise builds a new fragment without
	 * storing it in that field.
	 */
	public static RegisterFragment newInstance() {
		if (mRegisterFragment != null) {
			return mRegisterFragment;
		} else {
			return new RegisterFragment();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_register, container,
				false);

		initView(view);

		mRequestQueue = VolleyTool.getInstance(getActivity())
				.getmRequestQueue();

		return view;
	}

	private void initView(View view) {

		iv_register_back = (ImageView) view.findViewById(R.id.iv_register_back);
		et_register_name = (EditText) view.findViewById(R.id.et_register_name);
		et_register_tel = (EditText) view.findViewById(R.id.et_register_tel);
		et_register_carno = (EditText) view.findViewById(R.id.et_register_carno);
		et_register_username = (EditText) view
				.findViewById(R.id.et_register_username);
		et_register_pwd = (EditText) view.findViewById(R.id.et_register_pwd);
		et_register_confirm = (EditText) view
				.findViewById(R.id.et_register_confirm);
		btn_register_confirm = (Button) view
				.findViewById(R.id.btn_register_confirm);
		tv_register_toLogin = (TextView) view
				.findViewById(R.id.tv_register_toLogin);

		// Only these three views get click handling; the EditTexts are read later by the handler
		// rather than at click time.
		iv_register_back.setOnClickListener(this);
		btn_register_confirm.setOnClickListener(this);
		tv_register_toLogin.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_register_back:
			FragmentUtil.finish(getActivity());
			break;
		case R.id.btn_register_confirm:
			
			// The changed label and disabled state mark a request in progress and block repeated
			// taps until updateButton restores them.
			btn_register_confirm.setText("正在为您申请中...");
			btn_register_confirm.setEnabled(false);
			
			// The worker thread only sleeps one second and then signals the handler, so reading
			// the fields and starting the network call both happen on the handler's thread, where
			// views may be touched.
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
		case R.id.tv_register_toLogin:
			startActivity(LoginActivity.class, FragmentIndex.INDEX_LOGINFRAGMENT);
			break;

		default:
			break;
		}
	}

	/**
	 * Created during field initialization, so it binds to the looper of the thread that constructs
	 * the fragment; only msg.what 0 is acted on.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// 接收子线程传来的消息后,读取输入并检查账号和电话是否已注册
			switch (msg.what) {
			case 0:
				try {
					String name = et_register_name.getText().toString();
					String userName = et_register_username.getText().toString();
					String pwd = et_register_pwd.getText().toString();
					String confirmPwd = et_register_confirm.getText().toString();
					String tel = et_register_tel.getText().toString();
					String carno = et_register_carno.getText().toString();
					// Any exception thrown while encoding the fields or building the request is
					// caught and printed here.
					requestIsAlready(name, userName, pwd, confirmPwd, tel, carno);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};
	
	/**
	 * Encodes the login name and phone as UTF-8 for the query string and posts them to the
	 * server's check action. A "success" reply (any case) moves on to requestRegister with the
	 * raw, unencoded values. "name" or "tel" report which of the two is taken, and any other text
	 * is shown as both being taken. Network failures go to the fragment's onErrorResponse.
	 */
	private void requestIsAlready(final String name, final String username,
			final String pwd, final String confirmPwd, final String tel,
			final String carno) throws Exception{
		String newUsername = URLEncoder.encode(username, "UTF-8");
		String newTel = URLEncoder.encode(tel, "UTF-8");

		StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://www.findcar.example/ride/ride/site/checkUser.action?"
				+ "appUser.user_login_name=" + newUsername + "&appUser.user_phoneNo=" + newTel, new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						
						if("success".equalsIgnoreCase(response)){
							try {
								requestRegister(name, username, pwd, confirmPwd, tel, carno);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if("name".equalsIgnoreCase(response)){
							ToastUtil.showTextToast(
									getActivity(), "账号已被注册,请重新输入。");
							updateButton();
						}else if("tel".equalsIgnoreCase(response)){
							ToastUtil.showTextToast(
									getActivity(), "电话号码已被注册,请重新输入。");
							updateButton();
						}else{
							ToastUtil.showTextToast(
									getActivity(), "账号和电话号码已被注册,请重新输入。");
							updateButton();
						}
					}
					
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Delegates to the fragment-level handler so failures of the check and of
						// the registration show the same toast and restore the button alike.
						RegisterFragment.this.onErrorResponse(error);
					}

				});
		stringRequest.setTag(RegisterFragment.class.getSimpleName());
		mRequestQueue.add(stringRequest);
	}

	/**
	 * Validates the fields through ValidateUtil in this order: name, username, phone, password,
	 * password match, then plate number. It stops at the first failure with a toast and
	 * updateButton, and only when all pass is the registration posted, with this fragment as both
	 * listeners. Example: a valid name and username but a bad phone shows the phone toast, and the
	 * password is never checked.
	 */
	private void requestRegister(String name, String username, String pwd,
			String confirmPwd, String tel, String carno) throws Exception {
		/**
		 * 对字符进行编码，防止中文乱码
		 */
		String newName = URLEncoder.encode(name, "UTF-8");
		String newUsername = URLEncoder.encode(username, "UTF-8");
		String newCarno = URLEncoder.encode(carno, "UTF-8");
		String newPwd = URLEncoder.encode(pwd, "UTF-8");

		if (ValidateUtil.isName(name)) {
			if (ValidateUtil.isUsername(username)) {
				if (ValidateUtil.isMobileNO(tel)) {
					if (!ValidateUtil.isPassword(pwd)) {
						ToastUtil.showTextToast(getActivity(), "密码不合法,请重新输入。");
						updateButton();
					} else {
						// Compared on the raw strings, so confirmPwd is only used for this
						// equality and never sent.
						if (pwd.equals(confirmPwd)) {
							if (ValidateUtil.isCarno(carno)) {
								StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://www.findcar.example/ride/ride/site/userRegist.action?"
										+ "appUser.user_login_name=" + newUsername
										+ "&appUser.user_login_pwd=" + newPwd
										+ "&appUser.user_carNo=" + newCarno
										+ "&appUser.user_phoneNo=" + tel
										+ "&appUser.user_name=" + newName,
										this, this);
								stringRequest
										.setTag(RegisterFragment.class
												.getSimpleName());
								mRequestQueue.add(stringRequest);
							}else{
								ToastUtil.showTextToast(getActivity(), "车牌号码不合法,请重新输入。");
								updateButton();
							}
						} else {
							ToastUtil.showTextToast(
									getActivity(), "两次密码输入不一致");
							updateButton();
						}
					}
				} else {
					ToastUtil.showTextToast(getActivity(), "电话号码不合法,请重新输入。");
					updateButton();
				}
			} else {
				ToastUtil.showTextToast(getActivity(), "用户名不合法,请重新输入。");
				updateButton();
			}
		} else {
			ToastUtil.showTextToast(getActivity(), "姓名不合法,请重新输入。");
			updateButton();
		}
	}
	
	
	/**
	 * Restores the confirm button's label and enabled state; called on every failure path and on
	 * success.
	 */
	private void updateButton(){
		btn_register_confirm.setText("申请成为司机");
		btn_register_confirm.setEnabled(true);
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any check or register request still queued under this tag, so Volley does not
		// deliver their replies after destruction.
		mRequestQueue.cancelAll(RegisterFragment.class.getSimpleName());
	}

	/**
	 * Shared by both requests: any Volley error shows a network-failure toast and re-enables the
	 * button.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		ToastUtil.showTextToast(
				getActivity(), "网络连接异常，注册失败");
		updateButton();
		error.printStackTrace();
	}

	@Override
	public void onResponse(String response) {
		// Registration reply: "success" opens MainActivity with index -1 and finishes the host
		// activity; any other string shows a server-error toast and leaves the user on the form.
		if("success".equalsIgnoreCase(response)){
			ToastUtil.showTextToast(
					getActivity(), "注册成功,您的信息正在审核中...");
			updateButton();
			this.startActivity(MainActivity.class, -1);
			FragmentUtil.finish(getActivity());
		}else{
			updateButton();
			ToastUtil.showTextToast(
					getActivity(), "服务器出现未知错误，注册失败");
		}
	}

	// 跳转到Activity
	private void startActivity(Class<?> clazz, int fragmentIndex) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), clazz);
		// Callers pass FragmentIndex.INDEX_LOGINFRAGMENT when going to login, or -1 after a
		// successful registration.
		intent.putExtra("fragmentIndex", fragmentIndex);
		startActivity(intent);
		// The slide animation applies to the transition just started, so it has to follow
		// startActivity.
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

}
