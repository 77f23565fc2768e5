package com.seldevo.findcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.seldevo.findcar.activity.DriverMainActivity;
import com.seldevo.findcar.activity.LoginActivity;
import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.RegisterActivity;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.fragment.LoginFragment;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Jobs 8 and 9: registering and logging in a driver. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithServer {

	@BeforeClass
	public static void addDrivers() throws Exception {
		Host.driver("taken1", "张三", "13944449999", null, 0, 0);
	}

	static void type(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText(text);
	}

	private static void fillRegister(Activity register, String... values) {
		int[] ids = { R.id.et_register_name, R.id.et_register_username, R.id.et_register_pwd,
				R.id.et_register_confirm, R.id.et_register_tel, R.id.et_register_carno };
		for (int i = 0; i < ids.length; i++) {
			type(register.getWindow().getDecorView(), ids[i], values[i]);
		}
	}

	private static Activity openRegister(Host host) throws Exception {
		return host.open(new Intent(host.app, RegisterActivity.class).putExtra("fragmentIndex", 1));
	}

	@Test
	public void aNewDriverIsStoredThenThePassengerMapOpens() throws Exception {
		Host host = new Host();
		Activity register = openRegister(host);
		fillRegister(register, "王小明", "wangxm", "abc123", "abc123", "13944440001", "京B12345");
		register.findViewById(R.id.btn_register_confirm).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
		assertEquals("注册成功,您的信息正在审核中...", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());
		String login = Host.call("ride/site/userLogin.action?appUser.user_login_name=wangxm"
				+ "&appUser.user_login_pwd=abc123", null);
		assertTrue(login, login.contains("王小明") && login.contains("京B12345") && login.contains("13944440001"));
	}

	@Test
	public void eachRefusalHasItsOwnToastAndReenablesTheButton() throws Exception {
		String[][] cases = {
				{ "王五", "taken1", "abc123", "abc123", "13944440002", "京A11111", "账号已被注册,请重新输入。" },
				{ "王五", "fresh2", "abc123", "abc123", "13944449999", "京A11111", "电话号码已被注册,请重新输入。" },
				{ "王五", "taken1", "abc123", "abc123", "13944449999", "京A11111", "账号和电话号码已被注册,请重新输入。" },
				{ "Tom", "fresh2", "abc123", "abc123", "13944440002", "京A11111", "姓名不合法,请重新输入。" },
				{ "王五", "2fresh", "abc123", "abc123", "13944440002", "京A11111", "用户名不合法,请重新输入。" },
				{ "王五", "fresh2", "abc123", "abc123", "12944440002", "京A11111", "电话号码不合法,请重新输入。" },
				{ "王五", "fresh2", "abc", "abc", "13944440002", "京A11111", "密码不合法,请重新输入。" },
				{ "王五", "fresh2", "abc123", "abc124", "13944440002", "京A11111", "两次密码输入不一致" },
				{ "王五", "fresh2", "abc123", "abc123", "13944440002", "京a11111", "车牌号码不合法,请重新输入。" } };
		Host host = new Host();
		Activity register = openRegister(host);
		View button = register.findViewById(R.id.btn_register_confirm);
		for (String[] c : cases) {
			fillRegister(register, c);
			button.performClick();
			assertFalse(button.isEnabled());
			assertTrue(c[6], host.runUntil(button::isEnabled, 5000));
			assertEquals(c[6], ShadowToast.getTextOfLatestToast());
		}
		serverAnswers(500, "");
		fillRegister(register, "王五", "fresh2", "abc123", "abc123", "13944440002", "京A11111");
		button.performClick();
		assertTrue("a failed check", host.runUntil(button::isEnabled, 5000));
		assertEquals("网络连接异常，注册失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.stack.size());
	}

	@Test
	public void aDriverLogsInFromThePassengerMapWhichCloses() throws Exception {
		Host.driver("login1", "赵六", "13955550001", null, 0, 0);
		Host host = new Host();
		Activity main = host.open(new Intent(host.app, MainActivity.class));
		main.findViewById(R.id.ll_main_login).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof LoginActivity, 2000));
		View login = host.top().getWindow().getDecorView();
		type(login, R.id.et_login_username, "login1");
		type(login, R.id.et_login_password, "abc123");
		login.findViewById(R.id.btn_login_login).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof DriverMainActivity, 5000));
		UserInfoBean user = host.top().getIntent().getParcelableExtra("userInfo");
		assertEquals("赵六", user.getUser_name());
		SharedPreferences saved = host.app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		assertEquals("login1", saved.getString("username", null));
		assertEquals("abc123", saved.getString("pwd", null));
		assertTrue(main.isFinishing());
		assertEquals(1, host.stack.size());
	}

	@Test
	public void loginHintsForEmptyFieldsAWrongPasswordAndAnUnknownName() throws Exception {
		Host host = new Host();
		View login = host.open(new Intent(host.app, LoginActivity.class).putExtra("fragmentIndex", 2)).getWindow()
				.getDecorView();
		View button = login.findViewById(R.id.btn_login_login);
		TextView hint = login.findViewById(R.id.tv_login_hint);
		String[][] cases = { { "", "", "请输入用户名！" }, { "taken1", "", "请输入密码！" }, { "taken1", "wrong1", "用户名或密码错误" } };
		for (String[] c : cases) {
			type(login, R.id.et_login_username, c[0]);
			type(login, R.id.et_login_password, c[1]);
			button.performClick();
			assertTrue(c[2], host.runUntil(() -> button.isEnabled() && hint.getText().toString().equals(c[2]), 5000));
			assertEquals(View.VISIBLE, hint.getVisibility());
		}
		login.findViewById(R.id.et_login_username).requestFocus();
		type(login, R.id.et_login_username, "nobody9");
		login.findViewById(R.id.et_login_password).requestFocus();
		assertTrue(host.runUntil(() -> "用户名不存在，请重新输入!".equals(hint.getText().toString()), 5000));
	}

	@Test
	public void aUserChangedLoginAnswerShowsItsMessageAndClearsTheSavedUser() throws Exception {
		Host host = new Host();
		FragmentActivity activity = (FragmentActivity) host.open(new Intent(host.app, LoginActivity.class)
				.putExtra("fragmentIndex", 2));
		SharedPreferences saved = host.app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		saved.edit().putString("username", "taken1").commit();
		LoginFragment fragment = (LoginFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.rl_login_parent);
		String message = new String("账号状态异常".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		fragment.onResponse(new JSONObject().put("statusCode", "userChanged").put("msg", message));
		assertEquals("账号状态异常", ((TextView) activity.findViewById(R.id.tv_login_hint)).getText().toString());
		assertTrue(saved.getAll().isEmpty());
	}
}
