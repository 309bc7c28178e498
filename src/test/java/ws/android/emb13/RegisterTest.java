/*
 * Tests the Register screen against the stubbed web service: what a successful sign-up sends, how
 * a taken user and an already used device are answered, and which bad fields or a lost connection
 * stop the request before it leaves. Each test types into the form, presses bt_register and reads
 * the message of the alert that follows. Where the screen moves on, the test also checks the
 * Intent it started. The device id the server records is the one set in the base class's @Before.
 */
package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import ws.android.stub.WebServiceStub;

public class RegisterTest extends SignInBase
{
	/**
	 * Opens a fresh Register and fills every field. Only the user, the repeated password and the
	 * email vary, against a fixed first password of xyz12345, so passing any other pass2 makes the
	 * two passwords differ.
	 */
	private Register fill(String user, String pass2, String email)
	{
		Register screen = start(Register.class);
		type(screen, R.id.insert_name, "Somchai");
		type(screen, R.id.insert_user, user);
		type(screen, R.id.insert_pass1, "xyz12345");
		type(screen, R.id.insert_pass2, pass2);
		type(screen, R.id.insert_phone, "0812345678");
		type(screen, R.id.insert_email, email);
		return screen;
	}

	@Test
	public void registersFromLoginAndReturnsToLogin() throws Exception
	{
		start(Login.class).findViewById(R.id.text_register).performClick();
		Register screen = open(Register.class, nextStarted(2000));
		type(screen, R.id.insert_name, "Somchai");
		type(screen, R.id.insert_user, "abc12345");
		type(screen, R.id.insert_pass1, "xyz12345");
		type(screen, R.id.insert_pass2, "xyz12345");
		type(screen, R.id.insert_phone, "0812345678");
		type(screen, R.id.insert_email, "s@example.com");
		screen.findViewById(R.id.bt_register).performClick();

		assertEquals("ลงทะเบียนใช้งานสำเร็จ", alert());
		WebServiceStub.Account a = server.accounts.get("abc12345");
		// device-1 is the id set before each test and WS-Emb13 the app name, so all six values
		// must arrive exactly as typed.
		assertEquals("xyz12345 Somchai 0812345678 s@example.com device-1 WS-Emb13", a.user_pass + " " + a.name_employee
				+ " " + a.phone_number + " " + a.email + " " + a.device_id + " " + a.app_name);
		ok();
		assertEquals(Login.class.getName(), nextStarted(2000).getComponent().getClassName());
	}

	@Test
	public void nameWithAnApostropheReachesTheServerAsTyped() throws Exception
	{
		Register screen = fill("abc12345", "xyz12345", "s@example.com");
		type(screen, R.id.insert_name, "Somchai O'Neil");
		screen.findViewById(R.id.bt_register).performClick();
		assertEquals("ลงทะเบียนใช้งานสำเร็จ", alert());
		assertEquals("Somchai O'Neil", server.accounts.get("abc12345").name_employee);
	}

	@Test
	public void takenUserStaysOnFormAndUsedDeviceReturnsToLogin() throws Exception
	{
		// Pre-registers abc12345 from device-1, so the form's user is taken and this device has
		// already used its sign-up.
		account("abc12345", "device-1");
		Register screen = fill("abc12345", "xyz12345", "s@example.com");
		screen.findViewById(R.id.bt_register).performClick();
		assertEquals("มีผู้อื่นใช้ไอดีนี้แล้ว", alert());
		ok();
		assertEquals("", ((EditText) screen.findViewById(R.id.insert_user)).getText().toString());
		// Within 200 ms nothing is started: the taken-user answer keeps the form open with only
		// the user field cleared.
		assertNull(nextStarted(200));

		type(screen, R.id.insert_user, "other1234");
		screen.findViewById(R.id.bt_register).performClick();
		assertEquals("เครื่องนี้มีการใช้สิทธิ์ลงทะเบียนใช้งานฟรีไปแล้ว", alert());
		assertFalse(server.accounts.containsKey("other1234"));
		ok();
		assertEquals(Login.class.getName(), nextStarted(2000).getComponent().getClassName());
	}

	@Test
	public void fieldChecksAndNoConnectionAlertAndSendNothing() throws Exception
	{
		String[][] forms = {{"abc1234", "xyz12345", "s@example.com"}, {"abc12345", "xyz12346", "s@example.com"},
				{"abc12345", "xyz12345", ""}};
		for (String[] form : forms) {
			fill(form[0], form[1], form[2]).findViewById(R.id.bt_register).performClick();
			// The first argument names the failing form: a seven-character user, a pass2 of
			// xyz12346 that differs from pass1, and an empty email each give this same alert.
			assertEquals(form[0] + "/" + form[1] + "/" + form[2], "กรุณากรอกข้อมูลให้ถูกต้อง", alert());
		}
		Register screen = fill("abc_1234", "xyz12345", "s@example.com");
		screen.findViewById(R.id.bt_register).performClick();
		assertEquals("กรุณากรอกข้อมูลเป็นตัวอักษรและตัวเลขเท่านั้น", alert());
		ok();
		// The letters-and-digits alert clears the user field but keeps the password.
		assertEquals("", ((EditText) screen.findViewById(R.id.insert_user)).getText().toString());
		assertEquals("xyz12345", ((EditText) screen.findViewById(R.id.insert_pass1)).getText().toString());

		offline();
		fill("abc12345", "xyz12345", "s@example.com").findViewById(R.id.bt_register).performClick();
		assertEquals("กรุณาเชื่อมต่ออินเตอร์เน็ต", alert());
		// sent() looks for any shown ProgressDialog, so false means no request was started.
		assertFalse(sent());
		assertTrue(server.accounts.isEmpty());
	}
}
