package com.seldevo.findcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.google.gson.Gson;
import com.seldevo.findcar.activity.DriverMainActivity;
import com.seldevo.findcar.activity.EditUserInfoActivity;
import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.OptionsActivity;
import com.seldevo.findcar.bean.UserInfoBean;
import com.seldevo.findcar.fragment.UserCenterFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 10, 11 and 12: the driver map, the user centre and editing the user. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest extends WithServer {

	private static final double LAT = MapTest.LAT, LNG = MapTest.LNG;
	@BeforeClass
	public static void addDrivers() throws Exception {
		Host.driver("other1", "钱师傅", "13966660001", "1", LAT + 0.001, LNG);
	}

	/** Registers the driver and logs it in, as the app's login screen would get it. */
	private static UserInfoBean loggedIn(String login, String phone) throws Exception {
		Host.driver(login, "孙师傅", phone, null, 0, 0);
		String answer = Host.call("ride/site/userLogin.action?appUser.user_login_name=" + login
				+ "&appUser.user_login_pwd=abc123", null);
		return new Gson().fromJson(new JSONObject(answer).getString("msg"), UserInfoBean.class);
	}

	/** Opens the driver map for the user and gives it a location fix at LAT, LNG. */
	private static DriverMainActivity openDriverMap(Host host, UserInfoBean user) throws Exception {
		DriverMainActivity driver = (DriverMainActivity) host.open(new Intent(host.app, DriverMainActivity.class)
				.putExtra("userInfo", user));
		host.fix(LAT, LNG);
		return driver;
	}

	/** The work status of the driver with this phone on a passenger's map around LAT, LNG; null when not there. */
	private static String statusSeenByPassengers(String phone) {
		try {
			JSONArray drivers = new JSONObject(Host.call("ride/site/sitePostForDrivers.action?swlng=" + (LNG - 0.01)
					+ "&swlat=" + (LAT - 0.01) + "&nelng=" + (LNG + 0.01) + "&nelat=" + (LAT + 0.01), null))
					.getJSONArray("msg");
			for (int i = 0; i < drivers.length(); i++) {
				JSONObject driver = new JSONObject(drivers.getString(i));
				if (phone.equals(driver.getString("user_phoneNo"))) {
					return driver.getString("user_work_status");
				}
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void postsItsPositionShowsTheDriversAndTogglesItsStatus() throws Exception {
		Host host = new Host();
		DriverMainActivity driver = openDriverMap(host, loggedIn("toggle", "13966660002"));
		MapView map = driver.findViewById(R.id.driverbmapView);
		assertTrue(host.runUntil(() -> "0".equals(statusSeenByPassengers("13966660002")), 5000));
		assertTrue("itself and the other driver", host.runUntil(() -> MapTest.markers(map).size() >= 2, 5000));

		SharedPreferences saved = host.app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		View toggle = driver.findViewById(R.id.ll_drivermain_free);
		toggle.performClick();
		assertEquals("1", saved.getString("user_work_status", null));
		assertEquals("立正", MapTest.text(driver.getWindow().getDecorView(), R.id.tv_drivermain_free));
		assertTrue(host.runUntil(() -> "1".equals(statusSeenByPassengers("13966660002")), 5000));
		toggle.performClick();
		assertEquals("0", saved.getString("user_work_status", null));
		assertEquals("拉活", MapTest.text(driver.getWindow().getDecorView(), R.id.tv_drivermain_free));
	}

	@Test
	public void aLoginElsewhereForcesTheDriverOfflineAndTheDialogLogsOut() throws Exception {
		Host host = new Host();
		DriverMainActivity driver = openDriverMap(host, loggedIn("twice1", "13966660003"));
		assertTrue(host.runUntil(() -> "0".equals(statusSeenByPassengers("13966660003")), 5000));
		Host.call("ride/site/userLogin.action?appUser.user_login_name=twice1&appUser.user_login_pwd=abc123", null);
		driver.findViewById(R.id.ll_drivermain_refresh).performClick();
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的账号异常，已被迫下线,请与联系。", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.stack.size() == 1, 5000));
		assertTrue(host.app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void closingTheDriverMapTakesTheDriverOffTheMap() throws Exception {
		Host host = new Host();
		DriverMainActivity driver = openDriverMap(host, loggedIn("close1", "13966660004"));
		assertTrue(host.runUntil(() -> "0".equals(statusSeenByPassengers("13966660004")), 5000));
		driver.finish();
		assertTrue(host.runUntil(() -> statusSeenByPassengers("13966660004") == null, 5000));
		assertFalse("the closed map stops asking for fixes", host.locating());
	}

	private static double parameter(String query, String name) {
		Matcher matcher = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(query);
		assertTrue(query, matcher.find());
		return Double.parseDouble(matcher.group(1));
	}

	@Test
	public void thePositionGoesOutWithTheMapCornersOncePerReportPeriodAfterComingBack() throws Exception {
		List<String> calls = serverAnswers(200, "{\"setting_value\":\"200\",\"statusCode\":\"success\",\"msg\":[]}");
		Host host = new Host();
		openDriverMap(host, new Gson().fromJson("{\"sessionId\":\"s1\"}", UserInfoBean.class));
		host.run(1000);
		String post = calls.stream().filter(call -> call.contains("sitePostForDrivers")).reduce((a, b) -> b).get();
		assertTrue(post, parameter(post, "swlat") < parameter(post, "nelat")
				&& parameter(post, "swlng") < parameter(post, "nelng"));
		for (int i = 0; i < 2; i++) {
			host.stack.get(0).pause().stop().restart().resume();
		}
		calls.clear();
		host.run(2000);
		int posts = (int) calls.stream().filter(call -> call.contains("sitePostForDrivers")).count();
		assertTrue(posts + " posts in 2 s at one each 200 ms", posts >= 2 && posts <= 15);
	}

	@Test
	public void aFailedRefreshStopsTheSpinAndReenablesTheButton() throws Exception {
		serverAnswers(500, "");
		Host host = new Host();
		DriverMainActivity driver = openDriverMap(host, new Gson().fromJson("{\"sessionId\":\"s1\"}",
				UserInfoBean.class));
		View refresh = driver.findViewById(R.id.ll_drivermain_refresh);
		refresh.performClick();
		assertFalse(refresh.isEnabled());
		assertTrue(host.runUntil(refresh::isEnabled, 5000));
		assertNull(driver.findViewById(R.id.iv_drivermain_refresh).getAnimation());
	}

	@Test
	public void userCentreShowsRefreshesAndTakesUpdatesThenLogsOut() throws Exception {
		Host host = new Host();
		UserInfoBean user = loggedIn("centre", "13966660005");
		DriverMainActivity driver = openDriverMap(host, user);
		assertTrue(host.runUntil(() -> "0".equals(statusSeenByPassengers("13966660005")), 5000));
		Host.call("ride/site/updateUserInfo.action?appUser.user_name=%E5%91%A8%E4%B8%83&appUser.user_phoneNo="
				+ "13966660005&appUser.user_carNo=%E4%BA%ACA12345", user.getSessionId());
		driver.findViewById(R.id.ll_drivermain_usercenter).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity, 2000));
		View centre = host.top().getWindow().getDecorView();
		assertEquals("13966660005", MapTest.text(centre, R.id.tv_usercenter_tel));
		assertTrue(host.runUntil(() -> "周七".equals(MapTest.text(centre, R.id.tv_usercenter_nickname)), 5000));

		UserInfoBean edited = new Gson().fromJson("{\"user_name\":\"吴九\",\"user_phoneNo\":\"13966669999\","
				+ "\"user_carNo\":\"京D00001\"}", UserInfoBean.class);
		host.app.sendBroadcast(new Intent(UserCenterFragment.ACTION_USERCENTERRECEIVER).putExtra("userInfo", edited));
		assertTrue(host.runUntil(() -> "吴九".equals(MapTest.text(centre, R.id.tv_usercenter_nickname)), 2000));
		assertEquals("13966669999", MapTest.text(centre, R.id.tv_usercenter_tel));
		assertEquals("京D00001", MapTest.text(centre, R.id.tv_usercenter_carno));

		centre.findViewById(R.id.ll_usercenter_logout).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.stack.size() == 1, 5000));
		assertTrue(driver.isFinishing());
		assertTrue(host.app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(host.runUntil(() -> statusSeenByPassengers("13966660005") == null, 5000));
	}

	@Test
	public void editLoadsTheUserChecksTheInputAndSendsTheChangesToTheUserCentre() throws Exception {
		Host host = new Host();
		UserInfoBean user = loggedIn("edit01", "13966660006");
		Activity centre = host.open(new Intent(host.app, OptionsActivity.class).putExtra("fragmentIndex", 3)
				.putExtra("userInfo", user));
		Host.call("ride/site/updateUserInfo.action?appUser.user_name=%E9%83%91%E5%8D%81&appUser.user_phoneNo="
				+ "13966660006&appUser.user_carNo=%E4%BA%ACE22222", user.getSessionId());
		centre.findViewById(R.id.iv_usercenter_edit).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof EditUserInfoActivity, 2000));
		Activity edit = host.top();
		View form = edit.getWindow().getDecorView();
		assertTrue(host.runUntil(() -> "郑十".equals(MapTest.text(form, R.id.et_edit_nickname)), 5000));
		assertEquals("京E22222", MapTest.text(form, R.id.et_edit_carno));

		String[][] cases = { { "X1", "13966661111", "京E22222", "姓名不合法,请重新输入。" },
				{ "郑十", "12345", "京E22222", "电话号码不合法,请重新输入。" },
				{ "郑十", "13966661111", "京e2", "车牌号不合法,请重新输入。" },
				{ "郑十", "13966660001", "京E22222", "电话号码已被注册,请重新输入。" } };
		for (String[] c : cases) {
			AccountTest.type(form, R.id.et_edit_nickname, c[0]);
			AccountTest.type(form, R.id.et_edit_tel, c[1]);
			AccountTest.type(form, R.id.et_edit_carno, c[2]);
			AccountTest.type(form, R.id.tv_edit_hint, "");
			form.findViewById(R.id.btn_edit_confirm).performClick();
			assertTrue(c[3], host.runUntil(() -> c[3].equals(MapTest.text(form, R.id.tv_edit_hint)), 5000));
		}
		AccountTest.type(form, R.id.et_edit_nickname, "郑十一");
		AccountTest.type(form, R.id.et_edit_tel, "13966661111");
		AccountTest.type(form, R.id.et_edit_carno, "京F33333");
		form.findViewById(R.id.btn_edit_confirm).performClick();
		assertTrue(host.runUntil(edit::isFinishing, 5000));
		assertEquals("修改个人资料成功", ShadowToast.getTextOfLatestToast());
		String stored = Host.call("ride/site/getUserInfo.action", user.getSessionId());
		assertTrue(stored, stored.contains("郑十一") && stored.contains("13966661111") && stored.contains("京F33333"));
		assertTrue(host.runUntil(() -> "郑十一".equals(MapTest.text(centre.getWindow().getDecorView(),
				R.id.tv_usercenter_nickname)), 2000));

		centre.findViewById(R.id.iv_usercenter_edit).performClick();
		assertTrue(host.runUntil(() -> host.top() instanceof EditUserInfoActivity, 2000));
		Activity again = host.top();
		View second = again.getWindow().getDecorView();
		assertTrue(host.runUntil(() -> "13966661111".equals(MapTest.text(second, R.id.et_edit_tel)), 5000));
		AccountTest.type(second, R.id.et_edit_nickname, "郑十二");
		second.findViewById(R.id.btn_edit_confirm).performClick();
		assertTrue("keeping its own phone number", host.runUntil(again::isFinishing, 5000));
	}
}
