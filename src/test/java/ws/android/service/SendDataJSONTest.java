/*
 * Exercises the SendDataJSON service against a test server that records each JSON method call,
 * uploaded file and place. Rows are seeded with unsent flags, then either the whole service loop
 * or a single inner AsyncTask is run, and the tests check that each flag turns Y only once the
 * server accepted that record or file. Further cases cover an unknown account, a serial task queue
 * held by a long upload, an unreadable column, and text with quotes and equals signs.
 */
package ws.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ws.android.helper.GlobalVar;

public class SendDataJSONTest extends ServiceTest
{
	/** A photo as the visit and work time screens save it; the path as they store it. */
	String photo(String name) throws Exception
	{
		// The directory is created first so the write succeeds on an empty disk; the content
		// "photo <name>" lets a test compare the server's copy with the source.
		File file = new File(GlobalVar.SDCardRoot + GlobalVar.img_direct, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("photo " + name).getBytes("UTF-8"));
		return file.getPath();
	}

	List<JSONObject> records(String method)
	{
		// The JSON bodies the test server recorded for one method name, in arrival order.
		return server.records.records.get(method);
	}

	@Test
	public void sendsEachUnsentRowAndPhotoAndThePositionOnlyWithSendRemindThenStopsOnLogout() throws Exception
	{
		tables("Y", 30000, 0);
		set("t_data_setting", "send_remind", "Y");
		account();
		insert("t_now_tracking", GlobalVar.t_now_tracking, "latitude", "13.752", "longitude", "100.509");
		insert("t_move_tracking", GlobalVar.t_move_tracking, "move_status", "32", "flag_send", "N");
		insert("t_error_tracking", GlobalVar.t_error_tracking, "gps_status", "Disabled", "flag_send", "N");
		String img = photo("WSEmb_Visit_1_20260101090000000.png");
		// an earlier visit whose start was sent, and an open one with one photo
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "location_name", "Shop A", "start_flag_send", "Y", "end_flag_send", "N");
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "location_name", "Shop B", "branch_name", "Silom", "start_flag_send", "N",
				"start_name_img1", new File(img).getName(), "start_path_img1", img, "start_flag_img1", "N", "end_flag_send", "");
		String wimg = photo("WSEmb_WorkTime_1_20260101170000000.png");
		insert("t_worktime", GlobalVar.t_worktime, "start_flag_send", "N", "end_flag_send", "N",
				"end_name_img1", new File(wimg).getName(), "end_path_img1", wimg, "end_flag_img1", "N");

		ServiceController<SendDataJSON> service = run(SendDataJSON.class);
		// The photos go up last, so the wait ends only after both image flags turn Y.
		assertTrue("timed out", waitFor(12000, () -> rows("SELECT * FROM t_worktime WHERE end_flag_img1 = 'N'").isEmpty()
				&& rows("SELECT * FROM t_visit_checkin WHERE start_flag_img1 = 'N'").isEmpty()));
		assertEquals("flag_send=Y", rows("SELECT flag_send FROM t_move_tracking"));
		assertEquals("flag_send=Y", rows("SELECT flag_send FROM t_error_tracking"));
		assertEquals("start_flag_send=Y,end_flag_send=Y; start_flag_send=Y,end_flag_send=",
				rows("SELECT start_flag_send, end_flag_send FROM t_visit_checkin"));
		assertEquals("start_flag_send=Y,end_flag_send=Y", rows("SELECT start_flag_send, end_flag_send FROM t_worktime"));
		for (String method : new String[] {"Position_Now", "Tracking", "Error_Tracking", "Visit_Start", "Visit_End", "Worktime_Start", "Worktime_End"}) {
			assertEquals(method, 1, records(method).size());
		}
		assertEquals("13.752", records("Position_Now").get(0).getString("latitude"));
		assertEquals("Shop B", records("Visit_Start").get(0).getString("location_name"));
		assertTrue(server.places.places.stream().anyMatch(p -> p.optString("branch_name").equals("Silom")));
		// The uploaded bytes must equal exactly what photo() wrote.
		assertEquals("photo " + new File(img).getName(), new String(Files.readAllBytes(new File(server.records.uploads, new File(img).getName()).toPath()), "UTF-8"));
		assertTrue(new File(server.records.uploads, new File(wimg).getName()).exists());

		// the pass in flight read send_remind before the change and may still send the position: the
		// record marks its end; a later pass sends the next record and no position; logout stops the loop
		BooleanSupplier allSent = () -> rows("SELECT * FROM t_move_tracking WHERE flag_send = 'N'").isEmpty();
		set("t_data_setting", "send_remind", "N");
		insert("t_move_tracking", GlobalVar.t_move_tracking, "move_status", "50", "flag_send", "N");
		assertTrue("timed out", waitFor(12000, allSent));
		int positions = records("Position_Now").size();
		insert("t_move_tracking", GlobalVar.t_move_tracking, "move_status", "31", "flag_send", "N");
		assertTrue("timed out", waitFor(12000, allSent));
		// Three Tracking records: the one seeded at the start plus the two added since.
		assertEquals(3, records("Tracking").size());
		assertEquals(positions, records("Position_Now").size());
		set("t_user_register", "login_now", "N");
		// Setting login_now to N must make the service stop itself within 22 seconds.
		assertTrue("timed out", waitFor(22000, () -> shadowOf(service.get()).isStoppedBySelf()));
	}

	void send(AsyncTask<String, String, String> task) throws Exception
	{
		task.execute();
		// Polls the task status until FINISHED, so the asserts after it see the flags written
		// after the task completes.
		assertTrue("timed out", waitFor(15000, () -> task.getStatus() == AsyncTask.Status.FINISHED));
	}

	@Test
	public void rowsStayUnsentOnFailAndEachPhotoIsFlaggedOnlyWhenUploaded() throws Exception
	{
		tables("Y", 30000, 0);
		insert("t_move_tracking", GlobalVar.t_move_tracking, "flag_send", "N");
		String img = photo("WSEmb_Visit_1_20260101090000001.png");
		// img2 points at a file that does not exist, so its upload fails and its flag stays N;
		// slot 3 is "NO" and already Y.
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "start_name_img1", "a.png", "start_path_img1", img, "start_flag_img1", "N",
				"start_name_img2", "b.png", "start_path_img2", img + ".gone", "start_flag_img2", "N",
				"start_name_img3", "NO", "start_path_img3", "NO", "start_flag_img3", "Y");
		SendDataJSON service = Robolectric.buildService(SendDataJSON.class).create().get();

		// the server knows no account 1: FAIL
		send(service.new Send_Tracking());
		assertEquals("flag_send=N", rows("SELECT flag_send FROM t_move_tracking"));
		account();
		// Once the account exists, the same row is sent and marked Y, so a failure leaves rows for
		// a later retry.
		send(service.new Send_Tracking());
		assertEquals("flag_send=Y", rows("SELECT flag_send FROM t_move_tracking"));
		assertEquals(1, records("Tracking").size());

		send(service.new Send_Image_Visit_Start());
		assertEquals("start_flag_img1=Y,start_flag_img2=N,start_flag_img3=Y",
				rows("SELECT start_flag_img1, start_flag_img2, start_flag_img3 FROM t_visit_checkin"));
	}

	@Test
	public void aTaskWaitingBehindALongUploadKeepsTheNextPassFromQueueingItsRowAgain() throws Exception
	{
		tables("Y", 30000, 0);
		account();
		insert("t_move_tracking", GlobalVar.t_move_tracking, "flag_send", "N");
		// an upload that takes longer than a pass holds the shared serial task queue
		CountDownLatch upload = new CountDownLatch(1);
		// This task holds AsyncTask.SERIAL_EXECUTOR until the latch opens, so every send task the
		// passes queue waits behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				upload.await();
			} catch (InterruptedException e) {
			}
		});
		SendDataJSON service = run(SendDataJSON.class).get();
		// two passes, each followed by the main looper's turn, as Android gives it
		for (int pass = 1; pass <= 2; pass++) {
			int p = pass;
			// waitOffLooper waits without running the main looper; RunCounter reaching p means
			// pass p has run.
			waitOffLooper(25000, () -> service.RunCounter >= p);
			shadowOf(Looper.getMainLooper()).idle();
		}
		upload.countDown();
		// the queue drains while the main looper waits, so no onPostExecute marks the row meanwhile
		AtomicBoolean drained = new AtomicBoolean();
		// A marker task queued last on the serial queue runs only after every task ahead of it, so
		// its flag means the queue has drained.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
		waitOffLooper(25000, drained::get);
		// One Tracking record means the second pass did not queue the still-unmarked row a second
		// time.
		assertEquals(1, records("Tracking").size());
	}

	@Test
	public void aVisitEndWithAnUnreadableColumnIsNotSentWithTheValuesOfAnother() throws Exception
	{
		tables("Y", 30000, 0);
		account();
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "start_flag_send", "Y", "end_flag_send", "N");
		// The second row has a null end_battery, so that column cannot be read; its end must not
		// go out with the first row's values.
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "start_flag_send", "Y", "end_flag_send", "N", "end_battery", null);
		SendDataJSON service = Robolectric.buildService(SendDataJSON.class).create().get();
		send(service.new Send_Visit_End());
		send(service.new Send_Visit_End());
		// Two runs send only the first row; the second row stays N.
		assertEquals(1, records("Visit_End").size());
		assertEquals("end_flag_send=Y; end_flag_send=N", rows("SELECT end_flag_send FROM t_visit_checkin"));
	}

	@Test
	public void visitTextWithEqualsSignsAndQuotesReachesTheServerAsTyped() throws Exception
	{
		tables("Y", 30000, 0);
		account();
		// Equals signs, double quotes and an apostrophe must arrive in the detail field exactly as
		// stored.
		String text = "a=b \"c\" it's";
		insert("t_visit_checkin", GlobalVar.t_visit_checkin, "start_flag_send", "N", "start_detail", text);
		SendDataJSON service = Robolectric.buildService(SendDataJSON.class).create().get();
		send(service.new Send_Visit_Start());
		assertEquals(text, records("Visit_Start").get(0).getString("detail"));
		assertEquals("start_flag_send=Y", rows("SELECT start_flag_send FROM t_visit_checkin"));
	}
}
