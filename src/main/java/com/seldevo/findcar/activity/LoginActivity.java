/*
 * Hosts the login fragment in rl_login_parent when the launching intent's "fragmentIndex" extra
 * asks for it. Other values, including the -1 default, add nothing, and the back key is routed
 * through FragmentUtil.
 */
package com.seldevo.findcar.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.seldevo.findcar.R;
import com.seldevo.findcar.fragment.LoginFragment;
import com.seldevo.findcar.util.FragmentIndex;
import com.seldevo.findcar.util.FragmentUtil;

public class LoginActivity extends FragmentActivity {

	private FragmentTransaction mFragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		addFragment(getIntent().getIntExtra("fragmentIndex", -1));
	}

	private void addFragment(int fragmentIndex) {
		// Only INDEX_LOGINFRAGMENT commits the transaction opened in onCreate.
		switch (fragmentIndex) {
		// 登录
		case FragmentIndex.INDEX_LOGINFRAGMENT:
			mFragmentTransaction.replace(R.id.rl_login_parent,
					LoginFragment.newInstance()).commit();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and handed to FragmentUtil.finish instead of the
		// default back handling, so super never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FragmentUtil.finish(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
