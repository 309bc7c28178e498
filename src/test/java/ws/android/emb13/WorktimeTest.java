/*
 * Drives the Worktime screen and its history and detail screens under Robolectric, checking that
 * start-of-day and end-of-day records land in t_worktime with their photos, location and send
 * flags. Tests seed staff settings, advance the main looper so the delayed location listener
 * exists, click buttons, answer dialogs by their text and read rows back. One screen serves both
 * steps: a second open after a started day shows the end label and updates that same row. Database
 * triggers simulate refused writes, and the history list and detail screens are checked against
 * hand-inserted rows.
 */
package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ws.android.helper.GlobalVar;

public class WorktimeTest extends FieldTest
{
	@Test
	public void startsTheDayWithAPhotoAndEndsItOnReopening() throws Exception
	{
		staff("Enabled", 0);
		Worktime worktime = start(Worktime.class);
		// Set_Marker registers the location listener 200 ms after opening; the close paths need it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// With no row for the day, the button carries the start label.
		assertEquals("ลงเวลาเริ่มงาน", worktime.bt_worktime.getText().toString());
		worktime.bt_camera.performClick();
		// The object photo(worktime) delivers must be the very one held in slot 0 of
		// GlobalVar.photo_worktime.
		assertSame(photo(worktime), GlobalVar.photo_worktime[0]);
		worktime.insert_detail.setText("morning round");
		worktime.bt_worktime.performClick();
		confirm("ยืนยันการลงเวลาเริ่มงาน");
		assertTrue(worktime.isFinishing());
		Map<String, String> row = row("SELECT * FROM t_worktime");
		assertTrue(row.get("start_mobile_time").startsWith(row.get("work_date") + " "));
		assertEquals("morning round", row.get("start_detail"));
		assertEquals("13.7290", row.get("start_latitude"));
		assertEquals("N", row.get("start_flag_send"));
		// Slot 1 held a photo, so its flag is N, waiting for upload, and its file exists on disk;
		// slot 2 held none, so its flag is already Y.
		assertEquals("N", row.get("start_flag_img1"));
		assertTrue(new File(row.get("start_path_img1")).isFile());
		assertEquals("Y", row.get("start_flag_img2"));
		assertEquals("", row.get("end_time"));
		// Saving empties the photo slots so the next screen starts without photos.
		assertNull(GlobalVar.photo_worktime[0]);

		// A row whose end_time is empty makes the reopened screen switch to the end step.
		Worktime again = start(Worktime.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("ลงเวลาเลิกงาน", again.bt_worktime.getText().toString());
		again.bt_worktime.performClick();
		confirm("ยืนยันการลงเวลาเลิกงาน");
		row = row("SELECT * FROM t_worktime");
		assertFalse(row.get("end_time").isEmpty());
		// With nothing typed the end detail is stored as "-", and with no photo the image path is
		// "NO".
		assertEquals("-", row.get("end_detail"));
		assertEquals("N", row.get("end_flag_send"));
		assertEquals("NO", row.get("end_path_img1"));
	}

	/** The database refuses the write, as when storage is full: an error, and the screen stays for another try. */
	@Test
	public void aStartOrEndTheDatabaseRefusesShowsAnErrorAndKeepsTheScreen() throws Exception
	{
		staff("Enabled", 0);
		// A BEFORE INSERT trigger raising ABORT makes SQLite reject the start row with the
		// disk-full message; the screen must show its generic error and stay open.
		db.execDB("CREATE TRIGGER refuse BEFORE INSERT ON t_worktime BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
		Worktime worktime = start(Worktime.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		worktime.bt_worktime.performClick();
		confirm("ยืนยันการลงเวลาเริ่มงาน");
		assertEquals("เกิดข้อผิดพลาดบางอย่าง", message());
		assertFalse(worktime.isFinishing());
		// With the trigger dropped the same screen retries and succeeds, so nothing from the
		// failed attempt blocks a second try.
		db.execDB("DROP TRIGGER refuse");
		worktime.bt_worktime.performClick();
		confirm("ยืนยันการลงเวลาเริ่มงาน");
		assertTrue(worktime.isFinishing());

		// The end step updates the started row instead of inserting, so a BEFORE UPDATE trigger is
		// needed here; end_time must stay empty afterwards.
		db.execDB("CREATE TRIGGER refuse BEFORE UPDATE ON t_worktime BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
		Worktime again = start(Worktime.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		again.bt_worktime.performClick();
		confirm("ยืนยันการลงเวลาเลิกงาน");
		assertEquals("เกิดข้อผิดพลาดบางอย่าง", message());
		assertFalse(again.isFinishing());
		assertEquals("", query("SELECT end_time FROM t_worktime"));
	}

	@Test
	public void aDestroyedWorktimeStopsItsLocationUpdates() throws Exception
	{
		staff("Enabled", 0);
		ActivityController<Worktime> screen = Robolectric.buildActivity(Worktime.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The listener registered after the 300 ms idle must be gone once the activity is
		// destroyed.
		assertFalse(listeners().isEmpty());
		screen.pause().stop().destroy();
		assertTrue(listeners().isEmpty());
	}

	@Test
	public void needsGpsChecksOfflineGpsTimeAndKeepsThreePhotos() throws Exception
	{
		staff("Disabled", 70);
		Worktime worktime = start(Worktime.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// With gps_status Disabled the click is refused with a message before any confirmation
		// dialog appears.
		worktime.bt_worktime.performClick();
		assertEquals("กรุณาเปิดการเข้าถึงตำแหน่ง GPS", message());

		track("gps_status", "Enabled");
		offline();
		// With GPS enabled but offline, the time check refuses the start and no row is written.
		worktime.bt_worktime.performClick();
		assertEquals("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS", message());
		assertNull(row("SELECT * FROM t_worktime"));

		// Three photos fill every slot; a fourth camera click shows the full message and starts no
		// camera activity.
		for (int i = 0; i < 3; i++) {
			worktime.bt_camera.performClick();
			photo(worktime);
		}
		worktime.bt_camera.performClick();
		assertEquals("จำนวนรูปภาพที่ถ่ายเต็มแล้ว", message());
		assertNull(shadowOf(worktime).getNextStartedActivityForResult());
		// A long click on a filled image offers deletion; the same long click on the now empty
		// slot offers a new photo, which reopens the camera.
		worktime.im1.performLongClick();
		confirm("ลบรูปภาพหรือไม่?");
		assertNull(GlobalVar.photo_worktime[0]);
		worktime.im1.performLongClick();
		confirm("ถ่ายภาพใหม่หรือไม่?");
		assertSame(photo(worktime), GlobalVar.photo_worktime[0]);

		// a GPS time an hour ahead, outside the 30-minute window, passes Check_Lost_Time
		String gpsTime = time(60);
		track("gps_time", gpsTime);
		worktime.bt_worktime.performClick();
		confirm("ยืนยันการลงเวลาเริ่มงาน");
		Map<String, String> row = row("SELECT * FROM t_worktime");
		// Slot 3 received a photo in this test, so it too waits for upload with flag N.
		assertEquals("N", row.get("start_flag_img3"));
		assertEquals(gpsTime, row.get("start_gps_time"));
	}

	@Test
	public void historyListsDaysWithSendStatesAndOpensTheirDetail() throws Exception
	{
		staff("Enabled", 0);
		// A finished day with every part sent and no photos.
		insert("t_worktime", GlobalVar.t_worktime, "user_id", "1", "work_date", "2026-01-05", "start_time", "08:30:00",
				"start_mileage", "10", "start_detail", "-", "start_mobile_time", "2026-01-05 08:30:00", "start_flag_send", "Y",
				"start_name_img1", "NO", "start_path_img1", "NO", "start_flag_img1", "Y", "start_name_img2", "NO", "start_path_img2", "NO",
				"start_flag_img2", "Y", "start_name_img3", "NO", "start_path_img3", "NO", "start_flag_img3", "Y",
				"end_time", "17:30:00", "end_mileage", "42", "end_detail", "home", "end_mobile_time", "2026-01-05 17:30:00",
				"end_flag_send", "Y", "end_name_img1", "NO", "end_path_img1", "NO", "end_flag_img1", "Y", "end_name_img2", "NO",
				"end_path_img2", "NO", "end_flag_img2", "Y", "end_name_img3", "NO", "end_path_img3", "NO", "end_flag_img3", "Y");
		String photo = savedPhoto("WorkTime");
		// An open day with nothing sent and one saved photo in slot 1.
		insert("t_worktime", GlobalVar.t_worktime, "user_id", "1", "work_date", "2026-01-06", "start_time", "08:00:00",
				"start_mileage", "42", "start_detail", "early", "start_mobile_time", "2026-01-06 08:00:00", "start_flag_send", "N",
				"start_name_img1", new File(photo).getName(), "start_path_img1", photo, "start_flag_img1", "N",
				"start_name_img2", "NO", "start_path_img2", "NO", "start_flag_img2", "Y", "start_name_img3", "NO", "start_path_img3", "NO",
				"start_flag_img3", "Y");

		Worktime worktime = start(Worktime.class);
		worktime.bt_tabbar_right.performClick();
		History_WorkTime history = open(History_WorkTime.class, shadowOf(worktime).getNextStartedActivity());
		// History fills its list in the background; the adapter appearing marks the load as done.
		waitFor(8000, () -> history.listView_worktime.getAdapter() != null);
		ListView list = history.listView_worktime;
		assertEquals(2, list.getAdapter().getCount());
		// Position 0 holds the later day, so the list runs newest first.
		View open = list.getAdapter().getView(0, null, list);
		assertEquals("วันที่   2026-01-06", VisitTest.text(open, R.id.headerLine));
		assertEquals("เริ่มงานเวลา   08:00:00", VisitTest.text(open, R.id.firstLine));
		assertEquals("เลิกงานเวลา   ยังไม่ลงเวลาเลิกงาน", VisitTest.text(open, R.id.secondLine));
		// An open day shows its missing end in red, while a fully sent day shows green.
		assertEquals(Color.RED, ((TextView) open.findViewById(R.id.secondLine)).getCurrentTextColor());
		View done = list.getAdapter().getView(1, null, list);
		assertEquals(Color.GREEN, ((TextView) done.findViewById(R.id.firstLine)).getCurrentTextColor());

		list.performItemClick(open, 0, 0);
		Detail_WorkTime detail = open(Detail_WorkTime.class, shadowOf(history).getNextStartedActivity());
		// Detail fills its views asynchronously; end_im3 being set marks the load as done.
		waitFor(8000, () -> detail.end_im3 != null);
		assertEquals("วันที่   2026-01-06", detail.text_Date.getText().toString());
		assertEquals("early", detail.detail_start.getText().toString());
		// Unsent start flags show the in-progress labels, and an empty end step shows the
		// not-yet-ended text.
		assertEquals("กำลังส่งข้อมูล", detail.bt_Start_Data.getText().toString());
		assertEquals("กำลังส่งรูปภาพ", detail.bt_Start_Image.getText().toString());
		assertEquals("ยังไม่ลงเวลาเลิกงาน", detail.bt_End_Data.getText().toString());
		assertTrue(detail.start_im1.getDrawable() instanceof BitmapDrawable);
		// An empty photo slot shows the third no_image placeholder resource.
		assertEquals(GlobalVar.no_image[2], shadowOf(detail.end_im3.getDrawable()).getCreatedFromResId());

		list.performItemClick(done, 1, 0);
		Detail_WorkTime sentDetail = open(Detail_WorkTime.class, shadowOf(history).getNextStartedActivity());
		waitFor(8000, () -> sentDetail.end_im3 != null);
		assertEquals("เวลา   17:30:00", sentDetail.text_end_time.getText().toString());
		assertEquals("ข้อมูลถูกส่งแล้ว", sentDetail.bt_Start_Data.getText().toString());
		assertEquals("รูปภาพถูกส่งแล้ว", sentDetail.bt_End_Image.getText().toString());
	}
}
