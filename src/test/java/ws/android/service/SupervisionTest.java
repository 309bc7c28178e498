package ws.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ws.android.emb13.R;
import ws.android.emb13.Visit;
import ws.android.helper.GlobalVar;

/** ResetService and AlertService (nothing here idles the main looper while their loops run), and the start at boot. */
public class SupervisionTest extends ServiceTest
{
	/** The simple names of the services started since the last call. */
	List<String> startedServices()
	{
		List<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			names.add(i.getComponent().getShortClassName().replace("ws.android.service.", ""));
		}
		return names;
	}

	/** Collects the services the loop starts (nothing idles the main looper) until it starts last after first (null: the start); returns them from first through that last. */
	List<String> started(String first, String last) throws Exception
	{
		List<String> names = new ArrayList<String>();
		waitOffLooper(5000, () -> {
			names.addAll(startedServices());
			int from = first == null ? 0 : names.indexOf(first);
			return from >= 0 && names.subList(from, names.size()).contains(last);
		});
		List<String> pass = names.subList(first == null ? 0 : names.indexOf(first), names.size());
		return pass.subList(0, pass.indexOf(last) + 1);
	}

	void running(Class<?>... services)
	{
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> s : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, s);
			infos.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	/** Built and started by a start command that, unlike ServiceController's, does not idle the main looper (a loop posted there would freeze it). */
	<T extends Service> ServiceController<T> startLoop(Class<T> service)
	{
		ServiceController<T> c = Robolectric.buildService(service).create();
		started.add(c);
		c.get().onStartCommand(new Intent(), 0, 1);
		return c;
	}

	@Test
	public void resetServiceKeepsTheServicesRunningWhileLoggedInAndStopsOnLogout() throws Exception
	{
		tables("Y", 30000, 0);
		ServiceController<ResetService> service = startLoop(ResetService.class);
		// the next record is due in 30 s: not yet time to start the detector, 15 s before it
		assertEquals("[SendDataJSON, AlertService]", started(null, "AlertService").toString());

		// a pass that reads the record due in 14 s starts the detector, and AlertService, not the running SendDataJSON
		running(SendDataJSON.class);
		set("t_data_setting", "last_tracking", ago(16000));
		assertEquals("[TrackingDetector, AlertService]", started("TrackingDetector", "AlertService").toString());

		set("t_user_register", "login_now", "N");
		waitOffLooper(3000, () -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void resetServiceWithAnUnreadableDelayClosesItsCursorAndPausesEachPass() throws Exception
	{
		tables("Y", 30000, 0);
		set("t_data_setting", "delay_tracking", "");
		Cursors cursors = new Cursors();
		ServiceController<ResetService> service = Robolectric.buildService(ResetService.class).create();
		started.add(service);
		service.get().databaseHelper = cursors;
		service.get().onStartCommand(new Intent(), 0, 1);
		assertEquals("[]", cursors.leftOpen(ResetService.class, "delay_tracking").toString());
	}

	/** Waits for two more whole passes of the loop, so that the second began after the test's last change. */
	void twoPasses(AlertService service) throws Exception
	{
		int passes = service.counting;
		waitOffLooper(5000, () -> service.counting >= passes + 2);
	}

	@Test
	public void alertServiceRemindsOfAnOpenVisitWhenFarOrMovingAtMostOnceAMinute() throws Exception
	{
		tables("Y", 30000, 0);
		// an open visit started at 13.752, 100.5; the device 3.24 km east of it, standing
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "start_latitude_real", "13.752", "start_longitude_real", "100.5", "end_flag_send", "");
		insert("t_now_tracking", GlobalVar.t_now_tracking, "latitude", "13.752", "longitude", "100.53", "move_status", "50", "satellite_infix", "4");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<AlertService> service = startLoop(AlertService.class);
		// as after a minute of passes without a reminder (the first pass counts one more)
		service.get().count_alert = 59;
		waitOffLooper(3000, () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("android.resource://ws.android.emb13/" + R.raw.notify, n.sound.toString());
		assertEquals(Visit.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		nm.cancelAll();
		twoPasses(service.get());
		assertEquals(0, shadowOf(nm).size());

		// 2.16 km away and standing: no reminder; on the move (with 3 satellites or more): a reminder
		set("t_now_tracking", "longitude", "100.52");
		service.get().count_alert = 59;
		twoPasses(service.get());
		assertEquals(0, shadowOf(nm).size());
		set("t_now_tracking", "move_status", "30");
		waitOffLooper(5000, () -> shadowOf(nm).size() == 1);

		set("t_user_register", "login_now", "N");
		waitOffLooper(3000, () -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void bootStartsTrackingSendingAndResetOnlyWhenLoggedIn() throws Exception
	{
		tables("Y", 30000, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("TrackingDetector", "SendDataJSON", "ResetService"), startedServices());

		set("t_user_register", "login_now", "N");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), startedServices());
	}
}
