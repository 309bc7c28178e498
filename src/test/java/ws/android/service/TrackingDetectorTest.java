/*
 * Drives TrackingDetector under Robolectric on the tables that ServiceTest builds. start() sets a
 * battery level and lets the service take a fresh location manager, fix() feeds that manager a
 * location, and moving last_tracking back makes a record due. The tests then read t_now_tracking,
 * t_move_tracking, t_error_tracking and t_user_register to see where each fix and due record went,
 * and whether the service stopped itself. The last test skips the loop and calls set_data on an
 * instance, one record at a time.
 */
package ws.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import ws.android.helper.GlobalVar;

/**
 * Puts the shadow below in place of LocationManager's GPS status methods for every test in this
 * class.
 */
@Config(shadows = TrackingDetectorTest.GpsStatusShadow.class)
public class TrackingDetectorTest extends ServiceTest
{
	/** Robolectric refuses the GpsStatus listener on every SDK above 30; Android refuses it only to apps targeting above 30 (this one targets 19). */
	@Implements(LocationManager.class)
	public static class GpsStatusShadow extends ShadowLocationManager
	{
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener)
		{
			// Reports success without keeping the listener, so no GPS status change reaches it
			// through this shadow.
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener)
		{
		}
	}

	ServiceController<TrackingDetector> start()
	{
		// Sticky, so the battery level is there whenever the service reads it; the first test
		// expects 77 in t_now_tracking.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77));
		// The field is static and would outlive a test; the tests read it after start(), so the
		// service started next must set it again.
		TrackingDetector.mLocationManager = null;
		return run(TrackingDetector.class);
	}

	void fix(String provider, double lat, double lon, float speed) throws Exception
	{
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Speed is in metres per second: 10 is stored as 36.000 km/h.
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		shadowOf(TrackingDetector.mLocationManager).simulateLocation(l);
		// Runs what the fix posted to the main looper, so its rows are written before the caller
		// reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A record TrackingDetector stored earlier today: gps, at 13.752, 100.5. */
	void earlier(String move_status, String mobile_time)
	{
		insert("t_move_tracking", GlobalVar.t_move_tracking, "latitude", "13.752", "longitude", "100.5", "gps_mode", "gps",
				"mobile_time", mobile_time, "move_status", move_status, "speed", "0", "direction", "N", "flag_send", "Y");
	}

	@Test
	public void fixesKeepOneNowRowAndADueRecordGoesToMoveTracking() throws Exception
	{
		tables("Y", 30000, 0);
		earlier("50", ago(0).substring(0, 10) + " 00:00:00");
		ServiceController<TrackingDetector> service = start();
		shadowOf(TrackingDetector.mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix("gps", 13.752, 100.509, 10);
		assertEquals("latitude=13.752,gps_status=Enabled,speed=36.000,battery=77,distance=0.0000",
				rows("SELECT latitude, gps_status, speed, battery, distance FROM t_now_tracking"));
		fix("gps", 13.7524, 100.509, 10);
		// sort=1 shows the one now row was updated, not a second one added; 0.0004 degrees north
		// gives 0.0445 km.
		assertEquals("sort=1,latitude=13.7524,distance=0.0445", rows("SELECT sort, latitude, distance FROM t_now_tracking"));
		// sort > 1 skips earlier()'s row; last_tracking is still now with a 30 s delay, so nothing
		// is due yet.
		assertEquals("", rows("SELECT * FROM t_move_tracking WHERE sort > 1"));

		set("t_data_setting", "last_tracking", ago(30000));
		// The record now falls due, and the service's own thread writes it while waitFor polls.
		assertTrue("timed out", waitFor(5000, () -> !rows("SELECT * FROM t_move_tracking WHERE sort > 1").isEmpty()));
		// 0.9730 km east-north-east of the earlier record at 13.752, 100.5; after status 50, that
		// distance alone gives 32 Stop idel.
		assertEquals("user_id=1,latitude=13.7524,gps_status=Enabled,gps_mode=gps,device_id=device-1,move_status=32,move_text=Stop idel,"
				+ "distance=0.9730,mileage=0.9730,direction=ENE,flag_send=N",
				rows("SELECT user_id, latitude, gps_status, gps_mode, device_id, move_status, move_text, distance, mileage, direction, flag_send "
						+ "FROM t_move_tracking WHERE sort > 1"));
		assertEquals("0.9730", rows("SELECT all_distance FROM t_user_register").substring(13));
		// substring(12), substring(14) and substring(13) above drop the column labels, so
		// last_tracking must equal the new record's mobile_time.
		assertEquals(rows("SELECT mobile_time FROM t_move_tracking WHERE sort = 2").substring(12),
				rows("SELECT last_tracking FROM t_data_setting").substring(14));
		assertEquals("", rows("SELECT * FROM t_error_tracking"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void gpsOffRecordsAnErrorRowAndLogoutStopsWithoutRecord() throws Exception
	{
		tables("Y", 30000, 0);
		ServiceController<TrackingDetector> service = start();
		shadowOf(TrackingDetector.mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		fix("network", 13.752, 100.509, 0);
		set("t_data_setting", "last_tracking", ago(30000));
		// With GPS disabled, the due record goes to t_error_tracking and none to t_move_tracking.
		assertTrue("timed out", waitFor(5000, () -> !rows("SELECT * FROM t_error_tracking").isEmpty()));
		assertEquals("gps_status=Disabled,gps_mode=network,move_status=50,flag_send=N",
				rows("SELECT gps_status, gps_mode, move_status, flag_send FROM t_error_tracking"));
		assertEquals("", rows("SELECT * FROM t_move_tracking"));
		service.destroy();
		// Removed so that destroyServices does not destroy it a second time.
		started.remove(service);

		set("t_user_register", "login_now", "N");
		set("t_data_setting", "last_tracking", ago(60000));
		service = start();
		fix("network", 13.752, 100.519, 0);
		ServiceController<TrackingDetector> stopping = service;
		assertTrue("timed out", waitFor(3000, () -> shadowOf(stopping.get()).isStoppedBySelf()));
		// rows() joins rows with "; ", so one piece means that only the row from the first part is
		// there: the logout wrote no error row.
		assertEquals(1, rows("SELECT sort FROM t_error_tracking").split(";").length);
	}

	@Test
	public void aRecordDueBeforeAnyFixWaitsForTheFirstFix() throws Exception
	{
		// last_tracking is 30 s back, so a record is due from the start, before any fix.
		tables("Y", 30000, 30000);
		start();
		shadowOf(TrackingDetector.mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// a whole pass with the record due and no fix yet: it ends by starting ResetService
		assertTrue("timed out", waitFor(5000, () -> shadowOf(app).getNextStartedService() != null));
		// The started ResetService marks a whole pass that ended without a fix, so still no
		// record.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", rows("SELECT * FROM t_move_tracking"));
		fix("gps", 13.752, 100.509, 0);
		assertTrue("timed out", waitFor(5000, () -> !rows("SELECT * FROM t_move_tracking").isEmpty()));
		assertEquals("latitude=13.752", rows("SELECT latitude FROM t_move_tracking"));
	}

	@Test
	public void aStartWhileRunningLeavesNoLocationListenerAfterDestroy() throws Exception
	{
		tables("Y", 30000, 0);
		ServiceController<TrackingDetector> service = start();
		shadowOf(TrackingDetector.mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.startCommand(0, 0);
		service.destroy();
		started.remove(service);
		fix("gps", 13.752, 100.509, 0);
		// A fix after destroy writes no now row, so neither start left a listener behind.
		assertEquals("", rows("SELECT * FROM t_now_tracking"));
	}

	@Test
	public void anUnreadableLoginClosesItsCursorAndThePollPauses() throws Exception
	{
		tables("", 30000, 0);
		Cursors cursors = new Cursors();
		TrackingDetector.mLocationManager = null;
		ServiceController<TrackingDetector> service = Robolectric.buildService(TrackingDetector.class).create();
		started.add(service);
		// Swapped in between create and the start command, so the loop's queries go through
		// Cursors.
		service.get().databaseHelper = cursors;
		service.startCommand(0, 0);
		// An empty login_now cannot be read as a login; the pass that read it must close its
		// cursor before pausing.
		assertEquals("[]", cursors.leftOpen(TrackingDetector.class, "login_now").toString());
	}

	/** set_data on a service instance: the move status it leaves before this record, and all_distance after it. */
	String record(TrackingDetector t, String before, String mode, String longitude, double kmh)
	{
		// Sets the fields a fix would leave, so set_data runs without the service's loop.
		t.t_move_status = before;
		t.t_gps_mode = mode;
		t.t_latitude = "13.752";
		t.t_longitude = longitude;
		t.speed = kmh;
		t.set_data();
		return t.t_move_status + " " + t.t_move_text + " " + rows("SELECT all_distance FROM t_user_register").substring(13);
	}

	@Test
	public void setDataMoveStatusBranches() throws Exception
	{
		tables("Y", 30000, 0);
		earlier("32", ago(0).substring(0, 10) + " 00:00:00");
		TrackingDetector.mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		TrackingDetector t = Robolectric.buildService(TrackingDetector.class).create().get();
		// 0.9720 km from the earlier record counts as a move on its own, 0.0432 km only at 5 km/h or more
		assertEquals("32 Stop idel 0.9720", record(t, "50", "gps", "100.509", 0));
		// After 32, the same 0.9720 km is a move (30), and its distance is added again.
		assertEquals("30 Move 1.9440", record(t, "32", "gps", "100.509", 0));
		assertEquals("30 Move 1.9872", record(t, "30", "gps", "100.5004", 10));
		// Under 5 km/h the move becomes 31 Start idel, yet its 0.0432 km is still added.
		assertEquals("31 Start idel 2.0304", record(t, "30", "gps", "100.5004", 4));
		assertEquals("50 Stand by 2.0304", record(t, "31", "gps", "100.5004", 0));
		// Stand by after a stored move still adds the distance
		assertEquals("50 Stand by 2.0736", record(t, "50", "gps", "100.5004", 0));
		// In network mode even 0.9720 km after 32 gives 31, and no distance is added.
		assertEquals("31 Start idel 2.0736", record(t, "32", "network", "100.509", 0));
		assertEquals("50 Stand by 2.0736", record(t, "31", "network", "100.509", 0));
		set("t_move_tracking", "mobile_time", "2020-01-01 23:00:00");
		// Once the stored record is from a past day, 20 km/h after 32 gives 50 and adds nothing.
		assertEquals("50 Stand by 2.0736", record(t, "32", "gps", "100.509", 20));
	}
}
