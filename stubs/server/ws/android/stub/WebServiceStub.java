// Stand-in for the app's web service (WSControl/BestService.asmx and its neighbours), which can't
// be had here: a small HTTP server on 127.0.0.1 that keeps what it is sent and computes each answer
// from it. Tests and the start run it and point GlobalVar's url_ fields at it.
package ws.android.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ws.android.helper.GMapV2Direction;
import ws.android.helper.GlobalVar;

public class WebServiceStub
{
	/** One web method: reads the posted record, answers a JSON array. */
	public interface Method
	{
		JSONArray answer(JSONObject request) throws Exception;
	}

	/** One registered account. */
	public static class Account
	{
		public int user_id;
		public String user_name, user_pass, name_employee, phone_number, email, device_id,
				code_register, permiss_id, app_name, first_datetime, final_datetime, all_distance = "0";
		/** The device the account is logged in on, or null. */
		public String login_device;
	}

	public static final String SERVICE = "/WSControl/BestService.asmx/";
	public static final String DIRECTIONS = "/maps/api/directions/xml";
	public final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** The newest app version the server holds: by default the app's own versionName. */
	public String version = "1";
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private HttpServer server;
	public final Places places;
	public final Records records;

	public WebServiceStub() throws Exception
	{
		places = new Places(this, new File("stubs/places.json"));
		records = new Records(this, places);
		register("Register", new Method() {
			public JSONArray answer(JSONObject r) throws Exception {
				String user = r.getString("user");
				if (accounts.containsKey(user)) {
					return values("Error_User");
				}
				for (Account a : accounts.values()) {
					if (a.device_id.equals(r.getString("device_id"))) {
						return values("Error_Imei");
					}
				}
				Account a = new Account();
				a.user_id = accounts.size() + 1;
				a.user_name = user;
				a.user_pass = r.getString("pass");
				a.name_employee = r.getString("name");
				a.phone_number = r.getString("phone");
				a.email = r.getString("email");
				a.device_id = r.getString("device_id");
				a.app_name = r.getString("app");
				a.code_register = String.format("WS%06d", a.user_id);
				a.permiss_id = "1";
				// No use period is granted: the account's paid-up use ends where it begins.
				a.first_datetime = now();
				a.final_datetime = a.first_datetime;
				accounts.put(user, a);
				return values("OK");
			}
		});
		register("Login", new Method() {
			public JSONArray answer(JSONObject r) throws Exception {
				Account a = accounts.get(r.getString("user"));
				if (a == null || !a.user_pass.equals(r.getString("pass"))) {
					return values("FAIL_USER_PASS");
				}
				String device = r.getString("device_id");
				if (a.login_device != null && !a.login_device.equals(device)) {
					return values("FAIL_IMEI");
				}
				a.login_device = device;
				JSONObject o = new JSONObject();
				o.put("user_id", a.user_id);
				o.put("user_name", a.user_name);
				o.put("user_pass", a.user_pass);
				o.put("name_employee", a.name_employee);
				o.put("phone_number", a.phone_number);
				o.put("email", a.email);
				o.put("device_id", device);
				o.put("code_register", a.code_register);
				o.put("permiss_id", a.permiss_id);
				o.put("first_datetime", a.first_datetime);
				o.put("now_datetime", now());
				o.put("final_datetime", a.final_datetime);
				o.put("login_now", "Y");
				o.put("app_name", a.app_name);
				o.put("all_distance", a.all_distance);
				return new JSONArray().put(o);
			}
		});
		register("Request_Password", new Method() {
			public JSONArray answer(JSONObject r) throws Exception {
				return values(accounts.containsKey(r.getString("user_name")) ? "OK" : "FAIL");
			}
		});
		register("Check_Data", new Method() {
			public JSONArray answer(JSONObject r) throws Exception {
				String type = r.getString("type");
				String data = type.equals("DateTime") ? now() : type.equals("Version") ? version : null;
				return new JSONArray().put(new JSONObject().put("Data", data));
			}
		});
		register("Confirm_Login", new Method() {
			public JSONArray answer(JSONObject r) throws Exception {
				Account a = accounts.get(r.getString("user"));
				boolean bound = a != null && r.getString("device_id").equals(a.login_device);
				return values(bound ? "OK" : "FAIL");
			}
		});
		register("Logout", new Method() {
			public JSONArray answer(JSONObject r) throws Exception {
				Account a = accounts.get(r.getString("user_name"));
				if (a == null) {
					return values("FAIL");
				}
				a.all_distance = r.getString("all_distance");
				a.login_device = null;
				return values("OK");
			}
		});
	}

	public void register(String name, Method method)
	{
		methods.put(name, method);
	}

	public String now()
	{
		return df.format(new Date());
	}

	public static JSONArray values(String value) throws Exception
	{
		return new JSONArray().put(new JSONObject().put("Return_Values", value));
	}

	/** The account with that user_id, or null. */
	public Account account(String user_id)
	{
		for (Account a : accounts.values()) {
			if (String.valueOf(a.user_id).equals(user_id)) {
				return a;
			}
		}
		return null;
	}

	/** Starts on 127.0.0.1 at a free port and points the app's url_ fields at it. */
	public WebServiceStub start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				System.out.println("stub: " + exchange.getRequestURI() + " failed: " + e);
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			}
		});
		server.start();
		pointApp(base());
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	public String base()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Rewrites the host part of every GlobalVar url_ field, and the directions service, to the given base. */
	public static void pointApp(String base) throws IOException
	{
		try {
			for (Field f : GlobalVar.class.getFields()) {
				if (f.getName().startsWith("url_")) {
					String url = (String) f.get(null);
					f.set(null, base + url.substring(url.indexOf('/', "http://".length())));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
		GMapV2Direction.url_directions = base + DIRECTIONS;
	}

	private void handle(HttpExchange exchange) throws Exception
	{
		String path = exchange.getRequestURI().getPath();
		byte[] body = read(exchange.getRequestBody());
		if (path.startsWith(SERVICE) && methods.containsKey(path.substring(SERVICE.length()))) {
			String name = path.substring(SERVICE.length());
			JSONObject request = new JSONArray(new String(body, "UTF-8")).getJSONObject(0);
			JSONArray answer = methods.get(name).answer(request);
			System.out.println("stub: " + name + " " + request + " -> " + answer);
			reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
		} else if (path.equals("/WSControl/DownloadWSEmb.aspx")) {
			records.download(exchange);
		} else if (path.equals("/upload")) {
			records.upload(exchange, body);
		} else if (path.equals(DIRECTIONS)) {
			Places.directions(exchange);
		} else {
			reply(exchange, 404, "text/plain", ("no such method: " + path).getBytes("UTF-8"));
		}
	}

	public static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
