/*
 * Hosts the registration screens in a single container. On creation it registers a receiver for
 * its own broadcast action, then shows the fragment chosen by the fragmentIndex extra. Receiving
 * that broadcast and pressing back both end the activity through FragmentUtil.finish. The receiver
 * is unregistered in onDestroy.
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
import com.seldevo.findcar.fragment.RegisterFragment;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;

public class RegisterActivity extends FragmentActivity {

	public static final String ACTION_REGISTERRECEIVER = "com.seldevo.RegisterReceiver";

	private RegisterReceiver mRegisterReceiver;
	private FragmentTransaction mFragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// The receiver is registered here and unregistered in onDestroy, so it is only active
		// while the activity exists.
		mRegisterReceiver = new RegisterReceiver();
		IntentFilter filter = new IntentFilter(ACTION_REGISTERRECEIVER);
		registerReceiver(mRegisterReceiver, filter);

		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		// A missing extra yields -1, which matches no case, so no fragment is shown and the
		// transaction begun above is never committed.
		int index = getIntent().getIntExtra("fragmentIndex", -1);
		addFragment(index);
	}

	private void addFragment(int index) {
		switch (index) {
		case FragmentIndex.INDEX_REGISTERFRAGMENT:
			mFragmentTransaction.replace(R.id.rl_register_parent, RegisterFragment
					.newInstance()).commit();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentUtil.finish(this);
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRegisterReceiver);
	}

	class RegisterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			FragmentUtil.finish(RegisterActivity.this);
		}

	}
}
