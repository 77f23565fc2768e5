/*
 * Hosts one of three fragments, options, user centre or nearby cars, inside rl_options_parent,
 * chosen by the launching intent's "fragmentIndex" extra. A receiver for ACTION_OPTIONSRECEIVER,
 * the action MainActivity broadcasts on exit, passes this activity to FragmentUtil.finish. The
 * back key does the same.
 */
package com.seldevo.findcar.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.seldevo.findcar.R;
import com.seldevo.findcar.fragment.NearCarFragment;
import com.seldevo.findcar.fragment.OptionsFragment;
import com.seldevo.findcar.fragment.UserCenterFragment;
import com.seldevo.findcar.receiver.PhoneReceiver;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;

public class OptionsActivity extends FragmentActivity {

	private FragmentTransaction mFragmentTransaction;
	private OptionsReceiver mOptionsReceiver;
	public static final String ACTION_OPTIONSRECEIVER = "com.seldevo.OptionsReceiver";
	private PhoneReceiver mPhoneReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		mOptionsReceiver = new OptionsReceiver();
		IntentFilter actions = new IntentFilter(ACTION_OPTIONSRECEIVER);
		// Registered in onCreate and unregistered in onDestroy, so the receiver is live for the
		// activity's whole life.
		registerReceiver(mOptionsReceiver, actions);
		
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		// An unknown or missing index (default -1) leaves the transaction uncommitted and the
		// container empty.
		addFragment(getIntent().getIntExtra("fragmentIndex", -1));
	}

	private void addFragment(int fragmentIndex) {
		switch (fragmentIndex) {
		// 选项
		case FragmentIndex.INDEX_OPTIONSFRAGMENT:
			mFragmentTransaction.replace(R.id.rl_options_parent,
					OptionsFragment.newInstance()).commit();
			break;
		// 用户中心
		case FragmentIndex.INDEX_USERCENTERFRAGMENT:
			mFragmentTransaction.replace(R.id.rl_options_parent,
					UserCenterFragment.newInstance()).commit();
			break;
		// 附近车辆
		case FragmentIndex.INDEX_NEARCARFRAGMENT:
			mFragmentTransaction.replace(R.id.rl_options_parent,
					NearCarFragment.newInstance()).commit();
			break;

		default:
			break;
		}
	}

	class OptionsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are ignored, so any broadcast with this action triggers
			// FragmentUtil.finish.
			FragmentUtil.finish(OptionsActivity.this);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mOptionsReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and routed through FragmentUtil.finish, the same as
		// the receiver.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentUtil.finish(OptionsActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
