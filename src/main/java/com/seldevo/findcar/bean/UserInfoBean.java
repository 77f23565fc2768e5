package com.seldevo.findcar.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息（司机），由Gson从服务器的JSON解析，并在界面之间传递
 */
public class UserInfoBean implements Parcelable {

	private String user_login_name;
	private String user_login_pwd;
	private String user_name;
	private String user_phoneNo;
	private String user_carNo;
	private String user_work_status;
	private String user_latitude;
	private String user_longitude;
	private String sessionId;

	public String getUser_login_name() {
		return user_login_name;
	}

	public String getUser_login_pwd() {
		return user_login_pwd;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getUser_phoneNo() {
		return user_phoneNo;
	}

	public String getUser_carNo() {
		return user_carNo;
	}

	public String getUser_work_status() {
		return user_work_status;
	}

	public String getUser_latitude() {
		return user_latitude;
	}

	public String getUser_longitude() {
		return user_longitude;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user_login_name);
		dest.writeString(user_login_pwd);
		dest.writeString(user_name);
		dest.writeString(user_phoneNo);
		dest.writeString(user_carNo);
		dest.writeString(user_work_status);
		dest.writeString(user_latitude);
		dest.writeString(user_longitude);
		dest.writeString(sessionId);
	}

	public static final Parcelable.Creator<UserInfoBean> CREATOR = new Parcelable.Creator<UserInfoBean>() {

		@Override
		public UserInfoBean createFromParcel(Parcel source) {
			UserInfoBean userInfo = new UserInfoBean();
			userInfo.user_login_name = source.readString();
			userInfo.user_login_pwd = source.readString();
			userInfo.user_name = source.readString();
			userInfo.user_phoneNo = source.readString();
			userInfo.user_carNo = source.readString();
			userInfo.user_work_status = source.readString();
			userInfo.user_latitude = source.readString();
			userInfo.user_longitude = source.readString();
			userInfo.sessionId = source.readString();
			return userInfo;
		}

		@Override
		public UserInfoBean[] newArray(int size) {
			return new UserInfoBean[size];
		}
	};
}
