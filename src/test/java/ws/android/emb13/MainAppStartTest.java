/*
 * Builds the local tables and the server account a login leaves, through home, then starts
 * Main_App. It checks the user row's login_now flag, the t_data_setting row, the services started
 * or stopped, the alerts and the next screen. A bound account with login_now "N" is confirmed to
 * "Y", while an unbound one is sent back to Login. Without a connection no server check happens,
 * but the settings row and the services still come up. Logout is reached through the quick menu's
 * third item and confirmed with OK.
 */
package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.service.AlertService;
import ws.android.service.ResetService;
import ws.android.service.SendDataJSON;
import ws.android.service.TrackingDetector;

/** Main_App's start checks and the quick menu's Logout, from the user row a login leaves. */
public class MainAppStartTest extends SignInBase
{
	/**
	 * final_datetime values after and before the test clock, standing for an account still in its
	 * use period and an expired one.
	 */
	static final String LATER = "2099-01-01 00:00:00", EARLIER = "2020-01-01 00:00:00";
	/**
	 * The four service names, sorted, in the form TreeSet.toString gives, which is how names()
	 * reports them.
	 */
	static final String ALL = "[AlertService, ResetService, SendDataJSON, TrackingDetector]";

	/** The device's tables as Welcome and a login leave them, and the account on the server. */
	private DatabaseHelper home(String login_now, String final_datetime, boolean bound)
	{
		DatabaseHelper db = userRow(login_now, final_datetime);
		db.execDB(GlobalVar.new_t_data_setting());
		account("abc12345", "device-1");
		// bound decides whether the server's account holds device-1 as its login device; passing
		// false lets a test see an unconfirmed login refused.
		if (bound) {
			bind("abc12345", "device-1");
		}
		return db;
	}

	private String loginNow()
	{
		return query("SELECT login_now FROM t_user_register");
	}

	private static String names(List<Intent> services)
	{
		TreeSet<String> names = new TreeSet<String>();
		for (Intent i : services) {
			// The greedy ".*\\." strips everything up to the last dot, so
			// "ws.android.service.AlertService" or ".AlertService" becomes "AlertService".
			names.add(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		return names.toString();
	}

	private String stopped()
	{
		List<Intent> stopped = new ArrayList<Intent>();
		// Each getNextStoppedService call removes one intent, so this drains the queue and a
		// second call of stopped returns "[]".
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
			stopped.add(i);
		}
		return names(stopped);
	}

	@Test
	public void freshLoginIsConfirmedSettingsAddedServicesStarted() throws Exception
	{
		home("N", LATER, true);
		start(Main_App.class);
		settle();
		assertEquals("Y", loginNow());
		// count, delay_tracking and send_remind joined by spaces prove exactly one settings row
		// holding the values it is first created with.
		assertEquals("1 60000 N", query("SELECT count(*) || ' ' || delay_tracking || ' ' || send_remind FROM t_data_setting"));
		assertEquals(ALL, names(shadowOf(app).getAllStartedServices()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No dialog and no new screen: a confirmed login stays on Main_App.
		assertNull(nextStarted(100));
	}

	@Test
	public void unconfirmedLoginIsLoggedOutToLogin() throws Exception
	{
		home("N", LATER, false);
		start(Main_App.class);
		assertEquals(Login.class.getName(), nextStarted(5000).getComponent().getClassName());
		assertEquals("N", loginNow());
	}

	@Test
	public void settingsRowIsAddedOnceAndKept() throws Exception
	{
		DatabaseHelper db = home("Y", LATER, true);
		start(Main_App.class);
		settle();
		// After changing the stored delay and starting again, there is still one row and it still
		// holds 30000, so the row is neither added again nor reset.
		db.execDB("UPDATE t_data_setting SET delay_tracking = 30000");
		start(Main_App.class);
		settle();
		assertEquals("1 30000", query("SELECT count(*) || ' ' || delay_tracking FROM t_data_setting"));
	}

	@Test
	public void expiredAccountIsLoggedOut() throws Exception
	{
		home("Y", EARLIER, true);
		start(Main_App.class);
		assertEquals("ไอดีของคุณหมดอายุการใช้งาน", alert());
		ok();
		assertEquals(Login.class.getName(), nextStarted(5000).getComponent().getClassName());
		assertEquals("N", loginNow());
		// Logging out also clears the device recorded on the server.
		assertNull(server.accounts.get("abc12345").login_device);
	}

	@Test
	public void deviceClockAwayFromServerTimeAsksToSetIt() throws Exception
	{
		home("Y", EARLIER, true);
		server.df.setTimeZone(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 3 * 3600000, "server"));
		start(Main_App.class);
		assertEquals("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง", alert());
		ok();
		assertEquals(Settings.ACTION_DATE_SETTINGS, nextStarted(2000).getAction());
		// Even with a past expiry, the clock alert is the one shown and login_now stays "Y".
		assertEquals("Y", loginNow());
	}

	@Test
	public void newerServerVersionOffersTheStorePage() throws Exception
	{
		home("Y", LATER, true);
		// A server version above the app's own makes Main_App offer the store page.
		server.version = "2";
		start(Main_App.class);
		assertEquals("มีเวอร์ชั่นที่ใหม่ให้อัพเดท", alert());
		ok();
		assertEquals("market://details?id=ws.android.emb13", nextStarted(2000).getDataString());
	}

	@Test
	public void withoutConnectionNothingIsCheckedWithTheServer() throws Exception
	{
		home("N", EARLIER, false);
		offline();
		start(Main_App.class);
		settle();
		// Off line, an unconfirmed login with a past expiry is left as it is, yet the settings row
		// and all four services are still set up.
		assertEquals("N", loginNow());
		assertEquals("1", query("SELECT count(*) FROM t_data_setting"));
		assertEquals(ALL, names(shadowOf(app).getAllStartedServices()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(nextStarted(100));
	}

	private void logout(Main_App screen)
	{
		screen.findViewById(R.id.bt_tabbar_right).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		// Logout is the menu's third row; the assertion guards that index before the click.
		assertEquals("Logout", ((TextView) menu.getChildAt(2)).getText().toString());
		menu.getChildAt(2).performClick();
	}

	@Test
	public void logoutAsksThenStopsServicesAndOpensLogin() throws Exception
	{
		home("Y", LATER, true).execDB("UPDATE t_user_register SET all_distance = '12.5'");
		// Reporting all four services as running through ActivityManager makes Main_App start none
		// of them, hence "[]" below, and leaves logout four services to stop.
		List<RunningServiceInfo> running = new ArrayList<RunningServiceInfo>();
		for (Class<?> c : new Class<?>[] {TrackingDetector.class, SendDataJSON.class, ResetService.class, AlertService.class}) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(app, c);
			running.add(info);
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
		Main_App screen = start(Main_App.class);
		settle();
		assertEquals("[]", names(shadowOf(app).getAllStartedServices()));

		logout(screen);
		assertEquals("ยืนยันการ Logout", alert());
		ok();
		assertEquals(Login.class.getName(), nextStarted(5000).getComponent().getClassName());
		assertEquals(ALL, stopped());
		assertEquals("N", loginNow());
		assertNull(server.accounts.get("abc12345").login_device);
		// The all_distance of 12.5 set locally reaches the server with the logout.
		assertEquals("12.5", server.accounts.get("abc12345").all_distance);
	}

	@Test
	public void logoutRefusedByServerStillLogsOutButNoReplyOrNoConnectionKeepsLogin() throws Exception
	{
		home("Y", LATER, true);
		Main_App screen = start(Main_App.class);
		settle();
		// With no accounts, the server refuses the logout, yet the app still logs out locally and
		// opens Login.
		server.accounts.clear();
		logout(screen);
		alert();
		ok();
		assertEquals(Login.class.getName(), nextStarted(5000).getComponent().getClassName());
		assertEquals("N", loginNow());

		// Restores the logged-in flag so that the no-reply case starts from a logged-in user.
		new DatabaseHelper(app).execDB("UPDATE t_user_register SET login_now = 'Y'");
		server.stop();
		screen = start(Main_App.class);
		logout(screen);
		alert();
		ok();
		// With no reply, the connection alert shows and login_now stays "Y".
		assertEquals("การเชื่อมต่อไม่สมบูรณ์", alert());
		assertEquals("Y", loginNow());

		// Off line, the no-internet alert comes straight after the menu tap, no screen starts, and
		// Main_App stays open.
		offline();
		logout(screen);
		assertEquals("กรุณาเชื่อมต่ออินเตอร์เน็ต", alert());
		assertNull(nextStarted(100));
		assertFalse(screen.isFinishing());
	}
}
