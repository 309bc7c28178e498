/*
 * Checks that opening Welcome creates or migrates every local table and then, within 6000 ms,
 * opens Login or Main_App depending on the stored login flag. Each test seeds the database through
 * DatabaseHelper, before or after start, then inspects the schema, the rows, GlobalVar.user_name
 * and the class of the next started screen.
 */
package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.SQLLite_Helper;

public class WelcomeTest extends AppTest
{
	@Test
	public void createsEveryTableAndOpensLoginWithoutUser() throws Exception
	{
		start(Welcome.class);
		DatabaseHelper db = new DatabaseHelper(app);
		// tables and names are parallel arrays: index i pairs a table name with its GlobalVar
		// column list, so a column count mismatch is reported under that table's name.
		String[][] tables = {GlobalVar.t_user_register, GlobalVar.t_data_setting, GlobalVar.t_now_tracking,
				GlobalVar.t_move_tracking, GlobalVar.t_error_tracking, GlobalVar.t_visit_checkin, GlobalVar.t_worktime};
		String[] names = {"t_user_register", "t_data_setting", "t_now_tracking", "t_move_tracking",
				"t_error_tracking", "t_visit_checkin", "t_worktime"};
		for (int i = 0; i < names.length; i++) {
			// SELECT * on an empty table still carries column metadata, so getColumnCount works
			// without any rows.
			Cursor c = db.selectDB("SELECT * FROM " + names[i]);
			assertEquals(names[i], tables[i].length, c.getColumnCount());
			c.close();
		}
		assertEquals(Login.class.getName(), nextStarted(6000).getComponent().getClassName());
	}

	@Test
	public void addsMissingColumnAndOpensMainAppWhenLoggedIn() throws Exception
	{
		DatabaseHelper db = new DatabaseHelper(app);
		// The table is created with only four columns and no final_datetime, so Welcome has to add
		// the missing column to an existing table rather than create it.
		db.execDB("CREATE TABLE t_user_register(sort INTEGER PRIMARY KEY AUTOINCREMENT, user_name nvarchar(16), user_pass nvarchar(16), login_now nvarchar(1))");
		db.execDB("INSERT INTO t_user_register (user_name, user_pass, login_now) VALUES ('abc12345', 'xyz12345', 'Y')");
		start(Welcome.class);
		assertTrue(SQLLite_Helper.Checkfield(db, "t_user_register", "final_datetime"));
		assertEquals(Main_App.class.getName(), nextStarted(6000).getComponent().getClassName());
		assertEquals("abc12345", GlobalVar.user_name);
	}

	@Test
	public void keepsTheRowsOfATableWhoseColumnHasAnotherType() throws Exception
	{
		DatabaseHelper db = new DatabaseHelper(app);
		// Only user_name's declared size changes, from 16 to 20, so every column exists and one
		// has a different type; the row inserted below must still be there after Welcome's schema
		// check.
		db.execDB(GlobalVar.new_t_user_register().replace("user_name nvarchar(16)", "user_name nvarchar(20)"));
		db.execDB("INSERT INTO t_user_register (user_name, login_now) VALUES ('abc12345', 'Y')");
		start(Welcome.class);
		assertEquals("abc12345", query("SELECT user_name FROM t_user_register"));
	}

	@Test
	public void loggedOutUserOpensLogin() throws Exception
	{
		userRow("N", "2026-01-01 00:00:00");
		start(Welcome.class);
		assertEquals(Login.class.getName(), nextStarted(6000).getComponent().getClassName());
	}

	@Test
	public void emptyLoginFlagOpensLogin() throws Exception
	{
		// An empty login flag must be handled like "N"; the assertNotNull fails with a message
		// rather than a NullPointerException if no screen opens.
		userRow("", "2026-01-01 00:00:00");
		start(Welcome.class);
		Intent next = nextStarted(6000);
		assertNotNull("no screen opened", next);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
	}
}
