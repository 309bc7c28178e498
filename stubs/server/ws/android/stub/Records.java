// Part of the web service's stand-in: the records the app's sending service posts (positions,
// trackings, visits and work times), the image upload (url_node_upload_image) and the app package
// download (url_download_apk).
package ws.android.stub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class Records
{
	public static final String[] METHODS = {"Position_Now", "Tracking", "Error_Tracking", "Visit_Start", "Visit_End", "Worktime_Start", "Worktime_End"};
	/** The records kept, by method. */
	public final Map<String, List<JSONObject>> records = new LinkedHashMap<String, List<JSONObject>>();
	/** The uploaded images are saved here. */
	public File uploads = new File("target/stub-uploads");
	/** The file served as the app package. */
	public File apk = new File("stubs/WS-Emb13.apk");

	public Records(final WebServiceStub server, final Places places)
	{
		for (final String method : METHODS) {
			records.put(method, new ArrayList<JSONObject>());
			server.register(method, r -> {
				if (server.account(r.optString("user_id")) == null) {
					return WebServiceStub.values("FAIL");
				}
				records.get(method).add(r);
				if (method.equals("Visit_Start")) {
					places.add(r);
				}
				return WebServiceStub.values("OK");
			});
		}
	}

	/** Saves the multipart part "source" under uploads. */
	public void upload(HttpExchange exchange, byte[] body) throws Exception
	{
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		// Send_Image's httpmime names a charset after the boundary
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0]).getBytes("ISO-8859-1");
		String text = new String(body, "ISO-8859-1");
		int part = text.indexOf("name=\"source\"");
		if (part < 0) {
			WebServiceStub.reply(exchange, 400, "text/plain", "no part source".getBytes("UTF-8"));
			return;
		}
		int nameAt = text.indexOf("filename=\"", part) + 10;
		String name = new File(text.substring(nameAt, text.indexOf('"', nameAt))).getName();
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf(new String(boundary, "ISO-8859-1"), start) - 2;
		uploads.mkdirs();
		File file = new File(uploads, name);
		Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, start, end));
		System.out.println("stub: upload " + name + " (" + (end - start) + " bytes)");
		WebServiceStub.reply(exchange, 200, "text/plain", "OK".getBytes("UTF-8"));
	}

	public void download(HttpExchange exchange) throws Exception
	{
		System.out.println("stub: download " + apk);
		WebServiceStub.reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
	}
}
