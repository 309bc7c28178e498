/*
 * Records the start and end of a work shift on the device. It reads the user and the latest
 * tracking snapshot from the local database, checks the phone clock against a server time (or,
 * when offline, against the stored GPS time), and then either inserts a new t_worktime row for a
 * start or fills the end_* columns of the open row for an end. Check_WorkTime decides which of the
 * two actions the main button performs by looking for a row whose end_mobile_time is empty. Up to
 * three camera thumbnails wait in the shared GlobalVar.photo_worktime array until Check_Photo
 * saves them just before the SQL runs. Location updates keep the map view on the latest fix and
 * are removed whenever the screen closes.
 */
package ws.android.emb13;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;

/**
 * One activity holds all the state for a single clock-in or clock-out; the lint suppression covers
 * the Handler created as a field initializer.
 */
@SuppressLint("HandlerLeak")
public class Worktime extends FragmentActivity{

	///////////////////////  Khai bao bien  ///////////////////////
	
	double lat, lon;
	/**
	 * Built by onCreateDialog for id progress_bar_type and shown while either async task fetches
	 * the server time.
	 */
	private ProgressDialog pDialog;
	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for
	 * this value.
	 */
	public static final int progress_bar_type = 0;
	Marker marker;
	LocationManager locationManager;
	LocationListener locationListener;
	DatabaseHelper databaseHelper;
	ConnectionDetector cd;	
	private Worktime_Start mTask_Worktime_Start;
	private Worktime_End mTask_Worktime_End;
	/**
	 * Full timestamp layout used to parse gps_time, mobile_time and the server's Data field, and
	 * to format the server time back, so every string that Check_Set_Time and Check_Lost_Time
	 * compare must follow it.
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The year, month, day and time formats below are joined with '-' and ' ' to build mobile_time
	 * and work_date, giving the same layout as df.
	 */
	DateFormat df_y = new SimpleDateFormat("yyyy");
	DateFormat df_m = new SimpleDateFormat("MM");
	DateFormat df_d = new SimpleDateFormat("dd");
	DateFormat df_a = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat df_t = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Main-thread handler used only to delay Set_Marker; onDestroy clears its queue.
	 */
	Handler handler = new Handler(); 
	LatLng Position;
	
	/**
	 * Result of the last connectivity check; it chooses between the server-time check and the
	 * offline GPS-time check.
	 */
	Boolean isInternetPresent = false;
	
	/**
	 * Holds "Start" or "End", set by Check_WorkTime from whether an open t_worktime row exists;
	 * the main button branches on it.
	 */
	String _Send_Status = null;
	/**
	 * start_mobile_time of the open row, read by Check_WorkTime; together with work_date and
	 * user_id it selects the row that get_Worktime_End updates.
	 */
	String start_mobile_time = null;
	
	/**
	 * The values below are filled by getData from t_user_register and t_now_tracking, or by the
	 * confirm handlers, and are then concatenated into the INSERT or UPDATE.
	 */
	String user_id = null;
	String work_date = null;
	String time = null;
	String mileage = null;
	String detail = null;
	String latitude = null;
	String longitude = null;
	String battery = null;
	String version = null;
	String device_id = null;
	String brand = null;
	String gps_mode = null;
	String gps_status = null;
	String gps_time = null;
	String mobile_time = null;
	String server_time = null;
	
	/**
	 * Defaults written to the row when a slot holds no photo; for each photo present, Check_Photo
	 * replaces the name and path with the saved file and sets the flag to "N".
	 */
	String name_img1 = "NO";
	String name_img2 = "NO";
	String name_img3 = "NO";
	String path_img1 = "NO";
	String path_img2 = "NO";
	String path_img3 = "NO";
	String flag_img1 = "Y";
	String flag_img2 = "Y";
	String flag_img3 = "Y";
	
	ImageView im1, im2, im3;
	WebView gMap;
	EditText insert_detail;
	Button bt_worktime;
	ImageView bt_tabbar_left, bt_tabbar_right, bt_camera;
	TableLayout tableRow_Photo;
		
	///////////////////////  onCreate  ///////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.worktime);
		
		cd = new ConnectionDetector(getApplicationContext());	
		
		databaseHelper = new DatabaseHelper(this);
		
		// Order matters: inialWidget finds the views that Photo_WorkTime (tableRow_Photo) and
		// Check_WorkTime (bt_worktime) use, so it has to run first.
		inialWidget();
		Photo_WorkTime();
		Check_WorkTime();
		
		// Set Marker
		handler.postDelayed(new Runnable()
		{
		  @Override
		  public void run() 
		  {
			  // Location listening starts 200 ms after creation; onDestroy removes pending
			  // callbacks, so this never runs after the activity is gone.
			  Set_Marker();
		  }
		
		}, 200);
		
		//////////////////  Button  //////////////////
						
		// left
		bt_tabbar_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// locationManager stays null until Set_Marker has run, which the delayed post may
				// not have done yet, hence the check before removing the listener.
				if(locationManager != null)
				{
					locationManager.removeUpdates(locationListener);
				}
				finish();
			}
		});
		
		// right
		bt_tabbar_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Worktime.this, History_WorkTime.class);	
				startActivity(myIntent);
			}
		});		
								
		// WorkTime
		bt_worktime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//   Start
				if(_Send_Status.equals("Start"))
				{
					// getData must run before any time check. It reloads gps_time, mobile_time and
					// the other fields the SQL writes, and it returns true only when the stored
					// GPS status reads "Enabled"; otherwise the GPS alert is shown.
					if (getData())
					{
						isInternetPresent = cd.isConnectingToInternet();
						// When online, the Worktime_Start task compares the phone clock with the
						// server time and continues from its onPostExecute. When offline, the
						// phone clock is compared with the last stored GPS time.
						if (isInternetPresent)
						{
							mTask_Worktime_Start = (Worktime_Start) new Worktime_Start().execute();
						}
						else
						{
							// Offline acceptance gets two tries. Check_Set_Time passes when the
							// two times differ by under 31 minutes, and Check_Lost_Time is the
							// wider second check. If both fail, the alert offers the date settings
							// screen.
							if(Check_Set_Time(gps_time, mobile_time)) 
							{							
								get_Worktime_Start();
							}
							else
							{
								if(Check_Lost_Time(gps_time, mobile_time))
								{
									get_Worktime_Start();
								}
								else
								{
									alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");	
								}								
							}	
						}											
					}
					else
					{
						alertDialog_Text("กรุณาเปิดการเข้าถึงตำแหน่ง GPS");
					}
				}
				//   End
				else if(_Send_Status.equals("End"))
				{
					// Follows the same path as the Start branch but ends in get_Worktime_End,
					// which updates the open row instead of inserting one.
					if (getData())
					{
						isInternetPresent = cd.isConnectingToInternet();
						if (isInternetPresent)
						{
							mTask_Worktime_End = (Worktime_End) new Worktime_End().execute();
						}
						else
						{
							if(Check_Set_Time(gps_time, mobile_time)) 
							{									
								get_Worktime_End();
							}
							else
							{
								if(Check_Lost_Time(gps_time, mobile_time))
								{
									get_Worktime_End();
								}
								else
								{
									alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");	
								}								
							}	
						}											
					}
					else
					{
						alertDialog_Text("กรุณาเปิดการเข้าถึงตำแหน่ง GPS");
					}
				}			
			}
		});					
		
		// Camera
		bt_camera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				try
				{                   
					// A photo is taken only while at least one of the three shared slots is empty;
					// onActivityResult stores the resulting bitmap.
					if (GlobalVar.photo_worktime[0] == null || GlobalVar.photo_worktime[1] == null || GlobalVar.photo_worktime[2] == null)
					{
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST); 
					}
					else
					{
						alertDialog_Text("จำนวนรูปภาพที่ถ่ายเต็มแล้ว");
					}	
				}
				catch(Exception ex){}
			}
		});
	}
	
	///////////////////////  onActivityResult  ///////////////////////
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{            
			// Fills the first empty slot, in the order 0, 1, 2, with the thumbnail the capture
			// intent returns in the "data" extra. If the camera returns no data, getExtras throws
			// and the catch leaves the slots and the strip unchanged. Every request code is
			// handled the same way.
			if (GlobalVar.photo_worktime[0] == null)
			{
				GlobalVar.photo_worktime[0] = (Bitmap) data.getExtras().get("data");
			}	
			else if(GlobalVar.photo_worktime[1] == null)
			{
				GlobalVar.photo_worktime[1] = (Bitmap) data.getExtras().get("data");
			}	
			else if(GlobalVar.photo_worktime[2] == null)
			{
				GlobalVar.photo_worktime[2] = (Bitmap) data.getExtras().get("data");
			}			
			else
			{
				alertDialog_Text("จำนวนรูปภาพที่ถ่ายเต็มแล้ว");
			}	
			
			// Photo_WorkTime appends a new row on each call, so the old row is removed first to
			// keep a single strip on screen.
			tableRow_Photo.removeAllViews();		
			Photo_WorkTime();			
		}
		catch(Exception ex){}
	}

	///////////////////////  BackPress  ///////////////////////
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		// Back stops location updates and closes the screen. Returning true for Back keeps the
		// default handler from also running, while other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(locationManager != null)
			{
				locationManager.removeUpdates(locationListener);
			}
			finish();	
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		// Drops the pending Set_Marker post, then detaches the listener so no location fixes reach
		// a finished activity.
		handler.removeCallbacksAndMessages(null);
		if(locationManager != null)
		{
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	///////////////////////  inial Widget  ///////////////////////
	
	@SuppressLint("NewApi")
	private void inialWidget() 
	{
		// Relaxes the main thread's StrictMode policy to permit all disk and network operations
		// there; the version check keeps the call off API levels 9 and below.
		if (Build.VERSION.SDK_INT > 9) 
		{
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		insert_detail = (EditText) findViewById(R.id.insert_detail);	
		bt_worktime = (Button) findViewById(R.id.bt_worktime);	
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		bt_tabbar_right = (ImageView) findViewById(R.id.bt_tabbar_right);
		bt_camera = (ImageView) findViewById(R.id.bt_camera);
		tableRow_Photo = (TableLayout) findViewById(R.id.tableLayout_Photo);
		gMap = (WebView) findViewById(R.id.gMap);
		// lat and lon are still 0.0 here, so the map first loads at 0.0, 0.0 until Set_Marker
		// delivers a fix.
		GlobalVar.setupGmapView(String.valueOf(lat), String.valueOf(lon), gMap);		
	}
	
	///////////////////////  Check_WorkTime  ///////////////////////	
	
	public void Check_WorkTime()
	{
		try
		{		
			// Select data from database === user
			
			String SQLCmd1="SELECT user_id, all_distance FROM t_user_register WHERE sort = 1";		
			// Reads user_id and all_distance from the row with sort 1. Both values are trimmed, so
			// a null column throws and ends in the catch, leaving the fields and _Send_Status
			// unchanged.
			Cursor c1=databaseHelper.selectDB(SQLCmd1);

			if(c1 != null)
			{				
				if(c1.moveToFirst())
				{					
					user_id = c1.getString(c1.getColumnIndex("user_id")).trim();
					mileage = c1.getString(c1.getColumnIndex("all_distance")).trim();					
				}				
			}				
			c1.close();
			
			// Select data from database === worktime

			String SQLCmd2="SELECT work_date, start_mobile_time FROM t_worktime WHERE user_id = "+user_id+" AND end_mobile_time = '' ORDER BY sort limit 1";		
			// A t_worktime row with an empty end_mobile_time is an open shift, because
			// get_Worktime_Start inserts every row with all end_* columns set to ''. If such a row
			// exists, its work_date and start_mobile_time are kept for the later UPDATE and the
			// button switches to ending work; otherwise it switches to starting work. With several
			// open rows, ORDER BY sort limit 1 takes the lowest sort.
			Cursor c2=databaseHelper.selectDB(SQLCmd2);
					
			if(c2 != null)
			{				
				if(c2.moveToFirst())
				{					
					work_date = c2.getString(c2.getColumnIndex("work_date")).trim();
					start_mobile_time = c2.getString(c2.getColumnIndex("start_mobile_time")).trim();
					bt_worktime.setText("ลงเวลาเลิกงาน");		
					_Send_Status = "End";
				}	
				else
				{
					bt_worktime.setText("ลงเวลาเริ่มงาน");
					_Send_Status = "Start";
				}
			}			
			c2.close();
		}
		catch(Exception ex){}
	}
	
	///////////////////////  Set_Marker  ///////////////////////
	
	public void Set_Marker()
	{				
		// Each fix overwrites lat and lon and reloads the map view with them; the status and
		// provider callbacks do nothing.
		locationListener = new LocationListener() {

			public void onLocationChanged(Location location) {
				
				lat = location.getLatitude();
				lon = location.getLongitude();
				
				GlobalVar.setupGmapView(String.valueOf(lat), String.valueOf(lon), gMap);
							
			}
			
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);	
		// The GPS and network providers both feed the same listener with 0 ms and 0 m thresholds,
		// so every fix from either one is delivered and the most recent fix wins, whichever
		// provider sent it.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener); 		
	}

	///////////////////////  getData   ///////////////////////	
	
	public boolean getData()
	{
		// One Date supplies every piece of mobile_time, so the year, month, day and time all come
		// from the same instant.
		Date now_dateime = new Date();
		boolean _gps ;
		try
		{		
			// Select data from database === user
			
			String SQLCmd1="SELECT user_id, all_distance FROM t_user_register WHERE sort = 1";		
			Cursor c1=databaseHelper.selectDB(SQLCmd1);

			if(c1 != null)
			{				
				if(c1.moveToFirst())
				{					
					user_id = c1.getString(c1.getColumnIndex("user_id")).trim();
					mileage = c1.getString(c1.getColumnIndex("all_distance")).trim();					
				}				
			}				
			c1.close();
			
			// Select data from database === now_tracking
			
			String SQLCmd2="SELECT * FROM t_now_tracking WHERE sort = 1";		
			// Takes the latest tracking snapshot from the row with sort 1. mobile_time is rebuilt
			// only when that row exists; with no row, the fields keep their previous values (null
			// on the first call).
			Cursor c2=databaseHelper.selectDB(SQLCmd2);
			
			if(c2 != null)
			{				
				if(c2.moveToFirst())
				{	
					latitude = c2.getString(c2.getColumnIndex("latitude")).trim();
					longitude = c2.getString(c2.getColumnIndex("longitude")).trim();
					battery = c2.getString(c2.getColumnIndex("battery")).trim();
					version = c2.getString(c2.getColumnIndex("version")).trim();
					device_id = c2.getString(c2.getColumnIndex("device_id")).trim();
					brand = c2.getString(c2.getColumnIndex("brand")).trim();
					gps_mode = c2.getString(c2.getColumnIndex("gps_mode")).trim();
					gps_status = c2.getString(c2.getColumnIndex("gps_status")).trim();
					gps_time = c2.getString(c2.getColumnIndex("gps_time")).trim();
					// The joined result has the layout yyyy-MM-dd HH:mm:ss, the same as df, which
					// lets Check_Set_Time and Check_Lost_Time parse it.
					mobile_time = String.valueOf(df_y.format(now_dateime.getTime()))+"-"+String.valueOf(df_m.format(now_dateime.getTime()))+"-"+String.valueOf(df_d.format(now_dateime.getTime()))+" "+String.valueOf(df_t.format(now_dateime.getTime()));
				}			
			}				
			c2.close();

		}
		catch(Exception ex){}
		
		// The result depends only on gps_status, so even if the queries above throw, the return
		// follows whatever value gps_status already held.
		if("Enabled".equals(gps_status))
		{
			_gps = true;
		}
		else
		{
			_gps = false;
		}
		
		return _gps ;
	}
	
	///////////////////////  Check_Set_Time  ///////////////////////	
	
	public boolean Check_Set_Time(String system_time, String mobile_time)
	{
		// Starts false, so a parse error caught below rejects the time.
		boolean _Check_Set_Time = false;
		try
		{
			Date check_system_time = df.parse(system_time);
			Date check_mobile_time = df.parse(mobile_time);
			
			// now_diff is system_time minus mobile_time in milliseconds. Java's / and % keep the
			// sign, so a negative difference gives negative minutes and hours.
			long now_diff = check_system_time.getTime() - check_mobile_time.getTime();
			long now_diffMinutes = ( now_diff / (60*1000) % 60 );
			long now_diffHours = (now_diff / (60 * 60 * 1000) % 24 );
			long now_diffDays = ( now_diff / (24 * 60 * 60 * 1000) );
			
			// Passes only when the whole difference is under one hour and its minute part lies in
			// -30..30, that is, when the clocks differ by less than 31 minutes either way.
			// Example: 1,200,000 ms gives minutes 20, hours 0, days 0 and passes; 5,400,000 ms (90
			// minutes) gives minutes 30 but hours 1 and fails; -1,500,000 ms gives minutes -25 and
			// passes.
			if(now_diffDays == 0 && now_diffHours == 0 && now_diffMinutes <= 30 && now_diffMinutes >= -30)
			{
				_Check_Set_Time = true;
			}
			else
			{
				_Check_Set_Time = false;
			}

		}
		catch(Exception ex){}
		
		return _Check_Set_Time ;
	}
	
	///////////////////////  Check_Lost_Time  ///////////////////////	
	
	public boolean Check_Lost_Time(String system_time, String mobile_time)
	{
		boolean _Check_Lost_Time = false;
		try
		{
			Date check_system_time = df.parse(system_time);
			Date check_mobile_time = df.parse(mobile_time);
			
			long now_diff = check_system_time.getTime() - check_mobile_time.getTime();
			long now_diffMinutes = ( now_diff / (60*1000) % 60 );
			long now_diffHours = (now_diff / (60 * 60 * 1000) % 24 );
			long now_diffDays = ( now_diff / (24 * 60 * 60 * 1000) );
			
			// Accepts any difference within one day whose hour part or minute part is zero or
			// negative. Examples: -10,800,000 ms (mobile three hours ahead) gives hours -3 and
			// passes; 8,100,000 ms (2 h 15 min) gives hours 2 and minutes 15 and fails; 7,200,000
			// ms (exactly 2 h) gives minutes 0 and passes; a full day or more either way gives a
			// non-zero day count and fails.
			if(now_diffDays == 0 && (now_diffHours <= 0 || now_diffMinutes <= 0))
			{
				_Check_Lost_Time = true;
			}
			else
			{
				_Check_Lost_Time = false;
			}

		}
		catch(Exception ex){}
		
		return _Check_Lost_Time ;
	}
	
	///////////////////////  Photo_WorkTime  ///////////////////////
	
	private void Photo_WorkTime()
	{
		// Builds one TableRow of three image views, one per slot in GlobalVar.photo_worktime, each
		// showing the stored bitmap or the matching GlobalVar.no_image placeholder. Each call adds
		// a row, so the refresh paths clear tableRow_Photo first.
		TableRow row = new TableRow(this);
		
		// Picture 1
		if(GlobalVar.photo_worktime[0]==null)
		{					
			im1 = new ImageView(this);
			im1.setImageResource(GlobalVar.no_image[0]);
			im1.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			im1.setPadding(2, 2, 2, 2);
		}
		else
		{			
			im1 = new ImageView(this);
			im1.setImageBitmap(GlobalVar.photo_worktime[0]);
			im1.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			im1.setPadding(2, 2, 2, 2);
		}	

		// Picture 2
		if(GlobalVar.photo_worktime[1]==null)
		{
			im2 = new ImageView(this);
			im2.setImageResource(GlobalVar.no_image[1]);
			im2.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			im2.setPadding(2, 2, 2, 2);
		}
		else
		{			
			im2 = new ImageView(this);
			im2.setImageBitmap(GlobalVar.photo_worktime[1]);
			im2.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			im2.setPadding(2, 2, 2, 2);
		}		
		
		// Picture 3
		if(GlobalVar.photo_worktime[2]==null)
		{
			im3 = new ImageView(this);
			im3.setImageResource(GlobalVar.no_image[2]);
			im3.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			im3.setPadding(2, 2, 2, 2);
		}
		else
		{			
			im3 = new ImageView(this);
			im3.setImageBitmap(GlobalVar.photo_worktime[2]);
			im3.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			im3.setPadding(2, 2, 2, 2);
		}		

		//		--------- picture ----------
		im1.setOnLongClickListener(new View.OnLongClickListener() 
		{
		  @Override
		  public boolean onLongClick(View view) 
		  {			  
			  // A long press on an empty slot offers the camera, and on a filled slot offers
			  // deletion. onActivityResult fills the first empty slot, which is not necessarily
			  // the one pressed.
			  if(GlobalVar.photo_worktime[0]==null)
			  {
					// dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);			
					builder.setTitle("Service");
					builder.setMessage("ถ่ายภาพใหม่หรือไม่?");
					builder.setInverseBackgroundForced(true);
				
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							
						try
						{
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST); 
						}
						catch(Exception ex){}
						dialog.dismiss();
						
						}});
		
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}});
			
					AlertDialog alert = builder.create();
					alert.show();
			  }
			  else
			  {
					// dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);			
					builder.setTitle("Service");
					builder.setMessage("ลบรูปภาพหรือไม่?");
					builder.setInverseBackgroundForced(true);
				
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
							// Clearing the slot and rebuilding the strip brings the placeholder
							// back; the next capture fills this slot only if it is now the lowest
							// empty one.
							GlobalVar.photo_worktime[0] = null;							
							dialog.dismiss();
													
							tableRow_Photo.removeAllViews();		
							Photo_WorkTime();							
						}});
		
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
		
					AlertDialog alert = builder.create();
					alert.show();
			  }

		      // Returning false reports the long click as not consumed.
		      return false;
		  }
		});

		im2.setOnLongClickListener(new View.OnLongClickListener() 
		{
		  @Override
		  public boolean onLongClick(View view) 
		  {						  
			  // Same prompt-or-delete behaviour as the first image, applied to slot 1.
			  if(GlobalVar.photo_worktime[1]==null)
			  {
					// dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);			
					builder.setTitle("Service");
					builder.setMessage("ถ่ายภาพใหม่หรือไม่?");
					builder.setInverseBackgroundForced(true);
				
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							
						try
						{
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST); 
						}
						catch(Exception ex){}
						dialog.dismiss();
						
						}});
		
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}});
			
					AlertDialog alert = builder.create();
					alert.show();
			  }
			  else
			  {
					// dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);			
					builder.setTitle("Service");
					builder.setMessage("ลบรูปภาพหรือไม่?");
					builder.setInverseBackgroundForced(true);
				
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
							GlobalVar.photo_worktime[1] = null;						
							dialog.dismiss();
								
							tableRow_Photo.removeAllViews();		
							Photo_WorkTime();
						}});
		
				builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
		
					AlertDialog alert = builder.create();
					alert.show();
			  }

		      return false;
		  }
		});
		
		im3.setOnLongClickListener(new View.OnLongClickListener() 
		{
		  @Override
		  public boolean onLongClick(View view) 
		  {						  
			  // Same prompt-or-delete behaviour, applied to slot 2.
			  if(GlobalVar.photo_worktime[2]==null)
			  {
					// dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);			
					builder.setTitle("Service");
					builder.setMessage("ถ่ายภาพใหม่หรือไม่?");
					builder.setInverseBackgroundForced(true);
				
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							
						try
						{
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST); 
						}
						catch(Exception ex){}
						dialog.dismiss();
						
						}});
		
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}});
			
					AlertDialog alert = builder.create();
					alert.show();
			  }
			  else
			  {
					// dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);			
					builder.setTitle("Service");
					builder.setMessage("ลบรูปภาพหรือไม่?");
					builder.setInverseBackgroundForced(true);
				
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
							GlobalVar.photo_worktime[2] = null;						
							dialog.dismiss();
								
							tableRow_Photo.removeAllViews();		
							Photo_WorkTime();
						}});
		
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
		
					AlertDialog alert = builder.create();
					alert.show();
			  }

		      return false;
		  }
		});
				
		// FILL_PARENT is the older name for MATCH_PARENT; each image view gets a fixed 250 by 250
		// pixel cell.
		row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
	
		row.addView(im1, new TableRow.LayoutParams(250, 250));
		row.addView(im2, new TableRow.LayoutParams(250, 250));
		row.addView(im3, new TableRow.LayoutParams(250, 250));
				
		tableRow_Photo.addView(row);
	}
	
	
	///////////////////////  Check_Photo  ///////////////////////	
	
	public void Check_Photo()
	{
		// Must run before the SQL is built. For each present bitmap it saves the image through
		// GlobalVar.saveImageToExternalStorage, fills that slot's path, name and flag fields, and
		// empties the slot; slots without a photo keep the "NO", "NO", "Y" defaults.
		if(GlobalVar.photo_worktime[0] != null)
		{
			path_img1 = GlobalVar.saveImageToExternalStorage(GlobalVar.photo_worktime[0], "WorkTime", user_id);
			String basepath1 = GlobalVar.SDCardRoot.getAbsolutePath() + "/WSData/ImgWSEmb" + "/";
			// split treats basepath1 as a regular expression, and the loop keeps the last piece.
			// For a path made of the base folder followed by a file name, the pieces are an empty
			// string and the file name, so name_img1 becomes the file name.
			String[] components1 = path_img1.split(basepath1);
			for (String str1 : components1) 
			{
				name_img1 = str1;
			}
			
			// "N" marks a saved photo, the same value the row's send flag starts with.
			flag_img1 = "N";
			GlobalVar.photo_worktime[0] = null;
		}
		
		if(GlobalVar.photo_worktime[1] != null)
		{
			path_img2 = GlobalVar.saveImageToExternalStorage(GlobalVar.photo_worktime[1], "WorkTime", user_id);
			String basepath2 = GlobalVar.SDCardRoot.getAbsolutePath() + "/WSData/ImgWSEmb" + "/";
			String[] components2 = path_img2.split(basepath2);
			for (String str2 : components2) 
			{
				name_img2 = str2;
			}
			
			flag_img2 = "N";
			GlobalVar.photo_worktime[1] = null;
		}
		
		if(GlobalVar.photo_worktime[2] != null)
		{
			path_img3 = GlobalVar.saveImageToExternalStorage(GlobalVar.photo_worktime[2], "WorkTime", user_id);
			String basepath3 = GlobalVar.SDCardRoot.getAbsolutePath() + "/WSData/ImgWSEmb" + "/";
			String[] components3 = path_img3.split(basepath3);
			for (String str3 : components3) 
			{
				name_img3 = str3;
			}
			
			flag_img3 = "N";
			GlobalVar.photo_worktime[2] = null;
		}
	}
	
	///////////////////////  Alert Dilog text  ///////////////////////	
	
	public void alertDialog_Text(String text)
	{
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
		// Shows a message with a single OK button that only closes the dialog; every error and
		// notice on this screen goes through it.
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);			
		builder.setTitle("Service");
		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);
	
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.dismiss();
			
			}});
				
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	///////////////////////  Alert Dilog time   ///////////////////////	
	
	public void alertDialog_Time(String text)
	{
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(Worktime.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);			
		builder.setTitle("Service");
		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);
	
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			// Unlike alertDialog_Text, OK here opens the system date and time settings so the user
			// can correct the clock that failed the check.
			startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
			dialog.dismiss();
			
			}});
				
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	///////////////////////  onCreateDialog  ///////////////////////
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    switch (id) 
	    {
	    // Builds and shows the progress dialog for id 0 and keeps it in pDialog. Both tasks show
	    // it in onPreExecute and dismiss it in onPostExecute; any other id gets no dialog.
	    case progress_bar_type: // we set this to 0
	    	pDialog = new ProgressDialog(this);
	        pDialog.setMessage("Please wait...");
	        pDialog.setCanceledOnTouchOutside(false);
	        pDialog.show();
	        return pDialog;
	    default:
	        return null;
	    }
	}	
	
	///////////////////////  get_Worktime_Start  ///////////////////////	
	
	public void get_Worktime_Start()
	{
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Nothing is written until the user confirms. OK does all the work, and cancel leaves the
		// database and the photos untouched.
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);			
		builder.setTitle("Service");
		builder.setMessage("ยืนยันการลงเวลาเริ่มงาน");
		builder.setInverseBackgroundForced(true);
	
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		
		Date now = new Date();
	
		// work_date and time come from the moment of confirmation, while mobile_time and gps_time
		// still hold what getData read when the button was pressed.
		work_date = String.valueOf(df_y.format(now.getTime()))+"-"+String.valueOf(df_m.format(now.getTime()))+"-"+String.valueOf(df_d.format(now.getTime()));
		time = String.valueOf(df_t.format(now.getTime()));
		
		try
		{
			if(insert_detail.getText().length()>0)
			{
				// quotes doubled so the text can sit inside the SQL literal
				detail = insert_detail.getText().toString().replace("'", "''");
			}					
			else
			{
				// An empty note is stored as "-".
				detail = "-";			
			}	
			
			// Fills the image name, path and flag fields before they are concatenated below, and
			// clears the photo slots.
			Check_Photo();

			// Insert database
			String SQLCmdInsert = "INSERT INTO t_worktime (user_id, work_date, start_time, start_mileage, start_detail, start_latitude, start_longitude, " +
			"start_battery, start_version, start_device_id, start_brand, start_gps_mode, start_gps_status, start_gps_time, start_mobile_time, " +
			"start_send_time, start_flag_send, start_name_img1, start_path_img1, start_flag_img1, " +
			"start_name_img2, start_path_img2, start_flag_img2, start_name_img3, start_path_img3, start_flag_img3, " +
			"end_time, end_mileage, end_detail, end_latitude, end_longitude, end_battery, end_version, end_device_id, end_brand, end_gps_mode, end_gps_status, " +
			"end_gps_time, end_mobile_time, end_send_time, end_flag_send, " +
			"end_name_img1, end_path_img1, end_flag_img1, " +
			"end_name_img2, end_path_img2, end_flag_img2, end_name_img3, end_path_img3, end_flag_img3 ) VALUES ( " + 
			user_id + ", '"+ work_date + "', '"+ time + "', '"+ mileage + "', '"+ detail + "', '"+ latitude + "', '"+ longitude + "', " +
			"'"+ battery + "', '"+ version + "', '"+ device_id + "', '"+ brand + "', '"+ gps_mode + "', '"+ gps_status + "', " +
			"'"+ gps_time + "', '"+ mobile_time + "', '"+ mobile_time + "', 'N', " +
			"'"+ name_img1 + "', '"+ path_img1 + "', '"+ flag_img1 + "', " +
			"'"+ name_img2 + "', '"+ path_img2 + "', '"+ flag_img2 + "', " +
			"'"+ name_img3 + "', '"+ path_img3 + "', '"+ flag_img3 + 
			"','', '', '', '', '', '', '', '', '', '', '', '', " + 
			"'', '', '', '', '', '', '', '', '', '', '', '' )";	
					
			// The 26 start columns receive the values gathered above, with start_send_time
			// repeating mobile_time and start_flag_send set to 'N'. All 24 end_* columns receive
			// '', which is what Check_WorkTime later searches for to find this open shift.
			databaseHelper.execDB(SQLCmdInsert);
		}
		catch(Exception ex)
		{		
			// On failure the error alert shows and return keeps the screen open and the listener
			// registered so the user can retry; if Check_Photo had already run, the photo slots
			// are empty by now.
			ex.printStackTrace();
			alertDialog_Text("เกิดข้อผิดพลาดบางอย่าง");
			return;
		}					
					
		// After a successful write, location updates stop and the activity closes.
		locationManager.removeUpdates(locationListener);
		finish();
			
			dialog.dismiss();
			}});
	
		builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		}});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	///////////////////////  get_Worktime_End  ///////////////////////		
	
	public void get_Worktime_End()
	{
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);			
		builder.setTitle("Service");
		builder.setMessage("ยืนยันการลงเวลาเลิกงาน");
		builder.setInverseBackgroundForced(true);
	
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		
		Date now = new Date();
	
		// Only time is refreshed here. work_date keeps the start day loaded by Check_WorkTime
		// because it is part of the WHERE that finds the open row.
		time = String.valueOf(df_t.format(now.getTime()));
		
		try
		{		
			if(insert_detail.getText().length()>0)
			{
				// quotes doubled so the text can sit inside the SQL literal
				detail = insert_detail.getText().toString().replace("'", "''");
			}					
			else
			{
				detail = "-";			
			}				
			
			// Runs before the UPDATE is built so the end_* image fields hold this screen's photos.
			Check_Photo();
			
			// Update database
			String SQLCmdUpdate = "UPDATE t_worktime SET end_time = '"+ time + "', end_mileage = '"+ mileage + "', end_detail = '"+ detail + "', end_latitude = '"+ latitude + "', end_longitude = '"+ longitude + "'," +
			" end_battery = '"+ battery + "', end_version = '"+ version + "', end_device_id = '"+ device_id + "', end_brand = '"+ brand + "', end_gps_mode = '"+ gps_mode + "'," +
			"end_gps_status = '"+ gps_status + "', end_gps_time = '"+ gps_time + "', end_mobile_time = '"+ mobile_time + "', end_send_time = '"+ mobile_time + "', end_flag_send = 'N'," + 
			"end_name_img1 = '"+ name_img1 + "', end_path_img1 = '"+ path_img1 + "', end_flag_img1 = '"+ flag_img1 + "'," + 
			"end_name_img2 = '"+ name_img2 + "', end_path_img2 = '"+ path_img2 + "', end_flag_img2 = '"+ flag_img2 + "'," + 
			"end_name_img3 = '"+ name_img3 + "', end_path_img3 = '"+ path_img3 + "', end_flag_img3 = '"+ flag_img3 + "'" +
			" WHERE work_date = '"+work_date+"' AND start_mobile_time = '"+start_mobile_time+"' AND user_id = "+user_id;			
			// Fills every end_* column of the row matched by work_date, start_mobile_time and
			// user_id. Once end_mobile_time holds mobile_time, Check_WorkTime no longer finds the
			// row as open, and the button returns to starting work on the next visit.
			databaseHelper.execDB(SQLCmdUpdate);
		}
		catch(Exception ex)
		{		
			// Same failure handling as the start: the alert shows and the screen does not finish.
			ex.printStackTrace();
			alertDialog_Text("เกิดข้อผิดพลาดบางอย่าง");
			return;
		}					
					
		locationManager.removeUpdates(locationListener);
		finish();
			
			dialog.dismiss();
			}});
	
		builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		}});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////  Background Async Task to check the server time before work start  //////////////	
	////////////////////////////////////////////////////////////////////////////////////////////////////////

	class Worktime_Start extends AsyncTask<String, String, String> {

		/**
		 * temp ends as "OK" when the last element's Data parsed and "FAIL" when it did not. It
		 * stays null when the service returned no elements or the call threw a RuntimeException.
		 * get_datetime holds the parsed server time.
		 */
		String temp = null;
		Date get_datetime = null;
		
		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		showDialog(progress_bar_type);
		}

		/**
		 * getting server time in background thread
		 * */
		protected String doInBackground(String... f_url)
		{
			try
			{			
				// Building Parameters
				List<HashMap<String, String>> jsonlist_data = new ArrayList <HashMap<String, String>>();
						
				HashMap<String,String> hashh = new HashMap<String,String>();
						
				// The request is a list holding one map whose key and value already carry single
				// quotes.
				hashh.put("'type'", "'DateTime'");
						
				jsonlist_data.add(hashh);
					
				JSONArray mJSONArray = new JSONArray(jsonlist_data);
						
				String jString = String.valueOf(mJSONArray);
						
				// Replacing '=' with ':' and then removing every double quote leaves the
				// single-quoted body [{'type':'DateTime'}].
				String str = jString.replace("=",":");
					
				String Json = str.replace("\"", "");											
				
				// getting JSON from web service
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_check_data, Json);
				
				if(json.length() > 0)
				{
					// Each element overwrites temp and get_datetime, so the last object in the
					// array decides the outcome.
					for(int i=0; i<json.length(); i++)
					{
						try
						{
							JSONObject js = json.getJSONObject(i);
							
	
								{
									try
									{
										// temp is set to OK before parsing; a missing Data field
										// or a value not matching df turns it into FAIL.
										temp = "OK" ;
										get_datetime  = df.parse(js.getString("Data")) ;
									}
									catch(Exception ex)
									{
										temp = "FAIL";
									}												
								}						
						}
						catch(Exception ex){}
					}
				}
			}
			catch(RuntimeException ex){}
			// The return value is not used; results travel through temp and get_datetime.
			return null;
		}

			/**
			  * Updating progress bar
			 * */
		protected void onProgressUpdate(String... progress)
		{
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url)
		{
			try
			{
				// dismiss the dialog after getting the server time
				dismissDialog(progress_bar_type);
				
				// When temp is still null, this equals call throws and the catch below falls back
				// to the offline GPS-time checks, so a failed request behaves like having no
				// internet.
				if(temp.equals("OK"))
				{						
					// Formatting back through df gives server_time the same layout as mobile_time.
					// With the server clock, only Check_Set_Time is tried, and a larger gap sends
					// the user to the date settings.
					server_time = String.valueOf(df.format(get_datetime));
					
					if(Check_Set_Time(server_time, mobile_time)) 
					{							
						get_Worktime_Start();
					}
					else
					{
						alertDialog_Time("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง");	
					}	
				}
				else if(temp.equals("FAIL"))
				{
					alertDialog_Text("เกิดข้อผิดพลาดบางอย่าง");
				}

			}
			catch(Exception ex)
			{
				// Runs the same two-step check as the offline branch of the main button.
				if(Check_Set_Time(gps_time, mobile_time)) 
				{							
					get_Worktime_Start();
				}
				else
				{
					if(Check_Lost_Time(gps_time, mobile_time))
					{
						get_Worktime_Start();
					}
					else
					{
						alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");	
					}								
				}	
			}
		}
	}

	
	/**
	 * Background Async Task to check the server time before work end
	 * */
	class Worktime_End extends AsyncTask<String, String, String> {

		/**
		 * Request and result handling are identical to Worktime_Start; only the confirmation step
		 * it opens differs.
		 */
		String temp = null;
		Date get_datetime = null;
		
		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		showDialog(progress_bar_type);
		}

		/**
		 * getting server time in background thread
		 * */
		protected String doInBackground(String... f_url)
		{
			try
			{			
				// Building Parameters
				List<HashMap<String, String>> jsonlist_data = new ArrayList <HashMap<String, String>>();
						
				HashMap<String,String> hashh = new HashMap<String,String>();
						
				hashh.put("'type'", "'DateTime'");
						
				jsonlist_data.add(hashh);
					
				JSONArray mJSONArray = new JSONArray(jsonlist_data);
						
				String jString = String.valueOf(mJSONArray);
						
				String str = jString.replace("=",":");
					
				String Json = str.replace("\"", "");											
				
				// getting JSON from web service
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_check_data, Json);
				
				if(json.length() > 0)
				{
					for(int i=0; i<json.length(); i++)
					{
						try
						{
							JSONObject js = json.getJSONObject(i);
							
	
								{
									try
									{
										temp = "OK" ;
										get_datetime  = df.parse(js.getString("Data")) ;
									}
									catch(Exception ex)
									{
										temp = "FAIL";
									}												
								}						
						}
						catch(Exception ex){}
					}
				}
			}
			catch(RuntimeException ex){}
			return null;
		}

			/**
			  * Updating progress bar
			 * */
		protected void onProgressUpdate(String... progress)
		{
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url)
		{
			try
			{
				// dismiss the dialog after getting the server time
				dismissDialog(progress_bar_type);
				
				// A null temp throws here and leads to the GPS-time fallback in the catch, as in
				// Worktime_Start.
				if(temp.equals("OK"))
				{						
					server_time = String.valueOf(df.format(get_datetime));
					
					if(Check_Set_Time(server_time, mobile_time)) 
					{							
						get_Worktime_End();
					}
					else
					{
						alertDialog_Time("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง");	
					}	
				}
				else if(temp.equals("FAIL"))
				{
					alertDialog_Text("เกิดข้อผิดพลาดบางอย่าง");
				}
			}
			catch(Exception ex)
			{
				if(Check_Set_Time(gps_time, mobile_time)) 
				{							
					get_Worktime_End();
				}
				else
				{
					if(Check_Lost_Time(gps_time, mobile_time))
					{
						get_Worktime_End();
					}
					else
					{
						alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");	
					}								
				}	
			}
		}
	}
}
