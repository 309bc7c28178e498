package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.stub.WebServiceStub;

/** Each test starts with no database and the web service's stand-in running on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected WebServiceStub server;
	protected Application app;
	/** The alert nextAlert returned last. */
	protected AlertDialog seen;

	@Before
	public void freshState() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		new File(GlobalVar.SDCardRoot + GlobalVar.file_db).delete();
		server = new WebServiceStub().start();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Runs the main looper (background work runs meanwhile) until the condition holds; false if it did not within timeoutMs. */
	protected static boolean waitFor(long timeoutMs, BooleanSupplier done) throws InterruptedException
	{
		for (long waited = 0; waited < timeoutMs; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Runs the main looper until the app starts an activity; null if it did not within timeoutMs. */
	protected Intent nextStarted(long timeoutMs) throws InterruptedException
	{
		Intent[] next = new Intent[1];
		waitFor(timeoutMs, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	protected <T extends Activity> T start(Class<T> screen)
	{
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Starts the screen the intent names, as the framework does. */
	protected <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		assertNotNull(screen.getSimpleName() + " not started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen's quick menu with its right tab-bar button and taps the item of that title. */
	protected void pick(Activity screen, String title)
	{
		screen.findViewById(R.id.bt_tabbar_right).performClick();
		ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
				items.getChildAt(i).performClick();
			}
		}
	}

	/** The location listeners registered now. */
	protected List<LocationListener> listeners()
	{
		return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners();
	}

	/** Takes the device off line; returns the network it had. */
	protected NetworkInfo offline()
	{
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo had = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return had;
	}

	/** The latest alert if it is showing and no progress dialog (a ProgressDialog is an AlertDialog too), else null. */
	protected static AlertDialog shown()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
	}

	/** Waits for a shown alert other than the one returned last; null if none came within timeoutMs. */
	protected AlertDialog nextAlert(long timeoutMs) throws InterruptedException
	{
		return waitFor(timeoutMs, () -> shown() != null && shown() != seen) ? (seen = shown()) : null;
	}

	protected static String message(AlertDialog d)
	{
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	protected static void ok(AlertDialog d)
	{
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ContentValues values(String... pairs)
	{
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/** The first row of a query, column name to value in column order, or null. */
	protected Map<String, String> row(String sql)
	{
		Cursor c = new DatabaseHelper(app).selectDB(sql);
		Map<String, String> row = null;
		if (c.moveToFirst()) {
			row = new LinkedHashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.getString(i));
			}
		}
		c.close();
		return row;
	}

	/** The first value of a query's first row, or null. */
	protected String query(String sql)
	{
		Map<String, String> row = row(sql);
		return row == null ? null : row.values().iterator().next();
	}

	/** Creates the local tables as Welcome does and stores a user row as a login leaves it. */
	protected DatabaseHelper userRow(String login_now, String final_datetime)
	{
		DatabaseHelper db = new DatabaseHelper(app);
		db.execDB(GlobalVar.new_t_user_register());
		db.execDB("INSERT INTO t_user_register (user_id, user_name, user_pass, device_id, login_now, final_datetime, all_distance) "
				+ "VALUES (1, 'abc12345', 'xyz12345', 'device-1', '" + login_now + "', '" + final_datetime + "', '0')");
		return db;
	}
}
