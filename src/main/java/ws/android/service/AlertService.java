package ws.android.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import ws.android.emb13.R;
import ws.android.emb13.Visit;
import ws.android.helper.GlobalVar;

/**
 * Background reminder loop. Each pass reads the login row, the open check-in start point and the
 * latest tracking fix. It raises a notification when the fix is away from the check-in point or
 * shows movement. It also starts ResetService whenever that is not running. The loop runs on its
 * own thread, so its stopSelf reaches onDestroy, which ends it.
 */
public class AlertService extends Service {
	private static final String TAG = "MyService";
	ws.android.helper.DatabaseHelper databaseHelper;
	volatile Boolean isLooping = false;
	boolean Service_Reset = true;
	
	boolean check_visit = true;
	boolean check_speed = true;
	
	int counting = 0;
	
	int count_alert = 0;
	int move_status = 0;
	int satellite_infix = 0;
	double latitude_last = 0.0;
	double longitude_last = 0.0;
	double latitude_now = 0.0;
	double longitude_now = 0.0;
	double distance = 0.0;
	
	//user register data
	int user_id = 0;
	char login_now = 'X';
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		databaseHelper = new ws.android.helper.DatabaseHelper(this);
		Log.d(TAG, "Alert Service onCreate");
	}
	
	@Override
	 public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Both flags start false on every start command, so a reminder needs data read during this
		// run.
		check_visit = false;
		check_speed = false;
		
		isLooping = true;
		// The loop runs on thread_counting itself, which onDestroy interrupts; a start while it
		// runs starts no second loop.
		if (thread_counting.getState() == Thread.State.NEW) {
			thread_counting.start();
		}
		Log.d(TAG, "Alert Service onStart");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		isLooping = false;
		thread_counting.interrupt();
		this.stopSelf();
		Log.d(TAG, "Alert Service onDestroy");
	}
	
	Thread thread_counting = new Thread()  {
        @Override
        public void run() {
	    			if(isLooping){
	    				// Each pass begins with a sleep of about 1 s, so the counters below count
	    				// roughly seconds and a pass that throws still waits. Any exception abandons
	    				// the rest of the pass, and the loop goes on while isLooping is true.
	    				while(isLooping) {
	    					try {	    						
	    						Thread.sleep(1000);
	    						String SQLCmd1 = "SELECT user_id, login_now FROM t_user_register WHERE sort = 1";
							    Cursor c1 = databaseHelper.selectDB(SQLCmd1);
							    try {
							    if (c1 != null && c1.moveToFirst()){							       
							        user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
							        login_now = c1.getString(c1.getColumnIndex("login_now")).trim().charAt(0);
							    	
							    }
							    } finally { c1.close(); }
	    						
							    count_alert++;
							    
							    // 'Y' runs the checks and 'N' stops the service. Any other value,
							    // such as the initial 'X', does neither.
							    if (login_now == 'Y') {
							    	//get data checkin
							    	String SQLCmd2 = "SELECT start_latitude_real, start_longitude_real FROM t_visit_checkin WHERE (end_flag_send = '') and (user_id = "+user_id+") ORDER BY sort limit 1";
								    // An empty end_flag_send marks a check-in still open, and only
								    // the one with the lowest sort is used. When none is open both
								    // flags clear, so the old start point is not used.
								    Cursor c2 = databaseHelper.selectDB(SQLCmd2);
								    try {
								    if(c2 != null){
								    	if (c2.moveToFirst()){							       
								    		check_visit = true;
								    		latitude_last = Double.parseDouble(c2.getString(c2.getColumnIndex("start_latitude_real")).trim());
							    			longitude_last = Double.parseDouble(c2.getString(c2.getColumnIndex("start_longitude_real")).trim());
								    	}else{
								    		//no open checkin
								    		check_visit = false;
								    		check_speed = false;
								    	}
								    }
								    } finally { c2.close(); }
								    
								    //get data now
								    String SQLCmd3 = "SELECT latitude, longitude, move_status, satellite_infix FROM t_now_tracking WHERE sort = 1";
								    Cursor c3 = databaseHelper.selectDB(SQLCmd3);
								    try {
								    if (c3 != null && c3.moveToFirst()){							     	    
								    	latitude_now = Double.parseDouble(c3.getString(c3.getColumnIndex("latitude")).trim());
								    	longitude_now = Double.parseDouble(c3.getString(c3.getColumnIndex("longitude")).trim());
								    	move_status = Integer.valueOf(c3.getString(c3.getColumnIndex("move_status")).trim());
								    	satellite_infix = Integer.valueOf(c3.getString(c3.getColumnIndex("satellite_infix")).trim());
								    	
								    	// check_speed is set only here and cleared only when no
								    	// check-in is open. Once a fix with move_status 30 and at
								    	// least 3 satellites is seen, it stays set for the rest of
								    	// that check-in.
								    	if(move_status == 30 && satellite_infix >= 3){
								    		check_speed = true;
								    	}
								    }
								    } finally { c3.close(); }
								    
								    //condition
								    if (check_visit){
								    	//check radius different 
								    	distance = GlobalVar.distance(latitude_now, longitude_now, latitude_last, longitude_last, 'K');
								    	if(distance > 3){
								    		// count_alert grows every pass and resets only when a
								    		// notification fires, so reminders come at least 60
								    		// passes (about a minute) apart. After a long quiet
								    		// spell the first one fires at once.
								    		if(count_alert >= 60){
								    			count_alert = 0;
								    			//Alert GPS location out of range
								    			showNotification();
								    		}
								    	}else{
								    		if (check_speed){
								    			if(count_alert >= 60){
									    			count_alert = 0;
									    			//Alert GPS speed inrange
								    				showNotification();
									    		}
								    		}
								    	}
								    }
							    } else if (login_now == 'N') {
							    	stopSelf();
							    } 							    							    
	    						
	    						counting++;
	    						// After 450 passes (about 7.5 minutes) the service stops itself and
	    						// onDestroy ends the loop. ResetService starts it again while the login flag is 'Y'.
	    						if (counting >= 450){
	    							stopSelf();
	    						}else{
	    							// The result reads inversely: true means ResetService was not
	    							// found running.
	    							Service_Reset = isMyServiceNotRunning_ResetService();
		    						if (Service_Reset){
		    							Intent intent = new Intent(getBaseContext(), ResetService.class);
		    				        	getBaseContext().startService(intent);	
		    						}
	    						}
	    					} catch (Exception e) {}
	    				}
	    			}
        }
	};
	
	private void showNotification() {
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		int icon = R.drawable.ic_launcher;        		
		CharSequence tickerText = "กรุณากดเลิกเข้าพบลูกค้า";              		
		long when = System.currentTimeMillis();         		
		Notification notification = new Notification(icon, tickerText, when);
		
		// Custom sound taken from the app's raw resource notify.
		notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify);
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Context context = getApplicationContext();      
		CharSequence contentTitle = "ระบบแจ้งเตือนอัตโนมัติ";  
		CharSequence contentText = "คุณยังไม่ได้ทำการกดเลิกเข้าพบลูกค้า";      		
		Intent notificationIntent = new Intent(this, Visit.class);
		// Tapping opens Visit, and FLAG_AUTO_CANCEL then removes the notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// Fixed id 0, so each reminder replaces the previous one instead of stacking.
		mNotificationManager.notify(0, notification); 
	}
	
	//returns true when ResetService is NOT running
	private boolean isMyServiceNotRunning_ResetService() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    boolean Service_NotRunning = true;
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (ResetService.class.getName().equals(service.service.getClassName())) {
	        	Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
}
