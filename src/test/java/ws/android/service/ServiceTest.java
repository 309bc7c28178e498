package ws.android.service;


import android.app.Service;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ws.android.emb13.AppTest;
import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.stub.WebServiceStub;

/** Helpers of the background service tests: the local tables as the app leaves them, waiting, reading rows. */
public abstract class ServiceTest extends AppTest
{
	static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected DatabaseHelper db;
	final List<ServiceController<?>> started = new ArrayList<ServiceController<?>>();

	/**
	 * Every local table as Welcome creates it, the user row as a login leaves it, the settings row
	 * as Main_App inserts it (with the given delay and a last record that long ago) and the
	 * device's id, which Android hands out through Settings.System too.
	 */
	protected void tables(String login_now, int delay_tracking, long last_tracking_ago_ms)
	{
		Settings.System.putString(app.getContentResolver(), "android_id", "device-1");
		db = userRow(login_now, "2030-01-01 00:00:00");
		for (String sql : new String[] {GlobalVar.new_t_data_setting(), GlobalVar.new_t_now_tracking(), GlobalVar.new_t_move_tracking(),
				GlobalVar.new_t_error_tracking(), GlobalVar.new_t_visit_checkin(), GlobalVar.new_t_worktime()}) {
			db.execDB(sql);
		}
		ContentValues v = new ContentValues();
		for (String column : GlobalVar.t_data_setting) {
			v.put(column.split(" ")[0], "0");
		}
		v.remove("sort");
		v.put("delay_tracking", delay_tracking);
		v.put("last_tracking", ago(last_tracking_ago_ms));
		v.put("send_remind", "N");
		db.insertDB("t_data_setting", null, v);
	}

	static String ago(long ms)
	{
		return DF.format(new Date(System.currentTimeMillis() - ms));
	}

	/** Inserts a row with every column given: "1", or no photo ("NO", "NO", "Y"), unless named in pairs (column, value, ...). */
	protected void insert(String table, String[] columns, String... pairs)
	{
		ContentValues v = new ContentValues();
		for (int i = 1; i < columns.length; i++) {
			String column = columns[i].trim().split(" ")[0];
			v.put(column, column.contains("flag_img") ? "Y" : column.contains("_img") ? "NO" : "1");
		}
		v.putAll(values(pairs));
		db.insertDB(table, null, v);
	}

	protected void set(String table, String column, Object value)
	{
		db.updateDB(table, values(column, String.valueOf(value)), null, null);
	}

	/** The rows of a query, each as "col=value,..." joined by "; ". */
	protected String rows(String sql, String... args)
	{
		StringBuilder out = new StringBuilder();
		Cursor c = db.rawDB(sql, args);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				out.append(i > 0 ? "," : out.length() > 0 ? "; " : "").append(c.getColumnName(i)).append('=').append(c.getString(i));
			}
		}
		c.close();
		return out.toString();
	}

	protected void account()
	{
		WebServiceStub.Account a = new WebServiceStub.Account();
		a.user_id = 1;
		a.user_name = "abc12345";
		a.user_pass = "xyz12345";
		a.device_id = "device-1";
		server.accounts.put(a.user_name, a);
	}

	/** Waits until the condition holds without running the main looper, so a service's own thread must bring it about. */
	protected void waitOffLooper(long timeoutMs, Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + timeoutMs; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
		}
	}

	/** Builds and starts a service, to be destroyed after the test as Android does after its stopSelf. */
	protected <T extends Service> ServiceController<T> run(Class<T> service)
	{
		ServiceController<T> c = Robolectric.buildService(service).create().startCommand(0, 0);
		started.add(c);
		return c;
	}

	/** A DatabaseHelper that keeps each cursor its selectDB hands out, with its query. */
	protected class Cursors extends DatabaseHelper
	{
		final Map<Cursor, String> opened = Collections.synchronizedMap(new LinkedHashMap<Cursor, String>());

		Cursors()
		{
			super(app);
		}

		@Override
		public Cursor selectDB(String sql)
		{
			Cursor c = super.selectDB(sql);
			opened.put(c, sql);
			return c;
		}

		/** The queries of the cursors handed out, or of those of them left open. */
		List<String> queries(boolean leftOpen)
		{
			synchronized (opened) {
				return opened.entrySet().stream().filter(e -> !leftOpen || !e.getKey().isClosed()).map(Map.Entry::getValue).collect(Collectors.toList());
			}
		}

		/** Waits until the service's loop has queried the text and then pauses, so that pass is over; the queries of the cursors left open. */
		List<String> leftOpen(Class<?> service, String text) throws Exception
		{
			waitOffLooper(25000, () -> queries(false).stream().anyMatch(sql -> sql.contains(text)));
			waitOffLooper(25000, () -> Thread.getAllStackTraces().values().stream().anyMatch(s -> s.length > 1
					&& s[0].getMethodName().equals("sleep") && s[1].getClassName().startsWith(service.getName())));
			return queries(true);
		}
	}

	@After
	public void destroyServices() throws Exception
	{
		for (ServiceController<?> c : started) {
			c.destroy();
		}
		// each loop sees isLooping cleared at the end of its pass; none may reach into the next test
		waitOffLooper(15000, () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
				&& Arrays.stream(t.getValue()).anyMatch(frame -> frame.getClassName().startsWith("ws.android.service."))));
	}
}
