/*
 * Shows a read-only detail screen for one work-time record: the clock-in and clock-out time,
 * mileage, note, upload status and up to three photos for each side. onCreate reads the date and
 * times passed in the intent and binds the views, then starts Search_Detail. That task shows a
 * progress dialog, looks up the registered user id and the matching t_worktime row off the UI
 * thread, and copies every column into the activity's String fields. onPostExecute dismisses the
 * dialog and calls Set_Detail, which turns those fields into label text, button states and two
 * rows of image views. The fields are the only channel between the query and the UI code, so
 * Set_Detail must run only after doInBackground has filled them.
 */
package ws.android.emb13;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;

public class Detail_WorkTime extends FragmentActivity{
	
	/**
	 * Created in onCreate and used only by the background query through selectDB.
	 */
	DatabaseHelper databaseHelper;
	/**
	 * Assigned in onCreateDialog when showDialog(progress_bar_type) first builds the dialog;
	 * dismissDialog in onPostExecute closes it.
	 */
	private ProgressDialog pDialog;
 	/**
 	 * Holds the lookup task started in onCreate; one task runs per activity creation.
 	 */
 	private Search_Detail mTask_Search_Detail;
	
 	/****** Set ID ******/
	TextView text_Date , text_start_time , text_start_mileage , text_end_time , text_end_mileage;
	/**
	 * Note fields shown read-only; Set_Detail fills them, then disables them and removes focus.
	 */
	EditText detail_start , detail_end;
	/**
	 * Only bt_tabbar_left comes from the layout; the six photo views are built in code by
	 * Set_Start_Image and Set_End_Image.
	 */
	ImageView bt_tabbar_left , start_im1 , start_im2 , start_im3 , end_im1 , end_im2 , end_im3;
	/**
	 * Used as status indicators: Set_Detail sets their text, color and enabled state from the send
	 * and image flags.
	 */
	Button bt_Start_Data , bt_Start_Image , bt_End_Data , bt_End_Image;
	/**
	 * Each container receives one TableRow of three photos per call to its Set_*_Image method.
	 */
	TableLayout tableLayout_Photo_Start , tableLayout_Photo_End;
	
	
	/****** Set Value ******/
	String user_id = null ,get_date = null , get_start_time = null, get_end_time = null ,work_date = null;
	
	/**
	 * Start fields hold the trimmed columns of the matched row with no substitution, so a start
	 * photo shows the placeholder only if its stored name and path are both literally "NO".
	 */
	String start_time = null , start_mileage = null , start_detail = null , start_latitude = null , start_longitude = null;
	String start_battery = null , start_version = null , start_device_id = null , start_brand = null , start_gps_mode = null;
	String start_gps_status = null , start_gps_time = null , start_mobile_time = null , start_send_time = null , start_flag_send = null;
	String start_name_img1 = null , start_path_img1 = null , start_flag_img1 = null;
	String start_name_img2 = null , start_path_img2 = null , start_flag_img2 = null;
	String start_name_img3 = null , start_path_img3 = null , start_flag_img3 = null;
	
	/**
	 * End fields get substitutions in doInBackground: an empty end_time becomes the placeholder
	 * label, and empty image names and paths become "NO", so an unfinished day still renders
	 * cleanly.
	 */
	String end_time = null, end_mileage = null , end_detail = null , end_latitude = null , end_longitude = null;
	String end_battery = null , end_version = null , end_device_id = null , end_brand = null , end_gps_mode = null;
	String end_gps_status = null , end_gps_time = null , end_mobile_time = null , end_send_time = null , end_flag_send = null;
	String end_name_img1 = null , end_path_img1 = null , end_flag_img1 = null;
	String end_name_img2 = null , end_path_img2 = null , end_flag_img2 = null;
	String end_name_img3 = null , end_path_img3 = null , end_flag_img3 = null;

	
	/************************************************************************************************/
	public static final int progress_bar_type = 0; 
	/**
	 * inialWidget must run before the task starts, because the query reads the get_* values and
	 * onPostExecute writes into the views it binds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.detail_worktime);
		
		databaseHelper = new DatabaseHelper(this);
		
		inialWidget();
		
		  // Started with no arguments; doInBackground ignores f_url and works only from fields.
		  mTask_Search_Detail = (Search_Detail) new Search_Detail().execute();
	     
		 	/*********** BACK ***************/
	      	bt_tabbar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The on-screen back icon closes the screen the same way the hardware back key
				// does.
				Detail_WorkTime.this.finish();
			}
		});
		
	}
	
	
	/**
	 * Back finishes the activity and returns true to consume the event; any other key, for example
	 * volume, is passed to the superclass and its result returned.
	 */
	public boolean onKeyDown(int uKeyCode, KeyEvent Evt)
	{
		if (uKeyCode == KeyEvent.KEYCODE_BACK)
		     {
		        	 finish();
		     }
	
		return uKeyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(uKeyCode, Evt);
	}
	

	private void inialWidget() {
		
		 // Requires the "end_time" extra to be present, since the next check calls equals on it.
		 get_date = getIntent().getStringExtra("date");
		 get_start_time = getIntent().getStringExtra("start_time");
		 get_end_time = getIntent().getStringExtra("end_time");
		 
		 // The placeholder label is mapped back to "" so the WHERE clause matches a row whose
		 // stored end_time is empty.
		 if(get_end_time.equals("ยังไม่ลงเวลาเลิกงาน"))
		 {
			 get_end_time = "";
		 }
		 
		 bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		    
		    text_Date = (TextView) findViewById(R.id.text_Date);
		    text_start_time = (TextView) findViewById(R.id.text_start_time);
		    text_end_time = (TextView) findViewById(R.id.text_end_time);
		    text_start_mileage = (TextView) findViewById(R.id.text_start_mileage);
		    text_end_mileage = (TextView) findViewById(R.id.text_end_mileage);

		    detail_start = (EditText) findViewById(R.id.detail_start);
		    detail_end = (EditText) findViewById(R.id.detail_end);
		    bt_Start_Data = (Button) findViewById(R.id.bt_Start_Data);
		    bt_Start_Image = (Button) findViewById(R.id.bt_Start_Image);
		    bt_End_Data = (Button) findViewById(R.id.bt_End_Data);
		    bt_End_Image = (Button) findViewById(R.id.bt_End_Image);

		    tableLayout_Photo_Start = (TableLayout) findViewById(R.id.tableLayout_Photo_Start);
		    tableLayout_Photo_End = (TableLayout) findViewById(R.id.tableLayout_Photo_End);
		
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. Each status button is chosen by flag value; a flag
	 * that matches no branch leaves the button as the layout defined it.
	 */
	private void Set_Detail()
	{
		text_Date.setText("วันที่   " + work_date);
		text_Date.setTextColor(Color.BLUE);
		
		text_start_time.setText("เวลา   " + start_time);
		text_start_mileage.setText("ไมล์สะสม :   " + start_mileage + "km");
		detail_start.setText(start_detail);
		detail_start.setEnabled(false);
		detail_start.setFocusable(false);
		
		text_end_time.setText("เวลา   " + end_time);
		text_end_mileage.setText("ไมล์สะสม :  " + end_mileage + "km");
		detail_end.setText(end_detail);
		detail_end.setEnabled(false);
		detail_end.setFocusable(false);
		
		// "Y" means sent: green text and the button disabled; "N" shows the in-progress text in
		// dark gray and leaves the button enabled.
		if(start_flag_send.equals("Y"))
		{
			bt_Start_Data.setText("ข้อมูลถูกส่งแล้ว");
			bt_Start_Data.setTextColor(Color.GREEN);
			bt_Start_Data.setEnabled(false);
			
		}else if(start_flag_send.equals("N"))
		{
			bt_Start_Data.setText("กำลังส่งข้อมูล");
			bt_Start_Data.setTextColor(Color.DKGRAY);
		}
		
		
		
		// All three start photos must be "Y" for the sent state. With flags Y, N, Y the first test
		// fails and the any-"N" branch shows the in-progress text.
		if(start_flag_img1.equals("Y") && start_flag_img2.equals("Y") && start_flag_img3.equals("Y"))
		{
			bt_Start_Image.setText("รูปภาพถูกส่งแล้ว");
			bt_Start_Image.setTextColor(Color.GREEN);
			bt_Start_Image.setEnabled(false);
			
		}else if(start_flag_img1.equals("N") || start_flag_img2.equals("N") || start_flag_img3.equals("N"))
		{
			bt_Start_Image.setText("กำลังส่งรูปภาพ");
			bt_Start_Image.setTextColor(Color.DKGRAY);
		}
		
		
		// The end side has a third case: doInBackground returns "" for an empty end_flag_send,
		// meaning no clock-out yet, shown in red and disabled.
		if(end_flag_send.equals("Y"))
		{
			bt_End_Data.setText("ข้อมูลถูกส่งแล้ว");
			bt_End_Data.setTextColor(Color.GREEN);
			bt_End_Data.setEnabled(false);
		}else if(end_flag_send.equals("N"))
		{
			bt_End_Data.setText("กำลังส่งข้อมูล");
			bt_End_Data.setTextColor(Color.DKGRAY);
			
		}else if(end_flag_send.equals(""))
		{
			bt_End_Data.setText("ยังไม่ลงเวลาเลิกงาน");
			bt_End_Data.setTextColor(Color.RED);
			bt_End_Data.setEnabled(false);
		}
		
		
		// Branches are tested in order, so "N" outranks "". Flags Y, "", N give the in-progress
		// state; Y, Y, "" fail the first two tests and reach the red not-clocked-out state.
		if(end_flag_img1.equals("Y") && end_flag_img2.equals("Y") && end_flag_img3.equals("Y"))
		{
			bt_End_Image.setText("รูปภาพถูกส่งแล้ว");
			bt_End_Image.setTextColor(Color.GREEN);
			bt_End_Image.setEnabled(false);
			
		}else if(end_flag_img1.equals("N") || end_flag_img2.equals("N") || end_flag_img3.equals("N"))
		{
			bt_End_Image.setText("กำลังส่งรูปภาพ");
			bt_End_Image.setTextColor(Color.DKGRAY);
		}else if(end_flag_img1.equals("") || end_flag_img2.equals("") || end_flag_img3.equals(""))
		{
			bt_End_Image.setText("ยังไม่ลงเวลาเลิกงาน");
			bt_End_Image.setTextColor(Color.RED);
			bt_End_Image.setEnabled(false);
		}
		
		
		//set ImageView Start
		Set_Start_Image();
		
		//set ImageView End
		Set_End_Image();
		
		
	}
	
	
	/**
	 * Builds one row of three image views. A slot whose name and path are both "NO" shows
	 * GlobalVar.no_image at the same index 0 to 2; any other slot loads its stored path. Each call
	 * adds a new row, so a second call would stack another row below.
	 */
	private void Set_Start_Image()
	{
		TableRow tableRowImg_start = new TableRow(this);
		// Both values must be "NO"; if only one is, the else branch tries to load the path.
		if(start_name_img1.equals("NO") && start_path_img1.equals("NO"))
		{
			start_im1 = new ImageView(this);
			start_im1.setImageResource(GlobalVar.no_image[0]);
			start_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im1.setPadding(2, 2, 2, 2);
			
		}else
		{
			start_im1 = new ImageView(this);
			// The stored path is wrapped in a File and parsed into a Uri with no scheme, which
			// setImageURI then loads.
			start_im1.setImageURI(Uri.parse( new File(start_path_img1).toString()));
			start_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im1.setPadding(2, 2, 2, 2);
			
		}
		
		
		if(start_name_img2.equals("NO") && start_path_img2.equals("NO"))
		{
			start_im2 = new ImageView(this);
			start_im2.setImageResource(GlobalVar.no_image[1]);
			start_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im2.setPadding(2, 2, 2, 2);
			
		}else
		{
			start_im2 = new ImageView(this);
			start_im2.setImageURI(Uri.parse( new File(start_path_img2).toString()));
			start_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im2.setPadding(2, 2, 2, 2);
		}
		
		
		if(start_name_img3.equals("NO") && start_path_img3.equals("NO"))
		{
			start_im3 = new ImageView(this);
			start_im3.setImageResource(GlobalVar.no_image[2]);
			start_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im3.setPadding(2, 2, 2, 2);
			
		}else
		{
			start_im3 = new ImageView(this);
			start_im3.setImageURI(Uri.parse( new File(start_path_img3).toString()));
			start_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im3.setPadding(2, 2, 2, 2);
		}
		
		 
		// The row spans the parent width; each image is fixed at 250 by 250 pixels, not
		// density-scaled units, so a row is 750 px wide on every screen.
		tableRowImg_start.setLayoutParams(new  TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tableRowImg_start.addView(start_im1 , new TableRow.LayoutParams(250, 250));
		tableRowImg_start.addView(start_im2 , new TableRow.LayoutParams(250, 250));
		tableRowImg_start.addView(start_im3 , new TableRow.LayoutParams(250, 250));
		tableLayout_Photo_Start.addView(tableRowImg_start);
	}
	
	
	private void Set_End_Image()
	{
		// Mirrors Set_Start_Image for the clock-out photos. It relies on doInBackground turning
		// empty names and paths into "NO": a record with no clock-out, where all six are "", shows
		// three placeholders.
		TableRow tableRowImg_end = new TableRow(this);
		
		if(end_name_img1.equals("NO") && end_path_img1.equals("NO"))
		{
			end_im1 = new ImageView(this);
			end_im1.setImageResource(GlobalVar.no_image[0]);
			end_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im1.setPadding(2, 2, 2, 2);
			
		}else
		{
			end_im1 = new ImageView(this);
			end_im1.setImageURI(Uri.parse( new File(end_path_img1).toString()));
			end_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im1.setPadding(2, 2, 2, 2);
			
		}
		
		if(end_name_img2.equals("NO") && end_path_img2.equals("NO"))
		{
			end_im2 = new ImageView(this);
			end_im2.setImageResource(GlobalVar.no_image[1]);
			end_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im2.setPadding(2, 2, 2, 2);
			
		}else
		{
			end_im2 = new ImageView(this);
			end_im2.setImageURI(Uri.parse( new File(end_path_img2).toString()));
			end_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im2.setPadding(2, 2, 2, 2);
		}
		
		
		if(end_name_img3.equals("NO") && end_path_img3.equals("NO"))
		{
			end_im3 = new ImageView(this);
			end_im3.setImageResource(GlobalVar.no_image[2]);
			end_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im3.setPadding(2, 2, 2, 2);
		}else
		{
			end_im3 = new ImageView(this);
			end_im3.setImageURI(Uri.parse( new File(end_path_img3).toString()));
			end_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im3.setPadding(2, 2, 2, 2);
		}
		
		tableRowImg_end.setLayoutParams(new  TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tableRowImg_end.addView(end_im1 , new TableRow.LayoutParams(250, 250));
		tableRowImg_end.addView(end_im2 , new TableRow.LayoutParams(250, 250));
		tableRowImg_end.addView(end_im3 , new TableRow.LayoutParams(250, 250));
		tableLayout_Photo_End.addView(tableRowImg_end);
	}
	
	
	/**
	 * Managed-dialog callback reached through showDialog. Only progress_bar_type builds a dialog;
	 * any other id returns null and nothing is shown.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
	   switch (id) {
	      case progress_bar_type: 
	         pDialog = new ProgressDialog(this);
	         pDialog.setMessage("Please wait...");
	         // A touch outside the box does not close it, so the dialog stays until dismissDialog
	         // runs in onPostExecute.
	         pDialog.setCanceledOnTouchOutside(false);
	         pDialog.show();
	         return pDialog;

	      default:
	         return null;
	   }
	}


	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value)
	{
		// Example: O'Neil becomes O''Neil, which SQL reads back as the original text; null passes
		// through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	
	/**
	 * Runs in three phases: onPreExecute shows the dialog on the UI thread, doInBackground fills
	 * the activity fields from the database, and onPostExecute hands them to Set_Detail.
	 */
	class Search_Detail extends AsyncTask<String, String, String> {

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The first call builds the dialog through onCreateDialog.
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... f_url) {
			
			try {

				//Get user id
				String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
				// Takes the first row with sort = 1; with no row, user_id stays null and the next
				// query contains the text null.
				Cursor c1 = databaseHelper.selectDB(SQLCmd1);

				if (c1 != null && c1.moveToFirst()) {
					user_id = c1.getString(c1.getColumnIndex("user_id")).trim();
				}
				c1.close();
				

				//Get Worktime
				String SQLCmd2 = "SELECT * FROM t_worktime WHERE user_id = " + user_id
						+ " AND work_date = '" + sqlEscape(get_date) + "'"
						+ "AND start_time = '" + sqlEscape(get_start_time) + "' AND end_time = '" + sqlEscape(get_end_time) + "'";
				// user_id is spliced in without quotes, while the three intent values are quoted
				// and escaped with sqlEscape. Only the first matching row is read.
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);
				// With no matching row every detail field stays null, and Set_Detail fails at its
				// first flag check.
				if (c2 != null && c2.moveToFirst()) {

					// Each column is trimmed; a null column throws here, and the empty catch below
					// ends the copy with the remaining fields unset.
					work_date = c2.getString(c2.getColumnIndex("work_date")).trim();
					
					//Detail Start
					start_time = c2.getString(c2.getColumnIndex("start_time")).trim();
					start_mileage = c2.getString(c2.getColumnIndex("start_mileage")).trim();
					start_detail = c2.getString(c2.getColumnIndex("start_detail")).trim();
					start_latitude = c2.getString(c2.getColumnIndex("start_latitude")).trim();
					start_longitude =c2.getString(c2.getColumnIndex("start_longitude")).trim();
					start_battery =c2.getString(c2.getColumnIndex("start_battery")).trim();
					start_version = c2.getString(c2.getColumnIndex("start_version")).trim();
					start_device_id = c2.getString(c2.getColumnIndex("start_device_id")).trim();
					start_brand = c2.getString(c2.getColumnIndex("start_brand")).trim();
					start_gps_mode = c2.getString(c2.getColumnIndex("start_gps_mode")).trim();
					start_gps_status = c2.getString(c2.getColumnIndex("start_gps_status")).trim();
					start_gps_time = c2.getString(c2.getColumnIndex("start_gps_time")).trim();
					start_mobile_time = c2.getString(c2.getColumnIndex("start_mobile_time")).trim();
					start_send_time = c2.getString(c2.getColumnIndex("start_send_time")).trim();
					start_flag_send = c2.getString(c2.getColumnIndex("start_flag_send")).trim();
					
					start_name_img1 = c2.getString(c2.getColumnIndex("start_name_img1")).trim();
					start_path_img1 = c2.getString(c2.getColumnIndex("start_path_img1")).trim();
					start_flag_img1 = c2.getString(c2.getColumnIndex("start_flag_img1")).trim();
					
					start_name_img2 = c2.getString(c2.getColumnIndex("start_name_img2")).trim();
					start_path_img2 = c2.getString(c2.getColumnIndex("start_path_img2")).trim();
					start_flag_img2 = c2.getString(c2.getColumnIndex("start_flag_img2")).trim();
					
					start_name_img3 = c2.getString(c2.getColumnIndex("start_name_img3")).trim();
					start_path_img3 = c2.getString(c2.getColumnIndex("start_path_img3")).trim();
					start_flag_img3 = c2.getString(c2.getColumnIndex("start_flag_img3")).trim();
					
					//Detail End
					end_time = c2.getString(c2.getColumnIndex("end_time")).trim().equals("") ? "ยังไม่ลงเวลาเลิกงาน" : c2.getString(c2.getColumnIndex("end_time")).trim();
					// These ternaries return the trimmed value either way; only end_time and the
					// image name and path columns get a different value when empty.
					end_mileage = c2.getString(c2.getColumnIndex("end_mileage")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_mileage")).trim();
					end_detail = c2.getString(c2.getColumnIndex("end_detail")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_detail")).trim();
					end_latitude = c2.getString(c2.getColumnIndex("end_latitude")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_latitude")).trim();
					end_longitude =c2.getString(c2.getColumnIndex("end_longitude")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_longitude")).trim();
					end_battery = c2.getString(c2.getColumnIndex("end_battery")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_battery")).trim();
					end_version = c2.getString(c2.getColumnIndex("end_version")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_version")).trim();
					end_device_id = c2.getString(c2.getColumnIndex("end_device_id")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_device_id")).trim();
					end_brand = c2.getString(c2.getColumnIndex("end_brand")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_brand")).trim();
					end_gps_mode = c2.getString(c2.getColumnIndex("end_gps_mode")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_gps_mode")).trim();
					end_gps_status = c2.getString(c2.getColumnIndex("end_gps_status")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_gps_status")).trim();
					end_gps_time = c2.getString(c2.getColumnIndex("end_gps_time")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_gps_time")).trim();
					end_mobile_time = c2.getString(c2.getColumnIndex("end_mobile_time")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_mobile_time")).trim();
					end_send_time = c2.getString(c2.getColumnIndex("end_send_time")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_send_time")).trim();
					end_flag_send = c2.getString(c2.getColumnIndex("end_flag_send")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_flag_send")).trim();
				
					// Example: an empty end_name_img1 and end_path_img1 both become "NO", which
					// makes Set_End_Image pick the placeholder for slot 1.
					end_name_img1 = c2.getString(c2.getColumnIndex("end_name_img1")).trim().equals("") ? "NO":c2.getString(c2.getColumnIndex("end_name_img1")).trim();
					end_path_img1 = c2.getString(c2.getColumnIndex("end_path_img1")).trim().equals("") ? "NO":c2.getString(c2.getColumnIndex("end_path_img1")).trim();
					// Empty image flags stay "", which Set_Detail reads as not clocked out.
					end_flag_img1 = c2.getString(c2.getColumnIndex("end_flag_img1")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_flag_img1")).trim();
					
					end_name_img2 = c2.getString(c2.getColumnIndex("end_name_img2")).trim().equals("") ? "NO":c2.getString(c2.getColumnIndex("end_name_img2")).trim();
					end_path_img2 = c2.getString(c2.getColumnIndex("end_path_img2")).trim().equals("") ? "NO":c2.getString(c2.getColumnIndex("end_path_img2")).trim();
					end_flag_img2 = c2.getString(c2.getColumnIndex("end_flag_img2")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_flag_img2")).trim();
					
					end_name_img3 = c2.getString(c2.getColumnIndex("end_name_img3")).trim().equals("") ? "NO":c2.getString(c2.getColumnIndex("end_name_img3")).trim();
					end_path_img3 = c2.getString(c2.getColumnIndex("end_path_img3")).trim().equals("") ? "NO":c2.getString(c2.getColumnIndex("end_path_img3")).trim();
					end_flag_img3 = c2.getString(c2.getColumnIndex("end_flag_img3")).trim().equals("") ? "":c2.getString(c2.getColumnIndex("end_flag_img3")).trim();
					
					
				}
				// Runs only if the copy above finished; an exception skips it.
				c2.close();

			} catch (Exception e) {
			}

			// The result is unused; onPostExecute reads the fields instead.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Expects a whole-number string in progress[0], such as "40"; it runs only when
			// publishProgress is called.
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String file_url) {
			try {
				// The dialog is dismissed before Set_Detail, so it closes even if building the UI
				// throws; the empty catch then leaves whatever widgets were already set.
				dismissDialog(progress_bar_type);
				Set_Detail();

			} catch (Exception e) {
			}
		}
	}
}
