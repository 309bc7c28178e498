package ws.android.emb13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.stub.WebServiceStub;

/** Each test starts with no database and the web service's stand-in running on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected WebServiceStub server;
	protected Application app;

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

	/** Runs the main looper until the app starts an activity (background work runs meanwhile). */
	protected Intent nextStarted(long timeoutMs) throws InterruptedException
	{
		for (long waited = 0; waited < timeoutMs; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	protected <T extends Activity> T start(Class<T> screen)
	{
		return Robolectric.buildActivity(screen).setup().get();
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
