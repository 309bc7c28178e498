package ws.android.emb13;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;

/** Helpers for the sign-in screens: accounts on the server, typing, alerts, the network. */
public abstract class SignInBase extends AppTest
{
	private AlertDialog seen;

	/** Welcome reads the device id before the sign-in screens run. */
	@Before
	public void device()
	{
		GlobalVar.DeviceID = "device-1";
	}

	/** Registers user (password xyz12345) on the server from a device, as Register sends it. */
	protected void account(String user, String device)
	{
		JSONParser.getJSONFromWebService(GlobalVar.url_register, "[{'app':'WS-Emb13','email':'s@example.com',"
				+ "'phone':'0812345678','pass':'xyz12345','user':'" + user + "','name':'Somchai','device_id':'" + device + "'}]");
	}

	/** Logs the account in on the server from a device, as Login sends it. */
	protected void bind(String user, String device)
	{
		JSONParser.getJSONFromWebService(GlobalVar.url_login,
				"[{'user':'" + user + "','pass':'xyz12345','device_id':'" + device + "'}]");
	}

	protected void offline()
	{
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	protected <T extends Activity> T open(Intent intent, Class<T> screen)
	{
		assertNotNull(screen.getSimpleName() + " not started", intent);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected void type(Activity screen, int id, String text)
	{
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Waits for the next alert (progress dialogs aside) and returns its message. */
	protected String alert() throws InterruptedException
	{
		for (int waited = 0; waited < 10000; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != seen && d.isShowing() && !(d instanceof ProgressDialog)) {
				seen = d;
				return shadowOf(d).getMessage().toString();
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Presses OK on the last alert returned by alert(). */
	protected void ok()
	{
		seen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True when a request was started: each of these screens shows its progress dialog first. */
	protected boolean sent()
	{
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until no background task is left. */
	protected void settle() throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, tries = 0; quiet < 4 && tries < 200; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String query(String sql)
	{
		Cursor c = new DatabaseHelper(app).selectDB(sql);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}
