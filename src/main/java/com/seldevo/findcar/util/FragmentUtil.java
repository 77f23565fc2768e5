/*
 * Closes an activity and plays the slide-out animations; overridePendingTransition must follow
 * finish to apply to that exit.
 */
package com.seldevo.findcar.util;

import android.app.Activity;

import com.seldevo.findcar.R;

public class FragmentUtil {

	//关闭Activity并播放退出动画
	public static void finish(Activity activity){
		activity.finish();
        activity.overridePendingTransition(R.anim.slide_out_left,R.anim.slide_out_right);
	}
}
