/*
 * Holds every server endpoint as a constant; all share one host, so moving the server means
 * editing each entry.
 */
package com.seldevo.findcar.util;

public class RequestUrl {

	//检测是否存在该用户
	public static final String ISALREADYURL = "http://www.app-server.example/ride/ride/site/checkUser.action";

	//登录
	public static final String LOGINURL = "http://www.app-server.example/ride/ride/site/userLogin.action";

	//注册
	public static final String REGISTERURL = "http://www.app-server.example/ride/ride/site/userRegist.action";

	//获取当前登录的用户信息
	public static final String REQUESTCURRUSERURL = "http://www.app-server.example/ride/ride/site/getUserInfo.action";

	//请求启动页图片
	public static final String REQUESTSPLASHIMGURL = "http://www.app-server.example/ride/ride/site/getStartPic.action";

	//获取可显示坐标
	public static final String REQUESTMARKERURL = "http://www.app-server.example/ride/ride/site/sitePostForDrivers.action";

	//请求最新版本号，提供更新apk 用
	public static final String REQUESTVERUPDATE = "http://www.app-server.example/ride/version.txt";

	/**
	 * APK fetched by UpdateVersionService and saved locally as findCar.apk. REQUESTVERUPDATE above
	 * is read by VersionUpdateUtil, which expects JSON with versionName, versionCode and msg.
	 */
	public static final String REQUESTAPKURL = "http://www.app-server.example/ride/FindCar.apk";

	// 修改用户信息
	public static final String  UPDATEUSERINFOURL = "http://www.app-server.example/ride/ride/site/updateUserInfo.action";

	// 上传通话记录
	public static final String UPLOADCALLLOGURL = "http://www.app-server.example/ride/ride/plat/speakRecord.action";
}
