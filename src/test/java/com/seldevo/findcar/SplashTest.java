/*
 * Launches the app from its start screen under different server, account and network conditions
 * and checks where it ends up. Normally the splash picture is saved and the passenger map replaces
 * the splash. Saved credentials of a registered driver lead to the driver map. A failing server,
 * an empty JSON answer or no network still end on the passenger map.
 */
package com.seldevo.findcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.seldevo.findcar.activity.DriverMainActivity;
import com.seldevo.findcar.activity.MainActivity;
import com.seldevo.findcar.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 1: the start screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends WithServer {

	@Test
	public void savesTheSplashPictureThenOpensThePassengerMap() throws Exception {
		Host host = new Host();
		host.launch();
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10000));
		assertTrue(new File(host.app.getFilesDir(), "splash.png").isFile());
		host.run(200);
		// Only one activity is left on the stack, so the splash finished itself instead of staying
		// beneath the map.
		assertEquals("the passenger map closes the splash", 1, host.stack.size());
	}

	@Test
	public void savedCredentialsLogInAgainAndOpenTheDriverMap() throws Exception {
		// Registers splash1 first, so the name and password saved below belong to an account that
		// exists and the login succeeds.
		assertEquals("success", Host.call("ride/site/userRegist.action?appUser.user_login_name=splash1"
				+ "&appUser.user_login_pwd=abc123&appUser.user_carNo=A&appUser.user_phoneNo=13900000001"
				+ "&appUser.user_name=S", null));
		Host host = new Host();
		// commit writes the userInfo keys synchronously, so they are in place before launch reads
		// them.
		host.app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("username", "splash1")
				.putString("pwd", "abc123").commit();
		host.launch();
		assertTrue(host.runUntil(() -> host.top() instanceof DriverMainActivity, 10000));
	}

	@Test
	public void aFailedOrIncompleteSplashAnswerStillOpensThePassengerMap() throws Exception {
		// Covers a 500 with an empty body and a 200 with an empty JSON object. Each case gets a
		// fresh host, and restoreServer is called by hand between cases because the @After call
		// runs only once, after the whole loop.
		for (String[] answer : new String[][] { { "500", "" }, { "200", "{}" } }) {
			serverAnswers(Integer.parseInt(answer[0]), answer[1]);
			Host host = new Host();
			host.launch();
			assertTrue(answer[0], host.runUntil(() -> host.top() instanceof MainActivity, 5000));
			restoreServer();
		}
	}

	@Test
	public void withoutANetworkItToastsAndStillOpensThePassengerMap() throws Exception {
		Host host = new Host();
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) host.app
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Wi-Fi and mobile are both reported disconnected. The toast is read straight after
			// launch, without waiting, so it must appear during launch itself.
			connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		host.launch();
		assertEquals("您的网络连接异常，请检查网络连接。", ShadowToast.getTextOfLatestToast());
		assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
	}
}
