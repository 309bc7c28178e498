/*
 * Shows one stored visit record read-only. The activity reads the location name and the start and
 * end times from the intent that launched it. An AsyncTask then looks up the registered user and
 * the matching t_visit_checkin row in the local database. On the UI thread, the loaded values fill
 * text boxes, status buttons, two rows of three photos and a map marker. The String fields are the
 * state shared between the background query and the display methods, so Set_Detail and its helpers
 * must run only after doInBackground has filled them. A managed progress dialog covers the query.
 */
package ws.android.emb13;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;

public class Detail_Visit extends FragmentActivity{

	/**
	 * Progress dialog built in onCreateDialog when onPreExecute calls
	 * showDialog(progress_bar_type), and closed by dismissDialog in onPostExecute.
	 */
	private ProgressDialog pDialog;
	/**
	 * Id of the only managed dialog; onCreateDialog returns null for any other id.
	 */
	public static final int progress_bar_type = 0;
	DatabaseHelper databaseHelper;
	ImageView bt_tabbar_left;
	TextView text_start_time,text_start_mileage,text_end_time,text_end_mileage;
	EditText line_01,line_02,line_03,line_04,line_05;
	EditText detail_start,detail_end;
	TableLayout tableLayout_Photo_Start,tableLayout_Photo_End;
	Button bt_Start_Data,bt_Start_Image,bt_End_Data,bt_End_Image;
	ImageView start_im1,start_im2,start_im3,end_im1,end_im2,end_im3;
	private Search_Detail mTask_Search_Detail;
	/**
	 * Taken from the t_user_register row whose sort is 1 and used as the user filter of the visit
	 * query; stays null if no such row is found.
	 */
	String user_id = null;
	/**
	 * Raw intent extras that form the lookup key for the visit row; inialWidget may rewrite
	 * get_end_mobile_time to "".
	 */
	String get_location_name = null;
	String get_start_mobile_time = null;
	String get_end_mobile_time = null;
	/**
	 * Values copied, trimmed, from the matching t_visit_checkin row; they stay null if no row
	 * matched, and Set_Detail, the image builders and Set_Marker all read them.
	 */
	String latitude = null;
	String longitude = null;
	String location_name = null;
	String branch_name = null;
	String contacts = null;
	String phone_number = null;
	String email = null;
	String start_detail = null;
	String start_battery = null;
	String start_version = null;
	String start_device_id = null;
	String start_brand = null;
	String start_gps_mode = null;
	String start_gps_status = null;
	String start_gps_time = null;
	String start_mobile_time = null;
	String start_send_time = null;
	String start_mileage = null;
	String start_latitude_real = null;
	String start_longitude_real = null;
	String start_flag_send = null;
	String start_name_img1 = null;
	String start_path_img1 = null;
	String start_flag_img1 = null;
	String start_name_img2 = null;
	String start_path_img2 = null;
	String start_flag_img2 = null;
	String start_name_img3 = null;
	String start_path_img3 = null;
	String start_flag_img3 = null;
	/**
	 * When an end-of-visit column is empty, doInBackground gives it a default: end_mobile_time
	 * gets the Thai placeholder text, image names and paths get "NO", and all others get "".
	 */
	String end_detail = null;
	String end_battery = null;
	String end_version = null;
	String end_device_id = null;
	String end_brand = null;
	String end_gps_mode = null;
	String end_gps_status = null;
	String end_gps_time = null;
	String end_mobile_time = null;
	String end_send_time = null;
	String end_mileage = null;
	String end_latitude_real = null;
	String end_longitude_real = null;
	String end_flag_send = null;
	String end_name_img1 = null;
	String end_path_img1 = null;
	String end_flag_img1 = null;
	String end_name_img2 = null;
	String end_path_img2 = null;
	String end_flag_img2 = null;
	String end_name_img3 = null;
	String end_path_img3 = null;
	String end_flag_img3 = null;
	
	/**
	 * Both are set in Set_Marker, where the marker is titled with location_name.
	 */
	Marker marker;
    GoogleMap gMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.detail_visit);
	    
	    // The helper must exist before the task starts, because doInBackground queries through it.
	    databaseHelper = new DatabaseHelper(this);
	    // Binds the widgets and reads the intent; it has to run before the task, because the query
	    // uses the intent values.
	    inialWidget();
	    
	    bt_tabbar_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	finish();
            }
        });
	    
	    // Starts the background lookup; all display work waits for onPostExecute.
	    mTask_Search_Detail = (Search_Detail) new Search_Detail().execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity and returns true so the key is consumed; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	@SuppressLint("NewApi")
	private void inialWidget()
	{
		// On API levels above 9, every StrictMode thread check is lifted for the main thread, so
		// disk or network work there is not flagged.
		if (Build.VERSION.SDK_INT > 9)
		{
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		get_location_name = this.getIntent().getStringExtra("location_name");
		get_start_mobile_time = this.getIntent().getStringExtra("start_mobile_time");
		get_end_mobile_time = this.getIntent().getStringExtra("end_mobile_time");
		
		// doInBackground writes this placeholder text when the stored end_mobile_time is empty, so
		// it is turned back into "" here; the visit query then compares end_mobile_time with an
		// empty string.
		if(get_end_mobile_time.equals("ยังไม่ลงเวลาเลิกพบ"))
		{
			get_end_mobile_time = "";
		}
		
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		
		line_01 = (EditText) findViewById(R.id.line_01);
		line_02 = (EditText) findViewById(R.id.line_02);
		line_03 = (EditText) findViewById(R.id.line_03);
		line_04 = (EditText) findViewById(R.id.line_04);
		line_05 = (EditText) findViewById(R.id.line_05);
		
		detail_start = (EditText) findViewById(R.id.detail_start);
		detail_end = (EditText) findViewById(R.id.detail_end);
		
		text_start_time = (TextView) findViewById(R.id.text_start_time);
		text_start_mileage = (TextView) findViewById(R.id.text_start_mileage);
		text_end_time = (TextView) findViewById(R.id.text_end_time);
		text_end_mileage = (TextView) findViewById(R.id.text_end_mileage);
		
		bt_Start_Data = (Button) findViewById(R.id.bt_Start_Data);
		bt_Start_Image = (Button) findViewById(R.id.bt_Start_Image);
		bt_End_Data = (Button) findViewById(R.id.bt_End_Data);
		bt_End_Image = (Button) findViewById(R.id.bt_End_Image);
		
		tableLayout_Photo_Start = (TableLayout) findViewById(R.id.tableLayout_Photo_Start);
		tableLayout_Photo_End = (TableLayout) findViewById(R.id.tableLayout_Photo_End);
	}
	
	/**
	 * Fills the form from the loaded fields. It runs on the UI thread from onPostExecute after
	 * doInBackground has set them, and it ends by building the photo rows and the map marker.
	 */
	private void Set_Detail()
	{
		// Each info line is shown blue, disabled and unfocusable, so the record cannot be edited
		// here.
		line_01.setText(location_name);
		line_01.setTextColor(Color.BLUE);
		line_01.setEnabled(false);
		line_01.setFocusable(false);
		
		line_02.setText(branch_name);
		line_02.setTextColor(Color.BLUE);
		line_02.setEnabled(false);
		line_02.setFocusable(false);
		
		line_03.setText(contacts);
		line_03.setTextColor(Color.BLUE);
		line_03.setEnabled(false);
		line_03.setFocusable(false);
		
		line_04.setText(phone_number);
		line_04.setTextColor(Color.BLUE);
		line_04.setEnabled(false);
		line_04.setFocusable(false);
		
		line_05.setText(email);
		line_05.setTextColor(Color.BLUE);
		line_05.setEnabled(false);
		line_05.setFocusable(false);

		// Mileage gets a km suffix, so an empty end_mileage shows only the label followed by km.
		text_start_time.setText("เวลา   "+ start_mobile_time);
		text_start_mileage.setText("ไมล์สะสม :   "+ start_mileage +"km");
		
		detail_start.setText(start_detail);
		detail_start.setEnabled(false);
		detail_start.setFocusable(false);
		
		// When no end time was stored, end_mobile_time holds the placeholder text, so this label
		// shows that text after the time prefix.
		text_end_time.setText("เวลา   "+ end_mobile_time);
		text_end_mileage.setText("ไมล์สะสม :   "+ end_mileage +"km");
		
		detail_end.setText(end_detail);
		detail_end.setEnabled(false);
		detail_end.setFocusable(false);
		
		// Send flag "Y" disables the button in green, "N" leaves it enabled in dark gray, and any
		// other value keeps the layout's own text.
		if(start_flag_send.equals("Y"))
		{
			bt_Start_Data.setText("ข้อมูลถูกส่งแล้ว");
			bt_Start_Data.setTextColor(Color.GREEN);
			bt_Start_Data.setEnabled(false);
		}
		else if(start_flag_send.equals("N"))
		{
			bt_Start_Data.setText("กำลังส่งข้อมูล");
			bt_Start_Data.setTextColor(Color.DKGRAY);
		}

		// Image status counts as sent only when all three flags are "Y"; otherwise any "N" gives
		// the in-progress state, for example flags Y, N, Y give dark gray.
		if(start_flag_img1.equals("Y") && start_flag_img2.equals("Y") && start_flag_img3.equals("Y"))
		{
			bt_Start_Image.setText("รูปภาพถูกส่งแล้ว");
			bt_Start_Image.setTextColor(Color.GREEN);
			bt_Start_Image.setEnabled(false);
		}
		else if(start_flag_img1.equals("N") || start_flag_img2.equals("N") || start_flag_img3.equals("N"))
		{
			bt_Start_Image.setText("กำลังส่งรูปภาพ");
			bt_Start_Image.setTextColor(Color.DKGRAY);
		}
		
		if(end_flag_send.equals("Y"))
		{
			bt_End_Data.setText("ข้อมูลถูกส่งแล้ว");
			bt_End_Data.setTextColor(Color.GREEN);
			bt_End_Data.setEnabled(false);
		}
		else if(end_flag_send.equals("N"))
		{
			bt_End_Data.setText("กำลังส่งข้อมูล");
			bt_End_Data.setTextColor(Color.DKGRAY);
		}
		else if(end_flag_send.equals(""))
		{
			// An empty end send flag, which doInBackground produces for an empty column, disables
			// the button in red with the same placeholder text.
			bt_End_Data.setText("ยังไม่ลงเวลาเลิกพบ");
			bt_End_Data.setTextColor(Color.RED);
			bt_End_Data.setEnabled(false);
		}
		
		// The empty-flag case is reached only when not all flags are "Y" and none is "N"; for
		// example Y, Y, "" gives the red disabled state.
		if(end_flag_img1.equals("Y") && end_flag_img2.equals("Y") && end_flag_img3.equals("Y"))
		{
			bt_End_Image.setText("รูปภาพถูกส่งแล้ว");
			bt_End_Image.setTextColor(Color.GREEN);
			bt_End_Image.setEnabled(false);
		}
		else if(end_flag_img1.equals("N") || end_flag_img2.equals("N") || end_flag_img3.equals("N"))
		{
			bt_End_Image.setText("กำลังส่งรูปภาพ");
			bt_End_Image.setTextColor(Color.DKGRAY);
		}
		else if(end_flag_img1.equals("") || end_flag_img2.equals("") || end_flag_img3.equals(""))
		{
			bt_End_Image.setText("ยังไม่ลงเวลาเลิกพบ");
			bt_End_Image.setTextColor(Color.RED);
			bt_End_Image.setEnabled(false);
		}
		
		// These three calls read fields loaded by the task, so they must follow it. Each call adds
		// views, so a second Set_Detail call would append another photo row and another marker.
		Set_Start_Image();
		Set_End_Image();
		Set_Marker();
	}
	
	/**
	 * Builds one table row of three 250 by 250 pixel thumbnails for the start photos and appends
	 * it to tableLayout_Photo_Start.
	 */
	private void Set_Start_Image()
	{
		TableRow row = new TableRow(this);
		
		// A slot shows the bundled image from GlobalVar.no_image only when both its name and its
		// path are the literal "NO". Start columns are used as stored, so the row itself must hold
		// "NO" for the placeholder to appear.
		if(start_name_img1.equals("NO") && start_path_img1.equals("NO"))
		{
			start_im1 = new ImageView(this);
			start_im1.setImageResource(GlobalVar.no_image[0]);
			start_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im1.setPadding(2, 2, 2, 2);
		}
		else
		{
			start_im1 = new ImageView(this);
			// The path is passed as a URI string with no scheme, so the image view decodes the
			// drawable from the file at that path.
			start_im1.setImageURI(Uri.parse(new File(start_path_img1).toString()));
			start_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im1.setPadding(2, 2, 2, 2);
		}
		
		if(start_name_img2.equals("NO") && start_path_img2.equals("NO"))
		{
			start_im2 = new ImageView(this);
			start_im2.setImageResource(GlobalVar.no_image[1]);
			start_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im2.setPadding(2, 2, 2, 2);
		}
		else
		{
			start_im2 = new ImageView(this);
			start_im2.setImageURI(Uri.parse(new File(start_path_img2).toString()));
			start_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im2.setPadding(2, 2, 2, 2);
		}
		
		if(start_name_img3.equals("NO") && start_path_img3.equals("NO"))
		{
			start_im3 = new ImageView(this);
			start_im3.setImageResource(GlobalVar.no_image[2]);
			start_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im3.setPadding(2, 2, 2, 2);
		}
		else
		{
			start_im3 = new ImageView(this);
			start_im3.setImageURI(Uri.parse(new File(start_path_img3).toString()));
			start_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			start_im3.setPadding(2, 2, 2, 2);
		}
		
		// The cell sizes are raw pixel values, not density-scaled ones.
		row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(start_im1, new TableRow.LayoutParams(250, 250));
		row.addView(start_im2, new TableRow.LayoutParams(250, 250));
		row.addView(start_im3, new TableRow.LayoutParams(250, 250));
		tableLayout_Photo_Start.addView(row);
	}
	
	/**
	 * Mirrors Set_Start_Image for the end photos. doInBackground has already turned empty end name
	 * and path columns into "NO", so a visit with no end photos shows three placeholders.
	 */
	private void Set_End_Image()
	{
		TableRow row = new TableRow(this);
		
		if(end_name_img1.equals("NO") && end_path_img1.equals("NO"))
		{
			end_im1 = new ImageView(this);
			end_im1.setImageResource(GlobalVar.no_image[0]);
			end_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im1.setPadding(2, 2, 2, 2);
		}
		else
		{
			end_im1 = new ImageView(this);
			end_im1.setImageURI(Uri.parse(new File(end_path_img1).toString()));
			end_im1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im1.setPadding(2, 2, 2, 2);
		}
		
		if(end_name_img2.equals("NO") && end_path_img2.equals("NO"))
		{
			end_im2 = new ImageView(this);
			end_im2.setImageResource(GlobalVar.no_image[1]);
			end_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im2.setPadding(2, 2, 2, 2);
		}
		else
		{
			end_im2 = new ImageView(this);
			end_im2.setImageURI(Uri.parse(new File(end_path_img2).toString()));
			end_im2.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im2.setPadding(2, 2, 2, 2);
		}
		
		if(end_name_img3.equals("NO") && end_path_img3.equals("NO"))
		{
			end_im3 = new ImageView(this);
			end_im3.setImageResource(GlobalVar.no_image[2]);
			end_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im3.setPadding(2, 2, 2, 2);
		}
		else
		{
			end_im3 = new ImageView(this);
			end_im3.setImageURI(Uri.parse(new File(end_path_img3).toString()));
			end_im3.setScaleType(ImageView.ScaleType.CENTER_CROP);
			end_im3.setPadding(2, 2, 2, 2);
		}
		
		row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		row.addView(end_im1, new TableRow.LayoutParams(250, 250));
		row.addView(end_im2, new TableRow.LayoutParams(250, 250));
		row.addView(end_im3, new TableRow.LayoutParams(250, 250));
		tableLayout_Photo_End.addView(row);
	}
	
	/**
	 * Places a marker at the row's latitude and longitude and animates the camera there. Both
	 * strings are parsed as doubles, so a non-numeric value throws, and that exception ends in
	 * onPostExecute's catch.
	 */
	private void Set_Marker()
	{		
		// Needs the map fragment with id map in the detail_visit layout.
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        gMap = fm.getMap();
        
        marker = gMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude))).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)).title(location_name));
        
        // The camera is set to zoom 17, bearing 0 and 30 degrees of tilt.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude))).zoom(17).bearing(0).tilt(30).build(); 
		   
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Zoom buttons are hidden; gestures still control the view.
        gMap.getUiSettings().setZoomControlsEnabled(false);
	}
	
	/* Class AsyncTask Search_Detail */
	class Search_Detail extends AsyncTask<String, String, String>
	{
		/**
		 * Shows the managed progress dialog on the UI thread before the query starts.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showDialog(progress_bar_type);
		}
		
		/**
		 * Runs two queries on a worker thread and copies the results into the activity's fields;
		 * the return value is null on both paths.
		 */
		@Override
		protected String doInBackground(String... f_url)
		{
			try
			{
				// The user comes from the t_user_register row whose sort column equals 1; only the
				// first row of the cursor is read.
				String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = "+ 1;
    			Cursor c1 = databaseHelper.selectDB(SQLCmd1);
    			
    			if (c1 != null && c1.moveToFirst())
    			{
    				user_id = c1.getString(c1.getColumnIndex("user_id")).trim();
    			}
    			
    			c1.close();
				
				// Intent values are escaped as SQL string literals
				String SQLCmd2 = "SELECT * FROM t_visit_checkin WHERE user_id = "+ user_id +" AND location_name = "+ DatabaseUtils.sqlEscapeString(String.valueOf(get_location_name)) +" AND start_mobile_time = "+ DatabaseUtils.sqlEscapeString(String.valueOf(get_start_mobile_time)) +" AND end_mobile_time = "+ DatabaseUtils.sqlEscapeString(String.valueOf(get_end_mobile_time));
				// Only the first matching row is used; if several visits share the same location
				// and both times, the others are ignored.
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);

				if (c2 != null && c2.moveToFirst())
				{
					// Start columns are trimmed and copied exactly as stored, with no defaults.
					latitude = c2.getString(c2.getColumnIndex("latitude")).trim();
					longitude = c2.getString(c2.getColumnIndex("longitude")).trim();
					location_name = c2.getString(c2.getColumnIndex("location_name")).trim();
					branch_name = c2.getString(c2.getColumnIndex("branch_name")).trim();
					contacts = c2.getString(c2.getColumnIndex("contacts")).trim();
					phone_number = c2.getString(c2.getColumnIndex("phone_number")).trim();
					email = c2.getString(c2.getColumnIndex("email")).trim();
					start_detail = c2.getString(c2.getColumnIndex("start_detail")).trim();
					start_battery = c2.getString(c2.getColumnIndex("start_battery")).trim();
					start_version = c2.getString(c2.getColumnIndex("start_version")).trim();
					start_device_id = c2.getString(c2.getColumnIndex("start_device_id")).trim();
					start_brand = c2.getString(c2.getColumnIndex("start_brand")).trim();
					start_gps_mode = c2.getString(c2.getColumnIndex("start_gps_mode")).trim();
					start_gps_status = c2.getString(c2.getColumnIndex("start_gps_status")).trim();
					start_gps_time = c2.getString(c2.getColumnIndex("start_gps_time")).trim();
					start_mobile_time = c2.getString(c2.getColumnIndex("start_mobile_time")).trim();
					start_send_time = c2.getString(c2.getColumnIndex("start_send_time")).trim();
					start_mileage = c2.getString(c2.getColumnIndex("start_mileage")).trim();
					start_latitude_real = c2.getString(c2.getColumnIndex("start_latitude_real")).trim();
					start_longitude_real = c2.getString(c2.getColumnIndex("start_longitude_real")).trim();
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
					
					// Each end column is read and trimmed, and an empty value is replaced by its
					// default. Most defaults are "", which leaves the value unchanged, while
					// end_mobile_time becomes the placeholder text and image names and paths
					// become "NO". For example, end_path_img2 stored as "  " trims to "" and
					// becomes "NO".
					end_detail = c2.getString(c2.getColumnIndex("end_detail")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_detail")).trim();
					end_battery = c2.getString(c2.getColumnIndex("end_battery")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_battery")).trim();
					end_version = c2.getString(c2.getColumnIndex("end_version")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_version")).trim();
					end_device_id = c2.getString(c2.getColumnIndex("end_device_id")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_device_id")).trim();
					end_brand = c2.getString(c2.getColumnIndex("end_brand")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_brand")).trim();
					end_gps_mode = c2.getString(c2.getColumnIndex("end_gps_mode")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_gps_mode")).trim();
					end_gps_status = c2.getString(c2.getColumnIndex("end_gps_status")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_gps_status")).trim();
					end_gps_time = c2.getString(c2.getColumnIndex("end_gps_time")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_gps_time")).trim();
					end_mobile_time = c2.getString(c2.getColumnIndex("end_mobile_time")).trim().equals("")? "ยังไม่ลงเวลาเลิกพบ" : c2.getString(c2.getColumnIndex("end_mobile_time")).trim();
					end_send_time = c2.getString(c2.getColumnIndex("end_send_time")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_send_time")).trim();
					end_mileage = c2.getString(c2.getColumnIndex("end_mileage")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_mileage")).trim();
					end_latitude_real = c2.getString(c2.getColumnIndex("end_latitude_real")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_latitude_real")).trim();
					end_longitude_real = c2.getString(c2.getColumnIndex("end_longitude_real")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_longitude_real")).trim();
					end_flag_send = c2.getString(c2.getColumnIndex("end_flag_send")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_flag_send")).trim();
					end_name_img1 = c2.getString(c2.getColumnIndex("end_name_img1")).trim().equals("")? "NO" : c2.getString(c2.getColumnIndex("end_name_img1")).trim();
					end_path_img1 = c2.getString(c2.getColumnIndex("end_path_img1")).trim().equals("")? "NO" : c2.getString(c2.getColumnIndex("end_path_img1")).trim();
					end_flag_img1 = c2.getString(c2.getColumnIndex("end_flag_img1")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_flag_img1")).trim();
					end_name_img2 = c2.getString(c2.getColumnIndex("end_name_img2")).trim().equals("")? "NO" : c2.getString(c2.getColumnIndex("end_name_img2")).trim();
					end_path_img2 = c2.getString(c2.getColumnIndex("end_path_img2")).trim().equals("")? "NO" : c2.getString(c2.getColumnIndex("end_path_img2")).trim();
					end_flag_img2 = c2.getString(c2.getColumnIndex("end_flag_img2")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_flag_img2")).trim();
					end_name_img3 = c2.getString(c2.getColumnIndex("end_name_img3")).trim().equals("")? "NO" : c2.getString(c2.getColumnIndex("end_name_img3")).trim();
					end_path_img3 = c2.getString(c2.getColumnIndex("end_path_img3")).trim().equals("")? "NO" : c2.getString(c2.getColumnIndex("end_path_img3")).trim();
					end_flag_img3 = c2.getString(c2.getColumnIndex("end_flag_img3")).trim().equals("")? "" : c2.getString(c2.getColumnIndex("end_flag_img3")).trim();
				}
				
				c2.close();
			}
			catch(Exception e)
			{
				// Any failure ends the task with null. Fields not yet assigned stay null, and
				// onPostExecute still runs.
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress)
		{
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}
		
		@Override
		protected void onPostExecute(String file_url)
		{
			try
			{
				// Runs on the UI thread. The dialog is closed before the form is filled, and any
				// exception from filling it is swallowed, so the screen keeps whatever widgets
				// were already set.
				dismissDialog(progress_bar_type);
				
				Set_Detail();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
	        // The managed-dialog mechanism calls this when showDialog first asks for this id. It
	        // also keeps the dialog in pDialog so that onProgressUpdate can reach it.
	        case progress_bar_type:
	            pDialog = new ProgressDialog(this);
	            pDialog.setMessage("Please wait...");
	            // A touch outside does not close the dialog; it stays until dismissDialog in
	            // onPostExecute.
	            pDialog.setCanceledOnTouchOutside(false);
	            pDialog.show();
	            return pDialog;	 
	        default:
	            return null;
        }
    }
}
