package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;

/** Helpers of the visit and work time tests: a logged-in user, the tracking row TrackingDetector keeps, the camera. */
public abstract class FieldTest extends AppTest
{
	protected DatabaseHelper db;

	/** A user as a login leaves him, the tables Welcome makes and the tracking row, its GPS time gpsMinutes off the clock. */
	protected void staff(String gpsStatus, int gpsMinutes)
	{
		db = userRow("Y", "2099-12-31 23:59:59");
		db.updateDB("t_user_register", values("permiss_id", "1", "all_distance", "12.5"), null, null);
		db.execDB(GlobalVar.new_t_now_tracking());
		db.execDB(GlobalVar.new_t_visit_checkin());
		db.execDB(GlobalVar.new_t_worktime());
		db.insertDB("t_now_tracking", null, values("latitude", "13.7290", "longitude", "100.5340", "gps_status", gpsStatus,
				"gps_mode", "GPS", "speed", "0", "battery", "80", "version", "1", "device_id", "device-1", "brand", "robolectric",
				"gps_time", time(gpsMinutes), "mobile_time", time(0)));
		GlobalVar.photo_visit = new Bitmap[3];
		GlobalVar.photo_worktime = new Bitmap[3];
	}

	/** Changes the tracking row as TrackingDetector does on a fix. */
	protected void track(String... pairs)
	{
		db.updateDB("t_now_tracking", values(pairs), "sort = 1", null);
	}

	protected static String time(int minutesFromNow)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
	}

	/** The latest alert dialog, shown or not, progress dialogs included. */
	protected static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message()
	{
		return message(dialog());
	}

	/** Waits for the dialog with that message and presses its OK. */
	protected void confirm(String text) throws InterruptedException
	{
		waitFor(8000, () -> text.equals(message()));
		assertEquals(text, message());
		ok(dialog());
	}

	/** Answers the camera the activity started, as the camera app does, with a photo in the extras' "data". */
	protected Bitmap photo(Activity screen)
	{
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull("camera not started", camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(GlobalVar.CAMERA_REQUEST, camera.requestCode);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		return bitmap;
	}

	/** Inserts a row as the screens leave it: every column of the table '' but those given as name, value pairs. */
	protected void insert(String table, String[] columns, String... pairs)
	{
		ContentValues values = new ContentValues();
		for (int i = 1; i < columns.length; i++) {
			values.put(columns[i].trim().split(" ")[0], "");
		}
		values.putAll(values(pairs));
		db.insertDB(table, null, values);
	}

	/** A PNG photo as the app saves it under external storage; returns its path. */
	protected static String savedPhoto(String type) throws Exception
	{
		return GlobalVar.saveImageToExternalStorage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), type, "1");
	}
}
