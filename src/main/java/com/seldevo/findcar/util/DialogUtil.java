/*
 * Static helpers that build an AlertDialog from text and click listeners and show it at once,
 * returning the dialog already on screen.
 */
package com.seldevo.findcar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.seldevo.findcar.R;

public class DialogUtil {
	
	//二个按钮
	public static AlertDialog showDialog(Context context,String title,String message,String negativeStr,
			DialogInterface.OnClickListener negativeClickListener,String positiveStr,DialogInterface.OnClickListener positiveClickListener){
		// Uses the app's AppTheme_Dialog style; a null listener leaves the button only closing the
		// dialog.
		return new AlertDialog.Builder(context,R.style.AppTheme_Dialog).setTitle(title)
				.setMessage(message).setNegativeButton(negativeStr, negativeClickListener)
				.setPositiveButton(positiveStr, positiveClickListener).show();
	}
	
	//二个按钮自定义主题
	public static AlertDialog showDialog(Context context,String title,String message,String negativeStr,
		DialogInterface.OnClickListener negativeClickListener,String positiveStr,DialogInterface.OnClickListener positiveClickListener,int theme){
		// Same two-button dialog, but the caller supplies the theme resource id.
		return new AlertDialog.Builder(context, theme).setTitle(title)
							.setMessage(message).setNegativeButton(negativeStr, negativeClickListener)
							.setPositiveButton(positiveStr, positiveClickListener).show();
	}
	
	//三个按钮
	public static AlertDialog showDialog(Context context,String title,String message,String negativeStr,
			DialogInterface.OnClickListener negativeClickListener,String neutralStr,
			DialogInterface.OnClickListener neutralClickListener,String positiveStr,DialogInterface.OnClickListener positiveClickListener){
		// Adds a neutral button with its own listener to the two-button form.
		return new AlertDialog.Builder(context,R.style.AppTheme_Dialog).setTitle(title)
				.setMessage(message).setNegativeButton(negativeStr, negativeClickListener).setNeutralButton(neutralStr, neutralClickListener)
				.setPositiveButton(positiveStr, positiveClickListener).show();
	}
	
	
	//选择列表Dialog
	public static AlertDialog showItemDialog(Context context,String title,CharSequence[] items,DialogInterface.OnClickListener onClickListener){
		// List dialog with no message; the listener's which argument is the index of the tapped
		// entry in items.
		return new AlertDialog.Builder(context,R.style.AppTheme_Dialog).setTitle(title)
				.setItems(items,onClickListener).show();
	}
}
