/*
 * Checks the server for a newer build and offers to download it. updateVer posts to
 * REQUESTVERUPDATE through an HttpUtils built with a 10000 ms timeout. The callback parses the
 * JSON reply into versionMap, and when its versionCode beats getVerCode it calls
 * doNewVersionUpdate. The confirm button there starts UpdateVersionService by its action.
 * isAutoUpdate silences the up-to-date and failure toasts, so background checks stay quiet.
 */
package com.seldevo.findcar.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.seldevo.findcar.service.UpdateVersionService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionUpdateUtil {

	//上下文
    private Context context;

	//版本更新信息
    private Map<String,Object> versionMap;

	private HttpUtils httpUtils;

	//构造
	public VersionUpdateUtil(Context context){
		this.context = context;
		httpUtils = new HttpUtils(10000);
	}

	/*获取当前app版本号*/
	public int getVerCode() {
		// Stays -1 if the package lookup fails, so any server versionCode of 0 or more then counts
		// as newer.
		int verCode = -1;
		try {
			String packName = context.getPackageName();
			verCode = context.getPackageManager().getPackageInfo(
					packName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异常", e.getMessage());
			e.printStackTrace();
		}
		return verCode;
	}


	/*检查更新*/
	public void updateVer(final boolean isAutoUpdate){
		httpUtils.send(HttpRequest.HttpMethod.POST, RequestUrl.REQUESTVERUPDATE, new RequestVerCodeCallBack(isAutoUpdate));
	}

	/* 获取当前app版本名称 */
	public String getVerName() {
		// Stays empty if the lookup fails.
		String verName = "";
		try {
			String packName = context.getPackageName();
			verName = context.getPackageManager().getPackageInfo(
					packName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本名称获取异常", e.getMessage());
			e.printStackTrace();
		}
		return verName;
	}


	/* 进行新版本升级处理 */
	public void doNewVersionUpdate(){
		// Reads versionMap, so it must only be called after onSuccess has filled it.
		StringBuffer sb = new StringBuffer();
		sb.append("发现新版本：");
		sb.append(versionMap.get("versionName") +"\n");
		sb.append("新版本特性：\n");
		sb.append(versionMap.get("msg"));
		DialogUtil.showDialog(context, "软件更新", sb.toString(), "暂不更新", null,"立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts the download service through its action constant; the download then runs
				// in the background.
				Intent updateService = new Intent(UpdateVersionService.ACTION_NOTIFICATIONSERVICE);
				context.startService(updateService);
				ToastUtil.showTextToast(context,"正在后台下载...");
			}
		}).show();
	}

	class RequestVerCodeCallBack extends RequestCallBack<String>{

		private boolean isAutoUpdate;

		public RequestVerCodeCallBack(boolean isAutoUpdate){
			this.isAutoUpdate = isAutoUpdate;
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				versionMap = new HashMap<String,Object>();
				JSONObject root = new JSONObject(responseInfo.result);
				versionMap.put("versionName", root.getString("versionName"));
				// versionCode arrives as a string; a missing key or a non-numeric value throws and
				// lands in the catch below.
				versionMap.put("versionCode", Integer.parseInt(root.getString("versionCode")));
				versionMap.put("msg", root.getString("msg"));
				int versionCode = (Integer) versionMap.get("versionCode");
				// Example: server 12 against installed 11 opens the update dialog, while 11
				// against 11 only shows a toast on a manual check.
				if(versionCode > getVerCode()){
					//升级
					doNewVersionUpdate();
				}else if(!isAutoUpdate){
					ToastUtil.showTextToast(context,"已是最新版本，无需更新。");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(!isAutoUpdate){
					ToastUtil.showTextToast(context,"检查更新失败，请稍后再试。");
				}
			}
		}

		@Override
		public void onFailure(HttpException e, String s) {
			e.printStackTrace();
			// Network failures stay silent for automatic checks.
			if(!isAutoUpdate){
				ToastUtil.showTextToast(context,"检查更新失败，请稍后再试。");
			}
		}
	}
}
