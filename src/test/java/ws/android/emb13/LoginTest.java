/*
 * Drives the Login screen as a user would, typing into insert_user and insert_pass and clicking
 * bt_login. It then checks the alert that appears, the screen opened next, the account state on
 * the test server and the local t_user_register table. The tests cover the server's replies (no
 * use period, wrong password, another device bound, no reply, a shifted server clock), the local
 * field checks, going off line, the forgotten-password dialog and Back on Code_Register.
 */
package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;

public class LoginTest extends SignInBase
{
	/** The table a login saves the account in, as Welcome creates it. */
	@Before
	public void userTable()
	{
		// This must run before each test's login, because freshState deletes the database file and
		// a login saves the account into this table.
		new DatabaseHelper(app).execDB(GlobalVar.new_t_user_register());
	}

	private Login login(String user, String pass)
	{
		// start runs the activity up to resumed, so its views exist before the fields are typed
		// into.
		Login screen = start(Login.class);
		type(screen, R.id.insert_user, user);
		type(screen, R.id.insert_pass, pass);
		screen.findViewById(R.id.bt_login).performClick();
		return screen;
	}

	private String text(Login screen, int id)
	{
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** The server grants no use period, so a correct login meets the expiry check. */
	@Test
	public void loginOfAccountWithoutUsePeriodOpensCodeRegister() throws Exception
	{
		account("abc12345", "device-1");
		login("abc12345", "xyz12345");
		assertEquals("ไอดีของคุณหมดอายุการใช้งาน", alert());
		// The server records the login's device even though the app refuses the account; the last
		// assertion shows that no user row is stored locally.
		assertEquals("device-1", server.accounts.get("abc12345").login_device);
		ok();
		assertEquals(Code_Register.class.getName(), nextStarted(2000).getComponent().getClassName());
		assertNull(query("SELECT user_name FROM t_user_register"));
	}

	@Test
	public void failedLoginRepliesAndNoReplyShowTheirMessages() throws Exception
	{
		account("abc12345", "device-1");
		Login screen = login("abc12345", "wrong123");
		assertEquals("ไอดีหรือรหัสผ่านไม่ถูกต้อง", alert());
		ok();
		// A refused login clears both fields, and joining them checks that both are empty in one
		// assertion.
		assertEquals("", text(screen, R.id.insert_user) + text(screen, R.id.insert_pass));

		// Binding the account to device-2 makes the correct password meet the other-device reply,
		// and the server keeps device-2.
		bind("abc12345", "device-2");
		login("abc12345", "xyz12345");
		assertEquals("กรุณาล็อกเอ้าท์ออกจากเครื่องเดิมก่อน", alert());
		assertEquals("device-2", server.accounts.get("abc12345").login_device);

		// With the server stopped the request fails, and no next screen starts within 200 ms.
		server.stop();
		login("abc12345", "xyz12345");
		assertEquals("การเชื่อมต่อไม่สมบูรณ์", alert());
		assertNull(nextStarted(200));
	}

	@Test
	public void deviceClockAwayFromServerTimeAsksToSetIt() throws Exception
	{
		account("abc12345", "device-1");
		// Moving the server's date format three hours off the device's raw offset makes the server
		// time disagree with the device clock.
		server.df.setTimeZone(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 3 * 3600000, "server"));
		login("abc12345", "xyz12345");
		assertEquals("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง", alert());
		ok();
		assertEquals(Settings.ACTION_DATE_SETTINGS, nextStarted(2000).getAction());
		assertNull(query("SELECT user_name FROM t_user_register"));
	}

	@Test
	public void fieldChecksAndNoConnectionAlertAndSendNothing() throws Exception
	{
		Login screen = login("abc1234", "xyz12345");
		assertEquals("กรุณากรอกข้อมูลให้ถูกต้อง", alert());
		ok();
		// "abc1234" has 7 characters against the 8 of a valid name. Only insert_user is cleared
		// and the password is kept; the "/" shows which side was emptied.
		assertEquals("/xyz12345", text(screen, R.id.insert_user) + "/" + text(screen, R.id.insert_pass));

		screen = login("abc12345", "xyz-1234");
		assertEquals("กรุณากรอกข้อมูลเป็นตัวอักษรและตัวเลขเท่านั้น", alert());
		ok();
		// The "-" in the password clears only insert_pass.
		assertEquals("abc12345/", text(screen, R.id.insert_user) + "/" + text(screen, R.id.insert_pass));

		offline();
		login("abc12345", "xyz12345");
		assertEquals("กรุณาเชื่อมต่ออินเตอร์เน็ต", alert());
		assertFalse(sent());
	}

	/**
	 * alert() is called here only to wait for the input dialog. The name goes into the dialog's
	 * EditText view, OK sends it, and the message of the alert that follows is returned.
	 */
	private String forgotten(String user) throws Exception
	{
		start(Login.class).findViewById(R.id.text_forget_pass).performClick();
		alert();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(user);
		ok();
		return alert();
	}

	@Test
	public void forgottenPasswordIsRequestedForTheUserName() throws Exception
	{
		account("abc12345", "device-1");
		assertEquals("กรุณาตรวจสอบ Email ของท่านที่ได้ลงทะเบียนไว้", forgotten("abc12345"));
	}

	@Test
	public void forgottenPasswordRefusals() throws Exception
	{
		// An empty name is refused without sending anything, while an unknown name goes to the
		// server and is refused there.
		assertEquals("กรุณากรอก User ID ของท่าน", forgotten(""));
		assertFalse(sent());
		assertEquals("ไม่พบ User ID ดังกล่าว", forgotten("nobody12"));
		offline();
		// Off line, tapping the link brings the connection alert at once.
		start(Login.class).findViewById(R.id.text_forget_pass).performClick();
		assertEquals("กรุณาเชื่อมต่ออินเตอร์เน็ต", alert());
	}

	@Test
	public void codeRegisterBackReturnsToLogin() throws Exception
	{
		Code_Register screen = start(Code_Register.class);
		// Calls onKeyDown directly with a Back key event. Code_Register then starts Login and
		// finishes itself.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = nextStarted(2000);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
