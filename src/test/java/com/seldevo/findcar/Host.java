package com.seldevo.findcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: opens each Activity of the app that is started (pausing the one
 * below), creates and starts each Service, closes finished Activities (resuming the one below), keeps the intents for
 * other apps (dialer, installer), and idles the main looper while the app's own threads run.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final List<Intent> otherApps = new ArrayList<>();
	public final List<Service> services = new ArrayList<>();

	public Host() throws Exception {
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
	}

	/** Opens the launcher Activity by the manifest's launcher intent. */
	public Activity launch() throws Exception {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	public Activity open(Intent intent) throws Exception {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(controller);
		return controller.get();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Gives the device a GPS fix, as its location hardware would. */
	public void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Whether the app still asks the device for location fixes. */
	public boolean locating() {
		return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners()
				.isEmpty();
	}

	/** Runs for the given real time, or until done holds; true when it holds. */
	public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	public void run(long millis) throws Exception {
		runUntil(() -> false, millis);
	}

	private void step() throws Exception {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				open(intent);
			} else {
				otherApps.add(intent);
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create()
					.startCommand(0, 1).get();
			services.add(service);
		}
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				stack.remove(i);
				(controller == top ? controller.pause().stop() : controller).destroy();
			}
		}
		if (top != null && !stack.contains(top) && !stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	/**
	 * Registers a driver on the ride server, logs it in and, unless status is null, posts its status and position;
	 * its session.
	 */
	public static String driver(String login, String name, String phone, String status, double lat, double lng)
			throws Exception {
		call("ride/site/userRegist.action?appUser.user_login_name=" + login + "&appUser.user_login_pwd=abc123"
				+ "&appUser.user_carNo=" + URLEncoder.encode("京A12345", "UTF-8") + "&appUser.user_phoneNo=" + phone
				+ "&appUser.user_name=" + URLEncoder.encode(name, "UTF-8"), null);
		String answer = call("ride/site/userLogin.action?appUser.user_login_name=" + login
				+ "&appUser.user_login_pwd=abc123", null);
		String session = answer.replaceAll(".*sessionId\\\\\":\\\\\"(\\w+).*", "$1");
		if (status != null) {
			call("ride/site/sitePostForDrivers.action?user_work_status=" + status + "&latitude=" + lat + "&longitude="
					+ lng, session);
		}
		return session;
	}

	/** Calls the ride server directly, as another device would; the body as UTF-8 text. */
	public static String call(String pathAndQuery, String session) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://www.app-server.example/ride/"
				+ pathAndQuery).openConnection();
		if (session != null) {
			connection.setRequestProperty("Cookie", "JSESSIONID=" + session);
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
