/*
 * Runs a background service that keeps the device's latest position in a one-row table and, on a
 * timer read from the database, adds one history record per pass to either a movement table or an
 * error table. Location fixes from both the GPS and network providers reach the inner GPSTracker,
 * whose callback GPSdetector fills the shared t_ fields and updates or inserts row sort=1 of
 * t_now_tracking. A battery broadcast and the GPS satellite listener feed further fields.
 * thread_getData polls the database each second for the delay, login state and time of the last
 * record; once a record is due it posts work to the main-thread handler, where set_data classifies
 * movement and running distance before the row is inserted and last_tracking is stamped. All state
 * is shared through instance fields written from the callbacks, the polling thread and the posted
 * work.
 */
package ws.android.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;

public class TrackingDetector extends Service {

	private static final String TAG = "MyService";
	DatabaseHelper databaseHelper;

	/**
	 * Written by onStart and onDestroy and read by the polling thread, so it is volatile; run()
	 * also checks it once on entry and returns at once if it is still false.
	 */
	volatile Boolean isLooping = false;
	/**
	 * Holds the latest result of the ResetService check made on each loop pass.
	 */
	boolean Service_Reset = true; 
	
	/**
	 * Built when the service object is constructed, which Android does on the main thread, so
	 * posted runnables run on the main looper alongside the location callbacks.
	 */
	Handler handler = new Handler();
	GPSTracker myGPSTracker;
	private GpsStatus mGpsStatus = null;
	/**
	 * With a minimum time of 0 and a minimum distance of 30 metres, providers deliver a fix only
	 * after the device has moved at least 30 metres, however often that is.
	 */
	long minTime = 0;
	float minDistance = 30;
	/**
	 * Static, so it is looked up once and then reused by later service instances.
	 */
	public static LocationManager mLocationManager = null;
	/**
	 * This pattern is the timestamp form stored in last_tracking and mobile_time; the year, month,
	 * day and time formats below are joined piecewise into the same form, and df_a gives only the
	 * day for date comparisons.
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	DateFormat df_y = new SimpleDateFormat("yyyy");
	DateFormat df_m = new SimpleDateFormat("MM");
	DateFormat df_d = new SimpleDateFormat("dd");
	DateFormat df_a = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat df_t = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Speed is written with three decimals and distances with four, for example 12.3456789 becomes
	 * "12.346" and "12.3457".
	 */
	DecimalFormat dcmf = new DecimalFormat("#0.000");
	DecimalFormat dcmf2 = new DecimalFormat("#0.0000");

	/**
	 * Milliseconds between history records, re-read every pass; it is divided by 1000 before it is
	 * compared with elapsed seconds.
	 */
	int delay_tracking = 0;
	int RunCounter = 0;
	/**
	 * Chooses which table set_data reads the previous record from; each insert sets it to the
	 * table it just wrote, so the next record is compared with its own table's latest row.
	 */
	String Insert_Data = "Tracking_Enable";
	/**
	 * Starts as a value that is neither 'Y' nor 'N', so until the database supplies one the loop
	 * neither records nor stops.
	 */
	char login_now = 'X';
	
	/**
	 * Column values of the next record, filled by GPSdetector, the battery receiver, the satellite
	 * listener and Check_And_Set_Data.
	 */
	String t_latitude = null;
	String t_longitude = null;
	String t_gps_status = null;
	String t_gps_mode = null;
	String t_speed = null;
	String t_battery = null;
	String t_version = null;
	String t_device_id = null;
	String t_brand = null;
	String t_gps_time = null;
	String t_mobile_time = null;
	/**
	 * Movement code of the last record made by this instance; set_data maps 30 to Move, 31 to
	 * Start idel, 32 to Stop idel and 50 to Stand by, and a new instance starts at 50.
	 */
	String t_move_status = "50";
	String t_move_text = "Stand by";
	String t_direction = "N";
	String t_satellite_insky = "0";
	String t_satellite_infix = "0";
	
	/**
	 * Speed is in km/h; distance is measured between consecutive fixes for t_now_tracking,
	 * distance_clean between the current fix and the previous stored record, and all_distance is
	 * the stored total returned by Cal_Distance.
	 */
	double speed = 0.0;
	double angle = 0.0;
	double distance = 0.0;
	double distance_clean = 0.0;
	double all_distance = 0.0;
	double latitude_last = 0.0;
	double longitude_last = 0.0;
	double latitude_last_clean = 0.0;
	double longitude_last_clean = 0.0;
	double speed_last = 0.0;
	String mobile_time_last = null;
	String gps_mode_last = null;
	String move_status_last = null;
	String direction_last = null;
	String last_tracking = null;
	
	/**
	 * Set per fix to whether row sort=1 of t_now_tracking exists; it picks update or insert, and
	 * keeps its old value if the query fails.
	 */
	boolean Check_Data = false;
	
	int level_bat;
	
	/**
	 * Returning null makes this a started-only service that no client can bind.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The helper must exist before onStart, because the polling thread and the location
		// callbacks both read it.
		databaseHelper = new DatabaseHelper(this);
		Log.d(TAG, "Tracking onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try
		{
			// Battery changes are a sticky broadcast, so t_battery gets a level soon after
			// registration instead of waiting for the next change.
			registerReceiver(mBatInfoReceiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	
			// One listener per service, so a start while it runs re-registers it instead of leaving
			// an earlier one registered that onDestroy would not remove.
			if (myGPSTracker == null) {
				myGPSTracker = new GPSTracker();
			}
			if (mLocationManager == null) {
		        mLocationManager =
		                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		    } 
			
			// Both providers report to the same listener, so t_gps_mode records which provider
			// gave the most recent fix.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
					minDistance, myGPSTracker);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime,
					minDistance, myGPSTracker);
		}
		catch(Exception e) {}
		
		try {
			// If the lookup throws, a fixed placeholder stands in as the device id, and the
			// version and brand below fall back the same way.
			t_device_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			t_device_id = "0123456789";
		}

		try {
			t_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			t_version = "000000";
		}
		
		try {
			t_brand = Build.BRAND;
		} catch (Exception e) {
			t_brand = "xxxxxx";
		}
		
		// Must be set before the thread starts, since run() reads the flag once on entry.
		isLooping = true;
		// The loop runs on thread_getData itself, which onDestroy interrupts; a start while it
		// runs starts no second loop.
		if (thread_getData.getState() == Thread.State.NEW) {
			thread_getData.start();
		}
		Log.d(TAG, "Tracking onStart");
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// Stops fixes first, so no GPSdetector call writes while the loop is shutting down.
		mLocationManager.removeUpdates(myGPSTracker);
		// The flag is cleared before the interrupt, so when the interrupted sleep throws into the
		// loop's catch, the while test already sees false and the thread ends.
		isLooping = false;
		thread_getData.interrupt();
		// Removes the status listener that each onLocationChanged call adds.
		mLocationManager.removeGpsStatusListener(myGPSTracker);
		unregisterReceiver(mBatInfoReceiver);
		stopSelf();
		Log.d(TAG, "Tracking onDestroy");
	}

	/**
	 * A Thread object can be started only once, which is why onStart starts it only while its
	 * state is still NEW.
	 */
	Thread thread_getData = new Thread() { 
		public void run() { 
			if (isLooping) 
			{
				while (isLooping == true) { 
					try {
						// The loop polls about once a second, so records are due to within roughly
						// a second of the delay. Each pass begins with its pause, so a pass that
						// throws still waits.
						Thread.sleep(1000);
						// If the value is not a whole number, parseInt throws to the outer catch
						// and the rest of this pass is skipped.
						String SQLCmd1 = "SELECT delay_tracking FROM t_data_setting WHERE sort = 1";
						Cursor c1 = databaseHelper.selectDB(SQLCmd1);
						try {
						if (c1 != null) {
							if (c1.moveToFirst()) {
								delay_tracking = Integer.parseInt(c1.getString(c1.getColumnIndex("delay_tracking")).trim());
							}
							else {
								// With no settings row the delay defaults to 30000 ms, 30 seconds;
								// a null cursor leaves the previous value.
								delay_tracking = 30000;
							}
						}
						} finally { c1.close(); }

						String SQLCmd2 = "SELECT login_now FROM t_user_register WHERE sort = 1";
						Cursor c2 = databaseHelper.selectDB(SQLCmd2);
						try {
						if (c2 != null) {
							if (c2.moveToFirst()) {
								// Only the first character of the trimmed value counts, so "Y" and
								// "Yes" both read as 'Y'.
								login_now = c2.getString(c2.getColumnIndex("login_now")).trim().charAt(0);
							}
						}
						} finally { c2.close(); }
						
						String SQLCmd3 = "SELECT last_tracking FROM t_data_setting WHERE sort=1";
						Cursor c3 = databaseHelper.selectDB(SQLCmd3);
						if (c3 != null) {
							if (c3.moveToFirst()) {
								// If the value cannot be read, the current time is stored so a
								// later pass has one; this pass keeps the earlier last_tracking.
								try {
									last_tracking = c3.getString(c3.getColumnIndex("last_tracking")).trim();
								} catch (Exception e) {
									Date check_now_time = new Date();
									ContentValues updateDetailValues = new ContentValues();
									updateDetailValues.put("last_tracking", String.valueOf(df.format(check_now_time)));
									databaseHelper.updateDB("t_data_setting",updateDetailValues,"sort=1",null);
								}
							}
						}
						c3.close();
						
						// With delay_tracking 30000, delay is 30; a last_tracking of 12:00:00
						// gives 29 at 12:00:29, not yet due, and 30 at 12:00:30, due; integer
						// division counts 29.9 seconds as 29.
						Date check_last_time = df.parse(last_tracking);
						Date check_now_time = new Date();
						long now_diff = check_now_time.getTime() - check_last_time.getTime() ;
						long now_diffSec = now_diff / 1000;
						int delay = delay_tracking / 1000;

						if (now_diffSec >= delay)
						{
							// A record waits for the first fix, which gives it its position.
							if (login_now == 'Y' && t_latitude != null) 
							{
								// Posting moves set_data and the inserts onto the main thread,
								// where the location callbacks also run, so GPSdetector cannot
								// change the t_ fields halfway through a record.
								handler.post(new Runnable() { 
									public void run() 
									{ 
										// An enabled GPS provider sends the record to
										// t_move_tracking and a disabled one to t_error_tracking;
										// both rows carry the same columns and start with
										// flag_send "N".
										if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
										{
											//set data
											set_data();

											ContentValues insertDetailValues = new ContentValues();
											insertDetailValues.put("user_id", String.valueOf(GlobalVar.user_id));
											insertDetailValues.put("latitude", t_latitude);
											insertDetailValues.put("longitude", t_longitude);
											insertDetailValues.put("gps_status", t_gps_status);
											insertDetailValues.put("gps_mode", t_gps_mode);
											insertDetailValues.put("speed", dcmf.format(speed));
											insertDetailValues.put("battery", t_battery);
											insertDetailValues.put("version", t_version);
											insertDetailValues.put("device_id", t_device_id);
											insertDetailValues.put("brand", t_brand);
											insertDetailValues.put("gps_time", t_gps_time);
											insertDetailValues.put("mobile_time", t_mobile_time);
											insertDetailValues.put("send_time", t_mobile_time);
											insertDetailValues.put("delay", String.valueOf(delay_tracking / 1000));
											insertDetailValues.put("move_status", t_move_status);
											insertDetailValues.put("move_text", t_move_text);
											insertDetailValues.put("distance", dcmf2.format(distance_clean));
											insertDetailValues.put("mileage", dcmf2.format(all_distance));
											insertDetailValues.put("direction", t_direction);
											insertDetailValues.put("satellite_insky", t_satellite_insky);
											insertDetailValues.put("satellite_infix", t_satellite_infix);
											insertDetailValues.put("flag_send", "N");
											databaseHelper.insertDB("t_move_tracking", null, insertDetailValues);
											
											// Makes the next set_data read its predecessor from
											// t_move_tracking.
											Insert_Data = "Tracking_Enable";

											ContentValues updateDetailValues = new ContentValues();
											// t_mobile_time was just refreshed by
											// Check_And_Set_Data in df form, which is the form the
											// loop parses on its next pass.
											updateDetailValues.put("last_tracking", t_mobile_time);
											databaseHelper.updateDB("t_data_setting",updateDetailValues,"sort=1",null);
										}
										else
										{
											//set data
											set_data();

											ContentValues insertDetailValues = new ContentValues();
											insertDetailValues.put("user_id", String.valueOf(GlobalVar.user_id));
											insertDetailValues.put("latitude", t_latitude);
											insertDetailValues.put("longitude", t_longitude);
											insertDetailValues.put("gps_status", t_gps_status);
											insertDetailValues.put("gps_mode", t_gps_mode);
											insertDetailValues.put("speed", dcmf.format(speed));
											insertDetailValues.put("battery", t_battery);
											insertDetailValues.put("version", t_version);
											insertDetailValues.put("device_id", t_device_id);
											insertDetailValues.put("brand", t_brand);
											insertDetailValues.put("gps_time", t_gps_time);
											insertDetailValues.put("mobile_time", t_mobile_time);
											insertDetailValues.put("send_time", t_mobile_time);
											insertDetailValues.put("delay", String.valueOf(delay_tracking / 1000));
											insertDetailValues.put("move_status", t_move_status);
											insertDetailValues.put("move_text", t_move_text);
											insertDetailValues.put("distance", dcmf2.format(distance_clean));
											insertDetailValues.put("mileage", dcmf2.format(all_distance));
											insertDetailValues.put("direction", t_direction);
											insertDetailValues.put("satellite_insky", t_satellite_insky);
											insertDetailValues.put("satellite_infix", t_satellite_infix);
											insertDetailValues.put("flag_send", "N");
											databaseHelper.insertDB("t_error_tracking", null, insertDetailValues);

											// Makes the next set_data take its predecessor from
											// t_error_tracking and treat the record as Stand by.
											Insert_Data = "Tracking_Disable";

											ContentValues updateDetailValues = new ContentValues();
											updateDetailValues.put("last_tracking", t_mobile_time);
											databaseHelper.updateDB("t_data_setting",updateDetailValues,"sort=1",null);
										}
										// The service stops after each record, whichever table it
										// went to, so onDestroy ends this loop and the next record
										// needs a fresh start of the service.
										stopSelf();
									} 
								});
							} 
							else if (login_now == 'N')
							{
								// A logged-out user stops the service without writing a record.
								stopSelf();
							}
						}
						
						// Restart ResetService when it is not running
						Service_Reset = isMyServiceNotRunning_ResetService();
						if (Service_Reset)
						{
							// The base context starts ResetService from the polling thread.
							Intent intent = new Intent(getBaseContext(), ResetService.class);
							getBaseContext().startService(intent);
						}				
					}
					catch(Exception e){}
				} 	
			}
		}
	};

	/**
	 * One object serves as the location listener for both providers and as the GPS status
	 * listener, so onDestroy can remove all three with the same reference.
	 */
	private class GPSTracker implements LocationListener, GpsStatus.Listener {

		public void onLocationChanged(final Location location) {
			
			// The status listener is attached only once fixes arrive, so satellite counts stay "0"
			// until the first fix.
			mLocationManager.addGpsStatusListener(this);
			GPSdetector(location);

			Log.d(TAG, "Tracking Location Changed");
		}

		/**
		 * The provider argument is ignored, so disabling either the network or the GPS provider
		 * writes "Disabled" to the current-position row.
		 */
		public void onProviderDisabled(String provider) {
			try {				
				ContentValues insertDetailValues = new ContentValues();
				insertDetailValues.put("gps_status", "Disabled");
				databaseHelper.updateDB("t_now_tracking",insertDetailValues,"sort=1",null);
			} catch (SQLException sqle) {
				throw sqle;
			}
		}

		public void onProviderEnabled(String provider) {
			try {
				ContentValues insertDetailValues = new ContentValues();
				insertDetailValues.put("gps_status", "Enabled");
				databaseHelper.updateDB("t_now_tracking",insertDetailValues,"sort=1",null);
			} catch (SQLException sqle) {
				throw sqle;
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onGpsStatusChanged(int arg0) {
			// Counts every satellite the status reports and those used in the fix, for example 9
			// reported and 6 used give "9" and "6"; with GPS off the counts keep their last
			// values.
			if ( mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {		
				GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
				Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
				Iterator<GpsSatellite> satI = satellites.iterator();
	
				int inSky = 0;
				int inFix = 0;
	
				while (satI.hasNext()) {
					GpsSatellite s = satI.next();
	
					inSky++;
					if (s.usedInFix()){
						inFix++;
					}
				}
				
				t_satellite_insky = String.valueOf(inSky);
				t_satellite_infix = String.valueOf(inFix);
			}
		}
	}

	/**
	 * Runs on each fix on the main thread: it rebuilds the current-position fields, measures from
	 * the previous fix and writes row sort=1 of t_now_tracking, inserting it when it does not
	 * exist yet.
	 */
	private void GPSdetector(Location location) {
		Date now_dateime = new Date();

		/* GPS Disabled Condition */
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			t_gps_status = "Disabled";
		}
		/* GPS Enabled Condition */
		else {
			t_gps_status = "Enabled";
		}
		
		t_latitude = Double.toString(location.getLatitude());
		t_longitude = Double.toString(location.getLongitude());
		t_gps_mode = location.getProvider().toString();
		// The GPS time comes from the fix's own timestamp and the mobile time from the device
		// clock, both in the "yyyy-MM-dd HH:mm:ss" form.
		t_gps_time = String.valueOf(df_y.format(location.getTime())) + "-"+
				String.valueOf(df_m.format(location.getTime())) + "-"+
				String.valueOf(df_d.format(location.getTime())) + " "+
				String.valueOf(df_t.format(location.getTime()));
		      
		t_mobile_time = String.valueOf(df_y.format(now_dateime.getTime())) + "-"+
				String.valueOf(df_m.format(now_dateime.getTime())) + "-"+
				String.valueOf(df_d.format(now_dateime.getTime())) + " "+
				String.valueOf(df_t.format(now_dateime.getTime()));
		
  	  	// Location speed is in metres per second, so 10 m/s becomes 36 km/h; a NaN result is
  	  	// caught by its string form and set to 0.
  	  	speed = location.getSpeed() * 3.6f;
  	  	if (String.valueOf(speed).equals("NaN"))
  	  	{
  	  		speed = 0.0;
  	  	}

		try {	
			String SQLCmd = "SELECT * FROM t_now_tracking WHERE sort = 1";
			Cursor c = databaseHelper.selectDB(SQLCmd);
			if (c != null) {
				if (c.moveToFirst()) {
					Check_Data = true;
					Log.d("GPS", "true");
				}
				else
				{
					Check_Data = false;
					Log.d("GPS", "false");
				}
			}
			c.close();
		}
		catch(Exception e)
		{
			Log.d("GPS", "error");
		}
  	  	
  	  	// The first fix seeds the previous position, so its distance is 0; a fix exactly on
  	  	// latitude 0.0 also reseeds it.
  	  	if (latitude_last == 0.0) {
  	  		latitude_last = Double.parseDouble(t_latitude);
  	  		longitude_last = Double.parseDouble(t_longitude);
  	  	}
  	  	
  	  	distance = GlobalVar.distance(Double.parseDouble(t_latitude),Double.parseDouble(t_longitude), latitude_last, longitude_last, 'K');
    	
    	if (String.valueOf(distance).equals("NaN")) {
    		distance = 0.0;
    	}
    	
  	  	// A failed update is ignored, while an SQLException from the insert is rethrown out of the
  	  	// location callback.
  	  	if(Check_Data)
  	  	{
  	  		try {
  	  			Log.d("GPS", "Update");
				ContentValues insertDetailValues = new ContentValues();
				insertDetailValues.put("latitude", t_latitude);
				insertDetailValues.put("longitude", t_longitude);
				insertDetailValues.put("gps_status", t_gps_status);
				insertDetailValues.put("gps_mode", t_gps_mode);
				insertDetailValues.put("speed", dcmf.format(speed));
				insertDetailValues.put("battery", t_battery);
				insertDetailValues.put("version", t_version);
				insertDetailValues.put("device_id", t_device_id);
				insertDetailValues.put("brand", t_brand);
				insertDetailValues.put("gps_time", t_gps_time);
				insertDetailValues.put("mobile_time", t_mobile_time);
				insertDetailValues.put("delay", String.valueOf(delay_tracking / 1000));
				insertDetailValues.put("move_status", t_move_status);
				insertDetailValues.put("move_text", t_move_text);
				insertDetailValues.put("distance", dcmf2.format(distance));
				insertDetailValues.put("direction", t_direction);
				insertDetailValues.put("satellite_insky", t_satellite_insky);
				insertDetailValues.put("satellite_infix", t_satellite_infix);
				databaseHelper.updateDB("t_now_tracking",insertDetailValues,"sort=1",null);
  	  		}
  			catch(Exception e) {}
  	  	}  	 
  	  	else
  	  	{
  	  		try {
  	  			Log.d("GPS", "Insert");
  	  			ContentValues insertDetailValues = new ContentValues();
				insertDetailValues.put("latitude", t_latitude);
				insertDetailValues.put("longitude", t_longitude);
				insertDetailValues.put("gps_status", t_gps_status);
				insertDetailValues.put("gps_mode", t_gps_mode);
				insertDetailValues.put("speed", dcmf.format(speed));
				insertDetailValues.put("battery", t_battery);
				insertDetailValues.put("version", t_version);
				insertDetailValues.put("device_id", t_device_id);
				insertDetailValues.put("brand", t_brand);
				insertDetailValues.put("gps_time", t_gps_time);
				insertDetailValues.put("mobile_time", t_mobile_time);
				insertDetailValues.put("delay", String.valueOf(delay_tracking / 1000));
				insertDetailValues.put("move_status", t_move_status);
				insertDetailValues.put("move_text", t_move_text);
				insertDetailValues.put("distance", dcmf2.format(distance));
				insertDetailValues.put("direction", t_direction);
				insertDetailValues.put("satellite_insky", t_satellite_insky);
				insertDetailValues.put("satellite_infix", t_satellite_infix);
				databaseHelper.insertDB("t_now_tracking", null, insertDetailValues);
  	  		}
  			catch(SQLException sqle) {
  				throw sqle;
  			}
  	  	}
  	  	// Stored only after the row is written, so the next fix measures from this one.
  	  	latitude_last = Double.parseDouble(t_latitude);
	  	longitude_last = Double.parseDouble(t_longitude);
	}

	/**
	 * Reads the stored total, adds the increment, writes the sum back with four decimals and
	 * returns it; for example "12.5000" plus 0.0375 stores "12.5375". A missing or empty total
	 * starts from 0.0, and if reading or parsing throws, 0.0 is returned without any write.
	 */
	private double Cal_Distance(double distance_clean) {
		double sum = 0.0;
	  	String get_distance = null;
	  	String SQLCmd = null;
		try {
			SQLCmd = "SELECT all_distance FROM t_user_register WHERE sort = 1";
			Cursor c = databaseHelper.selectDB(SQLCmd);
			if (c != null) {
				if (c.moveToFirst()) {
					get_distance = c.getString(c.getColumnIndex("all_distance")).trim();
				}
			}
			c.close();
			
	  	  	if (get_distance == null || get_distance.equals("")) {
	  	  		get_distance = "0.0";
	  	  	}
			
			sum = Double.parseDouble(get_distance) + distance_clean;
			// The UPDATE has no WHERE clause, so it sets all_distance on every row of
			// t_user_register.
			SQLCmd = "UPDATE t_user_register SET all_distance = '" + dcmf2.format(sum) + "'";
			databaseHelper.execDB(SQLCmd);
		} 
		catch (Exception e) {}
	  	return sum;
	}
	
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		 @Override
     public void onReceive(Context arg0, Intent intent) {
          // Reads the "level" extra of the battery broadcast, 0 when it is absent; level_bat is
          // later copied into t_battery for each record.
          level_bat = intent.getIntExtra("level", 0);
          t_battery = String.valueOf(level_bat);
        }
	};
	
	/**
	 * Subtracts mobile time from GPS time and is true only when no whole day or hour separates
	 * them and the minute part lies within plus or minus 10. For example 10:05:00 against 10:00:00
	 * gives 5 minutes and true; a 70-minute gap leaves one hour and gives false; -5 minutes keeps
	 * its sign in the remainder and gives true; a parse failure gives false.
	 */
	public boolean Check_Set_Time() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean _Check_Set_Time = false;
		try
		{
			Date check_gps_time = df.parse(t_gps_time);
		  	Date check_mobile_time = df.parse(t_mobile_time);
		  	long now_diff = check_gps_time.getTime() - check_mobile_time.getTime() ;
		  	long now_diffMinutes = now_diff / (60 * 1000) % 60;  
		  	long now_diffHours = now_diff / (60 * 60 * 1000) % 24;  
		  	long now_diffDays = now_diff / (24 * 60 * 60 * 1000);  
		  	
		  	if ( now_diffDays == 0 && now_diffHours == 0 && now_diffMinutes <= 10 && now_diffMinutes >= -10 )
		   	{
	  	  		_Check_Set_Time = true;
		   	}
		   	else
		   	{ 		
		   		_Check_Set_Time = false;
		   	}
		}
		catch (Exception e) {}
		return _Check_Set_Time;
	}
	
	/**
	 * Prepares the fields of the record about to be inserted: it loads the user id and the
	 * previous record, fills gaps through Check_And_Set_Data, then sets the movement code and
	 * running distance. Any exception abandons the remaining steps, and the caller still inserts
	 * using the fields' earlier values.
	 */
	public void set_data() {
	  	String SQLCmd1 = null;
	  	Cursor c1;
	  	String SQLCmd2 = null;
	  	Cursor c2;

	  	try
	  	{
			if (Insert_Data.equals("Tracking_Enable"))
			{
			  	SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
			  	c1 = databaseHelper.selectDB(SQLCmd1);
			  	if (c1 != null) {
					if (c1.moveToFirst()) {
						GlobalVar.user_id = Integer.valueOf((c1.getString(c1.getColumnIndex("user_id")).trim()));
					}
			  	}
			  	c1.close();
			  	
			  	// Only rows whose mode is gps count as the predecessor in the movement table.
			  	SQLCmd2 = "SELECT latitude, longitude, gps_mode, mobile_time, move_status, speed, direction FROM t_move_tracking WHERE user_id = "+GlobalVar.user_id+" AND gps_mode = 'gps' ORDER BY sort DESC limit 1";
			  	c2 = databaseHelper.selectDB(SQLCmd2);
			  	if (c2 != null) {
					if (c2.moveToFirst()) {
						latitude_last_clean = Double.parseDouble(c2.getString(c2.getColumnIndex("latitude")).trim());
						longitude_last_clean = Double.parseDouble(c2.getString(c2.getColumnIndex("longitude")).trim());
						mobile_time_last = c2.getString(c2.getColumnIndex("mobile_time")).trim();
						move_status_last = c2.getString(c2.getColumnIndex("move_status")).trim();
						gps_mode_last = c2.getString(c2.getColumnIndex("gps_mode")).trim();
						speed_last = Double.parseDouble(c2.getString(c2.getColumnIndex("speed")).trim());
						direction_last = c2.getString(c2.getColumnIndex("direction")).trim();
					}
			  	}
			  	c2.close();
			
			  	Check_And_Set_Data();
				Date now = new Date();
				// A predecessor from an earlier calendar day gives Stand by with no added
				// distance.
				Date last = df_a.parse(mobile_time_last);
				String date_now = String.valueOf(df_a.format(now.getTime()));
				String date_last = String.valueOf(df_a.format(last));
				
				if ((date_now).equals(date_last)) {
					if ( t_gps_mode.equals("gps") && gps_mode_last.equals("gps") ) {
						// Movement means distance_clean at least 0.035 with speed at least 5, or
						// distance_clean at least 0.25 at any speed; 0.04 at 6 km/h and 0.3 at 0
						// km/h qualify, 0.02 at 10 km/h does not.
						if ( (distance_clean >= 0.035 && speed >= 5) || distance_clean >= 0.25 ) {
							// Moving from 30 or 32 stays 30, while moving from 31 or 50 becomes
							// 32; in both cases the distance is added to the total.
							if (!t_move_status.equals("31") && !t_move_status.equals("50")) {
								t_move_status = "30";
								t_move_text = "Move";
								all_distance = Cal_Distance(distance_clean);
							}
							else {
								t_move_status = "32";
								t_move_text = "Stop idel";
								all_distance = Cal_Distance(distance_clean);
							}
						}
						else {
							// Stopping after 30 or 32 becomes 31 and still adds the distance; a
							// status that is already 31 or 50 moves on to Stand by.
							if ( !t_move_status.equals("31") && !t_move_status.equals("50") ) {
								t_move_status = "31";
								t_move_text = "Start idel";
								all_distance = Cal_Distance(distance_clean);
							}
							else {
								// Distance is still added in Stand by only when the field was
								// already 50 and the last stored record was 30, 31 or 32;
								// otherwise, also with no stored gps record, the total is
								// rewritten unchanged.
								if ("30".equals(move_status_last) || "31".equals(move_status_last) || "32".equals(move_status_last)) {
									if ( t_move_status.equals("50") ) {
										t_move_status = "50";
										t_move_text = "Stand by";
										all_distance = Cal_Distance(distance_clean);
									}
									else {
										t_move_status = "50";
										t_move_text = "Stand by";
										all_distance = Cal_Distance(0);
									}
								}
								else {
									t_move_status = "50";
									t_move_text = "Stand by";
									all_distance = Cal_Distance(0);
								}
							}
						}
					}
					else if ( t_gps_mode.equals("network") &&  gps_mode_last.equals("gps")) {
						if ( !t_move_status.equals("31") && !t_move_status.equals("50") ) {
							t_move_status = "31";
							t_move_text = "Start idel";
							all_distance = Cal_Distance(0);
						}
						else {
							t_move_status = "50";
							t_move_text = "Stand by";
							all_distance = Cal_Distance(0);
						}
					}
					else if ( t_gps_mode.equals("network") && gps_mode_last.equals("network") ) {
						t_move_status = "50";
						t_move_text = "Stand by";
						all_distance = Cal_Distance(0);
					}
					else {
						t_move_status = "50";
						t_move_text = "Stand by";
						all_distance = Cal_Distance(0);
					}
				}
				else {
					t_move_status = "50";
					t_move_text = "Stand by";
					all_distance = Cal_Distance(0);
				}
			}
			else if (Insert_Data.equals("Tracking_Disable"))
			{
			  	SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
			  	c1 = databaseHelper.selectDB(SQLCmd1);
			  	if (c1 != null) {
					if (c1.moveToFirst()) {
						GlobalVar.user_id = Integer.valueOf((c1.getString(c1.getColumnIndex("user_id")).trim()));
					}
			  	}
			  	c1.close();
			  	
			  	// Takes the latest error-table row in any mode, then always records Stand by
			  	// without distance.
			  	SQLCmd2 = "SELECT latitude, longitude, gps_mode, mobile_time, speed, direction FROM t_error_tracking WHERE user_id = "+GlobalVar.user_id+" ORDER BY sort DESC limit 1";
				c2 = databaseHelper.selectDB(SQLCmd2);
			  	if (c2 != null) {
					if (c2.moveToFirst()) {
						latitude_last_clean = Double.parseDouble(c2.getString(c2.getColumnIndex("latitude")).trim());
						longitude_last_clean = Double.parseDouble(c2.getString(c2.getColumnIndex("longitude")).trim());
						mobile_time_last = c2.getString(c2.getColumnIndex("mobile_time")).trim();
						gps_mode_last = c2.getString(c2.getColumnIndex("gps_mode")).trim();
						speed_last = Double.parseDouble(c2.getString(c2.getColumnIndex("speed")).trim());
						direction_last = c2.getString(c2.getColumnIndex("direction")).trim();
					}
			  	}
			  	c2.close();
			  	
			  	Check_And_Set_Data();
			  	t_move_status = "50";
				t_move_text = "Stand by";
				all_distance = Cal_Distance(0);
			}
	  	}
		catch (Exception e)	{}
	}
	
	
	/**
	 * Fills any predecessor value still unset with the current one, so a first record has zero
	 * distance and measures direction from its own position, then refreshes GPS status, direction,
	 * mobile time, battery and distance_clean. The predecessor fields are instance fields, so if
	 * the query finds no row they keep their earlier values.
	 */
	public void Check_And_Set_Data() {
		if (latitude_last_clean == 0.0) {
  	  		latitude_last_clean = Double.parseDouble(t_latitude);
  	  		longitude_last_clean = Double.parseDouble(t_longitude);
  	  	}
		if (mobile_time_last == null) {
			Date now_dateime = new Date();
			mobile_time_last  = String.valueOf(df_y.format(now_dateime.getTime())) + "-"+
							    String.valueOf(df_m.format(now_dateime.getTime())) + "-"+
							    String.valueOf(df_d.format(now_dateime.getTime())) + " "+
							    String.valueOf(df_t.format(now_dateime.getTime()));
		}
		if (gps_mode_last == null)
		{
			gps_mode_last = t_gps_mode;
		}
		if (speed_last == 0.0)
		{
			speed_last = speed;
		}
	  	if (String.valueOf(speed).equals("NaN"))
	  	{
	  		speed = 0.0;
	  	}
		if (direction_last == null)
		{
			direction_last = "N";
		}
		
		/* GPS Disabled Condition */
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			t_gps_status = "Disabled";
		}
		/* GPS Enabled Condition */
		else {
			t_gps_status = "Enabled";
		}
		
		// The angle runs from the previous stored position to the current fix, and CheckDirection
		// turns it into the direction text stored with the record.
		angle = GlobalVar.CheckAngle(latitude_last_clean, longitude_last_clean, Double.parseDouble(t_latitude), Double.parseDouble(t_longitude));
		t_direction = GlobalVar.CheckDirection(angle);
		Date now_dateime = new Date();
		// The mobile time is reset here to the moment of recording, after GPSdetector had set it
		// to the time of the fix.
		t_mobile_time = String.valueOf(df.format(now_dateime.getTime()));
		t_battery = String.valueOf(level_bat);	
		distance_clean = GlobalVar.distance(Double.parseDouble(t_latitude),Double.parseDouble(t_longitude), latitude_last_clean, longitude_last_clean, 'K');
		if (String.valueOf(distance_clean).equals("NaN"))
  	  	{
			distance_clean = 0.0;
  	  	}
	}

	// Returns true when ResetService is not among the running services
	private boolean isMyServiceNotRunning_ResetService() {
        boolean Service_NotRunning = true;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for all running services and matches on the full class name of ResetService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
             if (ResetService.class.getName().equals(service.service.getClassName())) {
            	 Service_NotRunning = false;
             }
        }
        
        return Service_NotRunning;
    }
}
