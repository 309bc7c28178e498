package ws.android.emb13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;

/** Helpers for the sign-in screens: accounts on the server, typing, alerts, requests and background work. */
public abstract class SignInBase extends AppTest
{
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

	protected void type(Activity screen, int id, String text)
	{
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Waits for the next alert (progress dialogs aside) and returns its message. */
	protected String alert() throws InterruptedException
	{
		return message(nextAlert(10000));
	}

	/** Presses OK on the last alert returned by alert(). */
	protected void ok()
	{
		ok(seen);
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
		int[] quiet = {0};
		waitFor(10000, () -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) == 4);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
