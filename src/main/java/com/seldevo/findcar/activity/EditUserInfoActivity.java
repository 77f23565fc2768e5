/*
 * Shows a fragment inside rl_edit_parent, chosen by the launching intent's "fragmentIndex" extra.
 * Only the edit-user-info index places a fragment. Any other value, including the default -1 for a
 * missing extra, leaves the container empty.
 */
package com.seldevo.findcar.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.seldevo.findcar.R;
import com.seldevo.findcar.fragment.EditUserInfoFragment;
import com.seldevo.findcar.util.FragmentIndex;

public class EditUserInfoActivity extends FragmentActivity {

	private FragmentTransaction mFragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user_info);
		// The transaction is opened here and is committed at most once, inside addFragment.
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		addFragment(getIntent().getIntExtra("fragmentIndex", -1));
	}

	private void addFragment(int fragmentIndex) {
		switch (fragmentIndex) {
		// 编辑用户信息
		case FragmentIndex.INDEX_EDITUSERINFOFRAGMENT:
			mFragmentTransaction.replace(R.id.rl_edit_parent,
					EditUserInfoFragment.newInstance()).commit();
			break;

		default:
			break;
		}
	}

}
