/*
 * Each subclass, when created, builds a VersionUpdateUtil bound to itself, calls updateVer(true)
 * on it and keeps it in a field that subclasses can reach.
 */
package com.seldevo.findcar.activity;

import android.app.Activity;
import android.os.Bundle;

import com.seldevo.findcar.util.VersionUpdateUtil;

/**
 * 基类
 */
public class BaseActivity extends Activity {

	protected VersionUpdateUtil mVersionUpdateUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVersionUpdateUtil = new VersionUpdateUtil(this);
		mVersionUpdateUtil.updateVer(true);
	}

}
