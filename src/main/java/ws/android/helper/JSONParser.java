package ws.android.helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class JSONParser 
{
	/**
	 * POSTs the text the caller built (like [{'user':'abc12345','pass':'xyz12345'}]) to the web
	 * service and parses its reply as a JSON array. Any failure (no connection, an HTTP error, a
	 * reply that is no JSON array) is thrown as a RuntimeException.
	 */
	public static JSONArray getJSONFromWebService(String url, String body)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				reply.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return new JSONArray(reply.toString("UTF-8"));
		}
		catch (Exception e)
		{
			throw new RuntimeException("getJSONFromWebService " + url, e);
		}
	}
}
