/*
 * Tests the update path from Main_App's quick menu to the installer. Check Version compares
 * against server.version and offers Download_New_Version. Download_New_Version fetches the package
 * from the stub server into Download/WS-Emb13.apk, notifies and opens the installer.
 * Install_Application either returns home or offers that same file. server.version and
 * server.stop() steer each reply, and alert() waits for the dialog each step raises.
 */
package ws.android.emb13;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;

/** The quick menu's "Google Play Service" and "Check Version", Download_New_Version and Install_Application. */
public class UpdateTest extends AppTest
{
	/**
	 * The MIME type each installer Intent in these tests must carry.
	 */
	static final String APK_TYPE = "application/vnd.android.package-archive";

	/** Main_App as a login leaves it: logged in, the account paid up for years yet. */
	Main_App home()
	{
		DatabaseHelper db = userRow("Y", "2099-01-01 00:00:00");
		db.execDB(GlobalVar.new_t_data_setting());
		return start(Main_App.class);
	}

	/** Runs the looper until a new alert (no progress dialog) shows; returns it. */
	AlertDialog alert() throws InterruptedException
	{
		// Fails the test outright when no alert appears within 15 s, so callers can read the
		// dialog without a null check.
		AlertDialog d = nextAlert(15000);
		if (d == null) {
			throw new AssertionError("no alert");
		}
		return d;
	}

	@Test
	public void checkVersionSaysLatestOffersDownloadOrShowsConnectionAlert() throws Exception
	{
		Main_App home = home();
		pick(home, "Check Version");
		// With the server's default version, the app reports that it is already up to date.
		assertEquals("ติดตั้งเวอร์ชั่นล่าสุดแล้ว", message(alert()));

		// A server version of 2 makes the next check offer a download, and OK on that offer opens
		// Download_New_Version.
		server.version = "2";
		pick(home, "Check Version");
		AlertDialog offer = alert();
		assertEquals("มีเวอร์ชั่นที่ใหม่กว่า", message(offer));
		ok(offer);
		assertEquals(Download_New_Version.class.getName(), nextStarted(1000).getComponent().getClassName());

		// Stopping the server turns the same check into the connection-failure alert.
		server.stop();
		pick(home, "Check Version");
		assertEquals("การเชื่อมต่อไม่สมบูรณ์", message(alert()));
	}

	@Test
	public void googlePlayServiceOpensStorePageOnlyWhenConnected() throws Exception
	{
		Main_App home = home();
		pick(home, "Google Play Service");
		Intent store = nextStarted(1000);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page of Google Play services. Offline, the internet alert shows instead and no
		// activity starts.
		assertEquals(Uri.parse("market://details?id=com.google.android.gms"), store.getData());

		offline();
		pick(home, "Google Play Service");
		assertEquals("กรุณาเชื่อมต่ออินเตอร์เน็ต", message(alert()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadSavesServerPackageNotifiesAndOpensInstaller() throws Exception
	{
		File apk = new File(GlobalVar.SDCardRoot, "Download/WS-Emb13.apk");
		// Deleted first so the byte comparison proves this download wrote the file.
		apk.delete();
		Download_New_Version screen = start(Download_New_Version.class);
		screen.findViewById(R.id.BT_Download).performClick();
		AlertDialog ask = alert();
		assertEquals("กรุณากดตกลงเพื่อดาวน์โหลด", message(ask));
		ok(ask);

		// The installer Intent comes only after the download finishes, hence the long wait.
		Intent installer = nextStarted(15000);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(APK_TYPE, installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
		// The saved file must match the stub server's package byte for byte.
		assertArrayEquals(Files.readAllBytes(server.records.apk.toPath()), Files.readAllBytes(apk.toPath()));
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Download complete", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Install_Application.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
		// After a completed download the button stays disabled.
		assertFalse(screen.findViewById(R.id.BT_Download).isEnabled());
	}

	@Test
	public void failedDownloadNotifiesSoAndOpensNoInstaller() throws Exception
	{
		Download_New_Version screen = start(Download_New_Version.class);
		screen.findViewById(R.id.BT_Download).performClick();
		AlertDialog ask = alert();
		// The server is stopped after the prompt but before OK, so it is the download itself that
		// fails.
		server.stop();
		ok(ask);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(15000, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
		assertEquals("Download failed", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(screen.findViewById(R.id.BT_Download).isEnabled());
	}

	@Test
	public void downloadWithoutConnectionSaysSo() throws Exception
	{
		offline();
		Download_New_Version screen = start(Download_New_Version.class);
		screen.findViewById(R.id.BT_Download).performClick();
		assertEquals("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท", message(alert()));
		assertTrue(screen.findViewById(R.id.BT_Download).isEnabled());
	}

	@Test
	public void installReturnsHomeOnEqualVersionElseItsButtonOpensInstaller() throws Exception
	{
		Install_Application same = start(Install_Application.class);
		assertEquals(Main_App.class.getName(), nextStarted(10000).getComponent().getClassName());
		assertTrue(same.isFinishing());

		server.version = "2";
		Install_Application newer = start(Install_Application.class);
		AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
		// The checking dialog closes once the version reply arrives. With a newer version the
		// screen then stays open and waits for BT_Install.
		waitFor(10000, () -> !checking.isShowing());
		assertFalse(checking.isShowing());
		assertFalse(newer.isFinishing());
		newer.findViewById(R.id.BT_Install).performClick();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(APK_TYPE, installer.getType());
		// The same path the download writes to.
		assertEquals(Uri.fromFile(new File(GlobalVar.SDCardRoot, "Download/WS-Emb13.apk")), installer.getData());
	}
}
