/*
 * Holds app-wide static state and helpers for a location-tracking client: session and registration
 * fields, service endpoint strings, SQLite column lists, geographic math, image saving and upload,
 * and map WebView setup. The column arrays feed the new_t_* builders, which join them into CREATE
 * TABLE statements. distance, CheckAngle and CheckDirection turn two fixes into a length, a
 * bearing and a compass label. saveImageToExternalStorage returns a file path that Send_Image can
 * post. Every field is static and most are non-final, so a write by any caller is seen by all
 * others.
 */
package ws.android.helper;

import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ws.android.emb13.R;

public class GlobalVar 
{
	/**
	 * Bundled asset page loaded by setupGmapView; it must define the JavaScript function pointAt,
	 * which is called once loading finishes.
	 */
	private static final String MAP_URL = "file:///android_asset/www/map.html";
	public final static String file_db = "/WSData/WSEmb.db";
	/**
	 * Relative path: saveImageToExternalStorage appends it to SDCardRoot's absolute path to form
	 * the image folder.
	 */
	public final static String img_direct = "/WSData/ImgWSEmb";
	public static String DeviceID = null;
	public static int CAMERA_REQUEST = 1888;
	/**
	 * Three bitmap slots each, the same count as the img1 to img3 column groups in t_visit_checkin
	 * and t_worktime.
	 */
	public static Bitmap[] photo_visit = new Bitmap[3];
    public static Bitmap[] photo_worktime = new Bitmap[3];
    /**
     * Three copies of the same placeholder drawable id.
     */
    public static int[] no_image = {R.drawable.no_images, R.drawable.no_images, R.drawable.no_images};
    /**
     * Resolved once, when the class is first initialised, so a later change in the storage root is
     * not picked up.
     */
    public static File SDCardRoot = Environment.getExternalStorageDirectory();
	public static String L_user = null;
	public static String L_pass = null;
	public static String R_name = null;
	public static String R_user = null;
	public static String R_pass = null;
	public static String R_phone = null;
	public static String R_email = null;
	public static String R_app = "WS-Emb13";	
	/**
	 * Session fields named after t_user_register columns; permiss_id and login_now start as 'X'
	 * until assigned.
	 */
	public static int user_id = 0;
	public static String user_name = null;
	public static String user_pass = null;
	public static String name_employee = null;
	public static String phone_number = null;
	public static String email = null;
	public static String device_id = null;
	public static String code_register = null;
	public static char permiss_id = 'X';
	public static Date first_datetime = null;
	public static Date now_datetime = null;
	public static Date final_datetime = null;
	public static char login_now = 'X';
	public static String app_name = null;
	public static String all_distance = null;
	
	/**
	 * Endpoint posted to by Send_Image. This and the service endpoints below are non-final, so
	 * reassigning one changes every later request that reads it.
	 */
	public static String url_node_upload_image = "http://tracking.example:1337/upload";
	public static String url_check_data = "http://tracking.example/WSControl/BestService.asmx/Check_Data";
	public static String url_request_password = "http://tracking.example/WSControl/BestService.asmx/Request_Password";
	public static String url_register = "http://tracking.example/WSControl/BestService.asmx/Register";
	public static String url_login = "http://tracking.example/WSControl/BestService.asmx/Login";
	public static String url_confirm_login = "http://tracking.example/WSControl/BestService.asmx/Confirm_Login";
	public static String url_logout = "http://tracking.example/WSControl/BestService.asmx/Logout";
	public static String url_position_now = "http://tracking.example/WSControl/BestService.asmx/Position_Now";
	public static String url_tracking = "http://tracking.example/WSControl/BestService.asmx/Tracking";
	public static String url_error_tracking = "http://tracking.example/WSControl/BestService.asmx/Error_Tracking";
	public static String url_search_routing = "http://tracking.example/WSControl/BestService.asmx/Search_Routing";
	public static String url_search_location = "http://tracking.example/WSControl/BestService.asmx/Search_Location";
	public static String url_visit_start = "http://tracking.example/WSControl/BestService.asmx/Visit_Start";
	public static String url_visit_end = "http://tracking.example/WSControl/BestService.asmx/Visit_End";
	public static String url_worktime_start = "http://tracking.example/WSControl/BestService.asmx/Worktime_Start";
	public static String url_worktime_end = "http://tracking.example/WSControl/BestService.asmx/Worktime_End";
	public static String url_download_apk = "http://tracking.example/WSControl/DownloadWSEmb.aspx";
	public static String file_apk = "/Download/WS-Emb13.apk";
	
	/**
	 * Column definitions in table order, each a name plus SQL type; new_t_user_register joins them
	 * with commas. Every table array starts with the autoincrement sort key.
	 */
	public static String[] t_user_register = {"sort INTEGER PRIMARY KEY AUTOINCREMENT"
											,"user_id int"
											,"user_name nvarchar(16)"
											,"user_pass nvarchar(16)"
											,"name_employee nvarchar(50)"
											,"phone_number nvarchar(20)"
											,"email nvarchar(50)"
											,"device_id nvarchar(255)"
											,"code_register nvarchar(20)"
											,"permiss_id nvarchar(1)"
											,"first_datetime datetime"
											,"now_datetime datetime"
											,"final_datetime datetime"
											,"remaining_time int"
											,"login_now nvarchar(1)"
											,"app_name nvarchar(25)"
											,"all_distance nvarchar(100)"};
	
	/**
	 * Joined by new_t_data_setting into a single-table schema.
	 */
	public static String[] t_data_setting = {"sort INTEGER PRIMARY KEY AUTOINCREMENT"
											,"delay_tracking int"
											,"sort_sent_tracking int"
											,"sort_sent_error_tracking int"
											,"sort_sent_visit_start int"
											,"sort_sent_visit_end int"
											,"sort_image_visit_start int"
											,"sort_image_visit_end int"
											,"sort_sent_worktime_start int"
											,"sort_sent_worktime_end int"
											,"sort_image_worktime_start int"
											,"sort_image_worktime_end int"
											,"last_tracking datetime"
											,"send_remind nvarchar(1)"};
	
	public static String[] t_now_tracking = {"sort INTEGER PRIMARY KEY AUTOINCREMENT"
											,"latitude nvarchar(30)"
											,"longitude nvarchar(30)"
											,"gps_status nvarchar(10)"
											,"gps_mode nvarchar(30)"
											,"speed nvarchar(10)"
											,"battery nvarchar(10)"
											,"version nvarchar(6)"
											,"device_id nvarchar(255)"
											,"brand nvarchar(50)"
											,"gps_time datetime"
											,"mobile_time datetime"											
											,"delay nvarchar(5)"
											,"move_status nvarchar(2)"
											,"move_text nvarchar(20)" 
											, "distance nvarchar(100)"
											, "direction nvarchar(3)"
											, "satellite_insky nvarchar(5)"
											, "satellite_infix nvarchar(5)"};
	
	/**
	 * Same columns as t_error_tracking. Both add user_id, send_time, mileage and flag_send to the
	 * t_now_tracking set.
	 */
	public static String[] t_move_tracking = {"sort INTEGER PRIMARY KEY AUTOINCREMENT"
											,"user_id int"
											,"latitude nvarchar(30)"
											,"longitude nvarchar(30)"
											,"gps_status nvarchar(10)"
											,"gps_mode nvarchar(30)"
											,"speed nvarchar(10)"
											,"battery nvarchar(10)"
											,"version nvarchar(6)"
											,"device_id nvarchar(255)"
											,"brand nvarchar(50)" 
											,"gps_time datetime"
											,"mobile_time datetime"
											,"send_time datetime"
											,"delay nvarchar(5)"
											,"move_status nvarchar(2)"
											,"move_text nvarchar(20)"
											,"distance nvarchar(100)"
											,"mileage nvarchar(100)"
											, "direction nvarchar(3)"
											, "satellite_insky nvarchar(5)"
											, "satellite_infix nvarchar(5)"
											,"flag_send nvarchar(1)"};
	
	public static String[] t_error_tracking = {"sort INTEGER PRIMARY KEY AUTOINCREMENT"
											,"user_id int"
											,"latitude nvarchar(30)"
											,"longitude nvarchar(30)"
											,"gps_status nvarchar(10)"
											,"gps_mode nvarchar(30)"
											,"speed nvarchar(10)"
											,"battery nvarchar(10)"
											,"version nvarchar(6)"
											,"device_id nvarchar(255)"
											,"brand nvarchar(50)" 
											,"gps_time datetime"
											,"mobile_time datetime"
											,"send_time datetime"
											,"delay nvarchar(5)"
											,"move_status nvarchar(2)"
											,"move_text nvarchar(20)"
											,"distance nvarchar(100)"
											,"mileage nvarchar(100)"
											, "direction nvarchar(3)"
											,  "satellite_insky nvarchar(5)"
											,  "satellite_infix nvarchar(5)"
											,"flag_send nvarchar(1)"};
	
	/**
	 * Each visit row holds a start phase and an end phase, and each phase has three image name,
	 * path and flag triples.
	 */
	public static String[] t_visit_checkin = {"sort INTEGER PRIMARY KEY AUTOINCREMENT"
											,"user_id int"
											,"latitude nvarchar(30)"
											,"longitude nvarchar(30)"
											,"location_name nvarchar(300)"
											,"branch_name nvarchar(300)"
											,"contacts nvarchar(100)"
											,"phone_number nvarchar(100)"
											,"email nvarchar(100)"
											,"start_detail text"
											,"start_battery nvarchar(10)"
											,"start_version nvarchar(6)"
											,"start_device_id nvarchar(255)"
											,"start_brand nvarchar(50)" 
											,"start_gps_mode nvarchar(50)"
											,"start_gps_status nvarchar(10)"
											,"start_gps_time datetime"
											,"start_mobile_time datetime"
											,"start_send_time datetime"
											,"start_mileage nvarchar(100)"
											,"start_latitude_real nvarchar(30)"
											,"start_longitude_real nvarchar(30)"
											,"start_flag_send nvarchar(1)"
											,"start_name_img1 nvarchar(150)"
											,"start_path_img1 nvarchar(200)"
											,"start_flag_img1 nvarchar(1)"
											,"start_name_img2 nvarchar(150)"
											,"start_path_img2 nvarchar(200)"
											,"start_flag_img2 nvarchar(1)"
											,"start_name_img3 nvarchar(150)"
											,"start_path_img3 nvarchar(200)"
											,"start_flag_img3 nvarchar(1)"
											,"end_detail text"
											,"end_battery nvarchar(10)"
											,"end_version nvarchar(6)"
											,"end_device_id nvarchar(255)"
											,"end_brand nvarchar(50)" 
											,"end_gps_mode nvarchar(50)"
											,"end_gps_status nvarchar(10)"
											,"end_gps_time datetime"
											,"end_mobile_time datetime"
											,"end_send_time datetime"
											,"end_mileage nvarchar(100)"
											,"end_latitude_real nvarchar(30)"
											,"end_longitude_real nvarchar(30)"
											,"end_flag_send nvarchar(1)"
											,"end_name_img1 nvarchar(150)"
											,"end_path_img1 nvarchar(200)"
											,"end_flag_img1 nvarchar(1)"
											,"end_name_img2 nvarchar(150)"
											,"end_path_img2 nvarchar(200)"
											,"end_flag_img2 nvarchar(1)"
											,"end_name_img3 nvarchar(150)"
											,"end_path_img3 nvarchar(200)"
											,"end_flag_img3 nvarchar(1)"};
	
	/**
	 * Work date and times are stored as fixed-width text (10 and 8 characters) rather than
	 * datetime; each start and end phase carries three image triples as in t_visit_checkin.
	 */
	public static String[] t_worktime = {"sort INTEGER PRIMARY KEY AUTOINCREMENT"
			,"user_id int"
			,"work_date nvarchar(10)"
			,"start_time nvarchar(8)"
			,"start_mileage nvarchar(100)"
			,"start_detail text"
			,"start_latitude nvarchar(30)"
			,"start_longitude nvarchar(30)"
			,"start_battery nvarchar(10)"
			,"start_version nvarchar(6)"
			,"start_device_id nvarchar(255)"
			,"start_brand nvarchar(50)" 
			,"start_gps_mode nvarchar(50)"
			,"start_gps_status nvarchar(10)"
			,"start_gps_time datetime"
			,"start_mobile_time datetime"
			,"start_send_time datetime"	
			,"start_flag_send nvarchar(1)"
			,"start_name_img1 nvarchar(150)"
			,"start_path_img1 nvarchar(200)"
			,"start_flag_img1 nvarchar(1)"
			,"start_name_img2 nvarchar(150)"
			,"start_path_img2 nvarchar(200)"
			,"start_flag_img2 nvarchar(1)"
			,"start_name_img3 nvarchar(150)"
			,"start_path_img3 nvarchar(200)"
			,"start_flag_img3 nvarchar(1)"
			,"end_time nvarchar(8)"
			,"end_mileage nvarchar(100)"
			,"end_detail text"
			,"end_latitude nvarchar(30)"
			,"end_longitude nvarchar(30)"
			,"end_battery nvarchar(10)"
			,"end_version nvarchar(6)"
			,"end_device_id nvarchar(255)"
			,"end_brand nvarchar(50)" 
			,"end_gps_mode nvarchar(50)"
			,"end_gps_status nvarchar(10)"
			,"end_gps_time datetime"
			,"end_mobile_time datetime"
			,"end_send_time datetime"		
			,"end_flag_send nvarchar(1)"
			,"end_name_img1 nvarchar(150)"
			,"end_path_img1 nvarchar(200)"
			,"end_flag_img1 nvarchar(1)"
			,"end_name_img2 nvarchar(150)"
			,"end_path_img2 nvarchar(200)"
			,"end_flag_img2 nvarchar(1)"
			,"end_name_img3 nvarchar(150)"
			,"end_path_img3 nvarchar(200)"
			,"end_flag_img3 nvarchar(1)"
	};
	
	/**
	 * Great-circle distance by the spherical law of cosines. For example, (0,0) to (1,0) gives a
	 * central angle of 1 degree, so 60 * 1.1515 = 69.09 miles, or 69.09 * 1.609344 ≈ 111.19 km
	 * with unit 'K'.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) 
		              + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		// Rounding can push the cosine just above 1 for identical or very close points; the clamp
		// keeps acos from returning NaN and yields 0 instead.
		dist = Math.acos(Math.min(dist, 1.0));
		dist = rad2deg(dist);
		// Each degree of arc is 60 nautical miles, and 1.1515 converts nautical miles to statute
		// miles, so the result is in miles at this point.
		dist = dist * 60 * 1.1515;
		// 'K' gives kilometres, 'N' gives nautical miles, and any other letter leaves the result
		// in miles.
		if (unit == 'K') {
			dist = dist * 1.609344;
		} else if (unit == 'N') {
			dist = dist * 0.8684;
		}
		return (dist);
	}

	//:::  converts decimal degrees to radians             					:::
	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	//:::  This function converts radians to decimal degrees             :::
	public static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	public static double CheckSpeed(double Distance, double Time)
	{
		// Plain double division, so a Time of zero yields Infinity, or NaN when Distance is also
		// zero, rather than an exception.
		return (Distance / Time);
	}
	
	/**
	 * Bearing in degrees, in the range [0, 360), measured from the latitude axis (north) toward
	 * the longitude axis (east) using the raw degree differences. For example, deltas (+1, +1)
	 * give 45 and (-1, +1) give 135.
	 */
	public static double CheckAngle(double LastLat, double LastLon, double NowLat, double NowLon)
	{
		double pxRes;
		double pyRes;
		double angle;
		
		pxRes = NowLat - LastLat; 
		pyRes = NowLon - LastLon; 
		// Axis-aligned moves are handled here because atan(py/px) would divide by zero when px is
		// 0. No movement at all returns 0, which CheckDirection reads as "N".
		if (pxRes == 0) {
			if (pyRes == 0) {
				angle = 0.0;
			}
			else if (pyRes > 0) {
				angle = Math.PI / 2.0;
			}
			else {
				angle = Math.PI * 3.0 / 2.0;
			}
		}
		else if (pyRes == 0) {
			if (pxRes > 0) {
				angle = 0.0;
			}
			else {
				angle = Math.PI;
			}
		}
		else {
			// atan only covers -90 to 90 degrees, so it is shifted by quadrant. With (-1, -1),
			// atan(1) + π gives 225. With (+1, -1), atan(-1) + 2π gives 315.
			if(pxRes < 0)
			{
				angle = Math.atan(pyRes / pxRes) + Math.PI;
			}
			else if(pyRes < 0) {
				angle = Math.atan(pyRes / pxRes) + (2 * Math.PI);
			}
			else {
				angle = Math.atan(pyRes / pxRes);
			}
		}
		return (angle * 180 / Math.PI);
	}
	
	/**
	 * Maps a bearing to one of 16 labels, each spanning 22.5 degrees from its lower edge. For
	 * example, 135 gives "SE" and 350 gives "NNW".
	 */
	public static String CheckDirection(double angle)
	{
		String Direction;
		
		if(angle >= 0.0 && angle < 22.5)
		{
			Direction = "N";
		}
		else if(angle >= 22.5 && angle < 45)
		{
			Direction = "NNE";
		}
		else if(angle >= 45 && angle < 67.5)
		{
			Direction = "NE";
		}
		else if(angle >= 67.5 && angle < 90)
		{
			Direction = "ENE";
		}
		else if(angle >= 90 && angle < 112.5)
		{
			Direction = "E";
		}
		else if(angle >= 112.5 && angle < 135)
		{
			Direction = "ESE";
		}
		else if(angle >= 135 && angle < 157.5)
		{
			Direction = "SE";
		}
		else if(angle >= 157.5 && angle < 180)
		{
			Direction = "SSE";
		}
		else if(angle >= 180 && angle < 202.5)
		{
			Direction = "S";
		}
		else if(angle >= 202.5 && angle < 225)
		{
			Direction = "SSW";
		}
		else if(angle >= 225 && angle < 247.5)
		{
			Direction = "SW";
		}
		else if(angle >= 247.5 && angle < 270)
		{
			Direction = "WSW";
		}
		else if(angle >= 270 && angle < 292.5)
		{
			Direction = "W";
		}
		else if(angle >= 292.5 && angle < 315)
		{
			Direction = "WNW";
		}
		else if(angle >= 315 && angle < 337.5)
		{
			Direction = "NW";
		}
		else if(angle >= 337.5 && angle < 360)
		{
			Direction = "NNW";
		}
		else
		{
			// Angles of 360 or more, negative angles, and NaN all fall through to "N".
			Direction = "N";
		}
		
		return Direction;
	}
	
	/**
	 * Builds the CREATE TABLE statement from t_user_register. With entries "a" and "b" the loop
	 * yields "CREATE TABLE t_user_register(a,b)". The closing parenthesis is added only on the
	 * last entry, so an empty array would leave the string ending in "(".
	 */
	public static final String new_t_user_register()
	{
		String CreateTable = "CREATE TABLE t_user_register(";
		for(int i=0; i < t_user_register.length; i++)
		{
			CreateTable += t_user_register[i];
			if(i < (t_user_register.length-1))
			{
				CreateTable += ",";
			}
			else if(i == (t_user_register.length-1))
			{
				// Reached only on the final element; it closes the column list.
				CreateTable += ")";
			}
		}
		return CreateTable;
	}
	
	/**
	 * Same join pattern as new_t_user_register, applied to t_data_setting.
	 */
	public static final String new_t_data_setting()
	{
		String CreateTable = "CREATE TABLE t_data_setting(";
		for(int i=0; i < t_data_setting.length; i++)
		{
			CreateTable += t_data_setting[i];
			if(i < (t_data_setting.length-1))
			{
				CreateTable += ",";
			}
			else if(i == (t_data_setting.length-1))
			{
				CreateTable += ")";
			}
		}
		return CreateTable;
	}
	
	public static final String new_t_now_tracking()
	{
		String CreateTable = "CREATE TABLE t_now_tracking(";
		for(int i=0; i < t_now_tracking.length; i++)
		{
			CreateTable += t_now_tracking[i];
			if(i < (t_now_tracking.length-1))
			{
				CreateTable += ",";
			}
			else if(i == (t_now_tracking.length-1))
			{
				CreateTable += ")";
			}
		}
		return CreateTable;
	}
	
	/**
	 * Reads the array when called, so edits to t_move_tracking made beforehand change the
	 * generated schema.
	 */
	public static final String new_t_move_tracking()
	{
		String CreateTable = "CREATE TABLE t_move_tracking(";
		for(int i=0; i < t_move_tracking.length; i++)
		{
			CreateTable += t_move_tracking[i];
			if(i < (t_move_tracking.length-1))
			{
				CreateTable += ",";
			}
			else if(i == (t_move_tracking.length-1))
			{
				CreateTable += ")";
			}
		}
		return CreateTable;
	}
	
	public static final String new_t_error_tracking()
	{
		String CreateTable = "CREATE TABLE t_error_tracking(";
		for(int i=0; i < t_error_tracking.length; i++)
		{
			CreateTable += t_error_tracking[i];
			if(i < (t_error_tracking.length-1))
			{
				CreateTable += ",";
			}
			else if(i == (t_error_tracking.length-1))
			{
				CreateTable += ")";
			}
		}
		return CreateTable;
	}
	
	/**
	 * Same join pattern, applied to the 55-entry t_visit_checkin list.
	 */
	public static final String new_t_visit_checkin()
	{
		String CreateTable = "CREATE TABLE t_visit_checkin(";
		for(int i=0; i < t_visit_checkin.length; i++)
		{
			CreateTable += t_visit_checkin[i];
			if(i < (t_visit_checkin.length-1))
			{
				CreateTable += ",";
			}
			else if(i == (t_visit_checkin.length-1))
			{
				CreateTable += ")";
			}
		}
		return CreateTable;
	}
	
	/**
	 * Same join pattern, applied to t_worktime.
	 */
	public static final String new_t_worktime()
	{
		String CreateTable = "CREATE TABLE t_worktime(";
		for(int i=0; i < t_worktime.length; i++)
		{
			CreateTable += t_worktime[i];
			if(i < (t_worktime.length-1))
			{
				CreateTable += ",";
			}
			else if(i == (t_worktime.length-1))
			{
				CreateTable += ")";
			}
		}
		return CreateTable;
	}
	
	/**
	 * Writes the bitmap as a PNG under SDCardRoot plus img_direct, creating the folder on first
	 * use, and returns the written file's full path. The file name embeds the type, the user id
	 * and a millisecond timestamp, so two saves in the same millisecond with the same type and
	 * user would reuse the name.
	 */
	public static String saveImageToExternalStorage(Bitmap image, String type, String user_id)
    {
    	DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    	String PICTURE_NAME = null;
    	String fullPath = SDCardRoot.getAbsolutePath() + img_direct;
       
    	try
        {
            File dir = new File(fullPath);
            if(!dir.exists())
            {
                dir.mkdirs();
            }
            
            if(null == PICTURE_NAME)
            {
            	Date date = new Date();
            	// Produces names such as WSEmb_<type>_<user_id>_<yyyyMMddHHmmssSSS>.png.
            	PICTURE_NAME = "WSEmb_" + type + "_" + user_id + "_" + df.format(date) + ".png";
            }
            
            File file = new File(fullPath, PICTURE_NAME);
            
            file.createNewFile();
            // From here on the return value is the full path rather than the bare name; an
            // exception before this line returns only the bare name.
            PICTURE_NAME = String.valueOf(file);
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.flush();
            fOut.close();
            
            // Also registers a copy with the system image gallery after the file is closed.
            MediaStore.Images.Media.insertImage(null, file.getAbsolutePath(), PICTURE_NAME, null);
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown; the caller receives whatever PICTURE_NAME held
            // when the failure happened.
            Log.e("saveToExternalStorage()", e.getMessage());
        }
    	return PICTURE_NAME;
    }
    
    /**
     * Posts the file at imgPath as multipart form data and returns true only when the server
     * answers HTTP 200.
     */
    public static boolean Send_Image(String imgPath)
    {
    	boolean send = false;
    	
    	try 
    	{
    		int timeout = 10000;
        	HttpParams httpParameters = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        	// Both the connect timeout and the socket read timeout are 10 seconds.
        	HttpConnectionParams.setSoTimeout(httpParameters, timeout);

        	HttpClient client = new DefaultHttpClient(httpParameters);
        	
        	File file = new File(imgPath); 

        	HttpPost post = new HttpPost(GlobalVar.url_node_upload_image);

        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        	ContentBody cbFile = new FileBody(file, "image/png");

        	// The server reads the upload from the form field named "source".
        	entity.addPart("source", cbFile);
        	post.setEntity(entity);

        	HttpResponse response = client.execute(post);
        	
        	// Any other status, including other 2xx codes, returns false; ClientProtocolException
        	// and IOException are caught below and also return false.
        	if(response.getStatusLine().getStatusCode() == 200)
    		{
        		send = true;
    		}
    		else
    		{
    			send = false;
    		}
		} 
    	catch (ClientProtocolException e) 
    	{
			e.printStackTrace();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	return send;
    }
    
    /**
     * Loads the bundled map page into webView, then centres the map on the given coordinates once
     * the page has finished loading.
     */
    public static void setupGmapView(final String latitude,final String longitude, final WebView webView) 
	{

	   try {

	    // The coordinate strings are inserted into the script unquoted, so they must already be
	    // valid numeric literals.
	    final String centerURL = "javascript:pointAt(" + latitude + "," + longitude + ")";

	    webView .getSettings() .setJavaScriptEnabled( true );
		// The client must be installed before loadUrl below so that the finish callback fires for
		// this load; it replaces any client set earlier.
		webView.setWebViewClient(new WebViewClient() {

	       @Override
	       public void onPageFinished(WebView view, String url) {

	        try {
	            webView.loadUrl( centerURL );

	        } catch ( Exception e1 ) {
	        Log.d( "Error setupGmapView onPageFinished", e1.getMessage().toString() );
	        }
	       }

	      });

	     // Asynchronous: pointAt runs later, from onPageFinished, not before this method returns.
	     webView .loadUrl( MAP_URL );

	    } catch ( Exception e ) {
	        Log.d( "Error setupGmapView", e.getMessage().toString() );
	   }
	}
	
}
