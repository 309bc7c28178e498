/*
 * Displays live tracking data and a compass. onCreate starts the TrackingDetector service when no
 * running instance is found, then starts a background thread that each second asks the UI thread
 * to read the sort = 1 rows of t_now_tracking and t_user_register through DatabaseHelper and write
 * eighteen labelled values into the text views. The t_ fields keep the last values read, so a
 * missing row leaves the previous text on screen. The orientation sensor is registered in onResume
 * and released in onPause, and each reading rotates the compass image; the polling thread is
 * interrupted when the screen is left by its button, the back key or onDestroy.
 */
package ws.android.emb13;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ws.android.helper.DatabaseHelper;
import ws.android.service.TrackingDetector;

public class Detail_Tracking extends Activity implements SensorEventListener {
	
	ImageView bt_tabbar_left;
	ImageView ic_compass;
	TextView tvHeading;
	
	TextView txtView_01;
	TextView txtView_02;
	TextView txtView_03;
	TextView txtView_04;
	TextView txtView_05;
	TextView txtView_06;
	TextView txtView_07;
	TextView txtView_08;
	TextView txtView_09;
	TextView txtView_10;
	TextView txtView_11;
	TextView txtView_12;
	TextView txtView_13;
	TextView txtView_14;
	TextView txtView_15;
	TextView txtView_16;
	TextView txtView_17;
	TextView txtView_18;
	
	/**
	 * Polling thread created in onCreate; it ends only through interrupt, which makes sleep throw
	 * InterruptedException and drops out of both loops.
	 */
	Thread Timer_Running;
	/**
	 * Toggled between 0 and 1 by each UI refresh.
	 */
	int CountRunning = 0;
	/**
	 * Bound of the inner loop: with steps of 100, a value of 1000 gives ten one-second sleeps
	 * before the outer loop starts it again, so the pace stays at one refresh per second.
	 */
	int splashTime = 1000;
	
	DatabaseHelper databaseHelper;
	
	//mobile time
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Holds the result of isMyServiceNotRunning, so true means the service has to be started.
	 */
	boolean Check_Service = true;

	//variable string value
	String t_latitude = null;
	String t_longitude = null;
	/**
	 * Values shown until a row is first read: status Loss, move status 30 and text Move, direction
	 * and satellite counts 0; the fields still null print as the text null.
	 */
	String t_status = "Loss";
	String t_gps_mode = null;
	String t_gps_speed = null;
	String t_battery = null;
	String t_version = null;
	String t_device_id = null;
	String t_brand = null;
	String t_gps_time = null;
	String t_moblie_time = null;
	String t_delay = null;
    String t_move_status = "30";
    String t_move_text = "Move";
	String t_distance = null;
	String t_direction = "0";
	String t_satellite_insky = "0";
	String t_satellite_infix = "0";

	//Compass
	private SensorManager mSensorManager;
	/**
	 * Angle the compass image was last animated to, used as the start angle of the next animation.
	 */
	private float currentDegree = 0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.detail_tracking);
		
		// Created before the polling thread, which reads through it on every tick.
		databaseHelper = new DatabaseHelper(this);
		
		inialWidget();
		
		Check_Service = isMyServiceNotRunning();
    	
    	if (Check_Service == true) {
    		
        	// The start request is issued only when the scan found no running TrackingDetector.
        	Intent intent = new Intent(getBaseContext(), TrackingDetector.class);
            getBaseContext().startService(intent);
            
    	}
		
		bt_tabbar_left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Interrupting before finish stops the polling thread, which otherwise keeps
				// posting refreshes forever.
				Timer_Running.interrupt();
				finish();
			}
		});
		
		Timer_Running = new Thread() {
			public void run() {
				try {
					while (true) {
						// refresh the tracking values on the UI thread every second
						for (int i = 0; i < splashTime; ) {
							sleep(1000);
							i += 100;
							// Both the database reads and the view updates run inside this
							// Runnable on the UI thread; the background thread only sleeps and
							// posts.
							runOnUiThread(new Runnable () { 
								@Override
								public void run() {

									// Taken once per refresh so the Mobile Time label shows the
									// device clock at this tick, formatted by df.
									Date now_dateime = new Date();
									
									try {
								
							        // current tracking
							        String SQLCmd1 = "SELECT * FROM t_now_tracking WHERE sort = 1";
				     	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
				     	        	// moveToFirst is false for an empty result, and then every t_
				     	        	// field keeps its earlier value.
				     	        	if (c1 != null && c1.moveToFirst()) {
				     	        		
				     	        		// A null column value would make trim throw here; the
				     	        		// catch below logs it and this tick leaves the views
				     	        		// unchanged.
				     	        		t_latitude = c1.getString(c1.getColumnIndex("latitude")).trim();
				     	        		t_longitude = c1.getString(c1.getColumnIndex("longitude")).trim();
				     		    		t_status = c1.getString(c1.getColumnIndex("gps_status")).trim();
										t_gps_mode = c1.getString(c1.getColumnIndex("gps_mode")).trim();
										t_gps_speed = c1.getString(c1.getColumnIndex("speed")).trim();
										t_battery = c1.getString(c1.getColumnIndex("battery")).trim();
										t_version = c1.getString(c1.getColumnIndex("version")).trim();
										t_device_id = c1.getString(c1.getColumnIndex("device_id")).trim();
										t_brand = c1.getString(c1.getColumnIndex("brand")).trim();
										t_gps_time = c1.getString(c1.getColumnIndex("gps_time")).trim();
										t_delay = c1.getString(c1.getColumnIndex("delay")).trim();
				     					t_move_status = c1.getString(c1.getColumnIndex("move_status")).trim();
								        t_move_text = c1.getString(c1.getColumnIndex("move_text")).trim();
										t_direction = c1.getString(c1.getColumnIndex("direction")).trim();
										t_satellite_insky  =  c1.getString(c1.getColumnIndex("satellite_insky")).trim();
										t_satellite_infix = c1.getString(c1.getColumnIndex("satellite_infix")).trim();
				     	        	}
				     	        	c1.close();
				     	        	
				     	        	// All Distance
				     	        	String SQLCmd2 = "SELECT user_id, all_distance FROM t_user_register WHERE sort = 1";
				     	        	Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				     	        	if (c2 != null && c2.moveToFirst()) {
				     	        		
				     	        		// Until a sort = 1 registration row exists, t_distance
				     	        		// stays null and shows as null km.
				     	        		t_distance = c2.getString(c2.getColumnIndex("all_distance")).trim();
				     	        	}
				     	        	c2.close();
				     	    
									// Both branches write the same texts; they differ only in
									// whether the counter is reset to 0 or raised to 1, so every
									// tick refreshes all views.
									if(CountRunning >= 1) {
										
										txtView_01.setText("Latitude : " + t_latitude);
										txtView_02.setText("Longitude : " + t_longitude);
										txtView_03.setText("Status : " + t_status);
										txtView_04.setText("Mode : "+ t_gps_mode);
										txtView_05.setText("Speed : " + t_gps_speed + " km/hr");
										txtView_06.setText("Battery : " + t_battery + "%");
										txtView_07.setText("Mobile Time : " + df.format(now_dateime.getTime()));
										txtView_08.setText("Gps Time : " + t_gps_time);
										txtView_09.setText("Version : " + t_version);
										txtView_10.setText("DeviceID : " + t_device_id);
										txtView_11.setText("Brand : " + t_brand);
										txtView_12.setText("Delay : " + t_delay + " sec");
										txtView_13.setText("Move Status : "+ t_move_status );
									    txtView_14.setText("Move Text : "+ t_move_text );
										txtView_15.setText("Distance : " + t_distance + " km");
										txtView_16.setText("Direction : " + t_direction );
										txtView_17.setText("Satellite InSky : " + t_satellite_insky);
										txtView_18.setText("Satellite InFix : " + t_satellite_infix);
										// reset count running
										CountRunning = 0;

			  	                    } else {
										
			  	                    	txtView_01.setText("Latitude : " + t_latitude);
										txtView_02.setText("Longitude : " + t_longitude);
										txtView_03.setText("Status : " + t_status);
										txtView_04.setText("Mode : "+ t_gps_mode);
										txtView_05.setText("Speed : " + t_gps_speed + " km/hr");
										txtView_06.setText("Battery : " + t_battery + "%");
										txtView_07.setText("Mobile Time : " + df.format(now_dateime.getTime()));
										txtView_08.setText("Gps Time : " + t_gps_time);
										txtView_09.setText("Version : " + t_version);
										txtView_10.setText("DeviceID : " + t_device_id);
										txtView_11.setText("Brand : " + t_brand);
										txtView_12.setText("Delay : " + t_delay + " sec");
										txtView_13.setText("Move Status : "+ t_move_status );
									    txtView_14.setText("Move Text : "+ t_move_text );
										txtView_15.setText("Distance : " + t_distance + " km");
										txtView_16.setText("Direction : " + t_direction );
										txtView_17.setText("Satellite InSky : " + t_satellite_insky);
										txtView_18.setText("Satellite InFix : " + t_satellite_infix);
										// increase count running
										CountRunning += 1;
										
			  	                    }

									} catch (Exception ex) {
										// A failure in one refresh is only logged; the loop keeps
										// running and tries again a second later.
										ex.printStackTrace();
									} 
								}
							});
						}
					}
				} catch (InterruptedException ex) {
				}
			}

		};
		
		// Started after inialWidget has bound every view the refresh writes to.
		Timer_Running.start();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Same shutdown as the toolbar button; returning true afterwards consumes the back key
			// so the default handler does not also run.
			Timer_Running.interrupt();
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
  	    
    //inial widget
	private void inialWidget() {
		
		// Kept for onResume and onPause, which register and unregister this activity as the
		// orientation listener.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		ic_compass = (ImageView) findViewById(R.id.ic_compass);
		tvHeading = (TextView) findViewById(R.id.tvHeading);

		txtView_01 = (TextView) findViewById(R.id.txtView_01);
		txtView_02 = (TextView) findViewById(R.id.txtView_02);
		txtView_03 = (TextView) findViewById(R.id.txtView_03);		
		txtView_04 = (TextView) findViewById(R.id.txtView_04);
		txtView_05 = (TextView) findViewById(R.id.txtView_05);
		txtView_06 = (TextView) findViewById(R.id.txtView_06);
		txtView_07 = (TextView) findViewById(R.id.txtView_07);
		txtView_08 = (TextView) findViewById(R.id.txtView_08);		
		txtView_09 = (TextView) findViewById(R.id.txtView_09);
		txtView_10 = (TextView) findViewById(R.id.txtView_10);
		txtView_11 = (TextView) findViewById(R.id.txtView_11);
		txtView_12 = (TextView) findViewById(R.id.txtView_12);
		txtView_13 = (TextView) findViewById(R.id.txtView_13);
		txtView_14 = (TextView) findViewById(R.id.txtView_14);
		txtView_15 = (TextView) findViewById(R.id.txtView_15);
		txtView_16 = (TextView) findViewById(R.id.txtView_16);
		txtView_17 = (TextView) findViewById(R.id.txtView_17);
		txtView_18 = (TextView) findViewById(R.id.txtView_18);
		
	}
	
    ///check service (returns false when the tracking service is already running)
    private boolean isMyServiceNotRunning() {
    	
    	boolean Service_NotRunning = true;
    	
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service without stopping at a match; any entry whose class name
        // equals TrackingDetector makes the result false.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackingDetector.class.getName().equals(service.service.getClassName())) {
            	Service_NotRunning = false;
            }
        }
        return Service_NotRunning;
        
    }
    
    /**
     * Registered at SENSOR_DELAY_GAME; paired with onPause, the sensor is listened to only while
     * the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // for the system's orientation sensor registered listeners
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // to stop the listener and save battery
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen is left, the polling thread ends with it.
        Timer_Running.interrupt();
    }

	@Override
    public void onSensorChanged(SensorEvent event) {
        // get the angle around the z-axis rotated
        float degree = Math.round(event.values[0]);
        
        // values[0] of the orientation sensor is the azimuth, rounded to whole degrees, for
        // example 123.6 becomes 124.0 in the text.
        tvHeading.setText("Heading: " + Float.toString(degree) + " degrees");
        
     // create a rotation animation (reverse turn degree degrees)
        RotateAnimation ra = new RotateAnimation(
                currentDegree, 
                -degree,
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF,
                0.5f);

        // how long the animation will take place
        ra.setDuration(210);

        // keep the end state after the animation
        ra.setFillAfter(true);

        // Start the animation
        ic_compass.startAnimation(ra);
        // Stored negated so the next animation starts from this end angle; for example headings 90
        // then 100 animate from -90 to -100, pivoting on the image centre.
        currentDegree = -degree;

    }

    /**
     * Accuracy changes are ignored; only heading values are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
	
}
