/*
 * Collects a new account's name, user ID, password (entered twice), phone and email, checks them
 * on the device, and posts them to a registration web service. A click on the register button
 * checks lengths and the alphanumeric rule, copies the values into static GlobalVar fields, and
 * starts Register_System only when ConnectionDetector reports a connection. The task reads those
 * GlobalVar fields in the background, so they must be set before execute is called. The server's
 * result code decides which dialog follows: success and a used-device code both return to Login,
 * and a taken ID clears the user field.
 */
package ws.android.emb13;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;

public class Register extends Activity{
	/**
	 * Matches one letter or digit at a time; the click handler counts the matches to test whether
	 * a whole string is alphanumeric.
	 */
	Pattern p = Pattern.compile("[A-Za-z0-9]");
	/**
	 * Match counts from the latest click, reset before each count and read again by the dialog's
	 * OK handler to decide which fields to clear.
	 */
	int count_matcher_user = 0;
	int count_matcher_pass = 0;
	Boolean isInternetPresent = false;
	ConnectionDetector cd;
	
	EditText insert_name,insert_user,insert_pass1,insert_pass2,insert_phone,insert_email;
	Button bt_register;
	TextView text_tabbar;
	
	private ProgressDialog pDialog;
	private Register_System mTask;
	public static final int progress_bar_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.register);
		
		inialWidget();
		bt_register.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				// Lengths are checked first: name, phone and email must be non-empty, user and
				// both passwords must be 8 to 16 characters, and the two passwords must be equal.
				// Any failure goes to the else branch, whose OK button clears the failing fields.
				if(insert_name.getText().length() > 0 && insert_user.getText().length() >= 8 && insert_user.getText().length() <= 16 
						&& insert_pass1.getText().length() >= 8 && insert_pass1.getText().length() <= 16 && insert_pass2.getText().length() >= 8 
						&& insert_pass2.getText().length() <= 16 && insert_pass2.getText().toString().equals(insert_pass1.getText().toString()) 
						&& insert_phone.getText().length() > 0 && insert_email.getText().length() > 0){
					
					// Only the first password is scanned; the check above already proved the
					// second one equal to it.
					Matcher matcher_user = p.matcher(insert_user.getText().toString());
					Matcher matcher_pass = p.matcher(insert_pass1.getText().toString());
					count_matcher_user = 0;
					count_matcher_pass = 0;
					while (matcher_user.find()) {
					     count_matcher_user++;
					}
					while (matcher_pass.find()) {
					     count_matcher_pass++;
					}
					// A string is accepted only if every character matched once. For abc_1234 the
					// length is 8 but only 7 characters match, so it is rejected.
					if(count_matcher_user == insert_user.getText().length() && count_matcher_pass == insert_pass1.getText().length()){
						// Stored statically so the background task can still read them after this
						// handler returns.
						GlobalVar.R_name = insert_name.getText().toString();
						GlobalVar.R_user = insert_user.getText().toString();
						GlobalVar.R_pass = insert_pass1.getText().toString();
						GlobalVar.R_phone = insert_phone.getText().toString();
						GlobalVar.R_email = insert_email.getText().toString();
						cd = new ConnectionDetector(getApplicationContext());
						isInternetPresent = cd.isConnectingToInternet();
						if (isInternetPresent){
							// The task takes no arguments and reads everything it sends from
							// GlobalVar.
							mTask = (Register_System) new Register_System().execute();
						} else {
							alertDialog_Text("กรุณาเชื่อมต่ออินเตอร์เน็ต");
						}
					}else{
						AlertDialog.Builder alertbox = new AlertDialog.Builder(Register.this);
						alertbox.setCancelable(true);
						alertbox.setIcon(R.drawable.popup);
						alertbox.setTitle("Service");
						alertbox.setMessage("กรุณากรอกข้อมูลเป็นตัวอักษรและตัวเลขเท่านั้น");
						alertbox.setInverseBackgroundForced(true);
						alertbox.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
					        	// Compares the counts from this click with the current text, so a
					        	// field is cleared only if it failed the alphanumeric check. When
					        	// both fail, user is handled last and so keeps the focus.
					        	if(count_matcher_pass != insert_pass1.getText().length()){
					        		insert_pass1.setText("");
									insert_pass2.setText("");
									insert_pass1.requestFocus();
								}
								if(count_matcher_user != insert_user.getText().length()){
									insert_user.setText("");
									insert_user.requestFocus();	
								}
								dialog.dismiss();
							}
						}) ;	
						alertbox.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
				        @Override
				           public void onClick(DialogInterface dialog, int which) {
				              dialog.dismiss();
				           }
				        });
						
						AlertDialog alert = alertbox.create();
						alert.show();
					}
				}else{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(Register.this);
					alertbox.setCancelable(true);
					alertbox.setIcon(R.drawable.popup);
					alertbox.setTitle("Service");
					alertbox.setMessage("กรุณากรอกข้อมูลให้ถูกต้อง");
					alertbox.setInverseBackgroundForced(true);
					alertbox.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
				        	
				        	// Checks run from email back towards name, and each failing field is
				        	// cleared and focused. The last failing field checked keeps the focus,
				        	// so it lands on the failing field nearest name.
				        	if(insert_email.getText().length() <= 0){
				        		insert_email.setText("");
								insert_email.requestFocus();
							}if(insert_phone.getText().length() <= 0){
								insert_phone.setText("");
								insert_phone.requestFocus();
							}if(insert_pass2.getText().toString().equals(insert_pass1.getText().toString())==false){
								insert_pass2.setText("");
								insert_pass2.requestFocus();
							}
							if(insert_pass2.getText().length() < 8 || insert_pass2.getText().length() > 16){
								insert_pass2.setText("");
								insert_pass2.requestFocus();
							}if(insert_pass1.getText().length() < 8 || insert_pass1.getText().length() > 16){
								insert_pass1.setText("");
								insert_pass1.requestFocus();
							}if(insert_user.getText().length() < 8 || insert_user.getText().length() > 16){
								insert_user.setText("");
								insert_user.requestFocus();
							}
							// As in the click check, any non-empty name (Thai script too) is kept.
							if(insert_name.getText().length() <= 0){
								insert_name.setText("");
								insert_name.requestFocus();
							}
							dialog.dismiss();
						}
					}) ;
					
					alertbox.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
				        @Override
				           public void onClick(DialogInterface dialog, int which) {
				              dialog.dismiss();
				           }
				        });
					
					AlertDialog alert = alertbox.create();
					alert.show();
				}
			}
		});
		
	}
	//click button back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to Login explicitly; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Starts Login afresh and finishes this screen rather than relying on the back stack.
			Intent myIntent = new Intent(Register.this,Login.class);
			startActivity(myIntent);
			finish();
    	}
		// Returning true for back marks the key as handled, so the default back action does not
		// also run.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	private void inialWidget(){
		insert_name = (EditText) findViewById(R.id.insert_name);
		insert_user = (EditText) findViewById(R.id.insert_user);
		insert_pass1 = (EditText) findViewById(R.id.insert_pass1);
		insert_pass2 = (EditText) findViewById(R.id.insert_pass2);
    	insert_phone = (EditText) findViewById(R.id.insert_phone);
		insert_email = (EditText) findViewById(R.id.insert_email);
		bt_register = (Button) findViewById(R.id.bt_register);

	}
	
	/**
	 * Shows a cancelable dialog whose single button only dismisses it; the click handler uses it
	 * for the no-connection message.
	 */
	public void alertDialog_Text(String text) {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setCancelable(true);
		alertbox.setIcon(R.drawable.popup);
		alertbox.setTitle("Service");
		alertbox.setMessage(text);
		alertbox.setInverseBackgroundForced(true);
		alertbox.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}) ;
		AlertDialog alert = alertbox.create();
		alert.show();
    }
	//progress dialog shown while registering.
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only progress_bar_type builds a dialog. It is opened by showDialog in onPreExecute and
		// closed by dismissDialog in onPostExecute.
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
	//send registration data to server.
	class Register_System extends AsyncTask<String, String, String> {
		/**
		 * Result code from the server, written in doInBackground and read in onPostExecute; it
		 * stays null if the request or parsing fails.
		 */
		String temp = null;

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the progress dialog is showing while
			// the request runs.
			showDialog(progress_bar_type);
		}
		@Override
		protected String doInBackground(String... f_url) {
			HashMap<String, String> formData = new HashMap<String, String>();
			// The values are sent as JSON strings, escaped as JSON needs; user abc12345 is sent as
			// "user":"abc12345".
			formData.put("app", GlobalVar.R_app);
			formData.put("email", GlobalVar.R_email);
			formData.put("phone", GlobalVar.R_phone);
			formData.put("pass", GlobalVar.R_pass);
			formData.put("user", GlobalVar.R_user);
			formData.put("name", GlobalVar.R_name);
			formData.put("device_id", GlobalVar.DeviceID);
			
			// The payload is a one-element array holding the whole map as a JSON object; HashMap
			// order is unspecified, so field order in the request is not fixed.
			JSONArray mJSONArray = new JSONArray(Arrays.asList(new JSONObject(formData)));
			String putData = String.valueOf(mJSONArray);
			
			try {
				// An exception from the request, or an empty array, leaves temp null.
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_register,putData);
				
				if(json.length()>0) {    
			         // If several objects carry Return_Values, the last one wins; an object
			         // without that key is skipped.
			         for (int i = 0; i < json.length(); i++) {
			          try{
			        	  temp = json.getJSONObject(i).getString("Return_Values");
			          }catch(Exception e){  
			          
			          }
			         }
				}    
			} catch(Exception ee) {
				
			}
			// The return value is not used; onPostExecute reads temp instead.
			return null;
		}
		protected void onProgressUpdate(String... progress) {
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}
		@Override
		protected void onPostExecute(String file_url) {
			try{
				// Dismissed first so that the progress dialog closes on every outcome, including
				// the catch path below.
				dismissDialog(progress_bar_type);
				// When temp is null this call throws and control goes to the catch, which shows
				// the connection failure dialog.
				if(temp.equals("OK")){
//Register success.-----------------------------------------------------------------------------------
					AlertDialog.Builder alertbox = new AlertDialog.Builder(Register.this);
					alertbox.setCancelable(true);
					alertbox.setIcon(R.drawable.popup);
					alertbox.setTitle("Service");
					alertbox.setMessage("ลงทะเบียนใช้งานสำเร็จ");
					alertbox.setInverseBackgroundForced(true);
					alertbox.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Success sends the user to Login to sign in with the new ID.
							Intent myIntent = new Intent(Register.this,Login.class);
							startActivity(myIntent);
							finish();
							dialog.dismiss();
						}
					}) ;
					
					AlertDialog alert = alertbox.create();
					alert.show();
				}else if(temp.equals("Error_User")){
					AlertDialog.Builder alertbox = new AlertDialog.Builder(Register.this);
					alertbox.setCancelable(true);
					alertbox.setIcon(R.drawable.popup);
					alertbox.setTitle("Service");
					alertbox.setMessage("มีผู้อื่นใช้ไอดีนี้แล้ว");
					alertbox.setInverseBackgroundForced(true);
					alertbox.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {        	
							insert_user.setText("");
							insert_user.requestFocus();
							dialog.dismiss();
						}
					}) ;
					
					AlertDialog alert = alertbox.create();
					alert.show();
				}else if(temp.equals("Error_Imei")){
					AlertDialog.Builder alertbox = new AlertDialog.Builder(Register.this);
					alertbox.setCancelable(true);
					alertbox.setIcon(R.drawable.popup);
					alertbox.setTitle("Service");
					alertbox.setMessage("เครื่องนี้มีการใช้สิทธิ์ลงทะเบียนใช้งานฟรีไปแล้ว");
					alertbox.setInverseBackgroundForced(true);
					alertbox.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent myIntent = new Intent(Register.this,Login.class);
							startActivity(myIntent);
							finish();
							dialog.dismiss();
						}
					}) ;
					
					AlertDialog alert = alertbox.create();
					alert.show();
				}
			}catch(Exception e){
				AlertDialog.Builder alertbox = new AlertDialog.Builder(Register.this);
				alertbox.setCancelable(true);
				alertbox.setIcon(R.drawable.popup);
				alertbox.setTitle("Service");
				alertbox.setMessage("การเชื่อมต่อไม่สมบูรณ์");
				alertbox.setInverseBackgroundForced(true);
				alertbox.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}) ;
				AlertDialog alert = alertbox.create();
				alert.show();
			}
		}
	}
	
}
