// Part of the web service's stand-in: the customer places (from stubs/places.json, plus the places
// of the visits it is sent), Search_Routing, Search_Location, and a stand-in for the directions
// service, which can't be had here: a straight route from start to end.
package ws.android.stub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

import ws.android.helper.GlobalVar;

public class Places
{
	public static final String[] FIELDS = {"latitude", "longitude", "location_name", "branch_name", "contacts", "phone_number", "email"};
	/** Search_Location answers the places within this many kilometres, nearest first. */
	public double radius_km = 5;
	public final List<JSONObject> places = new ArrayList<JSONObject>();

	public Places(WebServiceStub server, File file) throws Exception
	{
		JSONArray data = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		for (int i = 0; i < data.length(); i++) {
			places.add(data.getJSONObject(i));
		}
		server.register("Search_Routing", r -> {
			String text = r.getString("location").toLowerCase(Locale.ROOT);
			JSONArray found = new JSONArray();
			for (JSONObject p : places) {
				if (p.getString("location_name").toLowerCase(Locale.ROOT).contains(text)) {
					found.put(copy(p, 4));
				}
			}
			return found;
		});
		server.register("Search_Location", r -> {
			final double lat = r.getDouble("latitude"), lon = r.getDouble("longitude");
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (JSONObject p : places) {
				if (km(p, lat, lon) <= radius_km) {
					near.add(p);
				}
			}
			Collections.sort(near, Comparator.comparingDouble(p -> km(p, lat, lon)));
			JSONArray found = new JSONArray();
			for (JSONObject p : near) {
				found.put(copy(p, FIELDS.length));
			}
			return found;
		});
	}

	/** Adds the place a visit names, unless a place of that name and branch is already held. */
	public void add(JSONObject visit) throws Exception
	{
		for (JSONObject p : places) {
			if (p.getString("location_name").equals(visit.optString("location_name"))
					&& p.getString("branch_name").equals(visit.optString("branch_name"))) {
				return;
			}
		}
		places.add(copy(visit, FIELDS.length));
	}

	private static JSONObject copy(JSONObject p, int fields) throws Exception
	{
		JSONObject o = new JSONObject();
		for (int i = 0; i < fields; i++) {
			o.put(FIELDS[i], p.optString(FIELDS[i]));
		}
		return o;
	}

	private static double km(JSONObject p, double lat, double lon)
	{
		return GlobalVar.distance(p.optDouble("latitude"), p.optDouble("longitude"), lat, lon, 'K');
	}

	/** The directions stand-in: one step from origin to destination, its distance and duration computed. */
	public static void directions(HttpExchange exchange) throws Exception
	{
		String origin = null, destination = null;
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			if (pair.startsWith("origin=")) origin = pair.substring(7);
			if (pair.startsWith("destination=")) destination = pair.substring(12);
		}
		String[] a = origin.split(","), b = destination.split(",");
		double km = GlobalVar.distance(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
				Double.parseDouble(b[0]), Double.parseDouble(b[1]), 'K');
		if (Double.isNaN(km)) km = 0;
		long meters = Math.round(km * 1000), seconds = Math.round(meters / (40 / 3.6));
		String distance = "<distance><value>" + meters + "</value><text>" + String.format(Locale.ROOT, "%.1f km", km) + "</text></distance>";
		String duration = "<duration><value>" + seconds + "</value><text>" + (seconds / 60) + " mins</text></duration>";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><leg>"
				+ "<step><start_location><lat>" + a[0] + "</lat><lng>" + a[1] + "</lng></start_location>"
				+ "<end_location><lat>" + b[0] + "</lat><lng>" + b[1] + "</lng></end_location>" + duration + distance + "</step>"
				+ duration + distance + "<start_address>" + origin + "</start_address><end_address>" + destination + "</end_address>"
				+ "</leg><copyrights>Stand-in route</copyrights></route></DirectionsResponse>";
		System.out.println("stub: directions " + origin + " -> " + destination + ": " + meters + " m");
		WebServiceStub.reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
	}
}
