/*
 * Checks whether the installed app's version matches the version a web service reports, and offers
 * installing an APK file from storage. onCreate checks connectivity and either starts
 * Check_Version behind a progress dialog or shows an alert. Check_Version posts a JSON request,
 * keeps the Data field as the server version and sets temp to OK or FAIL. onPostExecute compares
 * both versions as integers and moves to Main_App when they are equal, otherwise this screen stays
 * open. The install button hands the APK path from GlobalVar to the system package installer, and
 * the left tab button and Back both return to Main_App.
 */
package ws.android.emb13;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;

public class Install_Application extends Activity {
	ImageView bt_tabbar_left;
	Button BT_Install;
	
	//declare Connection Detector
	ConnectionDetector cd;

	//declare Check Connection
	Boolean isInternetPresent = false;	

	//this is Install AsyncTask
	private Check_Version mTask_Check_Version;

	//Dialog Object for show progressDialog
	private ProgressDialog pDialog;

	//Variables defined to be used by ProgressDialog
	public static final int progress_bar_type = 0; 
	
	
	
	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.install_application);
		
		cd = new ConnectionDetector(getApplicationContext());

		inialWidget();
		
		isInternetPresent = cd.isConnectingToInternet();			
		// Check for Internet connection
		if (isInternetPresent) {
			// The version check runs only when a connection is present; without one, only the
			// alert is shown.
			this.mTask_Check_Version = (Check_Version)new Check_Version().execute();
		}else{
			this.alertDialog_Text("กรุณาเชื่อมต่ออินเตอร์เน็ต");
		}
		
		
		bt_tabbar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Install_Application.this, Main_App.class);
                startActivity(myIntent);
				finish();
			}
		});
		
		
		BT_Install.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
               	// The path is GlobalVar.SDCardRoot followed by GlobalVar.file_apk. The package
               	// archive MIME type lets the system open its installer for that file.
               	intent.setDataAndType(Uri.fromFile(new File(GlobalVar.SDCardRoot+GlobalVar.file_apk)), "application/vnd.android.package-archive");
               	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               	startActivity(intent);	
			}
		});
		
		
	}//end On Create
	
	// ====================Key Down to Exit=========================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back starts Main_App explicitly instead of returning through the activity stack.
			Intent myIntent = new Intent(Install_Application.this, Main_App.class);
            startActivity(myIntent);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	//============================================================
		
	//============================================================
	//fuction for declare all button before use, and other variables.
	private void inialWidget() {
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		BT_Install = (Button)findViewById(R.id.BT_Install);
	}//end Initiail Widget
	
	//============================================================
	//Alert Dialog Text
	public void alertDialog_Text(String text)
	{
		// Builds a cancelable alert whose single button only dismisses it; it shows the connection
		// and error messages.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);
		builder.setTitle("Service");
		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("ตกลง",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		} );
		AlertDialog alert = builder.create();
		alert.show();
		
	}//end alertDialog_Text
	//============================================================
	//declare Progress Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type: 
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Please wait...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			return pDialog;			    
		default:
			return null;
		}
	}
	//============================================================
	//this is class for check version of application
	class Check_Version extends AsyncTask<String, String, String> {
		
		/**
		 * temp stays null until a JSON object is read. It becomes OK once getJSONObject succeeds
		 * and FAIL if reading the Data field then throws.
		 */
		String temp = null;
		String get_version = null;
		
		
		 protected void onPreExecute() {
          super.onPreExecute();
         showDialog(progress_bar_type);
		 }

		 // Get JSON
		 protected String doInBackground(String... f_url) {
			try {
				HashMap<String, String> hashmap = new HashMap<String, String>();
				// Keys and values carry their own single quotes, so after the replacements below
				// the request text is [{'type':'Version'}].
				hashmap.put("'type'", "'Version'");
				JSONArray mJSONArray = new JSONArray(Arrays.asList(hashmap));
				String Resquest_Url = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
			
				// Getting JSON from URL
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_check_data, Resquest_Url);
				
				
				// Each object overwrites get_version, so with several objects the last one's Data
				// is kept. An empty array leaves temp null.
				if (json.length() > 0)
				{
					for (int i = 0; i < json.length(); i++) { 
					 JSONObject js;
					try {
						js = json.getJSONObject(i);
					try
					 {
							temp = "OK";
							
							get_version = js.getString("Data");
						
						}catch (Exception e) {
							temp = "FAIL";
						}
					} catch (Exception e) {
					}
					}
				}					
			} catch (RuntimeException e) {
			}
			return null;	
			
		 }
		 
		 //Updating progress bar
		 protected void onProgressUpdate(String... progress) {
             // setting progress percentage
           pDialog.setProgress(Integer.parseInt(progress[0]));
    	 }
		 
		 // Compare the installed version with the server version
		 protected void onPostExecute(String file_url) {
		       try{
		    	
		    	  // The dialog is dismissed before temp is checked. If temp is still null, equals
		    	  // throws and the catch shows the error alert.
		    	  dismissDialog(progress_bar_type);
		    	  
		    		if (temp.equals("OK")) {
		    			/* check version of application */
		    			String version_name = "000000"; 
		    			// versionName must be all digits for parseInt below. If the lookup throws,
		    			// the default "000000" stays and compares as 0.
		    			try {
		    				version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		    	        } catch (Exception e) {
		    	        	
		    	        }
		    			
		    			// Equal versions, for example versionName "105" and Data "105", leave this
		    			// screen for Main_App. Different versions keep it open so the install
		    			// button can be used, and a non-numeric value throws into the catch alert.
		    			if (Integer.parseInt(version_name) == Integer.parseInt(get_version)) { 	
		    				Intent myIntent = new Intent(Install_Application.this, Main_App.class);
			                startActivity(myIntent);
							finish();
		    			}
				   }else if (temp.equals("FAIL")) {
					   alertDialog_Text("เกิดข้อผิดพลาดบางอย่าง"); 
				   }
		    	  
		      }catch (Exception e) {
		    	  alertDialog_Text("เกิดข้อผิดพลาดบางอย่าง");
			  }
		 }
		 
	}//end Check_Version
	//============================================================
}
