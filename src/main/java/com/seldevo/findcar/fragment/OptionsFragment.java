/*
 * Shows the about screen with three actions: back finishes the hosting activity, the update row
 * calls VersionUpdateUtil.updateVer(false), and the register row opens RegisterActivity with the
 * register fragment index.
 */
package com.seldevo.findcar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seldevo.findcar.R;
import com.seldevo.findcar.activity.RegisterActivity;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;
import com.seldevo.findcar.util.VersionUpdateUtil;

/** 
 * 关于软件
 */
public class OptionsFragment extends Fragment implements
		View.OnClickListener {
	private LinearLayout ll_options_register,ll_options_updatever;//注册
	private ImageView iv_options_back;//返回按钮
	private static OptionsFragment mOptionsFragment = null;
	VersionUpdateUtil versionUpdateUtil;
	
	public static OptionsFragment newInstance() {
		return mOptionsFragment == null ? new OptionsFragment() : mOptionsFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_options, container, false);
		// Built before initView, so the update row's click handler always finds it set.
		versionUpdateUtil = new VersionUpdateUtil(getActivity());
		initView(view);
		return view;
	}

	/**
	 * 初始化控件
	 * @param view
	 */
	private void initView(View view) {
		ll_options_register = (LinearLayout) view.findViewById(R.id.ll_options_register);
		iv_options_back = (ImageView) view.findViewById(R.id.iv_options_back);
		ll_options_updatever = (LinearLayout) view.findViewById(R.id.ll_options_updatever);
		
		ll_options_register.setOnClickListener(this);
		iv_options_back.setOnClickListener(this);
		ll_options_updatever.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_options_back:
			FragmentUtil.finish(getActivity());
			break;
		case R.id.ll_options_updatever:
			versionUpdateUtil.updateVer(false);
			break;
		case R.id.ll_options_register:			
			startActivity(RegisterActivity.class, FragmentIndex.INDEX_REGISTERFRAGMENT);
			break;
		default:
			break;
		}
	}
	/**
	 * Puts the fragmentIndex extra on the intent and plays the right-to-left slide; it needs an
	 * attached activity.
	 */
	private void startActivity(Class<?> cls,int fragmentIndex) {
		Intent intent = new Intent(getActivity(),cls);
		intent.putExtra("fragmentIndex", fragmentIndex);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

}
