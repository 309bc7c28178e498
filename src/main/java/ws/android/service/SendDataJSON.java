/*
 * Runs as a started Android service that uploads locally stored position, tracking, visit and
 * worktime records, and their images, to web services. onStart loads the user id, reopens a static
 * send flag for every record kind and starts one background thread. Every ten seconds that thread
 * reads the login and reminder settings from SQLite. While the user is logged in, it posts a check
 * to the main-thread handler that executes one AsyncTask for each kind whose flag is open and
 * whose connection check passes. The tracking, visit and worktime tasks pick the first unsent row
 * in their table's order, park its sort in t_data_setting, send it, and mark it once the reply
 * allows. The loop stops the service after 60 logged-in passes or when login_now reads 'N';
 * otherwise it starts ResetService whenever that service is not running.
 */
package ws.android.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;

public class SendDataJSON extends Service{ 
		
		/**
		 * Tag for the lifecycle log lines only; the upload tasks log their requests under their
		 * own per-kind tags.
		 */
		private static final String TAG = "MyService";
		//----------Data Setting----------
		DatabaseHelper databaseHelper;
		/**
		 * Read by the loop thread at the top of each pass; onStart sets it and onDestroy clears
		 * it.
		 */
		volatile Boolean isLooping = false;
		//----------Internet Check----------
		ConnectionDetector cd;
		//----------Check Service----------
		boolean Service_Reset = true; 
		//----------Loop----------
		private Handler handler = new Handler();
		/**
		 * Counts only passes on which login_now was 'Y'. At 60 such passes of about ten seconds
		 * each, roughly ten minutes, the loop calls stopSelf. onStart does not reset it, so within
		 * one service instance the count runs on across repeated starts.
		 */
		int RunCounter = 0;
		//----------Send Status----------
		private static Boolean SendPointNow = false;
		/**
		 * Like SendPointNow above, each static flag gates one kind of upload: true means the loop
		 * may start that kind on its next pass. Being static, the flags are shared by every
		 * instance of this service in the process. onStart sets all of them true, and each task
		 * clears only its own.
		 */
		private static Boolean SendTracking = false;
		private static Boolean SendErrorTracking = false;
		private static Boolean SendVisitStart = false;
		private static Boolean SendVisitEnd = false;
		private static Boolean SendImgVisitStart = false;
		private static Boolean SendImgVisitEnd = false;
		private static Boolean SendWorktimeStart = false;
		private static Boolean SendWorktimeEnd = false;
		private static Boolean SendImgWorktimeStart = false;
		private static Boolean SendImgWorktimeEnd = false;
		//----------Main----------
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /**
         * The upload tasks build every send_time by joining these four formats as year, dash,
         * month, dash, day, a space, then hours:minutes:seconds. This gives the same text as df's
         * pattern. Each format uses the device's default locale and time zone.
         */
        DateFormat df_y = new SimpleDateFormat("yyyy");
        DateFormat df_m = new SimpleDateFormat("MM");
        DateFormat df_d = new SimpleDateFormat("dd");
        DateFormat df_t = new SimpleDateFormat("HH:mm:ss");
        /**
         * First character of t_user_register.login_now from the latest pass. The starting 'X' is
         * neither 'Y' nor 'N', so until a row is read the loop neither posts uploads nor stops the
         * service.
         */
        char login_now = 'X';
        /**
         * Result of the most recent connectivity check. It is overwritten before each kind is
         * started, so one kind's check never decides another's.
         */
        Boolean isInternetPresent = false;
        //t_data_setting
        String send_remind = "X";
        //t_now_tracking
        String p_latitude = null;
		/**
		 * The p_ fields hold the t_now_tracking row with sort 1 as last read by Send_Position_Now.
		 * When a read fails, a field keeps its earlier value, or null, and a null is concatenated
		 * into the request as the text null between quotes.
		 */
		String p_longitude = null;
		String p_gps_status = null;
		String p_gps_mode = null;
		String p_speed = null;
		String p_battery = null;
		String p_version = null;
		String p_device_id = null;
		String p_brand = null;
		String p_gps_time = null;
		String p_mobile_time = null;
		String p_delay = null;
		String p_move_status = null;
		String p_move_text = null;
		String p_distance = null;
		String p_direction = null;
		String p_satellite_insky = null;
		String p_satellite_infix = null;
		//t_move_tracking
		String t_latitude = null;
		/**
		 * Values of the t_move_tracking row most recently picked by Send_Tracking. They are
		 * written in doInBackground and read by the same run when it builds the request map.
		 */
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
		String t_delay = null;
		String t_move_status = null;
		String t_move_text = null;
		String t_distance = null;
		String t_mileage = null;
		String t_direction = null;
		String t_satellite_insky = null;
		String t_satellite_infix = null;
		//t_error_tracking
		String e_latitude = null;
		/**
		 * Values of the t_error_tracking row most recently picked by Send_Error_Tracking, filled
		 * and read the same way as the t_ fields.
		 */
		String e_longitude = null;
		String e_gps_status = null;
		String e_gps_mode = null;
		String e_speed = null;
		String e_battery = null;
		String e_version = null;
		String e_device_id = null;
		String e_brand = null;
		String e_gps_time = null;
		String e_mobile_time = null;
		String e_delay = null;
		String e_move_status = null;
		String e_move_text = null;
		String e_distance = null;
		String e_mileage = null;
		String e_direction = null;
		String e_satellite_insky = null;
		String e_satellite_infix = null;
		//t_visit_checkin
		String v_latitude = null;
		/**
		 * Shared by four tasks: Send_Visit_Start and Send_Visit_End fill the text fields from
		 * either the start_ or the end_ columns of t_visit_checkin, and the two visit image tasks
		 * fill the name, path and flag fields. execute() queues every task on AsyncTask's default
		 * serial executor, so one doInBackground ends before the next begins. Each task therefore
		 * builds its request from the row it has just read.
		 */
		String v_longitude = null;
		String v_location_name = null;
		String v_branch_name = null;
		String v_contacts = null;
		String v_phone_number = null;
		String v_email = null;
		String v_detail = null;
		String v_battery = null;
		String v_version = null;
		String v_device_id = null;
		String v_brand = null;
		String v_gps_mode = null;
		String v_gps_status = null;
		String v_gps_time = null;
		String v_mobile_time = null;
		String v_mileage = null;
		String v_latitude_real = null;
		String v_longitude_real = null;
		String v_name_img1 = null;
		String v_path_img1 = null;
		String v_flag_img1 = null;
		String v_name_img2 = null;
		String v_path_img2 = null;
		String v_flag_img2 = null;
		String v_name_img3 = null;
		String v_path_img3 = null;
		String v_flag_img3 = null;
		/**
		 * Filled only by Send_Visit_End, from the row's start_mobile_time column, and sent under
		 * the key 'time'.
		 */
		String v_send_end_time = null;
		//t_worktime
		String w_work_date = null;
		/**
		 * The w_start_ fields are filled by Send_Worktime_Start and Send_Image_Worktime_Start, and
		 * the w_end_ fields by the two end tasks. w_work_date is written by both text tasks, each
		 * from the row it picked.
		 */
		String w_start_time = null;
		String w_start_mileage = null;
		String w_start_detail = null;
		String w_start_latitude = null;
		String w_start_longitude = null;
		String w_start_battery = null;
		String w_start_version = null;
		String w_start_device_id = null;
		String w_start_brand = null;
		String w_start_gps_mode = null;
		String w_start_gps_status = null;
		String w_start_gps_time = null;
		String w_start_mobile_time = null;
		String w_start_name_img1 = null;
		String w_start_path_img1 = null;
		String w_start_flag_img1 = null;
		String w_start_name_img2 = null;
		String w_start_path_img2 = null;
		String w_start_flag_img2 = null;
		String w_start_name_img3 = null;
		String w_start_path_img3 = null;
		String w_start_flag_img3 = null;
		/**
		 * End-half counterparts of the fields above, read from the end_ columns of the same
		 * t_worktime rows.
		 */
		String w_end_time = null;
		String w_end_mileage = null;
		String w_end_detail = null;
		String w_end_latitude = null;
		String w_end_longitude = null;
		String w_end_battery = null;
		String w_end_version = null;
		String w_end_device_id = null;
		String w_end_brand = null;
		String w_end_gps_mode = null;
		String w_end_gps_status = null;
		String w_end_gps_time = null;
		String w_end_mobile_time = null;
		String w_end_name_img1 = null;
		String w_end_path_img1 = null;
		String w_end_flag_img1 = null;
		String w_end_name_img2 = null;
		String w_end_path_img2 = null;
		String w_end_flag_img2 = null;
		String w_end_name_img3 = null;
		String w_end_path_img3 = null;
		String w_end_flag_img3 = null;
	
		//----------Send Data----------
		//t_now_tracking-------------------------------------------------------------------------------------------------
		private Send_Position_Now mTask_Position_Now;
		//t_move_tracking-------------------------------------------------------------------------------------------------
		private Send_Tracking mTask_Tracking;
		//t_error_tracking-------------------------------------------------------------------------------------------------
		private Send_Error_Tracking mTask_Error_Tracking;
		//t_visit_checkin-------------------------------------------------------------------------------------------------
		private Send_Visit_Start mTask_Visit_Start;
		/**
		 * Each field holds the most recent task of its kind started by the loop. A new instance is
		 * created for every start because an AsyncTask can be executed only once; a second execute
		 * on the same object throws IllegalStateException.
		 */
		private Send_Visit_End mTask_Visit_End;
		private Send_Image_Visit_Start mTask_Image_Visit_Start;
		private Send_Image_Visit_End mTask_Image_Visit_End;
		//t_worktime-------------------------------------------------------------------------------------------------
		private Send_Worktime_Start mTask_Worktime_Start;
		/**
		 * Worktime counterparts of the visit task fields, replaced with a fresh task on every
		 * start in the same way.
		 */
		private Send_Worktime_End mTask_Worktime_End;
		private Send_Image_Worktime_Start mTask_Image_Worktime_Start;
		private Send_Image_Worktime_End mTask_Image_Worktime_End;
		
		
	
	/**
	 * Returning null means no client can bind. The service works only through startService, and
	 * with no bindings a stopSelf call is enough to bring onDestroy.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
	      return null;
	}
	 
	/**
	 * Creates the one database helper shared by the loop thread and every task. onCreate runs
	 * before the first onStart, so the helper exists by the time onStart queries it.
	 */
	@Override
	public void onCreate() {
	     super.onCreate();
	     databaseHelper = new DatabaseHelper(this);
	     Log.d(TAG, "Send Data onCreate");
	}
	 
	/**
	 * Runs on every startService call. Each call reloads the user id, reopens all send flags and
	 * starts the loop thread unless it already runs, so repeated starts add no loops.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		//----------SQLite----------
		try{
    		// The user id is read here so that the first tasks of a new start already query the
    		// registered user's rows; each task reads it again before its own query.
    		String SQLCmd = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        Cursor c = databaseHelper.selectDB(SQLCmd);
	        if (c != null) {
	        	if (c.moveToFirst()){
	        		// The value is trimmed and then parsed, so " 17 " gives 17. Text that is not a
	        		// whole number throws, and the empty catch below then keeps whatever
	        		// GlobalVar.user_id held before.
	        		GlobalVar.user_id = Integer.parseInt(c.getString(c.getColumnIndex("user_id")).trim());
	        	}else{
	        		// With no registered row the id becomes 0. Every task's query then looks only
	        		// for rows stored under user id 0.
	        		GlobalVar.user_id = 0;
	        	}
	        }
	        c.close();
    	}catch(Exception e){}
		// All send flags are forced open here, so a flag left false by a task that never reached
		// onPostExecute cannot keep its kind blocked after a restart. The loop body then runs on
		// the `thread` field itself, which onDestroy interrupts.
		isLooping = true;
		//----------Boolean----------
		SendPointNow = true;
		SendTracking = true;
		SendErrorTracking = true;
		SendVisitStart = true;
		SendVisitEnd = true;
		SendImgVisitStart = true;
		SendImgVisitEnd = true;
		SendWorktimeStart = true;
		SendWorktimeEnd = true;
		SendImgWorktimeStart = true;
		SendImgWorktimeEnd = true;
		//---------Loop----------
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		}
		Log.d(TAG, "Send Data onStart");
	}
	    
	@Override
	public void onDestroy() {
	    super.onDestroy();
		// The flag is cleared before the interrupt so the loop exits at its next check wherever
		// the interrupt lands. An interrupted sleep throws, the catch inside the loop absorbs it,
		// and the while test then ends the thread.
		isLooping = false;
	    thread.interrupt();
		this.stopSelf();
	    Log.d(TAG, "Send Data onDestroy");
	}
	    
	// Returns true when ResetService is not running
	private boolean isMyServiceNotRunning_ResetService() {
        // The result starts as true and turns false when any running service's class name equals
        // ResetService's fully qualified name. The scan does not stop early, and several matches
        // give the same result.
        boolean Service_NotRunning = true;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE is only the upper bound on how many entries the system may return;
        // every running service it reports is examined.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ResetService.class.getName().equals(service.service.getClassName())) {
            	Service_NotRunning = false;
            }
        }
        return Service_NotRunning;
    }
	
	/**
	 * The JSON of one record: each key and value of the map without the single quotes the tasks
	 * wrap it in, quoted and escaped by JSONObject, so text with "=", '"' or "'" arrives as typed.
	 */
	static String payload(HashMap<String,String> map) {
		// Example: the entry 'detail' -> 'a=b' loses its outer quotes to become detail -> a=b, and
		// the result is [{"detail":"a=b"}]. Every key and value must be at least two characters
		// long, the quotes themselves. A field that was null was already turned by the caller into
		// the text 'null', so it arrives as the string "null".
		HashMap<String,String> plain = new HashMap<String, String>();
		for (String key : map.keySet()) {
			String value = map.get(key);
			plain.put(key.substring(1, key.length() - 1), value.substring(1, value.length() - 1));
		}
		// JSONObject copies the map in HashMap iteration order. The keys in the output therefore
		// do not follow the order in which the tasks put them.
		return new JSONArray().put(new JSONObject(plain)).toString();
	}
	
	/**
	 * Loop body. Each pass waits ten seconds (first, so a pass that throws still waits), reads
	 * login_now and send_remind, then, when login_now is 'Y', posts one runnable that decides
	 * which uploads to start. The handler was created while the service was constructed, so its
	 * runnables run on the service's main thread.
	 */
	Thread thread = new Thread(){
		
        public void run(){ 
        	// If onDestroy cleared the flag before the thread first ran, the loop body is skipped
        	// and the thread ends at once.
        	if(isLooping){
	            while(isLooping) {
	            	// A fresh ConnectionDetector is made on every pass and stored in the field
	            	// that the posted runnable reads later on the main thread.
	            	cd = new ConnectionDetector(getApplicationContext());
		            try {
		            	//----------Wait----------
		            	Thread.sleep(10000);
		            	//----------t_user_register----------
		            	String SQLCmd1 = "SELECT login_now FROM t_user_register WHERE sort = 1";
		    			Cursor c1 = databaseHelper.selectDB(SQLCmd1);
		    			try {
		    			if (c1 != null && c1.moveToFirst()){
		    				// Only the first character of the trimmed value counts, so "Yes" reads
		    				// as 'Y'. When no row is found, login_now keeps its value from the
		    				// previous pass.
		    				login_now = c1.getString(c1.getColumnIndex("login_now")).trim().charAt(0);
				        }
		    			} finally { c1.close(); }
		    			//----------t_data_setting----------
		    			String SQLCmd2 = "SELECT send_remind FROM t_data_setting WHERE sort = 1";
				        Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				        if (c2 != null && c2.moveToFirst()){
				        	try{
				        		// send_remind controls only the current-position upload, and only
				        		// the exact text "Y" enables it.
				        		send_remind = c2.getString(c2.getColumnIndex("send_remind")).trim();
				        	}catch(Exception e){
				        		// If reading or trimming the value throws, for instance on a NULL
				        		// column, the row is rewritten to "N" and the field follows. Later
				        		// passes then read a usable value and skip the position upload.
				        		ContentValues insertDetailValues = new ContentValues();
	    	        	    	insertDetailValues.put("send_remind","N");
	    	        	    	databaseHelper.updateDB("t_data_setting", insertDetailValues, "sort=1", null);
	    	        	    	send_remind = "N";
				        	}
				        }
				        c2.close();
		            	//----------Login Now----------
		            	if(login_now == 'Y'){
		            		//----------Loop----------
				            handler.post(new Runnable(){                    
				                // This runs on the handler's thread, where every AsyncTask is
				                // executed. A kind is started only if its static Send flag is
				                // true. Each task clears its flag when it is queued (onPreExecute)
				                // and sets it again in onPostExecute whatever the outcome, so a
				                // kind is skipped on any pass where its previous task is
				                // unfinished. The connectivity check is repeated for each kind,
				                // and each execute is posted as its own message rather than run
				                // inline.
				                public void run() {
				                	//----------t_now_tracking-------------------------------------------------------------------------------------------------
				                	if(send_remind.equals("Y")){
				                		// The position upload is the only kind gated by
				                		// send_remind as well as by its own flag. The order of the
				                		// checks here sets only the order in which the executes
				                		// are posted.
				                		if(SendPointNow == true){
					                		isInternetPresent = cd.isConnectingToInternet();
					    	    			if(isInternetPresent){
					    	    				handler.post(new Runnable(){                    
						                            public void run() {
						                            	// The task is executed with no parameters; it reads
						                            	// its row and builds its request itself.
						                            	mTask_Position_Now = (Send_Position_Now) new Send_Position_Now().execute();
						                            }
						                        }); 
					    	    			}//isInternetPresent
					                	}//SendPointNow
				                	}//send_remind
				            		
				                	//----------t_move_tracking-------------------------------------------------------------------------------------------------
				                	if(SendTracking == true){
				                		// Tracking and error tracking have no reminder gate. They
				                		// start whenever their flags are open and a connection is
				                		// reported.
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Tracking = (Send_Tracking) new Send_Tracking().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendTracking
				            		
				                	//----------t_error_tracking-------------------------------------------------------------------------------------------------
				                	if(SendErrorTracking == true){
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Error_Tracking = (Send_Error_Tracking) new Send_Error_Tracking().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendErrorTracking
				                	
				                	//----------t_visit_checkin-------------------------------------------------------------------------------------------------
				                	//----------Start----------
				                	if(SendVisitStart == true){
				                		// Visit start and end are gated separately. Send_Visit_End
				                		// selects only rows whose start is already marked sent, so
				                		// a visit's end record never goes out before its start.
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Visit_Start = (Send_Visit_Start) new Send_Visit_Start().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendVisitStart
				            		//----------End----------
				                	if(SendVisitEnd == true){
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Visit_End = (Send_Visit_End) new Send_Visit_End().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendVisitEnd
				                	
				                	//----------t_visit_checkin images-------------------------------------------------------------------------------------------------
				                	//----------Start----------
				                	if(SendImgVisitStart == true){
				                		// Image kinds are independent of the text kinds for the
				                		// same row. A row's pictures may be uploaded before or
				                		// after its text record.
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Image_Visit_Start = (Send_Image_Visit_Start) new Send_Image_Visit_Start().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendImgVisitStart
				            		//----------End----------
				                	if(SendImgVisitEnd == true){
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Image_Visit_End = (Send_Image_Visit_End) new Send_Image_Visit_End().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendImgVisitEnd
				            		
				                	//----------t_worktime-------------------------------------------------------------------------------------------------
				                	//----------Start----------
				                	if(SendWorktimeStart == true){
				                		// Unlike the visit pair, the two worktime kinds are fully
				                		// independent. Send_Worktime_End does not check whether
				                		// the start of the same row was sent.
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Worktime_Start = (Send_Worktime_Start) new Send_Worktime_Start().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendWorktimeStart
				            		//----------End----------
				                	if(SendWorktimeEnd == true){
				                		isInternetPresent = cd.isConnectingToInternet();
				    	    			if(isInternetPresent){
				    	    				handler.post(new Runnable(){                    
					                            public void run() {
					                            	mTask_Worktime_End = (Send_Worktime_End) new Send_Worktime_End().execute();
					                            }
					                        }); 
				    	    			}//isInternetPresent
				                	}//SendWorktimeEnd
				                	
				                	//----------t_worktime images-------------------------------------------------------------------------------------------------
				                	//----------Start----------
			                		if(SendImgWorktimeStart == true){
			                			// Worktime image kinds follow the same per-slot scheme as
			                			// the visit image kinds, on t_worktime rows.
			                			isInternetPresent = cd.isConnectingToInternet();
			    	    				if(isInternetPresent){
			    	    					handler.post(new Runnable(){                    
				                                public void run() {
				                                	mTask_Image_Worktime_Start = (Send_Image_Worktime_Start) new Send_Image_Worktime_Start().execute();
				                                }
			                            	}); 
			    	    				}//isInternetPresent
			                		}//SendImgWorktimeStart
				                	//----------End----------
				                	if(SendImgWorktimeEnd == true){
				                		isInternetPresent = cd.isConnectingToInternet();
			    	    				if(isInternetPresent){
			    	    					handler.post(new Runnable(){                    
				                                public void run() {
				                                	mTask_Image_Worktime_End = (Send_Image_Worktime_End) new Send_Image_Worktime_End().execute();
				                                }
			                            	}); 
			    	    				}//isInternetPresent
				                	}//SendImgWorktimeEnd
	
				                }
				            });
				            //----------Check Service----------
				            RunCounter++;
				            // 60 logged-in passes of at least ten seconds each make about ten
				            // minutes. stopSelf brings onDestroy, which clears isLooping and ends
				            // this loop.
				            if(RunCounter >= 60){ //10 min
				            	stopSelf();
				            }else{
				            	// On every other logged-in pass the loop makes sure ResetService
				            	// is running, and starts it only when the scan finds no instance.
				            	Service_Reset = isMyServiceNotRunning_ResetService();
				        		if (Service_Reset == true){
				        			Intent intent = new Intent(getBaseContext(), ResetService.class);
				        		    getBaseContext().startService(intent);
				        		}
				            }
		            	}else{
		            		// 'N' stops the service. Any other character, such as the starting
		            		// 'X', keeps the loop polling without uploading.
		            		if(login_now == 'N'){
			            		stopSelf();
			            	}
		            	}
		            }catch(Exception e){ }
	            }//while
            }//if
        }//public void run()
    };//thread
	 
	//---Send Position Now---------------------------------------------------------------------------------------------------------------------------------------------------
	//t_now_tracking
	class Send_Position_Now extends AsyncTask<String, String, String> {
		
		/**
		 * Holds the last Return_Values read from the reply. It is "FAIL" when the reply is empty
		 * or unreadable, and stays "0" if the request throws before any reply is read.
		 */
		String temp = "0";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared when the task is queued, so the loop starts no second position upload until
            // onPostExecute reopens the flag.
            SendPointNow = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
			//----------t_now_tracking----------
				String SQLCmd = "SELECT * FROM t_now_tracking WHERE sort = 1";
				// The fixed row with sort 1 is read on every run. No row is marked sent
				// afterwards, so the same row is read again on the next run.
				Cursor c = databaseHelper.selectDB(SQLCmd);
				if (c != null && c.moveToFirst()){
					p_latitude = c.getString(c.getColumnIndex("latitude")).trim();
					p_longitude = c.getString(c.getColumnIndex("longitude")).trim();
					p_gps_status = c.getString(c.getColumnIndex("gps_status")).trim();
					p_gps_mode = c.getString(c.getColumnIndex("gps_mode")).trim();
					p_speed = c.getString(c.getColumnIndex("speed")).trim();
					p_battery = c.getString(c.getColumnIndex("battery")).trim();
					p_version = c.getString(c.getColumnIndex("version")).trim();
					p_device_id = c.getString(c.getColumnIndex("device_id")).trim();
					p_brand = c.getString(c.getColumnIndex("brand")).trim();
					p_gps_time = c.getString(c.getColumnIndex("gps_time")).trim();
					p_mobile_time = c.getString(c.getColumnIndex("mobile_time")).trim();
					p_delay = c.getString(c.getColumnIndex("delay")).trim();
					p_move_status = c.getString(c.getColumnIndex("move_status")).trim();
					p_move_text = c.getString(c.getColumnIndex("move_text")).trim();
					p_distance = c.getString(c.getColumnIndex("distance")).trim();
					p_direction = c.getString(c.getColumnIndex("direction")).trim();
					p_satellite_insky = c.getString(c.getColumnIndex("satellite_insky")).trim();
					p_satellite_infix = c.getString(c.getColumnIndex("satellite_infix")).trim();
				}
				c.close();
			}catch(Exception e){}
        	
        	try{
        		// A single Date gives all four formatted parts, so the year, month, day and time
        		// in send_time describe the same instant.
        		Date now_dateime = new Date();
        		
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("'user_id'", "'" + GlobalVar.user_id  + "'");
				map.put("'latitude'", "'" + p_latitude	 + "'");
				map.put("'longitude'", "'" + p_longitude  + "'");
				map.put("'gps_status'", "'" + p_gps_status + "'");
				map.put("'gps_mode'", "'" + p_gps_mode + "'");
				map.put("'speed'", "'" + p_speed + "'");
				map.put("'battery'", "'" + p_battery  + "'");
				map.put("'version'", "'" + p_version + "'");
				map.put("'device_id'", "'" + p_device_id + "'");
				map.put("'brand'", "'" + p_brand + "'");
				map.put("'gps_time'", "'" + p_gps_time + "'");
				map.put("'mobile_time'", "'" + p_mobile_time + "'");
				// send_time is the moment this request is built, not the time the position was
				// recorded; that time travels separately as mobile_time and gps_time.
				map.put("'send_time'", "'" + df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'");
				map.put("'delay'", "'" + p_delay + "'");
				map.put("'move_status'", "'" + p_move_status + "'");
				map.put("'move_text'", "'" + p_move_text + "'");
				map.put("'distance'", "'" + p_distance + "'");
				map.put("'direction'", "'" + p_direction + "'");
				map.put("'satellite_insky'", "'" + p_satellite_insky + "'");
				map.put("'satellite_infix'", "'" + p_satellite_infix + "'");
	
				// The map becomes a one-element array. Its text then has each '=' turned into ':'
				// and each double quote removed, so keys and values stay wrapped in the single
				// quotes added above.
				JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
				String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"","");
		    	
		    	// The call blocks this background thread until getJSONFromWebService returns the
		    	// reply array for GlobalVar.url_position_now.
		    	JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_position_now, str);
		    	Log.d("Position Now", str);
				
			    // Each element overwrites temp, so with several elements the last one decides. An
			    // element without Return_Values gives "FAIL", and so does an empty array.
			    if(json.length()>0){
			    	for(int i=0; i< json.length();i++){
			    		try {
			    				JSONObject jsonObject = json.getJSONObject(i);
			    				try{
			    					temp =  jsonObject.getString("Return_Values");  
			    				}catch(Exception e){
			    					temp = "FAIL";
			    				}   			
						} catch (Exception e) {
							temp = "FAIL";
						}
			    	} 
			    }//if(json.length()>0){
			    else{
			    	temp = "FAIL";
			    }
        	}catch(RuntimeException e){}
            // The result is always null; onPostExecute works from the task's fields instead.
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened whatever the reply was, so the next eligible pass sends the current row
        	// again.
        	SendPointNow = true;
        }

    }//class Send_Position_Now
	              
	//---Send Tracking---------------------------------------------------------------------------------------------------------------------------------------------------
	//t_move_tracking
	class Send_Tracking extends AsyncTask<String, String, String> {
		
		/**
		 * Starts at "0", which is neither "OK" nor "FAIL". It stays "0" when no row was pending or
		 * the request threw, and only the exact text "OK" leads onPostExecute to mark a row.
		 */
		String temp = "0";
		/**
		 * Sort key of the picked row, with 0 meaning none. onPostExecute overwrites it with the
		 * value parked in t_data_setting before marking.
		 */
		int sort = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared when the task is queued, not when it runs, so a task still waiting on the
            // shared serial queue keeps the next pass from queueing another for the same row.
            // Reopened in onPostExecute whatever the outcome, so a failed upload is retried on a
            // later pass.
            SendTracking = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		// The user id is reloaded on every run, so rows are matched against the
	        		// currently registered user rather than the one onStart saw. A value that does
	        		// not parse lands in the catch, which resets sort to 0.
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
				//----------t_move_tracking----------
				String SQLCmd2 = "SELECT * FROM t_move_tracking WHERE (flag_send = 'N') AND (user_id = " + GlobalVar.user_id + ") AND (mobile_time IS NOT NULL) ORDER BY mobile_time limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					t_latitude = c2.getString(c2.getColumnIndex("latitude")).trim();
					t_longitude = c2.getString(c2.getColumnIndex("longitude")).trim();
					t_gps_status = c2.getString(c2.getColumnIndex("gps_status")).trim();
					t_gps_mode = c2.getString(c2.getColumnIndex("gps_mode")).trim();
					t_speed = c2.getString(c2.getColumnIndex("speed")).trim();
					t_battery = c2.getString(c2.getColumnIndex("battery")).trim();
					t_version = c2.getString(c2.getColumnIndex("version")).trim();
					t_device_id = c2.getString(c2.getColumnIndex("device_id")).trim();
					t_brand = c2.getString(c2.getColumnIndex("brand")).trim();
					t_gps_time = c2.getString(c2.getColumnIndex("gps_time")).trim();
					t_mobile_time = c2.getString(c2.getColumnIndex("mobile_time")).trim();
					t_delay = c2.getString(c2.getColumnIndex("delay")).trim();
					t_move_status = c2.getString(c2.getColumnIndex("move_status")).trim();
					t_move_text = c2.getString(c2.getColumnIndex("move_text")).trim();
					t_distance = c2.getString(c2.getColumnIndex("distance")).trim();
					t_mileage = c2.getString(c2.getColumnIndex("mileage")).trim();
					t_direction = c2.getString(c2.getColumnIndex("direction")).trim();
					t_satellite_insky = c2.getString(c2.getColumnIndex("satellite_insky")).trim();
					t_satellite_infix = c2.getString(c2.getColumnIndex("satellite_infix")).trim();
				}
				c2.close();
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_sent_tracking = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
        	
        	// sort is 0 when no pending row was found or the lookup threw: the catch resets it,
        	// so a row read only in part is not sent with an earlier row's values, nor marked
        	// through another row's parked sort. In that case the upload is skipped, temp stays
        	// "0" and onPostExecute marks nothing.
        	if(sort != 0){
        		try{
            		Date now_dateime = new Date();
            		
    				HashMap<String,String> map = new HashMap<String, String>();
    				map.put("'user_id'", "'" + GlobalVar.user_id  + "'");
    				map.put("'latitude'", "'" + t_latitude	 + "'");
    				map.put("'longitude'", "'" + t_longitude  + "'");
    				map.put("'gps_status'", "'" + t_gps_status + "'");
    				map.put("'gps_mode'", "'" + t_gps_mode + "'");
    				map.put("'speed'", "'" + t_speed + "'");
    				map.put("'battery'", "'" + t_battery  + "'");
    				map.put("'version'", "'" + t_version + "'");
    				map.put("'device_id'", "'" + t_device_id + "'");
    				map.put("'brand'", "'" + t_brand + "'");
    				map.put("'gps_time'", "'" + t_gps_time + "'");
    				map.put("'mobile_time'", "'" + t_mobile_time + "'");
    				map.put("'send_time'", "'" + df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'");
    				map.put("'delay'", "'" + t_delay + "'");
    				map.put("'move_status'", "'" + t_move_status + "'");
    				map.put("'move_text'", "'" + t_move_text + "'");
    				map.put("'distance'", "'" + t_distance + "'");
    				map.put("'mileage'", "'" + t_mileage + "'");
    				map.put("'direction'", "'" + t_direction + "'");
    				map.put("'satellite_insky'", "'" + t_satellite_insky + "'");
    				map.put("'satellite_infix'", "'" + t_satellite_infix + "'");
    	
    				// Same text encoding as Send_Position_Now: the map's text has '=' turned into
    				// ':' and double quotes removed, and the single-quoted keys and values go out
    				// as they are.
    				JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
    				String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"","");
    		    	
    		    	// The request goes to GlobalVar.url_tracking and blocks this background thread
    		    	// until the reply array is returned.
    		    	JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_tracking, str);
    		    	Log.d("Tracking", str);
    		    	
    			    if(json.length()>0){
    			    	for(int i=0; i< json.length();i++){
    			    		try {
    			    				JSONObject jsonObject = json.getJSONObject(i);
    			    				try{
    			    					temp =  jsonObject.getString("Return_Values");
    			    				}catch(Exception e){
    			    					temp = "FAIL";
    			    				}   			
    						} catch (Exception e) {
    							temp = "FAIL";
    						}
    			    	} 
    			    }//if(json.length()>0){
    			    else{
    			    	temp = "FAIL";
    			    }
            	}catch(RuntimeException e){}
        	}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened before any database work, so an exception while marking cannot keep
        	// tracking uploads blocked. If marking fails, the row stays 'N' and is picked and sent
        	// again.
        	SendTracking = true;
        	try {
    			if(temp.equals("OK")){
    				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
    				Cursor c = databaseHelper.selectDB(SQLCmd);
    			    if (c != null && c.moveToFirst()) {	
    			    	// The row to mark comes from the parked column rather than from the row
    			    	// read; with the example above this reads back 42.
    			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_sent_tracking")).trim());	
    			    }
    			    c.close();
    			    
    			    Date now_dateime = new Date();
    			    // Marks the row sent and stamps send_time with the moment of marking. This is
    			    // later than the send_time the server received in the request.
    			    String SQLCmdGetUpdate = "UPDATE t_move_tracking SET send_time = '" + 
            				df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'" + 
        	    			", flag_send = 'Y' WHERE sort = " + sort;
        			databaseHelper.execDB(SQLCmdGetUpdate);
    			}
    		}catch(Exception e){}
        }

	}//class Send_Tracking
	
	//---Send Error Tracking---------------------------------------------------------------------------------------------------------------------------------------------------
	//t_error_tracking
	class Send_Error_Tracking extends AsyncTask<String, String, String> {
		
		/**
		 * Holds the same reply states as in Send_Tracking: "0" when nothing was read, "FAIL", or
		 * the server's Return_Values.
		 */
		String temp = "0";
		int sort = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing, so at most one error-tracking upload waits or runs at a time.
            SendErrorTracking = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
				//----------t_error_tracking----------
				String SQLCmd2 = "SELECT * FROM t_error_tracking WHERE (flag_send = 'N') AND (user_id = " + GlobalVar.user_id + ")AND (mobile_time IS NOT NULL) ORDER BY mobile_time limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					e_latitude = c2.getString(c2.getColumnIndex("latitude")).trim();
					e_longitude = c2.getString(c2.getColumnIndex("longitude")).trim();
					e_gps_status = c2.getString(c2.getColumnIndex("gps_status")).trim();
					e_gps_mode = c2.getString(c2.getColumnIndex("gps_mode")).trim();
					e_speed = c2.getString(c2.getColumnIndex("speed")).trim();
					e_battery = c2.getString(c2.getColumnIndex("battery")).trim();
					e_version = c2.getString(c2.getColumnIndex("version")).trim();
					e_device_id = c2.getString(c2.getColumnIndex("device_id")).trim();
					e_brand = c2.getString(c2.getColumnIndex("brand")).trim();
					e_gps_time = c2.getString(c2.getColumnIndex("gps_time")).trim();
					e_mobile_time = c2.getString(c2.getColumnIndex("mobile_time")).trim();
					e_delay = c2.getString(c2.getColumnIndex("delay")).trim();
					e_move_status = c2.getString(c2.getColumnIndex("move_status")).trim();
					e_move_text = c2.getString(c2.getColumnIndex("move_text")).trim();
					e_distance = c2.getString(c2.getColumnIndex("distance")).trim();
					e_mileage = c2.getString(c2.getColumnIndex("mileage")).trim();
					e_direction = c2.getString(c2.getColumnIndex("direction")).trim();
					e_satellite_insky = c2.getString(c2.getColumnIndex("satellite_insky")).trim();
					e_satellite_infix = c2.getString(c2.getColumnIndex("satellite_infix")).trim();
				}
				c2.close();
				
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_sent_error_tracking = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
        	
        	// After an empty or failed read, nothing is built or sent; temp stays "0" and
        	// onPostExecute marks nothing.
        	if(sort != 0){
        		try{
            		Date now_dateime = new Date();
            		
    				HashMap<String,String> map = new HashMap<String, String>();
    				map.put("'user_id'", "'" + GlobalVar.user_id  + "'");
    				map.put("'latitude'", "'" + e_latitude	 + "'");
    				map.put("'longitude'", "'" + e_longitude  + "'");
    				map.put("'gps_status'", "'" + e_gps_status + "'");
    				map.put("'gps_mode'", "'" + e_gps_mode + "'");
    				map.put("'speed'", "'" + e_speed + "'");
    				map.put("'battery'", "'" + e_battery  + "'");
    				map.put("'version'", "'" + e_version + "'");
    				map.put("'device_id'", "'" + e_device_id + "'");
    				map.put("'brand'", "'" + e_brand + "'");
    				map.put("'gps_time'", "'" + e_gps_time + "'");
    				map.put("'mobile_time'", "'" + e_mobile_time + "'");
    				map.put("'send_time'", "'" + df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'");
    				map.put("'delay'", "'" + e_delay + "'");
    				map.put("'move_status'", "'" + e_move_status + "'");
    				map.put("'move_text'", "'" + e_move_text + "'");
    				map.put("'distance'", "'" + e_distance + "'");
    				map.put("'mileage'", "'" + e_mileage + "'");
    				map.put("'direction'", "'" + e_direction + "'");
    				map.put("'satellite_insky'", "'" + e_satellite_insky + "'");
    				map.put("'satellite_infix'", "'" + e_satellite_infix + "'");
    	
    				JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
    				String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"","");
    		    	
    		    	// Sent to GlobalVar.url_error_tracking with the same quote-stripping text
    		    	// encoding as the tracking upload.
    		    	JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_error_tracking, str);
    		    	Log.d("Error Tracking", str);
    		    	
    			    if(json.length()>0){
    			    	for(int i=0; i< json.length();i++){
    			    		try {
    			    				JSONObject jsonObject = json.getJSONObject(i);
    			    				try{
    			    					temp =  jsonObject.getString("Return_Values");
    			    				}catch(Exception e){
    			    					temp = "FAIL";
    			    				}   			
    						} catch (Exception e) {
    							temp = "FAIL";
    						}
    			    	} 
    			    }//if(json.length()>0){
    			    else{
    			    	temp = "FAIL";
    			    }
            	}catch(RuntimeException e){}
        	}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened first, as in Send_Tracking, so a failure while marking leaves the row
        	// pending instead of blocking the kind.
        	SendErrorTracking = true;
        	try {
    			if(temp.equals("OK")){
    				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
    				Cursor c = databaseHelper.selectDB(SQLCmd);
    			    if (c != null && c.moveToFirst()) {	
    			    	// Reads back the sort parked under sort_sent_error_tracking by this task's
    			    	// doInBackground.
    			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_sent_error_tracking")).trim());	
    			    }
    			    c.close();
    			    
    			    Date now_dateime = new Date();
    			    // Only rows of t_error_tracking are marked here; the move-tracking table is
    			    // untouched.
    			    String SQLCmdGetUpdate = "UPDATE t_error_tracking SET send_time = '" + 
            				df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'" + 
        	    			", flag_send = 'Y' WHERE sort = " + sort;
        			databaseHelper.execDB(SQLCmdGetUpdate);
    			}
    		}catch(Exception e){}
        }

	}//class Send_Error_Tracking
	
	//---Send Visit Start---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Visit_Start extends AsyncTask<String, String, String> {
		
		/**
		 * "0" until a reply is read; only "OK" leads to the start half of the row being marked.
		 */
		String temp = "0";
		int sort = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing; reopened in onPostExecute whatever the outcome.
            SendVisitStart = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		// The user id is refreshed before selecting, as in the tracking tasks.
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
				//----------t_visit_checkin----------
				String SQLCmd2 = "SELECT * FROM t_visit_checkin WHERE (start_flag_send = 'N') and (user_id = " + GlobalVar.user_id + ") ORDER BY sort limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					v_latitude = c2.getString(c2.getColumnIndex("latitude")).trim();
					v_longitude = c2.getString(c2.getColumnIndex("longitude")).trim();
					v_location_name = c2.getString(c2.getColumnIndex("location_name")).trim();
					v_branch_name = c2.getString(c2.getColumnIndex("branch_name")).trim();
					v_contacts = c2.getString(c2.getColumnIndex("contacts")).trim();
					v_phone_number = c2.getString(c2.getColumnIndex("phone_number")).trim();
					v_email = c2.getString(c2.getColumnIndex("email")).trim();
					// The row holds start_ and end_ versions of most values, and this task reads
					// the start_ ones into the shared v_ fields. Latitude, longitude and the
					// contact columns have a single version used by both halves.
					v_detail = c2.getString(c2.getColumnIndex("start_detail")).trim();
					v_battery = c2.getString(c2.getColumnIndex("start_battery")).trim();
					v_version = c2.getString(c2.getColumnIndex("start_version")).trim();
					v_device_id = c2.getString(c2.getColumnIndex("start_device_id")).trim();
					v_brand = c2.getString(c2.getColumnIndex("start_brand")).trim();
					v_gps_mode = c2.getString(c2.getColumnIndex("start_gps_mode")).trim();
					v_gps_status = c2.getString(c2.getColumnIndex("start_gps_status")).trim();
					v_gps_time = c2.getString(c2.getColumnIndex("start_gps_time")).trim();
					v_mobile_time = c2.getString(c2.getColumnIndex("start_mobile_time")).trim();
					v_mileage = c2.getString(c2.getColumnIndex("start_mileage")).trim();
					v_latitude_real = c2.getString(c2.getColumnIndex("start_latitude_real")).trim();
					v_longitude_real = c2.getString(c2.getColumnIndex("start_longitude_real")).trim();
					v_name_img1 = c2.getString(c2.getColumnIndex("start_name_img1")).trim();
					v_name_img2 = c2.getString(c2.getColumnIndex("start_name_img2")).trim();
					v_name_img3 = c2.getString(c2.getColumnIndex("start_name_img3")).trim();
				}
				c2.close();
				
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_sent_visit_start = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
        	
        	// With sort 0 no request is made and temp keeps "0".
        	if(sort != 0){
        		try{
        			Date now_dateime = new Date();
            		
    				HashMap<String,String> map = new HashMap<String, String>();
    				map.put("'user_id'", "'" + GlobalVar.user_id  + "'");
    				map.put("'latitude'", "'" + v_latitude	 + "'");
    				map.put("'longitude'", "'" + v_longitude  + "'");
    				map.put("'location_name'", "'" + v_location_name + "'");
    				map.put("'branch_name'", "'" + v_branch_name + "'");
    				map.put("'contacts'", "'" + v_contacts  + "'");
    				map.put("'phone_number'", "'" + v_phone_number	 + "'");
    				map.put("'email'", "'" + v_email + "'");
    				map.put("'detail'", "'" + v_detail	 + "'");
    				map.put("'battery'", "'" + v_battery + "'");
    				map.put("'version'", "'" + v_version  + "'");
    				map.put("'device_id'", "'" + v_device_id + "'");
    				map.put("'brand'", "'" + v_brand	 + "'");
    				map.put("'gps_mode'", "'" + v_gps_mode	 + "'");
    				map.put("'gps_status'", "'" + v_gps_status + "'");
    				map.put("'gps_time'", "'" + v_gps_time + "'");
    				map.put("'mobile_time'", "'" + v_mobile_time + "'");
    				map.put("'send_time'", "'" + df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'");
    				map.put("'mileage'", "'" + v_mileage + "'");
    				map.put("'latitude_real'", "'" + v_latitude_real + "'");
    				map.put("'longitude_real'", "'" + v_longitude_real + "'");
    				map.put("'name_img1'", "'" + v_name_img1 + "'");
    				map.put("'name_img2'", "'" + v_name_img2 + "'");
    				map.put("'name_img3'", "'" + v_name_img3 + "'");
    				
    				// Visit records go through payload, which keeps free text such as detail,
    				// contacts and location_name intact. The tracking kinds use the older string
    				// rewriting instead.
    				String str = payload(map);
    		    	
    		    	// Sent to GlobalVar.url_visit_start; the call blocks until the reply array
    		    	// comes back.
    		    	JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_visit_start, str);
    		    	Log.d("Visit Start", str);
    		    	
    			    if(json.length()>0){
    			    	for(int i=0; i< json.length();i++){
    			    		try {
    			    				JSONObject jsonObject = json.getJSONObject(i);
    			    				try{
    			    					temp =  jsonObject.getString("Return_Values");
    			    				}catch(Exception e){
    			    					temp = "FAIL";
    			    				}   			
    						} catch (Exception e) {
    							temp = "FAIL";
    						}
    			    	} 
    			    }//if(json.length()>0){
    			    else{
    			    	temp = "FAIL";
    			    }
        	   }catch(RuntimeException e){}
        	}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened before marking, so the next pass may pick the next visit start or retry
        	// this one.
        	SendVisitStart = true;
        	try {
    			if(temp.equals("OK")){
    				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
    				Cursor c = databaseHelper.selectDB(SQLCmd);
    			    if (c != null && c.moveToFirst()) {	
    			    	// Reads back the sort parked under sort_sent_visit_start.
    			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_sent_visit_start")).trim());	
    			    }
    			    c.close();
    			    
    			    Date now_dateime = new Date();
    				
    			    // Only the start half is marked, through start_flag_send and start_send_time.
    			    // The end half of the same row stays pending for Send_Visit_End.
    			    String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET start_send_time = '" + 
            				df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'" + 
        	    			", start_flag_send = 'Y' WHERE sort = " + sort;
        			databaseHelper.execDB(SQLCmdGetUpdate);
    			}
    		}catch(Exception e){}
        }

	}//class Send_Visit_Start
	
	//---Send Visit End---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Visit_End extends AsyncTask<String, String, String> {
		
		String temp = "0";
		int sort = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing so only one visit-end upload is outstanding.
            SendVisitEnd = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
				//----------t_visit_checkin----------
				String SQLCmd2 = "SELECT * FROM t_visit_checkin WHERE (end_flag_send = 'N') and (start_flag_send = 'Y') and (user_id = " + GlobalVar.user_id + ") ORDER BY sort limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					v_latitude = c2.getString(c2.getColumnIndex("latitude")).trim();
					v_longitude = c2.getString(c2.getColumnIndex("longitude")).trim();
					v_location_name = c2.getString(c2.getColumnIndex("location_name")).trim();
					v_branch_name = c2.getString(c2.getColumnIndex("branch_name")).trim();
					v_contacts = c2.getString(c2.getColumnIndex("contacts")).trim();
					v_phone_number = c2.getString(c2.getColumnIndex("phone_number")).trim();
					v_email = c2.getString(c2.getColumnIndex("email")).trim();
					// The end record carries the visit's start_mobile_time under 'time', alongside
					// the end's own mobile_time.
					v_send_end_time = c2.getString(c2.getColumnIndex("start_mobile_time")).trim();
					v_detail = c2.getString(c2.getColumnIndex("end_detail")).trim();
					v_battery = c2.getString(c2.getColumnIndex("end_battery")).trim();
					v_version = c2.getString(c2.getColumnIndex("end_version")).trim();
					v_device_id = c2.getString(c2.getColumnIndex("end_device_id")).trim();
					v_brand = c2.getString(c2.getColumnIndex("end_brand")).trim();
					v_gps_mode = c2.getString(c2.getColumnIndex("end_gps_mode")).trim();
					v_gps_status = c2.getString(c2.getColumnIndex("end_gps_status")).trim();
					v_gps_time = c2.getString(c2.getColumnIndex("end_gps_time")).trim();
					v_mobile_time = c2.getString(c2.getColumnIndex("end_mobile_time")).trim();
					v_mileage = c2.getString(c2.getColumnIndex("end_mileage")).trim();
					v_latitude_real = c2.getString(c2.getColumnIndex("end_latitude_real")).trim();
					v_longitude_real = c2.getString(c2.getColumnIndex("end_longitude_real")).trim();
					v_name_img1 = c2.getString(c2.getColumnIndex("end_name_img1")).trim();
					v_name_img2 = c2.getString(c2.getColumnIndex("end_name_img2")).trim();
					v_name_img3 = c2.getString(c2.getColumnIndex("end_name_img3")).trim();
				}
				c2.close();
				
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_sent_visit_end = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
        	
        	// With no pending end, nothing is sent and temp keeps "0".
        	if(sort != 0){
        		try{
        			Date now_dateime = new Date();
            		
    				HashMap<String,String> map = new HashMap<String, String>();
    				map.put("'user_id'", "'" + GlobalVar.user_id  + "'");
    				map.put("'latitude'", "'" + v_latitude	 + "'");
    				map.put("'longitude'", "'" + v_longitude  + "'");
    				map.put("'location_name'", "'" + v_location_name + "'");
    				map.put("'branch_name'", "'" + v_branch_name + "'");
    				map.put("'contacts'", "'" + v_contacts  + "'");
    				map.put("'phone_number'", "'" + v_phone_number	 + "'");
    				map.put("'email'", "'" + v_email + "'");
    				map.put("'time'", "'" + v_send_end_time + "'");
    				map.put("'detail'", "'" + v_detail	 + "'");
    				map.put("'battery'", "'" + v_battery + "'");
    				map.put("'version'", "'" + v_version  + "'");
    				map.put("'device_id'", "'" + v_device_id + "'");
    				map.put("'brand'", "'" + v_brand	 + "'");
    				map.put("'gps_mode'", "'" + v_gps_mode	 + "'");
    				map.put("'gps_status'", "'" + v_gps_status + "'");
    				map.put("'gps_time'", "'" + v_gps_time + "'");
    				map.put("'mobile_time'", "'" + v_mobile_time + "'");
    				map.put("'send_time'", "'" + df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'");
    				map.put("'mileage'", "'" + v_mileage + "'");
    				map.put("'latitude_real'", "'" + v_latitude_real + "'");
    				map.put("'longitude_real'", "'" + v_longitude_real + "'");
    				map.put("'name_img1'", "'" + v_name_img1 + "'");
    				map.put("'name_img2'", "'" + v_name_img2 + "'");
    				map.put("'name_img3'", "'" + v_name_img3 + "'");
    				
    				// Encoded through payload, so the same map keys arrive as proper JSON strings.
    				String str = payload(map);
    		    	
    		    	// Sent to GlobalVar.url_visit_end and waits for the reply.
    		    	JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_visit_end, str);
    		    	Log.d("Visit End", str);
    		    	
    			    if(json.length()>0){
    			    	for(int i=0; i< json.length();i++){
    			    		try {
    			    				JSONObject jsonObject = json.getJSONObject(i);
    			    				try{
    			    					temp =  jsonObject.getString("Return_Values");
    			    				}catch(Exception e){
    			    					temp = "FAIL";
    			    				}   			
    						} catch (Exception e) {
    							temp = "FAIL";
    						}
    			    	} 
    			    }//if(json.length()>0){
    			    else{
    			    	temp = "FAIL";
    			    }
        		}catch(RuntimeException e){}
        	}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened whatever the reply was; a failed end is retried on a later pass.
        	SendVisitEnd = true;
        	try {
    			if(temp.equals("OK")){
    				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
    				Cursor c = databaseHelper.selectDB(SQLCmd);
    			    if (c != null && c.moveToFirst()) {	
    			    	// Reads back the sort parked under sort_sent_visit_end.
    			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_sent_visit_end")).trim());	
    			    }
    			    c.close();
    			    
    			    Date now_dateime = new Date();
    				
    			    // Marks only the end half, through end_flag_send and end_send_time, of the
    			    // parked row.
    			    String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET end_send_time = '" + 
            				df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'" + 
        	    			", end_flag_send = 'Y' WHERE sort = " + sort;
        			databaseHelper.execDB(SQLCmdGetUpdate);
    			}
    		}catch(Exception e){}
        }

	}//class Send_Visit_End
	
	//---Send Worktime Start---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Worktime_Start extends AsyncTask<String, String, String> {
		
		String temp = "0";
		int sort = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing so one worktime start at a time waits or runs.
            SendWorktimeStart = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
				//----------t_worktime----------
				String SQLCmd2 = "SELECT * FROM t_worktime WHERE (start_flag_send = 'N') and (user_id = " + GlobalVar.user_id + ") ORDER BY start_mobile_time limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					w_work_date = c2.getString(c2.getColumnIndex("work_date")).trim();
					// The row's start_time is sent under the key 'time', and work_date travels
					// with it.
					w_start_time = c2.getString(c2.getColumnIndex("start_time")).trim();
					w_start_mileage = c2.getString(c2.getColumnIndex("start_mileage")).trim();
					w_start_detail = c2.getString(c2.getColumnIndex("start_detail")).trim();
					w_start_latitude = c2.getString(c2.getColumnIndex("start_latitude")).trim();
					w_start_longitude = c2.getString(c2.getColumnIndex("start_longitude")).trim();
					w_start_battery = c2.getString(c2.getColumnIndex("start_battery")).trim();
					w_start_version = c2.getString(c2.getColumnIndex("start_version")).trim();
					w_start_device_id = c2.getString(c2.getColumnIndex("start_device_id")).trim();
					w_start_brand = c2.getString(c2.getColumnIndex("start_brand")).trim();
					w_start_gps_mode = c2.getString(c2.getColumnIndex("start_gps_mode")).trim();
					w_start_gps_status = c2.getString(c2.getColumnIndex("start_gps_status")).trim();
					w_start_gps_time = c2.getString(c2.getColumnIndex("start_gps_time")).trim();
					w_start_mobile_time = c2.getString(c2.getColumnIndex("start_mobile_time")).trim();
					w_start_name_img1 = c2.getString(c2.getColumnIndex("start_name_img1")).trim();
					w_start_name_img2 = c2.getString(c2.getColumnIndex("start_name_img2")).trim();
					w_start_name_img3 = c2.getString(c2.getColumnIndex("start_name_img3")).trim();
				}
				c2.close();
				
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_sent_worktime_start = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
        	
        	// A failed or empty read skips the request and leaves temp at "0".
        	if(sort != 0){
        		try{
        			Date now_dateime = new Date();
            		
    				HashMap<String,String> map = new HashMap<String, String>();
    				map.put("'user_id'", "'" + GlobalVar.user_id  + "'");
    				map.put("'work_date'", "'" + w_work_date  + "'");
    				map.put("'time'", "'" + w_start_time	 + "'");
    				map.put("'mileage'", "'" + w_start_mileage + "'");
    				map.put("'detail'", "'" + w_start_detail	 + "'");
    				map.put("'latitude'", "'" + w_start_latitude  + "'");
    				map.put("'longitude'", "'" + w_start_longitude + "'");
    				map.put("'battery'", "'" + w_start_battery  + "'");
    				map.put("'version'", "'" + w_start_version + "'");
    				map.put("'device_id'", "'" + w_start_device_id + "'");
    				map.put("'brand'", "'" + w_start_brand	 + "'");
    				map.put("'gps_mode'", "'" + w_start_gps_mode	 + "'");
    				map.put("'gps_status'", "'" + w_start_gps_status + "'");
    				map.put("'gps_time'", "'" + w_start_gps_time + "'");
    				map.put("'mobile_time'", "'" + w_start_mobile_time + "'");
    				map.put("'send_time'", "'" + df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'");
    				map.put("'name_img1'", "'" + w_start_name_img1 + "'");
    				map.put("'name_img2'", "'" + w_start_name_img2 + "'");
    				map.put("'name_img3'", "'" + w_start_name_img3 + "'");
    				
    				// Encoded through payload, like the visit records.
    				String str = payload(map);
    		    	
    		    	// Sent to GlobalVar.url_worktime_start and waits for the reply array.
    		    	JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_worktime_start, str);
    		    	Log.d("Worktime Start", str);
    		    	
    			    if(json.length()>0){
    			    	for(int i=0; i< json.length();i++){
    			    		try {
    			    				JSONObject jsonObject = json.getJSONObject(i);
    			    				try{
    			    					temp =  jsonObject.getString("Return_Values");
    			    					Log.d("Return_Values", temp);
    			    				}catch(Exception e){
    			    					temp = "FAIL";
    			    				}   			
    						} catch (Exception e) {
    							temp = "FAIL";
    						}
    			    	} 
    			    }//if(json.length()>0){
    			    else{
    			    	temp = "FAIL";
    			    }
        		}catch(RuntimeException e){}
        	}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened before marking, so a later pass picks the next start or retries this one.
        	SendWorktimeStart = true;
        	try {
    			if(temp.equals("OK")){
    				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
    				Cursor c = databaseHelper.selectDB(SQLCmd);
    			    if (c != null && c.moveToFirst()) {	
    			    	// Reads back the sort parked under sort_sent_worktime_start.
    			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_sent_worktime_start")).trim());	
    			    }
    			    c.close();
    			    
    			    Date now_dateime = new Date();
    				
    			    // Marks only the start half of the worktime row, through start_flag_send and
    			    // start_send_time.
    			    String SQLCmdGetUpdate = "UPDATE t_worktime SET start_send_time = '" + 
            				df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'" + 
        	    			", start_flag_send = 'Y' WHERE sort = " + sort;
        			databaseHelper.execDB(SQLCmdGetUpdate);
    			}
    		}catch(Exception e){}
        }

	}//class Send_Worktime_Start
	
	//---Send Worktime End---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Worktime_End extends AsyncTask<String, String, String> {
		
		String temp = "0";
		int sort = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing so one worktime end at a time waits or runs.
            SendWorktimeEnd = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
				//----------t_worktime----------
				String SQLCmd2 = "SELECT * FROM t_worktime WHERE (end_flag_send = 'N') and (user_id = " + GlobalVar.user_id + ") ORDER BY end_mobile_time limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					w_work_date = c2.getString(c2.getColumnIndex("work_date")).trim();
					// The row's end_time is sent under 'time', with end mileage, position and
					// device values in the same keys the start task uses.
					w_end_time = c2.getString(c2.getColumnIndex("end_time")).trim();
					w_end_mileage = c2.getString(c2.getColumnIndex("end_mileage")).trim();
					w_end_detail = c2.getString(c2.getColumnIndex("end_detail")).trim();
					w_end_latitude = c2.getString(c2.getColumnIndex("end_latitude")).trim();
					w_end_longitude = c2.getString(c2.getColumnIndex("end_longitude")).trim();
					w_end_battery = c2.getString(c2.getColumnIndex("end_battery")).trim();
					w_end_version = c2.getString(c2.getColumnIndex("end_version")).trim();
					w_end_device_id = c2.getString(c2.getColumnIndex("end_device_id")).trim();
					w_end_brand = c2.getString(c2.getColumnIndex("end_brand")).trim();
					w_end_gps_mode = c2.getString(c2.getColumnIndex("end_gps_mode")).trim();
					w_end_gps_status = c2.getString(c2.getColumnIndex("end_gps_status")).trim();
					w_end_gps_time = c2.getString(c2.getColumnIndex("end_gps_time")).trim();
					w_end_mobile_time = c2.getString(c2.getColumnIndex("end_mobile_time")).trim();
					w_end_name_img1 = c2.getString(c2.getColumnIndex("end_name_img1")).trim();
					w_end_name_img2 = c2.getString(c2.getColumnIndex("end_name_img2")).trim();
					w_end_name_img3 = c2.getString(c2.getColumnIndex("end_name_img3")).trim();
				}
				c2.close();
				
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_sent_worktime_end = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
        	
        	if(sort != 0){
        		try{
        			Date now_dateime = new Date();
            		
    				HashMap<String,String> map = new HashMap<String, String>();
    				map.put("'user_id'", "'" + GlobalVar.user_id  + "'");
    				map.put("'work_date'", "'" + w_work_date  + "'");
    				map.put("'time'", "'" + w_end_time	 + "'");
    				map.put("'mileage'", "'" + w_end_mileage + "'");
    				map.put("'detail'", "'" + w_end_detail	 + "'");
    				map.put("'latitude'", "'" + w_end_latitude  + "'");
    				map.put("'longitude'", "'" + w_end_longitude + "'");
    				map.put("'battery'", "'" + w_end_battery  + "'");
    				map.put("'version'", "'" + w_end_version + "'");
    				map.put("'device_id'", "'" + w_end_device_id + "'");
    				map.put("'brand'", "'" + w_end_brand	 + "'");
    				map.put("'gps_mode'", "'" + w_end_gps_mode	 + "'");
    				map.put("'gps_status'", "'" + w_end_gps_status + "'");
    				map.put("'gps_time'", "'" + w_end_gps_time + "'");
    				map.put("'mobile_time'", "'" + w_end_mobile_time + "'");
    				map.put("'send_time'", "'" + df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'");
    				map.put("'name_img1'", "'" + w_end_name_img1 + "'");
    				map.put("'name_img2'", "'" + w_end_name_img2 + "'");
    				map.put("'name_img3'", "'" + w_end_name_img3 + "'");
    				
    				// Encoded through payload, so free-text detail arrives as typed.
    				String str = payload(map);
    		    	
    		    	// Sent to GlobalVar.url_worktime_end and waits for the reply array.
    		    	JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_worktime_end, str);
    		    	Log.d("Worktime End", str);
    		    	
    			    if(json.length()>0){
    			    	for(int i=0; i< json.length();i++){
    			    		try {
    			    				JSONObject jsonObject = json.getJSONObject(i);
    			    				try{
    			    					temp =  jsonObject.getString("Return_Values");
    			    				}catch(Exception e){
    			    					temp = "FAIL";
    			    				}   			
    						} catch (Exception e) {
    							temp = "FAIL";
    						}
    			    	} 
    			    }//if(json.length()>0){
    			    else{
    			    	temp = "FAIL";
    			    }
        		}catch(RuntimeException e){}
        	}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened whatever happened; an unmarked end is picked again on a later pass.
        	SendWorktimeEnd = true;
        	try {
    			if(temp.equals("OK")){
    				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
    				Cursor c = databaseHelper.selectDB(SQLCmd);
    			    if (c != null && c.moveToFirst()) {	
    			    	// Reads back the sort parked under sort_sent_worktime_end.
    			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_sent_worktime_end")).trim());	
    			    }
    			    c.close();
    			    
    			    Date now_dateime = new Date();
    				
    			    // Marks only the end half, through end_flag_send and end_send_time.
    			    String SQLCmdGetUpdate = "UPDATE t_worktime SET end_send_time = '" + 
            				df_y.format(now_dateime.getTime()) + "-" + df_m.format(now_dateime.getTime()) + "-" + df_d.format(now_dateime.getTime()) + " " + df_t.format(now_dateime.getTime()) + "'" + 
        	    			", end_flag_send = 'Y' WHERE sort = " + sort;
        			databaseHelper.execDB(SQLCmdGetUpdate);
    			}
    		}catch(Exception e){}
        }

	}//class Send_Worktime_End
	
	//---Send Visit_Image Start---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Image_Visit_Start extends AsyncTask<String, String, String> {
		
		/**
		 * The row whose start images this run handles, 0 when none is pending.
		 */
		int sort = 0;
		String name_img1 = null;
		String name_img2 = null;
		String name_img3 = null;
		/**
		 * Each slot becomes true once it needs nothing more: it has no file, it was already
		 * flagged 'Y', or Send_Image reported success in this run. onPostExecute flags exactly the
		 * confirmed slots.
		 */
		boolean confirm_img1 = false;
		boolean confirm_img2 = false;
		boolean confirm_img3 = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing, so no second upload of the same images starts while one is
            // waiting.
            SendImgVisitStart = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
				//----------t_visit_checkin----------
				String SQLCmd2 = "SELECT * FROM t_visit_checkin WHERE (user_id = " + GlobalVar.user_id + ") and " +
						"((start_flag_img1 = 'N') or (start_flag_img2 = 'N') or (start_flag_img3 = 'N')) " +
						"ORDER BY sort limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					v_name_img1 = c2.getString(c2.getColumnIndex("start_name_img1")).trim();
					v_path_img1 = c2.getString(c2.getColumnIndex("start_path_img1")).trim();
					v_flag_img1 = c2.getString(c2.getColumnIndex("start_flag_img1")).trim();
					v_name_img2 = c2.getString(c2.getColumnIndex("start_name_img2")).trim();
					v_path_img2 = c2.getString(c2.getColumnIndex("start_path_img2")).trim();
					v_flag_img2 = c2.getString(c2.getColumnIndex("start_flag_img2")).trim();
					v_name_img3 = c2.getString(c2.getColumnIndex("start_name_img3")).trim();
					v_path_img3 = c2.getString(c2.getColumnIndex("start_path_img3")).trim();
					v_flag_img3 = c2.getString(c2.getColumnIndex("start_flag_img3")).trim();
				}
				c2.close();
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_image_visit_start = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
			
        	// An exception partway through leaves the remaining slots unconfirmed, so they are
        	// tried again on a later run.
        	try{
        		if(sort != 0){
        			// A slot whose name and path are both "NO" counts as done without an upload.
        			if(v_name_img1.equals("NO") && v_path_img1.equals("NO")){
        				confirm_img1 = true;
        			}else{
        				// A slot already flagged 'Y' is not uploaded again when another slot of
        				// the same row is being retried.
        				if(v_flag_img1.equals("Y")){
            				confirm_img1 = true;
            			}else{
            				// Send_Image's boolean becomes the slot's confirmation. false leaves
            				// the flag 'N' for a later run.
            				confirm_img1 = GlobalVar.Send_Image(v_path_img1);
                   			Log.d("confirm_img1", String.valueOf(confirm_img1));
            			}
        			}
        			
        			if(v_name_img2.equals("NO") && v_path_img2.equals("NO")){
        				confirm_img2 = true;
        			}else{
        				if(v_flag_img2.equals("Y")){
                    		confirm_img2 = true;
            			}else{
            				confirm_img2 = GlobalVar.Send_Image(v_path_img2);
                   			Log.d("confirm_img2", String.valueOf(confirm_img2));
            			}
        			}
        			
        			if(v_name_img3.equals("NO") && v_path_img3.equals("NO")){
        				confirm_img3 = true;
        			}else{
            			if(v_flag_img3.equals("Y")){
                    		confirm_img3 = true;
            			}else{
            				confirm_img3 = GlobalVar.Send_Image(v_path_img3);
                   			Log.d("confirm_img3", String.valueOf(confirm_img3));
            			}
        			}
            	}
        	}catch(Exception e){}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened before marking, so the next pass can retry any slot left unconfirmed.
        	SendImgVisitStart = true;
  			try {
  				// Marking runs whatever happened, but only confirmed slots are written. Example:
  				// slot 1 has name and path "NO", slot 2 is already 'Y', and slot 3's upload
  				// returns false; slots 1 and 2 become 'Y' on the parked row, slot 3 stays 'N', and
  				// the next run retries only slot 3.
  				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
  				Cursor c = databaseHelper.selectDB(SQLCmd);
  			    if (c != null && c.moveToFirst()) {	
  			    	// The row to flag is the one parked under sort_image_visit_start.
  			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_image_visit_start")).trim());	
  			    }
  			    c.close();
          	   	if(confirm_img1 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET start_flag_img1 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	if(confirm_img2 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET start_flag_img2 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	if(confirm_img3 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET start_flag_img3 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
  			}catch(Exception e){}
        }

	}//class Send_Image_Visit_Start
	
	//---Send Images Visit End---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Image_Visit_End extends AsyncTask<String, String, String> {
		
		/**
		 * The row whose end images this run handles, 0 when none is pending.
		 */
		int sort = 0;
		String name_img1 = null;
		String name_img2 = null;
		String name_img3 = null;
		boolean confirm_img1 = false;
		boolean confirm_img2 = false;
		boolean confirm_img3 = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing; reopened in onPostExecute whatever the outcome.
            SendImgVisitEnd = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
	        	//----------t_visit_checkin----------
				String SQLCmd2 = "SELECT * FROM t_visit_checkin WHERE (user_id = " + GlobalVar.user_id + ") and " +
						"((end_flag_img1 = 'N') or (end_flag_img2 = 'N') or (end_flag_img3 = 'N')) " +
						"ORDER BY sort limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					v_name_img1 = c2.getString(c2.getColumnIndex("end_name_img1")).trim();
					v_path_img1 = c2.getString(c2.getColumnIndex("end_path_img1")).trim();
					v_flag_img1 = c2.getString(c2.getColumnIndex("end_flag_img1")).trim();
					v_name_img2 = c2.getString(c2.getColumnIndex("end_name_img2")).trim();
					v_path_img2 = c2.getString(c2.getColumnIndex("end_path_img2")).trim();
					v_flag_img2 = c2.getString(c2.getColumnIndex("end_flag_img2")).trim();
					v_name_img3 = c2.getString(c2.getColumnIndex("end_name_img3")).trim();
					v_path_img3 = c2.getString(c2.getColumnIndex("end_path_img3")).trim();
					v_flag_img3 = c2.getString(c2.getColumnIndex("end_flag_img3")).trim();
				}
				c2.close();
				//----------t_data_setting----------
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_image_visit_end = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
			
        	try{
        		if(sort != 0){
        			if(v_name_img1.equals("NO") && v_path_img1.equals("NO")){
        				confirm_img1 = true;
        			}else{
        				if(v_flag_img1.equals("Y")){
            				confirm_img1 = true;
            			}else{
            				// Only a slot with a file and a flag other than 'Y' is uploaded, and
            				// its result decides whether it is flagged.
            				confirm_img1 = GlobalVar.Send_Image(v_path_img1);
                   			Log.d("confirm_img1", String.valueOf(confirm_img1));
            			}
        			}
        			
        			if(v_name_img2.equals("NO") && v_path_img2.equals("NO")){
        				confirm_img2 = true;
        			}else{
        				if(v_flag_img2.equals("Y")){
                    		confirm_img2 = true;
            			}else{
            				confirm_img2 = GlobalVar.Send_Image(v_path_img2);
                   			Log.d("confirm_img2", String.valueOf(confirm_img2));
            			}
        			}
        			
        			if(v_name_img3.equals("NO") && v_path_img3.equals("NO")){
        				confirm_img3 = true;
        			}else{
            			if(v_flag_img3.equals("Y")){
                    		confirm_img3 = true;
            			}else{
            				confirm_img3 = GlobalVar.Send_Image(v_path_img3);
                   			Log.d("confirm_img3", String.valueOf(confirm_img3));
            			}
        			}
            	}
        	}catch(Exception e){}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened before marking, so unconfirmed end slots are retried on a later pass.
        	SendImgVisitEnd = true;
        	try {
  				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
  				Cursor c = databaseHelper.selectDB(SQLCmd);
  			    if (c != null && c.moveToFirst()) {	
  			    	// The row to flag is the one parked under sort_image_visit_end.
  			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_image_visit_end")).trim());	
  			    }
  			    c.close();
          	   	if(confirm_img1 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET end_flag_img1 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	if(confirm_img2 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET end_flag_img2 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	if(confirm_img3 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_visit_checkin SET end_flag_img3 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
  			}catch(Exception e){}
        }

	}//class Send_Image_Visit_End
	
	//---Send Worktime_Start Images---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Image_Worktime_Start extends AsyncTask<String, String, String> {
		
		/**
		 * The worktime row whose start images this run handles, 0 when none is pending.
		 */
		int sort = 0;
		String name_img1 = null;
		String name_img2 = null;
		String name_img3 = null;
		boolean confirm_img1 = false;
		boolean confirm_img2 = false;
		boolean confirm_img3 = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing; only one worktime start-image task is outstanding at a time.
            SendImgWorktimeStart = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
	        	//----------t_worktime----------
				String SQLCmd2 = "SELECT * FROM t_worktime WHERE (user_id = " + GlobalVar.user_id + ") and " +
						"((start_flag_img1 = 'N') or (start_flag_img2 = 'N') or (start_flag_img3 = 'N')) " +
						"ORDER BY start_mobile_time limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					w_start_name_img1 = c2.getString(c2.getColumnIndex("start_name_img1")).trim();
					w_start_path_img1 = c2.getString(c2.getColumnIndex("start_path_img1")).trim();
					w_start_flag_img1 = c2.getString(c2.getColumnIndex("start_flag_img1")).trim();
					w_start_name_img2 = c2.getString(c2.getColumnIndex("start_name_img2")).trim();
					w_start_path_img2 = c2.getString(c2.getColumnIndex("start_path_img2")).trim();
					w_start_flag_img2 = c2.getString(c2.getColumnIndex("start_flag_img2")).trim();
					w_start_name_img3 = c2.getString(c2.getColumnIndex("start_name_img3")).trim();
					w_start_path_img3 = c2.getString(c2.getColumnIndex("start_path_img3")).trim();
					w_start_flag_img3 = c2.getString(c2.getColumnIndex("start_flag_img3")).trim();
				}
				c2.close();
				//----------t_data_setting----------				
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_image_worktime_start = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
			
        	try{
        		if(sort != 0){
        			if(w_start_name_img1.equals("NO") && w_start_path_img1.equals("NO")){
        				confirm_img1 = true;
        			}else{
        				if(w_start_flag_img1.equals("Y")){
            				confirm_img1 = true;
            			}else{
            				// The upload result confirms slot 1; false leaves it pending for a
            				// later run.
            				confirm_img1 = GlobalVar.Send_Image(w_start_path_img1);
                   			Log.d("confirm_img1", String.valueOf(confirm_img1));
            			}
        			}
        			
        			if(w_start_name_img2.equals("NO") && w_start_path_img2.equals("NO")){
        				confirm_img2 = true;
        			}else{
        				if(w_start_flag_img2.equals("Y")){
                    		confirm_img2 = true;
            			}else{
            				confirm_img2 = GlobalVar.Send_Image(w_start_path_img2);
                   			Log.d("confirm_img2", String.valueOf(confirm_img2));
            			}
        			}
        			
        			if(w_start_name_img3.equals("NO") && w_start_path_img3.equals("NO")){
        				confirm_img3 = true;
        			}else{
            			if(w_start_flag_img3.equals("Y")){
                    		confirm_img3 = true;
            			}else{
            				confirm_img3 = GlobalVar.Send_Image(w_start_path_img3);
                   			Log.d("confirm_img3", String.valueOf(confirm_img3));
            			}
        			}
            	}
        	}catch(Exception e){}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened before marking so pending slots are retried later.
        	SendImgWorktimeStart = true;
        	try {
  				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
  				Cursor c = databaseHelper.selectDB(SQLCmd);
  			    if (c != null && c.moveToFirst()) {	
  			    	// The row to flag is the one parked under sort_image_worktime_start.
  			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_image_worktime_start")).trim());	
  			    }
  			    c.close();
          	   	if(confirm_img1 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_worktime SET start_flag_img1 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	if(confirm_img2 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_worktime SET start_flag_img2 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	if(confirm_img3 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_worktime SET start_flag_img3 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
  			}catch(Exception e){}
        }

	}//class Send_Image_Worktime_Start
	
	//---Send Worktime_End Images---------------------------------------------------------------------------------------------------------------------------------------------------
	class Send_Image_Worktime_End extends AsyncTask<String, String, String> {
		
		/**
		 * The worktime row whose end images this run handles, 0 when none is pending.
		 */
		int sort = 0;
		String name_img1 = null;
		String name_img2 = null;
		String name_img3 = null;
		boolean confirm_img1 = false;
		boolean confirm_img2 = false;
		boolean confirm_img3 = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on queueing; only one worktime end-image task is outstanding at a time.
            SendImgWorktimeEnd = false;
        }
        
        @Override
        protected String doInBackground(String... f_url){
        	//----------SQLite----------
			try {
				//----------t_user_register----------
	        	String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
	        	Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        	if (c1 != null && c1.moveToFirst()){
	        		GlobalVar.user_id = Integer.valueOf(c1.getString(c1.getColumnIndex("user_id")).trim());
				}
	        	c1.close();
	        	//----------t_worktime----------
				String SQLCmd2 = "SELECT * FROM t_worktime WHERE (user_id = " + GlobalVar.user_id + ") and " +
						"((end_flag_img1 = 'N') or (end_flag_img2 = 'N') or (end_flag_img3 = 'N')) " +
						"ORDER BY end_mobile_time limit 1";
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null && c2.moveToFirst()){
					sort = Integer.parseInt(c2.getString(c2.getColumnIndex("sort")).trim());
					w_end_name_img1 = c2.getString(c2.getColumnIndex("end_name_img1")).trim();
					w_end_path_img1 = c2.getString(c2.getColumnIndex("end_path_img1")).trim();
					w_end_flag_img1 = c2.getString(c2.getColumnIndex("end_flag_img1")).trim();
					w_end_name_img2 = c2.getString(c2.getColumnIndex("end_name_img2")).trim();
					w_end_path_img2 = c2.getString(c2.getColumnIndex("end_path_img2")).trim();
					w_end_flag_img2 = c2.getString(c2.getColumnIndex("end_flag_img2")).trim();
					w_end_name_img3 = c2.getString(c2.getColumnIndex("end_name_img3")).trim();
					w_end_path_img3 = c2.getString(c2.getColumnIndex("end_path_img3")).trim();
					w_end_flag_img3 = c2.getString(c2.getColumnIndex("end_flag_img3")).trim();
				}
				c2.close();
				//----------t_data_setting----------				
				String SQLCmdUpdate = "UPDATE t_data_setting SET sort_image_worktime_end = " + sort + " WHERE sort = 1";
    			databaseHelper.execDB(SQLCmdUpdate);
			}catch(Exception e) { sort = 0; }
			
        	try{
        		if(sort != 0){
        			if(w_end_name_img1.equals("NO") && w_end_path_img1.equals("NO")){
        				confirm_img1 = true;
        			}else{
        				if(w_end_flag_img1.equals("Y")){
            				confirm_img1 = true;
            			}else{
            				confirm_img1 = GlobalVar.Send_Image(w_end_path_img1);
                   			Log.d("confirm_img1", String.valueOf(confirm_img1));
            			}
        			}
        			
        			if(w_end_name_img2.equals("NO") && w_end_path_img2.equals("NO")){
        				confirm_img2 = true;
        			}else{
        				if(w_end_flag_img2.equals("Y")){
                    		confirm_img2 = true;
            			}else{
            				confirm_img2 = GlobalVar.Send_Image(w_end_path_img2);
                   			Log.d("confirm_img2", String.valueOf(confirm_img2));
            			}
        			}
        			
        			if(w_end_name_img3.equals("NO") && w_end_path_img3.equals("NO")){
        				confirm_img3 = true;
        			}else{
            			if(w_end_flag_img3.equals("Y")){
                    		confirm_img3 = true;
            			}else{
            				// The upload result confirms slot 3; slots already confirmed above
            				// keep their result even if this one fails.
            				confirm_img3 = GlobalVar.Send_Image(w_end_path_img3);
                   			Log.d("confirm_img3", String.valueOf(confirm_img3));
            			}
        			}
            	}
        	}catch(Exception e){}
            return null;
        }

        protected void onPostExecute(String file_url){
        	// Reopened before marking so any slot left 'N' is retried later.
        	SendImgWorktimeEnd = true;
        	try {
  				String SQLCmd = "SELECT * FROM t_data_setting where sort = 1";
  				Cursor c = databaseHelper.selectDB(SQLCmd);
  			    if (c != null && c.moveToFirst()) {	
  			    	// The row to flag is the one parked under sort_image_worktime_end.
  			    	sort = Integer.parseInt(c.getString(c.getColumnIndex("sort_image_worktime_end")).trim());	
  			    }
  			    c.close();
          	   	if(confirm_img1 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_worktime SET end_flag_img1 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	if(confirm_img2 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_worktime SET end_flag_img2 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
          	   	// If no row was pending, every confirm flag is still false, so none of these
          	   	// updates runs.
          	   	if(confirm_img3 == true){
          	   		String SQLCmdGetUpdate = "UPDATE t_worktime SET end_flag_img3 = 'Y' WHERE sort = " + sort;
          	   		databaseHelper.execDB(SQLCmdGetUpdate);
          	   	}
  			}catch(Exception e){}
        }

	}//class Send_Image_Worktime_End

}//class SendDataJSON
