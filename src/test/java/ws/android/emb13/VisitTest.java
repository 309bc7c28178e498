/*
 * Tests the Visit check-in flow and the clock rules it shares with Worktime, with base-class
 * helpers seeding the staff, tracking and visit tables. A visit is started and later ended from
 * the same screen. The first send saves a t_visit_checkin row with unsent flags and photo paths.
 * Reopening Visit loads that row and turns the send button into ending the visit. History_Visit
 * lists the rows with their send states and opens Detail_Visit. Other tests cover what GPS,
 * network and server failures show, the photo slot limit, location listener cleanup, and the
 * phone-clock checks against server time or GPS time.
 */
package ws.android.emb13;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import ws.android.helper.GlobalVar;

public class VisitTest extends FieldTest
{
	@Test
	public void checksInAtANearbyPlaceStartsWithAPhotoAndEndsOnReopening() throws Exception
	{
		staff("Enabled", 0);
		Visit visit = start(Visit.class);
		// With no open visit, the send button offers to start one.
		assertEquals("เริ่มเข้าพบลูกค้า", visit.bt_Send.getText().toString());

		visit.bt_Checkin.performClick();
		ListView places = visit.listView_localtion;
		waitFor(8000, () -> places.getAdapter() != null);
		// The stub server returns two places; tapping the first fills the name, branch and email
		// fields.
		assertEquals(2, places.getAdapter().getCount());
		places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
		assertEquals("Siam Paper Supply", visit.insert_01.getText().toString());
		assertEquals("Silom", visit.insert_02.getText().toString());
		assertEquals("silom@siampaper.example", visit.insert_05.getText().toString());

		visit.bt_camera.performClick();
		Bitmap taken = photo(visit);
		// Photos are held in GlobalVar.photo_visit until the visit is saved.
		assertSame(taken, GlobalVar.photo_visit[0]);

		// the small map: map.html, then pointAt at the device's position once the location listener runs
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(13.729);
		here.setLongitude(100.534);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWebView map = shadowOf(visit.gMap);
		assertEquals("file:///android_asset/www/map.html", map.getLastLoadedUrl());
		// map.html must finish loading before pointAt is sent, so the test fires onPageFinished
		// itself.
		map.getWebViewClient().onPageFinished(visit.gMap, map.getLastLoadedUrl());
		assertEquals("javascript:pointAt(13.729,100.534)", map.getLastLoadedUrl());

		visit.insert_06.setText("first call");
		visit.bt_Send.performClick();
		confirm("ยืนยันการเริ่มเข้าพบลูกค้า");
		assertTrue(visit.isFinishing());
		Map<String, String> row = row("SELECT * FROM t_visit_checkin");
		// Stored with four decimals, so 13.729 becomes 13.7290.
		assertEquals("13.7290", row.get("latitude"));
		assertEquals("Silom", row.get("branch_name"));
		assertEquals("first call", row.get("start_detail"));
		// N marks the data and the first photo as not yet sent. The unused second slot is stored
		// as NO, and the end columns stay empty until the visit ends.
		assertEquals("N", row.get("start_flag_send"));
		assertEquals("N", row.get("start_flag_img1"));
		assertTrue(new File(row.get("start_path_img1")).isFile());
		assertEquals(new File(row.get("start_path_img1")).getName(), row.get("start_name_img1"));
		assertEquals("NO", row.get("start_path_img2"));
		assertEquals("", row.get("end_mobile_time"));
		// Saving clears the photo slot for the next visit.
		assertNull(GlobalVar.photo_visit[0]);

		Visit again = start(Visit.class);
		// The open row turns the screen into ending the visit, with its place fields locked.
		assertEquals("เลิกเข้าพบลูกค้า", again.bt_Send.getText().toString());
		assertEquals("Siam Paper Supply", again.insert_01.getText().toString());
		assertFalse(again.insert_01.isEnabled());
		assertFalse(again.bt_Checkin.isEnabled());
		again.insert_06.setText("signed");
		again.bt_Send.performClick();
		confirm("ยืนยันการเลิกเข้าพบลูกค้า");
		row = row("SELECT * FROM t_visit_checkin");
		assertEquals("signed", row.get("end_detail"));
		assertEquals("N", row.get("end_flag_send"));
		// Ending fills the end columns and sets end_flag_send to N.
		assertFalse(row.get("end_mobile_time").isEmpty());
	}

	@Test
	public void historyListsVisitsWithSendStatesAndOpensTheirDetail() throws Exception
	{
		staff("Enabled", 0);
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "user_id", "1", "latitude", "13.7290", "longitude", "100.5340",
				"location_name", "Siam Paper Supply", "branch_name", "Silom", "contacts", "Somchai K.", "phone_number", "021110001",
				"email", "silom@siampaper.example", "start_detail", "-", "start_mobile_time", "2026-01-05 09:00:00", "start_mileage", "10",
				"start_flag_send", "Y", "start_name_img1", "NO", "start_path_img1", "NO", "start_flag_img1", "Y",
				"start_name_img2", "NO", "start_path_img2", "NO", "start_flag_img2", "Y", "start_name_img3", "NO", "start_path_img3", "NO",
				"start_flag_img3", "Y", "end_detail", "signed", "end_mobile_time", "2026-01-05 10:00:00", "end_mileage", "12",
				"end_flag_send", "Y", "end_name_img1", "NO", "end_path_img1", "NO", "end_flag_img1", "Y",
				"end_name_img2", "NO", "end_path_img2", "NO", "end_flag_img2", "Y", "end_name_img3", "NO", "end_path_img3", "NO", "end_flag_img3", "Y");
		// The second visit's first photo is a real file, still unsent (flag N).
		String photo = savedPhoto("Visit");
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "user_id", "1", "latitude", "13.7460", "longitude", "100.5350",
				"location_name", "Chao Phraya Foods", "branch_name", "Head Office", "contacts", "Anan T.", "phone_number", "022220001",
				"email", "office@cpfoods.example", "start_detail", "tasting", "start_mobile_time", "2026-01-06 09:00:00", "start_mileage", "20",
				"start_flag_send", "N", "start_name_img1", new File(photo).getName(), "start_path_img1", photo, "start_flag_img1", "N",
				"start_name_img2", "NO", "start_path_img2", "NO", "start_flag_img2", "Y", "start_name_img3", "NO", "start_path_img3", "NO",
				"start_flag_img3", "Y");

		Visit visit = start(Visit.class);
		visit.bt_tabbar_right.performClick();
		History_Visit history = open(History_Visit.class, shadowOf(visit).getNextStartedActivity());
		waitFor(8000, () -> history.listView_visit.getAdapter() != null);
		ListView list = history.listView_visit;
		assertEquals(2, list.getAdapter().getCount());
		View open = list.getAdapter().getView(0, null, list);
		assertEquals("Chao Phraya Foods", text(open, R.id.headerLine));
		// Position 0 is Chao Phraya Foods, the second row inserted and the one without an end
		// time.
		assertEquals("เริ่มเข้าพบ   2026-01-06 09:00:00", text(open, R.id.firstLine));
		assertEquals("เลิกเข้าพบ   ยังไม่ลงเวลาเลิกพบ", text(open, R.id.secondLine));
		// Red marks an unsent start and green a sent end.
		assertEquals(Color.RED, ((TextView) open.findViewById(R.id.firstLine)).getCurrentTextColor());
		View done = list.getAdapter().getView(1, null, list);
		assertEquals(Color.GREEN, ((TextView) done.findViewById(R.id.secondLine)).getCurrentTextColor());

		list.performItemClick(open, 0, 0);
		Detail_Visit detail = open(Detail_Visit.class, shadowOf(history).getNextStartedActivity());
		waitFor(8000, () -> detail.marker != null);
		assertEquals("Head Office", detail.line_02.getText().toString());
		assertEquals("tasting", detail.detail_start.getText().toString());
		// Unsent data and image show their pending labels. An end that has not happened shows its
		// own label, with the button disabled.
		assertEquals("กำลังส่งข้อมูล", detail.bt_Start_Data.getText().toString());
		assertEquals("กำลังส่งรูปภาพ", detail.bt_Start_Image.getText().toString());
		assertEquals("ยังไม่ลงเวลาเลิกพบ", detail.bt_End_Data.getText().toString());
		assertFalse(detail.bt_End_Data.isEnabled());
		assertTrue(detail.start_im1.getDrawable() instanceof BitmapDrawable);
		// Empty slots show the no_image[0] drawable, including the end slots of an unfinished
		// visit.
		assertEquals(GlobalVar.no_image[0], shadowOf(detail.start_im2.getDrawable()).getCreatedFromResId());
		assertEquals(GlobalVar.no_image[0], shadowOf(detail.end_im1.getDrawable()).getCreatedFromResId());
		// One marker, at the visit's stored position and titled with the place name.
		assertEquals(1, detail.gMap.getMarkers().size());
		assertEquals("Chao Phraya Foods", detail.marker.getTitle());
		assertEquals(13.746, detail.marker.getPosition().latitude, 1e-9);

		list.performItemClick(done, 1, 0);
		Detail_Visit sentDetail = open(Detail_Visit.class, shadowOf(history).getNextStartedActivity());
		waitFor(8000, () -> sentDetail.marker != null);
		// For the fully sent visit the buttons show the sent labels and the end detail is filled.
		assertEquals("ข้อมูลถูกส่งแล้ว", sentDetail.bt_End_Data.getText().toString());
		assertEquals("รูปภาพถูกส่งแล้ว", sentDetail.bt_Start_Image.getText().toString());
		assertEquals("signed", sentDetail.detail_end.getText().toString());
	}

	@Test
	public void checkInNeedsGpsAndAConnectionAndAnswersEachReply() throws Exception
	{
		staff("Disabled", 0);
		Visit visit = start(Visit.class);
		// With GPS disabled, both check-in and start show the GPS alert.
		checkInAndStartShowTheGpsAlert(visit);

		// At 0,0 with GPS on, the server finds no place nearby.
		track("gps_status", "Enabled", "latitude", "0", "longitude", "0");
		visit.bt_Checkin.performClick();
		waitFor(8000, () -> "ไม่พบสถานที่ใกล้เคียง".equals(message()));
		assertEquals("ไม่พบสถานที่ใกล้เคียง", message());

		server.stop();
		visit.bt_Checkin.performClick();
		waitFor(8000, () -> "การเชื่อมต่อไม่สมบูรณ์".equals(message()));
		assertEquals("การเชื่อมต่อไม่สมบูรณ์", message());

		offline();
		visit.bt_Checkin.performClick();
		// Without a network the alert comes at once, with no wait, and neither a list nor a row is
		// made.
		assertEquals("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท", message());
		assertNull(visit.listView_localtion.getAdapter());
		assertNull(row("SELECT * FROM t_visit_checkin"));
	}

	/** Before the device's first fix t_now_tracking has no row: the GPS alert, not a crash. */
	@Test
	public void beforeTheFirstFixVisitAndWorktimeShowTheGpsAlert() throws Exception
	{
		staff("Enabled", 0);
		// Removes the fix row so both screens meet an empty t_now_tracking.
		db.execDB("DELETE FROM t_now_tracking");
		Visit visit = start(Visit.class);
		checkInAndStartShowTheGpsAlert(visit);

		AlertDialog startAlert = dialog();
		start(Worktime.class).bt_worktime.performClick();
		// A new dialog proves that Worktime raised its own GPS alert, rather than the old alert
		// being read again.
		assertNotSame(startAlert, dialog());
		assertEquals("กรุณาเปิดการเข้าถึงตำแหน่ง GPS", message());
	}

	/** The timer runs Set_Marker every sixteen ticks: each run replaces the listener, so Back leaves none. */
	@Test
	public void theMapKeepsOneLocationListenerThatBackRemoves() throws Exception
	{
		staff("Enabled", 0);
		Visit visit = start(Visit.class);
		// 33 s of looper time lets the timer run its map step. Back through onKeyDown must then
		// leave no listener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
		assertFalse(listeners().isEmpty());
		visit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(listeners().isEmpty());
	}

	@Test
	public void aDestroyedVisitStopsItsTimerAndLocationUpdates() throws Exception
	{
		staff("Enabled", 0);
		ActivityController<Visit> screen = Robolectric.buildActivity(Visit.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
		assertFalse(listeners().isEmpty());
		// After destroy without Back, another 17 s must not register a listener again.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
		assertTrue(listeners().isEmpty());
	}

	@Test
	public void photoSlotsHoldThreeAndALongPressRemovesOrRetakes() throws Exception
	{
		staff("Enabled", 0);
		Visit visit = start(Visit.class);
		Bitmap[] taken = new Bitmap[3];
		for (int i = 0; i < 3; i++) {
			visit.bt_camera.performClick();
			taken[i] = photo(visit);
		}
		// The three photos fill slots 0 to 2 in order.
		assertArrayEquals(taken, GlobalVar.photo_visit);
		assertTrue(visit.im3.getDrawable() instanceof BitmapDrawable);
		visit.bt_camera.performClick();
		assertEquals("จำนวนรูปภาพที่ถ่ายเต็มแล้ว", message());
		// A fourth press gives the alert and starts no camera activity.
		assertNull(shadowOf(visit).getNextStartedActivityForResult());

		visit.im2.performLongClick();
		confirm("ลบรูปภาพหรือไม่?");
		// Removing slot 1 empties it and shows its no_image[1] placeholder.
		assertNull(GlobalVar.photo_visit[1]);
		assertEquals(GlobalVar.no_image[1], shadowOf(visit.im2.getDrawable()).getCreatedFromResId());
		assertEquals(1, visit.tableRow_Photo.getChildCount());
		// A long press on the now empty slot offers a retake, whose photo goes back into slot 1.
		visit.im2.performLongClick();
		confirm("ถ่ายภาพใหม่หรือไม่?");
		assertSame(photo(visit), GlobalVar.photo_visit[1]);
	}

	@Test
	public void startNeedsAllFiveFieldsAndWithoutAPlaceTakesTheDevicePosition() throws Exception
	{
		staff("Enabled", 0);
		track("latitude", "13.7000", "longitude", "100.5000");
		Visit visit = start(Visit.class);
		fill(visit);
		visit.insert_05.setText("");
		visit.bt_Send.performClick();
		waitFor(8000, () -> "กรุณากรอกข้อมูลให้ครบทุกช่อง".equals(message()));
		assertEquals("กรุณากรอกข้อมูลให้ครบทุกช่อง", message());
		// An empty email alone blocks the start, and nothing is saved.
		assertNull(row("SELECT * FROM t_visit_checkin"));

		visit.insert_05.setText("walk-in@example");
		visit.bt_Send.performClick();
		confirm("ยืนยันการเริ่มเข้าพบลูกค้า");
		Map<String, String> row = row("SELECT * FROM t_visit_checkin");
		// No place was picked, so the position comes from t_now_tracking.
		assertEquals("13.7000", row.get("latitude"));
		assertEquals("100.5000", row.get("longitude"));
		// A missing detail is stored as -, and a missing photo as NO with its flag already Y.
		assertEquals("-", row.get("start_detail"));
		assertEquals("NO", row.get("start_name_img1"));
		assertEquals("Y", row.get("start_flag_img1"));
	}

	/** Check_Set_Time: within 30 minutes either way; Check_Lost_Time: under a day, whole hours or less than one, or the phone ahead. */
	@Test
	public void clockWindowAndLostTimeRulesOfVisitAndWorktime() throws Exception
	{
		staff("Enabled", 0);
		Visit visit = start(Visit.class);
		Worktime worktime = start(Worktime.class);
		String phone = "2026-01-05 10:00:00";
		// Phone time is 10:00 against each server time; the second value is what Check_Set_Time
		// must return, the third what Check_Lost_Time must return. 10:31 and 09:20 fall outside 30
		// minutes, but lost time accepts them as under an hour. 11:00 is a whole hour ahead, and
		// 07:50 leaves the phone ahead. 11:10 is neither whole hours nor under one, and a day
		// either way or an unparsable string fails both checks.
		Object[][] cases = {
				{"2026-01-05 10:30:00", true, true}, {"2026-01-05 09:30:00", true, true},
				{"2026-01-05 10:31:00", false, true}, {"2026-01-05 09:20:00", false, true},
				{"2026-01-05 11:00:00", false, true}, {"2026-01-05 07:50:00", false, true},
				{"2026-01-05 11:10:00", false, false}, {"2026-01-06 10:00:00", false, false},
				{"2026-01-04 10:00:00", false, false}, {"no time", false, false}};
		for (Object[] c : cases) {
			String server = (String) c[0];
			// Visit and Worktime must agree on every case.
			assertEquals(server, c[1], visit.Check_Set_Time(server, phone));
			assertEquals(server, c[1], worktime.Check_Set_Time(server, phone));
			assertEquals(server, c[2], visit.Check_Lost_Time(server, phone));
			assertEquals(server, c[2], worktime.Check_Lost_Time(server, phone));
		}
	}

	@Test
	public void startChecksThePhoneClockAgainstServerTimeOrOfflineGpsTime() throws Exception
	{
		staff("Enabled", 70);
		Visit visit = start(Visit.class);
		fill(visit);
		// the server's clock two hours ahead of the phone's
		server.df.setTimeZone(new SimpleTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) + 7200000, "ahead"));
		visit.bt_Send.performClick();
		confirm("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง");
		// That alert leads to the system date settings, and nothing is saved.
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(visit).getNextStartedActivity().getAction());
		assertNull(row("SELECT * FROM t_visit_checkin"));

		offline();
		visit.bt_Send.performClick();
		// Offline, the check uses the tracked gps_time instead of the server. The confirm appears
		// only after gps_time is rewritten with time(60).
		assertEquals("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS", message());
		track("gps_time", time(60));
		visit.bt_Send.performClick();
		confirm("ยืนยันการเริ่มเข้าพบลูกค้า");
		assertNotNull(row("SELECT * FROM t_visit_checkin"));
	}

	static void checkInAndStartShowTheGpsAlert(Visit visit)
	{
		visit.bt_Checkin.performClick();
		assertEquals("กรุณาเปิดการเข้าถึงตำแหน่ง GPS", message());
		// Kept to show that the start press raises a new dialog rather than leaving the same one.
		AlertDialog checkInAlert = dialog();
		fill(visit);
		visit.bt_Send.performClick();
		assertNotSame(checkInAlert, dialog());
		assertEquals("กรุณาเปิดการเข้าถึงตำแหน่ง GPS", message());
	}

	static void fill(Visit visit)
	{
		// Five valid values, so only the GPS, network or clock checks can stop a start.
		String[] form = {"Walk-in Customer", "Rama 4", "Mr. Lek", "0812345678", "lek@example"};
		EditText[] fields = {visit.insert_01, visit.insert_02, visit.insert_03, visit.insert_04, visit.insert_05};
		for (int i = 0; i < form.length; i++) {
			fields[i].setText(form[i]);
		}
	}

	static String text(View row, int id)
	{
		// Reads a text field of a list row built by the adapter.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
