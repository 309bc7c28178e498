/*
 * Exercises the tracking screens on database rows written directly by the test: Tracking's place
 * search and what tapping a result opens, the Map screen's markers and route on simulated GPS
 * fixes, Detail_Tracking's polling of t_now_tracking and t_user_register, and Setting_Delay's
 * reading and writing of t_data_setting. Every test calls tables() first, because the db field it
 * sets is used by nowRow and by the later updates. Network loss is simulated with offline(), whose
 * returned NetworkInfo can be put back to reconnect. server.stop() stands for an unreachable
 * server.
 */
package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.service.TrackingDetector;

/** Tracking: search a place and route to it, the tracking detail and the tracking delay. */
public class TrackingTest extends AppTest
{
	/**
	 * Set by tables(); every later insert or update in a test goes through it.
	 */
	private DatabaseHelper db;

	/** The tables as Welcome makes them, with the t_now_tracking row TrackingDetector keeps (gps null: no row). */
	private void tables(String gps_status)
	{
		db = userRow("Y", "2030-01-01 00:00:00");
		db.execDB(GlobalVar.new_t_data_setting());
		db.execDB(GlobalVar.new_t_now_tracking());
		if (gps_status != null) {
			nowRow(gps_status);
		}
	}

	private void nowRow(String gps_status)
	{
		// One fix at 13.7000/100.5000 with a delay of 60 and the GPS status given; Detail_Tracking
		// shows these values.
		db.insertDB("t_now_tracking", null, values("latitude", "13.7000", "longitude", "100.5000", "gps_status", gps_status,
				"gps_mode", "GPS", "speed", "12", "battery", "80", "version", "1", "device_id", "device-1", "brand", "robolectric",
				"gps_time", "2025-01-01 10:00:00", "delay", "60", "move_status", "30", "move_text", "Move", "direction", "90",
				"satellite_insky", "9", "satellite_infix", "7"));
	}

	/** Types the text, taps search and waits for the reply's alert or list. */
	private ListView search(Tracking tracking, String text) throws InterruptedException
	{
		// Clears earlier alerts so shown() can only return one raised by this search.
		ShadowAlertDialog.reset();
		ListView list = tracking.findViewById(R.id.listView_location);
		// A null adapter lets the wait below tell a new result list from the previous one.
		list.setAdapter(null);
		((EditText) tracking.findViewById(R.id.insert_01)).setText(text);
		tracking.findViewById(R.id.bt_Search).performClick();
		// Ends on whichever comes first, an alert or a list; callers tell the two apart.
		assertTrue("timed out", waitFor(8000, () -> shown() != null || list.getAdapter() != null));
		return list;
	}

	private void tap(ListView list, int position)
	{
		ShadowAlertDialog.reset();
		// The row view is built from the adapter and passed to performItemClick, so the click
		// reaches the list's listener at that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Opens Tracking's quick menu and taps the item of that title. */
	private Intent menu(String title) throws InterruptedException
	{
		pick(start(Tracking.class), title);
		return nextStarted(2000);
	}

	@Test
	public void searchOpensMapWhichDrawsTheRouteFromTheFix() throws Exception
	{
		tables("Enabled");
		Tracking tracking = start(Tracking.class);
		ListView list = search(tracking, "siam");
		assertNull(message(shown()));
		// 'siam' matches two places; position 1 is the Bang Na branch tapped below.
		assertEquals(2, list.getAdapter().getCount());
		TextView first = list.getAdapter().getView(1, null, list).findViewById(R.id.firstLine);
		TextView second = list.getAdapter().getView(1, null, list).findViewById(R.id.secondLine);
		assertEquals("Siam Paper Supply / Bang Na", first.getText() + " / " + second.getText());

		tap(list, 1);
		Intent intent = nextStarted(2000);
		Map map = open(Map.class, intent);
		assertEquals("13.6680", intent.getStringExtra("latitude"));
		assertEquals("Bang Na", intent.getStringExtra("branch_name"));

		GoogleMap gMap = map.gMap;
		assertEquals(1, gMap.getMarkers().size());
		// A fix while off line moves the position marker and leaves the route for the next fix.
		NetworkInfo network = offline();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(13.60);
		fix.setLongitude(100.40);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(13.60, gMap.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(0, gMap.getPolylines().size());
		// Restoring the saved network reconnects. The route from the next fix is then awaited with
		// waitFor rather than expected after one idle.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		fix.setLatitude(13.7563);
		fix.setLongitude(100.5018);
		shadowOf(lm).simulateLocation(fix);
		assertTrue("timed out", waitFor(8000, () -> gMap.getPolylines().size() == 1));

		List<Marker> markers = gMap.getMarkers();
		assertEquals(2, markers.size());
		// The position marker is at index 0 and follows the latest fix. The destination marker at
		// index 1 carries the place and branch from the search.
		assertEquals("You're Here!! 13.7563", markers.get(0).getTitle() + " " + markers.get(0).getPosition().latitude);
		assertEquals("Siam Paper Supply Bang Na 100.604", markers.get(1).getTitle() + " " + markers.get(1).getSnippet() + " "
				+ markers.get(1).getPosition().longitude);
		List<LatLng> route = gMap.getPolylines().get(0).getPoints();
		// The route's two points run from the fix (longitude 100.5018) to the destination
		// (latitude 13.668).
		assertEquals(2, route.size());
		assertEquals(100.5018, route.get(0).longitude, 1e-9);
		assertEquals(13.668, route.get(1).latitude, 1e-9);

		// A later fix moves the position marker only: no second destination marker, no second route.
		fix.setLatitude(13.70);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, gMap.getMarkers().size());
		assertEquals(1, gMap.getPolylines().size());
	}

	@Test
	public void searchAlertsOnEmptyFieldNoMatchNoConnectionAndServerDown() throws Exception
	{
		tables("Enabled");
		Tracking tracking = start(Tracking.class);
		// Each alertOf also asserts that no list appeared. The cases are an empty field, an
		// unmatched name, a stopped server, then no network. The server stays stopped for the last
		// case, so the no-network alert must win over it.
		assertEquals("กรุณากรอกชื่อสถาน่ที่", alertOf(search(tracking, "")));
		assertEquals("ไม่พบสถานที่ดังกล่าว", alertOf(search(tracking, "Paris")));
		server.stop();
		assertEquals("การเชื่อมต่อไม่สมบูรณ์", alertOf(search(tracking, "Siam")));
		offline();
		assertEquals("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท", alertOf(search(tracking, "Siam")));
	}

	/** The alert of a search that listed nothing. */
	private static String alertOf(ListView list)
	{
		assertNull(list.getAdapter());
		return message(shown());
	}

	@Test
	public void tapNeedsGpsEnabledThenAConnection() throws Exception
	{
		// With no t_now_tracking row at all, the tap must still give the GPS alert.
		tables(null);
		Tracking tracking = start(Tracking.class);
		ListView list = search(tracking, "Chao");
		tap(list, 0);
		assertEquals("กรุณาเปิดการเข้าถึงตำแหน่ง GPS", message(shown()));
		nowRow("Disabled");
		tap(list, 0);
		assertEquals("กรุณาเปิดการเข้าถึงตำแหน่ง GPS", message(shown()));
		db.updateDB("t_now_tracking", values("gps_status", "Enabled"), null, null);
		offline();
		// With GPS enabled but no network, the tap gets the internet alert and, like the two taps
		// before it, starts nothing.
		tap(list, 0);
		assertEquals("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท", message(shown()));
		assertNull(nextStarted(200));
	}

	@Test
	public void detailShowsTheTrackingRowAndDistanceEverySecondAndTheHeading() throws Exception
	{
		tables("Enabled");
		db.updateDB("t_user_register", values("all_distance", "12.5"), null, null);
		Intent intent = menu("Detail Tracking");
		assertEquals(Detail_Tracking.class.getName(), intent.getComponent().getClassName());
		// The activity is only created here. The orientation sensor is added to the shadow
		// SensorManager before start and resume, so the sensor is there when the screen goes on.
		ActivityController<Detail_Tracking> screen = Robolectric.buildActivity(Detail_Tracking.class, intent).create();
		Detail_Tracking detail = screen.get();
		SensorManager sensors = (SensorManager) detail.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		screen.start().resume().visible();
		// Opening the screen starts the TrackingDetector service.
		assertEquals(TrackingDetector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		TextView latitude = detail.findViewById(R.id.txtView_01), status = detail.findViewById(R.id.txtView_03),
				delay = detail.findViewById(R.id.txtView_12), distance = detail.findViewById(R.id.txtView_15);
		// The fields are filled in by polling, so wait for the distance line before reading all
		// four.
		assertTrue("timed out", waitFor(8000, () -> distance.getText().length() > 0));
		assertEquals("Latitude : 13.7000 Status : Enabled Delay : 60 sec Distance : 12.5 km",
				latitude.getText() + " " + status.getText() + " " + delay.getText() + " " + distance.getText());
		db.updateDB("t_now_tracking", values("latitude", "13.8000", "gps_status", "Disabled"), null, null);
		db.updateDB("t_user_register", values("all_distance", "13.25"), null, null);
		// Both tables are re-read without any user action: the new distance appears, and latitude
		// and status follow with the same refresh.
		assertTrue("timed out", waitFor(8000, () -> distance.getText().toString().equals("Distance : 13.25 km")));
		assertEquals("Latitude : 13.8000 Status : Disabled", latitude.getText() + " " + status.getText());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {89.6f, 0, 0}).build());
		// 89.6 shows as 90.0, so the heading is rounded to a whole degree before it is displayed.
		assertEquals("Heading: 90.0 degrees", ((TextView) detail.findViewById(R.id.tvHeading)).getText().toString());

		detail.findViewById(R.id.bt_tabbar_left).performClick();
		// The left tab-bar button must end the Timer_Running thread as well as finish the screen.
		detail.Timer_Running.join(2000);
		assertFalse(detail.Timer_Running.isAlive());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void detailAndMapStopPollingAndGpsWhenDestroyedWithoutBack() throws Exception
	{
		tables("Enabled");
		ActivityController<Detail_Tracking> detail = Robolectric.buildActivity(Detail_Tracking.class).setup();
		Thread polling = detail.get().Timer_Running;
		assertTrue(polling.isAlive());
		// Pause, stop and destroy without Back must still end Timer_Running, and for Map remove
		// its one location listener.
		detail.pause().stop().destroy();
		polling.join(2000);
		assertFalse(polling.isAlive());

		// Map is given the destination's latitude and longitude as extras, the way Tracking passes
		// them.
		Intent intent = new Intent(app, Map.class).putExtra("latitude", "13.6680").putExtra("longitude", "100.6040");
		ActivityController<Map> map = Robolectric.buildActivity(Map.class, intent).setup();
		assertEquals(1, listeners().size());
		map.pause().stop().destroy();
		assertTrue(listeners().isEmpty());
	}

	private Collection<String> setting()
	{
		// The stored delay and reminder flag of the sort = 1 settings row, which the tests join as
		// "delay flag".
		return row("SELECT delay_tracking, send_remind FROM t_data_setting WHERE sort = 1").values();
	}

	@Test
	public void delayScreenSavesTheChosenDelayAndReminder() throws Exception
	{
		tables("Enabled");
		db.insertDB("t_data_setting", null, values("delay_tracking", "60000", "send_remind", "N"));
		Setting_Delay screen = open(Setting_Delay.class, menu("Time Detect"));
		// A stored 60000 preselects the third option.
		assertTrue(screen.radio3.isChecked());
		assertFalse(screen.checkBox_remind.isChecked());
		screen.radio4.performClick();
		screen.checkBox_remind.performClick();
		screen.bt_ok.performClick();
		assertTrue(screen.isFinishing());
		// The fourth option stores 300000, and the toggled reminder stores Y.
		assertEquals("300000 Y", String.join(" ", setting()));
	}

	@Test
	public void delayScreenMapsEachChoiceAndPreselectsWhatIsStored() throws Exception
	{
		tables("Enabled");
		// No settings row: 30 seconds is preselected.
		assertTrue(start(Setting_Delay.class).radio1.isChecked());
		// An unreadable reminder flag is written back as N.
		db.insertDB("t_data_setting", null, values("delay_tracking", "45000"));
		// The box is unchecked because the flag could not be read. The N is stored just by opening
		// the screen, without pressing OK.
		assertFalse(start(Setting_Delay.class).checkBox_remind.isChecked());
		assertEquals("45000 N", String.join(" ", setting()));
		// A stored delay that no option matches checks none, and OK keeps it.
		db.updateDB("t_data_setting", values("delay_tracking", "90000"), null, null);
		start(Setting_Delay.class).bt_ok.performClick();
		assertEquals("90000 N", String.join(" ", setting()));
		db.updateDB("t_data_setting", values("delay_tracking", "45000"), null, null);

		// The five stored delays in radio order, from radio1 at 30000 to radio5 at 600000.
		String[] ms = {"30000", "45000", "60000", "300000", "600000"};
		// stored starts at 1 because 45000 was just written, and each pass saves the next option,
		// wrapping from radio5 to radio1. Pass 0 sees radio2 and saves 60000 Y, pass 3 sees radio5
		// and saves 30000 N, and pass 4 sees radio1 and saves 45000 Y. The reminder alternates
		// because each pass toggles it, starting from the N stored above.
		for (int stored = 1, i = 0; i < 5; i++, stored = (stored + 1) % 5) {
			Setting_Delay screen = start(Setting_Delay.class);
			RadioButton[] radios = {screen.radio1, screen.radio2, screen.radio3, screen.radio4, screen.radio5};
			assertTrue(ms[stored], radios[stored].isChecked());
			assertEquals(i % 2 == 1, screen.checkBox_remind.isChecked());
			radios[(stored + 1) % 5].performClick();
			screen.checkBox_remind.performClick();
			screen.bt_ok.performClick();
			assertEquals(ms[(stored + 1) % 5] + (i % 2 == 0 ? " Y" : " N"), String.join(" ", setting()));
		}
	}
}
