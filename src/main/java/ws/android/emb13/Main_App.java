/*
 * Runs the app's main menu screen after login. On creation it loads the registered user row from
 * the local database into GlobalVar, seeds a default settings row if none exists and, when online,
 * starts background checks of the login state, of the device clock against the server and of the
 * app version. It then starts whichever of four background services are not already running, and
 * builds a grid menu and a quick-action popup. Five AsyncTask inner classes each post a small
 * quote-stripped JSON request through JSONParser to a GlobalVar URL and keep the reply field in
 * their temp member. Their onPostExecute reads temp on the UI thread and shows an alert, opens
 * another screen, or logs out locally: it stops the services, sets login_now to 'N' and switches
 * to the Login screen.
 */
package ws.android.emb13;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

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
import ws.android.quickmenu.ActionItem;
import ws.android.quickmenu.QuickAction;
import ws.android.service.AlertService;
import ws.android.service.ResetService;
import ws.android.service.SendDataJSON;
import ws.android.service.TrackingDetector;

/**
 * The inner task classes are non-static and use this activity's databaseHelper, dialog helpers and
 * service checks directly.
 */
public class Main_App extends Activity {
	/**
	 * Labels shown in the grid, in this order; the grid click handler matches these exact strings,
	 * so renaming one here needs the same change there.
	 */
	static final String[] Menu = new String[] {"Tracking", "Worktime", "Visit", "Planning"}; 
	
	/**
	 * Ids handed to the ActionItem objects; the quick-action listener dispatches on the item
	 * titles, not on these ids.
	 */
	private static final int ID_Item1 = 1;
	private static final int ID_Item2 = 2;
	private static final int ID_Item3 = 3;
	
	/**
	 * Created by onCreateDialog for progress_bar_type; Logout_System and Check_Version show and
	 * dismiss it through showDialog and dismissDialog.
	 */
	private ProgressDialog pDialog;
	
	DatabaseHelper databaseHelper;
	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for
	 * this value.
	 */
	public static final int progress_bar_type = 0;

	/**
	 * References to the most recently started tasks; the shown code only assigns them.
	 */
	private Check_DateTime mTask_Check_DateTime;
	private Confirm_Login mTask_Confirm_Login;
	private Auto_Check_Version mTask_Auto_Check_Version;
	private Logout_System mTask_Logout_System;
	private Check_Version mTask_Check_Version;

	ConnectionDetector cd;
	GridView gridview;
	ImageView bt_tabbar_right;	
	QuickAction quickAction;

	/**
	 * Each flag holds the last result of the matching isMyServiceNotRunning_ method, so true means
	 * the service was not found running.
	 */
	boolean Service_Tracking = true;
	boolean Service_SendData = true;
	boolean Service_ResetService = true;
	boolean Service_AlertService = true;
	
	/**
	 * Tracking delay in milliseconds, written only into a newly created settings row; 1 * 60000 =
	 * 60000 ms, one minute.
	 */
	int delay_tracking = 0;
	
	Boolean isInternetPresent = false;

	/**
	 * Shared pattern (four-digit year, 24-hour clock) used to parse final_datetime from the
	 * database and the server's date-time reply in Check_DateTime.
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main_app);
        
        cd = new ConnectionDetector(getApplicationContext());
        
        // Created before any task starts, because the settings insert and every task that reads or
        // updates t_user_register use it.
        databaseHelper = new DatabaseHelper(this);
        try{
	        /* ดึงค่าจาก Table User Register */
	        String SQLCmd1 = "SELECT * FROM t_user_register WHERE sort = 1";
	        // Only the row with sort = 1 is read; its values go into GlobalVar, and the task
	        // request bodies read them from there later.
	        Cursor c1 = databaseHelper.selectDB(SQLCmd1);
	        if(c1 != null && c1.moveToFirst()){
	        	// charAt(0) keeps only the first character of login_now so it can be compared as a
	        	// char; an empty value throws and lands in the outer catch.
	        	GlobalVar.login_now = c1.getString(c1.getColumnIndex("login_now")).trim().charAt(0);
	        	GlobalVar.user_name = c1.getString(c1.getColumnIndex("user_name")).trim();
        		GlobalVar.device_id = c1.getString(c1.getColumnIndex("device_id")).trim();
        		// A value that df cannot parse throws ParseException into the outer catch, which
        		// skips every remaining step of this try block, including the settings insert and
        		// the date check.
        		GlobalVar.final_datetime = df.parse(c1.getString(c1.getColumnIndex("final_datetime")).trim());
        		// A stored 'N' triggers a server confirmation: on "OK" Confirm_Login rewrites it
        		// to 'Y', on "FAIL" it logs the device out.
        		if(GlobalVar.login_now == 'N'){
        			isInternetPresent = cd.isConnectingToInternet();
        			if (isInternetPresent) {
        				mTask_Confirm_Login = (Confirm_Login) new Confirm_Login().execute();
    				}
        		}
	        }
	        c1.close();
	        
	        /* ดึงค่าจาก Table Data Setting */
	        String SQLCmd2 = "SELECT * FROM t_data_setting WHERE sort = 1";
            Cursor c2 = databaseHelper.selectDB(SQLCmd2);
            // Inserts defaults only when the cursor is non-null but has no sort = 1 row; an
            // existing settings row is left untouched.
            if(c2 != null && !c2.moveToFirst()){
            	delay_tracking = (1 * 60000); /* 1 = 1 Minute, 60000 = Delay Check Detector Tracking */
            	try{
		        	Date now_dateime = new Date();
		    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		
		        	ContentValues insertDetailValues = new ContentValues();
		        	insertDetailValues.put("delay_tracking", delay_tracking);
		        	// Every sort_* counter starts at "0", last_tracking at the current device time
		        	// in the same pattern as df, and send_remind at "N".
		        	insertDetailValues.put("sort_sent_tracking", "0");
		        	insertDetailValues.put("sort_sent_error_tracking", "0");
		        	insertDetailValues.put("sort_sent_visit_start", "0");
		        	insertDetailValues.put("sort_sent_visit_end", "0");
		        	insertDetailValues.put("sort_image_visit_start", "0");
		        	insertDetailValues.put("sort_image_visit_end", "0");
		        	insertDetailValues.put("sort_sent_worktime_start", "0");
		        	insertDetailValues.put("sort_sent_worktime_end", "0");
		        	insertDetailValues.put("sort_image_worktime_start", "0");
		        	insertDetailValues.put("sort_image_worktime_end", "0");
		        	insertDetailValues.put("last_tracking", (df.format(now_dateime.getTime())));
		        	insertDetailValues.put("send_remind", "N");
		        	databaseHelper.insertDB("t_data_setting", null, insertDetailValues);
		        }catch (SQLException sqle) {
					throw sqle;
				}
            }
            c2.close();
	        
	        // The clock and expiry check runs only after the user row is loaded, because
	        // Check_DateTime compares against GlobalVar.final_datetime.
	        isInternetPresent = cd.isConnectingToInternet();
	        if (isInternetPresent) {
	        	mTask_Check_DateTime = (Check_DateTime) new Check_DateTime().execute();
			}
        }catch (Exception e) {
        	
		}
        
        // The isMyServiceNotRunning_ methods return true when the service is absent, so each service
        // is started only if it is not already running.
        Service_Tracking = isMyServiceNotRunning_Tracking();
		if(Service_Tracking){
			/* เรียกใช้ Service Tracking Detector */
			Intent intent = new Intent(this.getBaseContext(), TrackingDetector.class);
			this.getBaseContext().startService(intent);
		}
		
		Service_SendData = isMyServiceNotRunning_SendData();
		if(Service_SendData){
			/* เรียกใช้ Service Send Data JSON */
			Intent intent = new Intent(this.getBaseContext(), SendDataJSON.class);
			this.getBaseContext().startService(intent);
		}
		
		Service_ResetService = isMyServiceNotRunning_ResetService();
		if(Service_ResetService){
			/* เรียกใช้ Service Reset Service */
			Intent intent = new Intent(this.getBaseContext(), ResetService.class);
			this.getBaseContext().startService(intent);
		}
		
		Service_AlertService = isMyServiceNotRunning_AlertService();
		if(Service_AlertService){
			/* เรียกใช้ Service Alert Service */
			Intent intent = new Intent(this.getBaseContext(), AlertService.class);
			this.getBaseContext().startService(intent);
		}
        
        // Must run before the listeners below are attached, because it assigns bt_tabbar_right,
        // gridview and quickAction.
        inialWidget();
        
        isInternetPresent = cd.isConnectingToInternet();
		if (isInternetPresent) {
			// Automatic version check; unlike Check_Version it shows no progress dialog and shows
			// nothing when the app is up to date or the check fails.
			mTask_Auto_Check_Version = (Auto_Check_Version) new Auto_Check_Version().execute();
		}
        
        bt_tabbar_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
            	// The tapped cell is identified by the text of its grid_item_label view, not by
            	// its position.
            	TextView textView = (TextView) v.findViewById(R.id.grid_item_label);
            	String Select_Menu = textView.getText().toString();

            	// Dispatch is by the label text, so these strings must stay equal to the Menu
            	// entries.
            	if(Select_Menu.equals("Tracking")){
                	Intent myIntent = new Intent(Main_App.this, Tracking.class); 
         			startActivity(myIntent);
            	}
            	if(Select_Menu.equals("Worktime")){
                	Intent myIntent = new Intent(Main_App.this, Worktime.class); 
         			startActivity(myIntent);
            	}
            	if(Select_Menu.equals("Visit")){
                	Intent myIntent = new Intent(Main_App.this, Visit.class); 
         			startActivity(myIntent);
            	}
            	if(Select_Menu.equals("Planning")){
                	Intent myIntent = new Intent(Main_App.this, Planning_Header.class); 
         			startActivity(myIntent);
            	}
            }
        });
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes the screen; other keys keep their default handling.
	    if(keyCode==KeyEvent.KEYCODE_BACK){
	    	finish();
	    }
	    // Back is consumed (true) after finish(); any other key returns whatever the superclass
	    // handler returns.
	    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("NewApi")
	private void inialWidget() {
		// permitAll lifts the StrictMode thread checks on newer platforms, so disk or network work
		// on the UI thread is not flagged.
		if (Build.VERSION.SDK_INT > 9) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
		}
		
		bt_tabbar_right = (ImageView) findViewById(R.id.bt_tabbar_right);
		gridview = (GridView) findViewById(R.id.gridview);
        // Grid cells are built from Menu in array order.
        gridview.setAdapter(new ImageAdapter(this, Menu));
        
        ActionItem Item1 = new ActionItem(ID_Item1, "Google Play Service", getResources().getDrawable(R.drawable.menu_google_play_service));
       	ActionItem Item2 = new ActionItem(ID_Item2, "Check Version", getResources().getDrawable(R.drawable.menu_check_version));
        ActionItem Item3 = new ActionItem(ID_Item3, "Logout", getResources().getDrawable(R.drawable.menu_logout));
        // Items are added in the order listed; the listener below looks them up by position with
        // getActionItem.
        quickAction = new QuickAction(this, 1);
        quickAction.addActionItem(Item1);
        quickAction.addActionItem(Item2);
        quickAction.addActionItem(Item3);
        
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
		    public void onItemClick(QuickAction source, int pos, int actionId) {			 
			    // The item is found by position and then dispatched by its title, so each title
			    // compared below must equal the one given to its ActionItem.
			    ActionItem actionItem = quickAction.getActionItem(pos);
			    if (actionItem.getTitle().toString().equals("Google Play Service")) {
			    	isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {
		   	             Intent myIntent = new Intent(Intent.ACTION_VIEW);
						 // Opens the Google Play services store page through the market: scheme.
						 myIntent.setData(Uri.parse("market://details?id=com.google.android.gms"));
		                 startActivity(myIntent);
					}else{
						// Each quick action first checks connectivity; when offline all three show
						// the same Thai prompt through alertDialog_Text.
						alertDialog_Text("กรุณาเชื่อมต่ออินเตอร์เน็ต");
					}
			    }
			    if (actionItem.getTitle().toString().equals("Check Version")) {
			    	isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {
						mTask_Check_Version = (Check_Version) new Check_Version().execute();
					}else{
						alertDialog_Text("กรุณาเชื่อมต่ออินเตอร์เน็ต");
					}
			    }
			    if (actionItem.getTitle().toString().equals("Logout")) {
			    	isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {
		 		    	/* AlertDialog */
		 		    	@SuppressWarnings("deprecation")
		 		    	AlertDialog.Builder builder = new AlertDialog.Builder(Main_App.this);
		                // The logout runs only after the positive button is pressed; the negative
		                // button only closes the dialog.
		                builder.setCancelable(true);
		                builder.setIcon(R.drawable.popup);
		                builder.setTitle("Service");
		                builder.setMessage("ยืนยันการ Logout");
		                builder.setInverseBackgroundForced(true);
		                builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener(){
		                    @Override
		                    public void onClick(DialogInterface dialog, int which){
		                    	dialog.dismiss();
		                    	mTask_Logout_System = (Logout_System) new Logout_System().execute();
		                    }
		                });
		                builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener(){
		                    @Override
		                    public void onClick(DialogInterface dialog, int which){
		                        dialog.dismiss();
		                    }
		                });
		                AlertDialog alert = builder.create();
		                alert.show();
					}else{
						alertDialog_Text("กรุณาเชื่อมต่ออินเตอร์เน็ต");
					}
			    }
			}
		});
	}

	/* Returns true when the service is NOT running */
	private boolean isMyServiceNotRunning_Tracking() {
		// Starts as true and flips to false if any running service's class name equals
		// TrackingDetector's; Integer.MAX_VALUE asks for the full list of running services.
		boolean Service_NotRunning = true;
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if(TrackingDetector.class.getName().equals(service.service.getClassName())) {
	            Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
	
	/* Returns true when the service is NOT running */
	private boolean isMyServiceNotRunning_SendData() {
		// Same scan as the tracking check, matched against SendDataJSON.
		boolean Service_NotRunning = true;
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if(SendDataJSON.class.getName().equals(service.service.getClassName())) {
	            Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
	
	/* Returns true when the service is NOT running */
	private boolean isMyServiceNotRunning_ResetService() {
		// Same scan, matched against ResetService.
		boolean Service_NotRunning = true;
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if(ResetService.class.getName().equals(service.service.getClassName())) {
	            Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
	
	/* Returns true when the service is NOT running */
	private boolean isMyServiceNotRunning_AlertService() {
		// Same scan, matched against AlertService.
		boolean Service_NotRunning = true;
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if(AlertService.class.getName().equals(service.service.getClassName())) {
	            Service_NotRunning = false;
	        }
	    }
	    return Service_NotRunning;
	}
	
	@SuppressWarnings("deprecation")
	public void alertDialog_Text(String text){
 		// Cancelable one-button alert titled "Service" whose button only dismisses it; used for
 		// offline prompts, version results and error messages.
 		AlertDialog.Builder builder = new AlertDialog.Builder(Main_App.this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.popup);
        builder.setTitle("Service");
        builder.setMessage(text);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
	    // Only progress_bar_type yields a dialog, and any other id returns null; the dialog is
	    // shown here and kept in pDialog.
	    switch (id) {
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
	
	/**
	 * Logout flow: onPreExecute shows the progress dialog, doInBackground reloads the user row and
	 * posts device_id, user_name and all_distance to url_logout, and onPostExecute acts on the
	 * reply left in temp.
	 */
	class Logout_System extends AsyncTask<String, String, String> {
		String temp = null;
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		protected String doInBackground(String... f_url) {
        	Cursor c = null;
        	try{
	        	String SQLCmd = "SELECT device_id, user_name, all_distance FROM t_user_register WHERE sort = 1";
	        	c = databaseHelper.selectDB(SQLCmd);
	        	// Database values replace the GlobalVar ones; if reading fails, the catch closes
	        	// the cursor and the request goes out with whatever GlobalVar already held.
	        	if(c != null && c.moveToFirst()){
	        		GlobalVar.device_id = c.getString(c.getColumnIndex("device_id")).trim();
	        		GlobalVar.user_name = c.getString(c.getColumnIndex("user_name")).trim();
	        		GlobalVar.all_distance = c.getString(c.getColumnIndex("all_distance")).trim();
	        	}
	        	c.close();
        	}catch (Exception e) {
        		if(c != null){ c.close(); }
			}
        	
			HashMap<String, String> map = new HashMap<String, String>();
			// Keys and values carry their own single quotes because the double quotes are removed
			// below; String concatenation turns a null GlobalVar value into 'null'.
			map.put("'device_id'",("'"+GlobalVar.device_id+"'"));
			map.put("'user_name'",("'"+GlobalVar.user_name+"'"));
			map.put("'all_distance'",("'"+GlobalVar.all_distance+"'"));
			JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
			// The map ends up as text like [{"'user_name'":"'abc'"}], and removing the double
			// quotes gives [{'user_name':'abc'}]; any = (as in a key=value map rendering) becomes
			// :, and with several keys the order follows HashMap iteration.
			String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
			
			try{
				// temp keeps the Return_Values of the last array element, and an element without
				// that key sets "FAIL"; an empty array or an exception leaves temp null, and the
				// task's result is always null.
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_logout, str);
				if(json.length() > 0){
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject jsonObject = json.getJSONObject(i);
							try {
								temp = jsonObject.getString("Return_Values");
							} catch (Exception e) {
								temp = "FAIL";
							}
						} catch (Exception e) {
						}
					}
					return null;
				}
			}catch (Exception e) {
            }
			
            return null;
		}

		protected void onProgressUpdate(String... progress) {
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String file_url) {
			try{
				// The progress dialog is dismissed before temp is examined; a null temp then
				// throws and the catch shows the Thai error alert.
				dismissDialog(progress_bar_type);
	        	// On "OK", each service found running is stopped, login_now is set to 'N' for this
	        	// user and the Login screen replaces this one.
	        	if(temp.equals("OK")){
	        		Service_Tracking = isMyServiceNotRunning_Tracking();
	        		// false means the service was found running, so only running services are
	        		// stopped.
	        		if(!Service_Tracking){
	        			/* หยุดการเรียกใช้ Service Tracking Detector */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), TrackingDetector.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		Service_SendData = isMyServiceNotRunning_SendData();
	        		if(!Service_SendData){
		        		/* หยุดการเรียกใช้ Service Data JSON */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), SendDataJSON.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
        			Service_ResetService = isMyServiceNotRunning_ResetService();
	        		if(!Service_ResetService){
	        			/* หยุดการเรียกใช้ Service Reset Service */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), ResetService.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}

	        		Service_AlertService = isMyServiceNotRunning_AlertService();
	        		if(!Service_AlertService){
	        			/* หยุดการเรียกใช้ Service Alert Service */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), AlertService.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		// sqlEscapeString quotes the name for the SQL text; String.valueOf turns a
	        		// null name into the string "null".
	        		String SQLCmd = "UPDATE t_user_register SET login_now = 'N' WHERE (user_name = "+DatabaseUtils.sqlEscapeString(String.valueOf(GlobalVar.user_name))+")";
	        		databaseHelper.execDB(SQLCmd);
	        		
	        		Intent myIntent = new Intent(Main_App.this, Login.class); 
	         		startActivity(myIntent);
	         		finish();
	         	}else if(temp.equals("FAIL")){
	         		Service_Tracking = isMyServiceNotRunning_Tracking();
	        		if(!Service_Tracking){
	        			/* หยุดการเรียกใช้ Service Tracking Detector */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), TrackingDetector.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		Service_SendData = isMyServiceNotRunning_SendData();
	        		if(!Service_SendData){
		        		/* หยุดการเรียกใช้ Service Data JSON */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), SendDataJSON.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
        			Service_ResetService = isMyServiceNotRunning_ResetService();
	        		if(!Service_ResetService){
	        			/* หยุดการเรียกใช้ Service Reset Service */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), ResetService.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		Service_AlertService = isMyServiceNotRunning_AlertService();
	        		if(!Service_AlertService){
	        			/* หยุดการเรียกใช้ Service Alert Service */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), AlertService.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		String SQLCmd = "UPDATE t_user_register SET login_now = 'N' WHERE (user_name = "+DatabaseUtils.sqlEscapeString(String.valueOf(GlobalVar.user_name))+")";
	        		databaseHelper.execDB(SQLCmd);
	        		
	        		Intent myIntent = new Intent(Main_App.this, Login.class); 
		        	startActivity(myIntent);
		        	finish();
	         	}
        	}catch (Exception e) {
        		alertDialog_Text("การเชื่อมต่อไม่สมบูรณ์");
			}
		}
	}
	
	/**
	 * Clock check: fetches the server's date-time, then requires the device clock to be within
	 * about ten minutes of it and tests whether final_datetime has been reached.
	 */
	class Check_DateTime extends AsyncTask<String, String, String> {
		String temp = null;
		Date get_datetime = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected String doInBackground(String... f_url) {
			// The request body becomes [{'type':'DateTime'}] after the same quote stripping the
			// other tasks use.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("'type'",("'DateTime'"));
			JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
			String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
			
			try{
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_check_data, str);
				if(json.length() > 0){
	            	for (int i = 0; i < json.length(); i++) {
	            		try {
							JSONObject js = json.getJSONObject(i);
							try{
								// temp is set to "OK" before parsing, so a missing Data key or a
								// value df cannot parse turns it into "FAIL".
								temp = "OK";
								get_datetime = df.parse(js.getString("Data"));
							}catch (Exception e) {
								temp = "FAIL";
							}
	            		} catch (Exception e1) {
	            		}
	    			}
	            	return null;
	            }
			}catch (RuntimeException e2) {
            }
			return null;
		}
		
	    protected void onPostExecute(String file_url){
	    	try{
	    		if(temp.equals("OK")){
					Date now = new Date();
			        long now_diff = now.getTime() - get_datetime.getTime();
			        
			        // All parts come from one millisecond difference. A device 5 minutes ahead
			        // gives 300000 ms: minutes 5, hours 0, days 0. A device 5 minutes behind gives
			        // -300000 and minutes -5, because Java's % keeps the sign.
			        long now_diffMinutes = now_diff / (60 * 1000) % 60;
			        long now_diffHours = now_diff / (60 * 60 * 1000) % 24;
			        long now_diffDays = now_diff / (24 * 60 * 60 * 1000);

			        // Passes only when days and hours are 0 and minutes lie in -10..10. A
			        // 70-minute gap gives hours 1 and fails; seconds are ignored, so 10 min 59 s
			        // (659000 ms) still gives minutes 10 and passes.
			        if(now_diffDays == 0 && now_diffHours == 0 && now_diffMinutes <= 10 && now_diffMinutes >= -10){
						// A positive diff means final_datetime is still later than the server
						// time.
						long diff = GlobalVar.final_datetime.getTime() - get_datetime.getTime();
						
						long diffSeconds = diff / 1000 % 60;
				        long diffMinutes = diff / (60 * 1000) % 60;
				        long diffHours = diff / (60 * 60 * 1000) % 24;
				        long diffDays = diff / (24 * 60 * 60 * 1000);

				        // Every part is at most 0 only when final_datetime is at or before the
				        // server time. At 30 s before, diff is -30000: seconds -30 and the other
				        // parts 0, so the expiry alert shows; at 30 s after, seconds is 30 and no
				        // alert appears.
				        if(diffDays <= 0 && diffHours <= 0 && diffMinutes <= 0 && diffSeconds <= 0){
							/* AlertDialog */
				 		    @SuppressWarnings("deprecation")
							AlertDialog.Builder builder = new AlertDialog.Builder(Main_App.this);
				            builder.setCancelable(true);
				            builder.setIcon(R.drawable.popup);
				            builder.setTitle("Service");
				            builder.setMessage("ไอดีของคุณหมดอายุการใช้งาน");
				            builder.setInverseBackgroundForced(true);
				            builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener(){
				               	@Override
				                public void onClick(DialogInterface dialog, int which){
								    // Accepting the expiry alert starts Logout_System, which sends
								    // the logout request and acts on its reply.
								    mTask_Logout_System = (Logout_System) new Logout_System().execute();
				                    dialog.dismiss();
				                }
				            });
				            builder.create().show();
				        }
			        }else{
				        /* AlertDialog */
		 		    	@SuppressWarnings("deprecation")
						AlertDialog.Builder builder = new AlertDialog.Builder(Main_App.this);
		                builder.setCancelable(true);
		                builder.setIcon(R.drawable.popup);
		                builder.setTitle("Service");
		                builder.setMessage("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง");
		                builder.setInverseBackgroundForced(true);
		                builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener(){
		                    @Override
		                    public void onClick(DialogInterface dialog, int which){
		                    	startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
		 		               	finish();
		                        dialog.dismiss();
		                    }
		                });
		                builder.create().show();
			        }
	    		}
        	}catch (Exception e) {
			}
	    }
	}
	
	/**
	 * Login confirmation: posts device_id and user to url_confirm_login; onPostExecute writes
	 * login_now 'Y' on "OK" and logs out locally on "FAIL".
	 */
	class Confirm_Login extends AsyncTask<String, String, String> {
		String temp = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected String doInBackground(String... f_url) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("'device_id'",("'"+GlobalVar.device_id+"'"));
			// This request sends the user name under the key 'user', while the logout request uses
			// 'user_name'.
			map.put("'user'",("'"+GlobalVar.user_name+"'"));
			JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
			String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
			
			try{
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_confirm_login, str);
				if(json.length() > 0){
	            	for (int i = 0; i < json.length(); i++) {
	            		try {
							JSONObject jsonObject = json.getJSONObject(i);
							try {
								temp = jsonObject.getString("Return_Values");
							} catch (Exception e) {
								temp = "FAIL";
							}
	             	} catch (Exception e1) {
	            		}
	    			}
	            	return null;
				}
			}catch (RuntimeException e) {
            }
			return null;
		}
		
	    protected void onPostExecute(String file_url){
	    	try{
	        	// A null temp throws here and the empty catch leaves everything unchanged; a reply
	        	// other than "OK" or "FAIL" also changes nothing.
	        	if(temp.equals("OK")){
	        		String SQLCmd = "UPDATE t_user_register SET login_now = 'Y' WHERE (user_name = "+DatabaseUtils.sqlEscapeString(String.valueOf(GlobalVar.user_name))+")";
	        		databaseHelper.execDB(SQLCmd);
	        	}else if(temp.equals("FAIL")){
	        		// Same local teardown as Logout_System, with no logout request sent to the
	        		// server.
	        		Service_Tracking = isMyServiceNotRunning_Tracking();
	        		if(!Service_Tracking){
	        			/* หยุดการเรียกใช้ Service Tracking Detector */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), TrackingDetector.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		Service_SendData = isMyServiceNotRunning_SendData();
	        		if(!Service_SendData){
		        		/* หยุดการเรียกใช้ Service Data JSON */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), SendDataJSON.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
        			Service_ResetService = isMyServiceNotRunning_ResetService();
	        		if(!Service_ResetService){
	        			/* หยุดการเรียกใช้ Service Reset Service */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), ResetService.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		Service_AlertService = isMyServiceNotRunning_AlertService();
	        		if(!Service_AlertService){
	        			/* หยุดการเรียกใช้ Service Alert Service */
	        			Intent intent = new Intent(Main_App.this.getBaseContext(), AlertService.class);
	        			Main_App.this.getBaseContext().stopService(intent);
	        		}
	        		
	        		String SQLCmd = "UPDATE t_user_register SET login_now = 'N' WHERE (user_name = "+DatabaseUtils.sqlEscapeString(String.valueOf(GlobalVar.user_name))+")";
	        		databaseHelper.execDB(SQLCmd);
	        		
	        		Intent myIntent = new Intent(Main_App.this, Login.class); 
		        	startActivity(myIntent);
		        	finish();
	         	}
        	}catch (Exception e) {
			}
	    }
	}
	
	/**
	 * Manual version check from the quick menu: it shows the progress dialog, posts type 'Version'
	 * to url_check_data and reports the outcome through alerts.
	 */
	class Check_Version extends AsyncTask<String, String, String> {
		String temp = null;
		String get_version = null;
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}
		protected String doInBackground(String... f_url) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("'type'",("'Version'"));
			JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
			String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
			
			try{
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_check_data, str);
				if(json.length() > 0){
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject js = json.getJSONObject(i);
							try{
								temp = "OK";
								get_version = js.getString("Data");
							}catch (Exception e) {
								temp = "FAIL";
							}
						} catch (Exception e1) {
						}
					}
					return null;
				}
			}catch (RuntimeException e2) {
            }
			return null;
		}

		@SuppressWarnings("deprecation")
		protected void onPostExecute(String file_url){
			try{
				// The dialog is closed before temp is read; a null temp then throws and the catch
				// shows the Thai error alert.
				dismissDialog(progress_bar_type);
				if(temp.equals("OK")){
					// The fallback "000000" parses to 0.0, so if versionName cannot be read, any
					// positive server version counts as newer.
					String t_version = "000000";
		        	try{
		     			t_version  = Main_App.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		     		}catch (Exception e){
		     		}
		    		// Versions are compared as decimal numbers: installed 1.2 and server 1.3 gives
		    		// 1.2 < 1.3 and the update dialog. A versionName or Data value that is not a
		    		// number throws NumberFormatException into the catch below.
		    		if(Double.parseDouble(t_version)<Double.parseDouble(get_version)){
				        /* AlertDialog */
		 		    	@SuppressWarnings("deprecation")
						AlertDialog.Builder builder = new AlertDialog.Builder(Main_App.this);
		                builder.setCancelable(true);
		                builder.setIcon(R.drawable.popup);
		                builder.setTitle("Service");
		                builder.setMessage("มีเวอร์ชั่นที่ใหม่กว่า");
		                builder.setInverseBackgroundForced(true);
		                builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener(){
		                    @Override
		                    public void onClick(DialogInterface dialog, int which){
		                    	// The positive button opens Download_New_Version, not the store
		                    	// page that Auto_Check_Version opens.
		                    	Intent myIntent = new Intent(Main_App.this, Download_New_Version.class);
		        	            startActivity(myIntent);
		                        dialog.dismiss();
		                    }
		                });
		                AlertDialog alert = builder.create();
		                alert.show();
		    		}else if(Double.parseDouble(t_version)>=Double.parseDouble(get_version)){
    					alertDialog_Text("ติดตั้งเวอร์ชั่นล่าสุดแล้ว");
		    		}
				}else if(temp.equals("FAIL")){
					alertDialog_Text("เกิดข้อผิดพลาดบางอย่าง");
			    }
        	}catch (Exception e) {
        		alertDialog_Text("การเชื่อมต่อไม่สมบูรณ์");
			}
	    }
	}
	
	/**
	 * Silent version check at startup: same request and comparison as Check_Version, but it alerts
	 * only when the server version is higher, and its button opens this app's store page.
	 */
	class Auto_Check_Version extends AsyncTask<String, String, String> {
		String temp = null;
		String get_version = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(String... f_url) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("'type'",("'Version'"));
			JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
			String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
			
			try{
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_check_data, str);
				if(json.length() > 0){
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject js = json.getJSONObject(i);
							try{
								temp = "OK";
								get_version = js.getString("Data");
							}catch (Exception e) {
								temp = "FAIL";
							}
						} catch (Exception e1) {
						}
					}
					return null;
				}
			}catch (RuntimeException e2) {
            }
			return null;
		}

		protected void onPostExecute(String file_url){
			try{
				if(temp.equals("OK")){
					String t_version = "000000";
		        	try{
		     			t_version  = Main_App.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		     		}catch (Exception e){
		     		}
		    		// A non-numeric version, or a null temp at the check above, throws into the
		    		// empty catch, so nothing is shown.
		    		if(Double.parseDouble(t_version)<Double.parseDouble(get_version)){
				        /* AlertDialog */
		 		    	@SuppressWarnings("deprecation")
						AlertDialog.Builder builder = new AlertDialog.Builder(Main_App.this);
		                builder.setCancelable(true);
		                builder.setIcon(R.drawable.popup);
		                builder.setTitle("Service");
		                builder.setMessage("มีเวอร์ชั่นที่ใหม่ให้อัพเดท");
		                builder.setInverseBackgroundForced(true);
		                builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener(){
		                    @Override
		                    public void onClick(DialogInterface dialog, int which){
		                   	    Intent myIntent = new Intent(Intent.ACTION_VIEW);
						        myIntent.setData(Uri.parse("market://details?id=ws.android.emb13"));
		                        startActivity(myIntent);
		                        dialog.dismiss();
		                    }
		                });
		                AlertDialog alert = builder.create();
		                alert.show();
		    		}
				}
        	}catch (Exception e) {
			}
	    }
	}
}
