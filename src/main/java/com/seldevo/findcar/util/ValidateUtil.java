package com.seldevo.findcar.util;

//输入校验
public class ValidateUtil {

	//姓名：2-10个汉字
	public static boolean isName(String name) {
		return name.matches("[\\u4e00-\\u9fa5]{2,10}");
	}

	//用户名：字母开头，再3-15个字母、数字或下划线
	public static boolean isUsername(String username) {
		return username.matches("[a-zA-Z]\\w{3,15}");
	}

	//手机号：11位数字，以13-19开头
	public static boolean isMobileNO(String mobile) {
		return mobile.matches("1[3-9]\\d{9}");
	}

	//密码：6-16个字母或数字
	public static boolean isPassword(String pwd) {
		return pwd.matches("[a-zA-Z0-9]{6,16}");
	}

	//车牌号：一个汉字、一个大写字母，再5个大写字母或数字，如京A12345
	public static boolean isCarno(String carno) {
		return carno.matches("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5}");
	}
}
