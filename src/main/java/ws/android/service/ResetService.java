package ws.android.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Supervisor loop. While logged in it starts TrackingDetector when the last tracking time is old
 * enough, and starts SendDataJSON and AlertService whenever they are not running. The loop runs on
 * its own thread; it calls stopSelf on logout or after 900 passes, and onDestroy then ends it.
 */
public class ResetService extends Service {
	private static final String TAG = "MyService";
	ws.android.helper.DatabaseHelper databaseHelper;
	volatile Boolean isLooping = false;
	boolean Service_Tracking = true;
	boolean Service_SendData = true;
	boolean Service_AlertService = true;
	
	//variable time 
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	int delay_tracking = 0;
	
//user register data
	char login_now = 'X';
	
	int counting = 0;
	
	String last_tracking = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		databaseHelper = new ws.android.helper.DatabaseHelper(this);
		Log.d(TAG, "Reset Service onCreate");
	}
	
	@Override
	 public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isLooping = true;
		// The loop runs on thread_counting itself, which onDestroy interrupts; a start while it
		// runs starts no second loop.
		if (thread_counting.getState() == Thread.State.NEW) {
			thread_counting.start();
		}
		Log.d(TAG, "Reset Service onStart");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		isLooping = false;
		thread_counting.interrupt();
		this.stopSelf();
		Log.d(TAG, "Reset Service onDestroy");
	}
	
	Thread thread_counting = new Thread()  {
        @Override
        public void run() {
	    			if(isLooping){
	    				while(isLooping) {
	    					try {	
	    						// Each pass begins with its pause, so a pass that throws still waits.
	    						Thread.sleep(1000);
	    						//Get Setting form Database
	    						String SQLCmd1 = "SELECT delay_tracking FROM t_data_setting WHERE sort = 1";
							    Cursor c1 = databaseHelper.selectDB(SQLCmd1);
							    try {
							    if (c1 != null){
							    	if (c1.moveToFirst()){
							    		// delay_tracking is in milliseconds. 30000 is used only
							    		// when the settings row is missing.
							    		delay_tracking = Integer.parseInt(c1.getString(c1.getColumnIndex("delay_tracking")).trim());
							    	}else{
							    		delay_tracking = 30000;
							    	}
							    } 
							    } finally { c1.close(); }
							    
							    //Get login status from Database
							    String SQLCmd2 = "SELECT login_now FROM t_user_register WHERE sort = 1";
							    Cursor c2 = databaseHelper.selectDB(SQLCmd2);
							    try {
							    // The initial 'X' means neither the start nor the stop branch
							    // below runs until a login row is read.
							    if (c2 != null && c2.moveToFirst()){							       
							    	login_now = c2.getString(c2.getColumnIndex("login_now")).trim().charAt(0);
							    }
							    } finally { c2.close(); }
							    
							    //Get last tracking from Database
							    String SQLCmd3 = "SELECT last_tracking FROM t_data_setting WHERE sort=1";
							    Cursor c3 = databaseHelper.selectDB(SQLCmd3);
							    if (c3 != null && c3.moveToFirst()){							      
							    	// A null or unreadable last_tracking makes this write the
							    	// current time back instead. The field keeps its previous
							    	// value, so the parse below may abandon this pass, and the
							    	// stored time is used on a later pass.
							    	try{
							    		last_tracking = c3.getString(c3.getColumnIndex("last_tracking")).trim();							      
							    	}catch(Exception e){
							    		Date check_now_time = new Date();
									    ContentValues updateDetailValues = new ContentValues();														
										updateDetailValues.put("last_tracking", String.valueOf(df.format(check_now_time)));
										databaseHelper.updateDB("t_data_setting", updateDetailValues, "sort=1" ,null);
							    	}
							    }
							    c3.close();
							    
							    //checking time last tracking now
							    Date check_last_time = df.parse(last_tracking);
							    Date check_now_time = new Date();
							    long last_diffSec = (check_now_time.getTime() - check_last_time.getTime()) / 1000;  
							    //compare        
							    int delay = delay_tracking/1000;
							    if (last_diffSec >= (delay - 15)){
							    	if (login_now == 'Y') {
									    Service_Tracking = isMyServiceNotRunning_Tracking();
									    if (Service_Tracking){
									    	Intent intent = new Intent(getBaseContext(), TrackingDetector.class);
									        getBaseContext().startService(intent);	
									    }
							    	}
							    }
							    
	    						
	    						counting++;	    						
	    						
							    // Only 'Y' keeps the other services running, and 'N' stops this
							    // one.
							    if (login_now == 'Y') {
									Service_SendData = isMyServiceNotRunning_SendData();
									if (Service_SendData){
										Intent intent = new Intent(getBaseContext(), SendDataJSON.class);
							        	getBaseContext().startService(intent);
									}
									
									Service_AlertService = isMyServiceNotRunning_AlertService();
									if (Service_AlertService){
			    						Intent intent = new Intent(getBaseContext(), AlertService.class);
			    			        	getBaseContext().startService(intent);	
			    					}
							    } else if (login_now == 'N') {
							    	stopSelf();
							    } 	
	    						
	    						// 900 passes of at least 1 s each is about 15 minutes; onDestroy
	    						// then ends the loop. AlertService starts this service again while it runs.
	    						if (counting >= 900){
	    							stopSelf();
	    						}
	    					} catch (Exception e) {}
	    				}
	    			}
        }
	};
	
	//returns true when TrackingDetector is NOT running
	private boolean isMyServiceNotRunning_Tracking() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    boolean Service_NotRunning = true;
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TrackingDetector.class.getName().equals(service.service.getClassName())) {
	        	Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
	
	//returns true when SendDataJSON is NOT running
	private boolean isMyServiceNotRunning_SendData() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    boolean Service_NotRunning = true;
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (SendDataJSON.class.getName().equals(service.service.getClassName())) {
	        	Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
	
	//returns true when AlertService is NOT running
	private boolean isMyServiceNotRunning_AlertService() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    boolean Service_NotRunning = true;
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (AlertService.class.getName().equals(service.service.getClassName())) {
	        	Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
}
