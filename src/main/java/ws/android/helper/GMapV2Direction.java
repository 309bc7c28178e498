package ws.android.helper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fetches a route from the directions service as an XML document (route, leg, step with
 * start_location and end_location, duration, distance, start_address, copyrights) and reads its
 * values.
 */
public class GMapV2Direction 
{
	/** The directions service; a setting may point it at another host. */
	public static String url_directions = "http://maps.googleapis.com/maps/api/directions/xml";
	
	public Document getDocument(LatLng start, LatLng end, String mode)
	{
		String url = url_directions + "?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			return doc;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/** The whole leg's duration in seconds (the leg's duration follows those of its steps). */
	public int getDurationValue(Document doc)
	{
		return Integer.parseInt(lastText(doc, "duration", "value"));
	}
	
	/** The whole leg's distance as the service writes it, like "12.3 km". */
	public String getDistanceText(Document doc)
	{
		return lastText(doc, "distance", "text");
	}
	
	public String getStartAddress(Document doc)
	{
		return lastText(doc, "start_address", null);
	}
	
	public String getCopyRights(Document doc)
	{
		return lastText(doc, "copyrights", null);
	}
	
	/** The route's points: each step's start, then the last step's end. */
	public ArrayList<LatLng> getDirection(Document doc)
	{
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++)
		{
			Element step = (Element) steps.item(i);
			points.add(location(step, "start_location"));
			if (i == steps.getLength() - 1)
			{
				points.add(location(step, "end_location"));
			}
		}
		return points;
	}
	
	private LatLng location(Element step, String tag)
	{
		Element location = (Element) step.getElementsByTagName(tag).item(0);
		return new LatLng(Double.parseDouble(text(location, "lat")), Double.parseDouble(text(location, "lng")));
	}
	
	private String lastText(Document doc, String tag, String child)
	{
		NodeList nodes = doc.getElementsByTagName(tag);
		Element element = (Element) nodes.item(nodes.getLength() - 1);
		return child == null ? element.getTextContent().trim() : text(element, child);
	}
	
	private String text(Element element, String tag)
	{
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
