/*
 * Shows the signed-in user's name, phone and plate number for editing and saves the changes to the
 * server. onCreateView takes the user from the host Activity's intent, starts a background POST
 * for fresh profile data and builds the form; that reply reaches handler with what 1 and refills
 * the fields. Confirm first asks the server whether the phone number is taken, then validates the
 * three fields, then posts the update on a new thread, whose reply returns with what 0. On success
 * the new profile is broadcast within the app and the Activity is finished.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevo.findcar.R;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.util.FragmentUtil;
import com.seldevo.findcar.util.ToastUtil;
import com.seldevo.findcar.util.ValidateUtil;
import com.seldevo.findcar.util.VolleyTool;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class EditUserInfoFragment extends Fragment implements
		View.OnClickListener {
	private static EditUserInfoFragment mEditUserInfoFragment;
	private RequestQueue mRequestQueue;
	private LinearLayout ll_edit_back;
	private EditText et_edit_nickname;
	private EditText et_edit_tel;
	private EditText et_edit_carno;
	private Button btn_edit_confirm;
	private TextView tv_edit_hint;
	private UserInfoBean userInfo;

	/**
	 * Returns mEditUserInfoFragment when it is set, otherwise a new fragment; this class never
	 * assigns that field.
	 */
	public static EditUserInfoFragment newInstance() {
		return mEditUserInfoFragment != null ? mEditUserInfoFragment
				: new EditUserInfoFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// userInfo must be set before the thread starts, because requestUserInfo reads its session
		// id for the cookie, and before initView, which fills the form from it.
		userInfo = getActivity().getIntent().getParcelableExtra("userInfo");
		new Thread() {
			public void run() {
				requestUserInfo("http://findcar-api.example/ride/ride/"
						+ "site/getUserInfo.action", 1);
			}
		}.start();
		
		mRequestQueue = VolleyTool.getInstance(getActivity()).getmRequestQueue();
		View view = inflater.inflate(R.layout.fragment_edit, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		ll_edit_back = (LinearLayout) view.findViewById(R.id.ll_edit_back);
		et_edit_nickname = (EditText) view.findViewById(R.id.et_edit_nickname);
		et_edit_tel = (EditText) view.findViewById(R.id.et_edit_tel);
		et_edit_carno = (EditText) view.findViewById(R.id.et_edit_carno);
		btn_edit_confirm = (Button) view.findViewById(R.id.btn_edit_confirm);
		tv_edit_hint = (TextView) view.findViewById(R.id.tv_edit_hint);
		ll_edit_back.setOnClickListener(this);
		btn_edit_confirm.setOnClickListener(this);
		//初始化数据
		et_edit_nickname.setText(userInfo.getUser_name());
		et_edit_tel.setText(userInfo.getUser_phoneNo());
		et_edit_carno.setText(userInfo.getUser_carNo());
	}

	/**
	 * Blocking POST that sends the session as a JSESSIONID cookie, so it must run off the main
	 * thread. Only a 200 reply is handed to handler, tagged with what so handleMessage can tell a
	 * load (1) from an update (0). Other statuses and exceptions end here with only a stack trace.
	 */
	private void requestUserInfo(String url, int what) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Cookie", "JSESSIONID="
					+ userInfo.getSessionId());
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				String json = EntityUtils.toString(entity);
				Message msg = new Message();
				msg.what = what;
				msg.obj = json;
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void requestUpdateUserInfo(final String name, final String tel, final String carno)  {
		// Checks run in the order name, phone, plate; only the first failure's hint is shown and
		// no request is sent. This runs on the main thread from the Volley listener, which is why
		// the hint view can be changed here.
		if(ValidateUtil.isName(name)){
			if(ValidateUtil.isMobileNO(tel)){
				if(ValidateUtil.isCarno(carno)){
					// 视图只能在主线程中修改
					tv_edit_hint.setVisibility(View.GONE);
					new Thread(){
						public void run() {
							try {
								// Name and plate are URL-encoded as UTF-8 so that non-ASCII text
								// survives in the query string.
								String name_ = URLEncoder.encode(name, "UTF-8");
								String carno_ = URLEncoder.encode(carno, "UTF-8");
								String updateURL = "http://findcar-api.example/ride/ride/"
										+ "site/updateUserInfo.action?appUser.user_name=" +name_+ "&appUser.user_phoneNo=" +tel + 
										"&appUser.user_carNo="+carno_;
								requestUserInfo(updateURL,0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						};
					}.start();					
				}else{
					tv_edit_hint.setText("车牌号不合法,请重新输入。");
					tv_edit_hint.setVisibility(View.VISIBLE);
				}
			}else{
				tv_edit_hint.setText("电话号码不合法,请重新输入。");
				tv_edit_hint.setVisibility(View.VISIBLE);
			}
			
		}else{
			tv_edit_hint.setText("姓名不合法,请重新输入。");
			tv_edit_hint.setVisibility(View.VISIBLE);
		}
		
		
		
	}
	
	// 检查号码是否已被注册
		private void requestIsAlready(final String name, final String tel, final String carno) throws Exception {
		// The phone number is checked against registered users before any update; Volley delivers
		// the reply on the main thread.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
		"http://findcar-api.example/ride/ride/site/checkUser.action?"
		+ "appUser.user_phoneNo="+URLEncoder.encode(tel, "UTF-8"),			
		new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// An unchanged phone number passes even if the server reports it taken, since it
			// belongs to this user. A reply of "tel" shows the taken hint; any other reply does
			// nothing.
			if ("success".equalsIgnoreCase(response) || tel.equals(userInfo.getUser_phoneNo())) {
				try {
					requestUpdateUserInfo(name, tel, carno);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if ("tel".equalsIgnoreCase(response)) {
				tv_edit_hint.setText("电话号码已被注册,请重新输入。");
				tv_edit_hint.setVisibility(View.VISIBLE);
			}
		}
		}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();

		}
		});
		// Tagged with RegisterFragment's simple name, so cancelling that tag on the shared queue
		// cancels this request too.
		stringRequest.setTag(RegisterFragment.class.getSimpleName());
		mRequestQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_edit_back:
			FragmentUtil.finish(getActivity());
			break;
		case R.id.btn_edit_confirm:
			String name = et_edit_nickname.getText().toString();
			String tel = et_edit_tel.getText().toString();
			String carno = et_edit_carno.getText().toString();
			try {
				requestIsAlready(name,tel,carno);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;

		}

	}
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the fragment, which lets replies from worker threads update views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// EntityUtils decodes a body with no declared charset as ISO-8859-1; turning that
				// back into bytes and decoding as UTF-8 restores UTF-8 text. Both replies are read
				// as JSON with statusCode and msg, where msg holds the user as JSON.
				String json = new String(msg.obj.toString().getBytes(
						"ISO-8859-1"), "Utf-8");
				// 将json数据转化为JSONObject
				JSONObject root = new JSONObject(json);
				switch (msg.what) {
				case 0:
					 if("success".equalsIgnoreCase(root.getString("statusCode"))){
						 Gson gson = new Gson();
						 // This local userInfo shadows the field, so the fragment's copy keeps the
						 // old values; the new one goes only to UserCenterFragment's receiver.
						 UserInfoBean userInfo = gson.fromJson(root.getString("msg"), UserInfoBean.class);
						//广播修改后的用户信息
							Intent intent = new Intent();
							intent.setAction(UserCenterFragment.ACTION_USERCENTERRECEIVER);
							// setPackage limits delivery to receivers in this app.
							intent.setPackage(getActivity().getPackageName());
							intent.putExtra("userInfo", userInfo);
							getActivity().sendBroadcast(intent);
							
							ToastUtil.showTextToast(getActivity(),
									"修改个人资料成功");
							FragmentUtil.finish(getActivity());
													
					 }else{
						 ToastUtil.showTextToast(getActivity(),
									"服务器未知错误，修改失败。");						
					 }
	
					break;
				case 1:
					if("success".equalsIgnoreCase(root.getString("statusCode"))){
						Gson gson = new Gson();
						// A load replaces the field, so the intent's bean is dropped and later
						// cookies use the session id of the bean from this reply.
						userInfo = gson.fromJson(root.getString("msg"), UserInfoBean.class);
						//初始化数据
						et_edit_nickname.setText(userInfo.getUser_name());
						et_edit_tel.setText(userInfo.getUser_phoneNo());
						et_edit_carno.setText(userInfo.getUser_carNo());
					}					
					break;
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

}
