/*
 * Records the start and end of a customer visit, with location, device data and up to three
 * photos, in the local t_visit_checkin table. onCreate builds the widgets and draws the photo row
 * from the shared GlobalVar.photo_visit slots. Check_Visit then looks for an open visit to decide
 * whether the send button starts or ends one. A repeating timer calls Set_Marker, whose location
 * listener redraws the WebView map. Check-in fetches nearby places through Search_Location, and
 * picking one fills the form. Send calls getData, checks the phone clock against server time
 * (Visit_Start or Visit_End) or, offline, against GPS time, then get_Visit_Start inserts a row or
 * get_Visit_End completes it.
 */
package ws.android.emb13;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;
import ws.android.helper.Timer;

/**
 * Portrait, title-less activity; most state lives in package-visible fields shared between the
 * click handlers, the AsyncTask inner classes and the database helpers, so the order in which
 * handlers run decides which values are filled.
 */
public class Visit extends FragmentActivity {
	
	/**
	 * Each onCreate starts a new timer for this instance, and onDestroy stops it.
	 */
	public Timer timer_gps = null;

	// DateFormat
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * getData joins these four partial formats with "-", "-" and " " into the same layout as df,
	 * so the stored phone time parses back with df.
	 */
	DateFormat df_y = new SimpleDateFormat("yyyy");
	DateFormat df_m = new SimpleDateFormat("MM");
	DateFormat df_d = new SimpleDateFormat("dd");
	DateFormat df_a = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat df_t = new SimpleDateFormat("HH:mm:ss");
	
	Handler handler = new Handler();
	
	// Connection detector
	ConnectionDetector cd;

	// Flag for Internet connection status
	Boolean isInternetPresent = false;
		
	// GPS
	LatLng Position;
	LocationManager locationManager;
	LocationListener locationListener;
	double lat;
	double lon;
	Marker marker;
	
	// Database
	DatabaseHelper databaseHelper;
	/**
	 * Holds "Start" or "End", set only by Check_Visit, and read by the send button to choose
	 * between the insert path and the update path.
	 */
	String _Send_Status = null;
	/**
	 * Read from the first t_user_register row; it is placed unquoted into SQL text and into the
	 * JSON payloads, so it must hold a plain value.
	 */
	String user_id = null;
	String permiss_id = null;
	String latitude = null;
	String longitude = null;
	String gps_status = null;
	/**
	 * Start time of the open visit, loaded by Check_Visit; get_Visit_End uses it with
	 * check_in_latitude and check_in_longitude to find the row to update.
	 */
	String mobile_time = null;
	String server_time = null;
	/**
	 * Chosen coordinates for the visit: set by a list click in Select_Location or by Check_Visit,
	 * and replaced by latitude_real and longitude_real in get_Visit_Start when still null.
	 */
	String check_in_latitude = null;
	String check_in_longitude = null;
	String check_in_location_name = null;
	String check_in_branch_name = null;
	String check_in_contacts = null;
	String check_in_phone_number = null;
	String check_in_email = null;
	String check_in_detail = null;
	String check_in_battery = null;
	String check_in_version = null;
	String check_in_device_id = null;
	String check_in_brand = null;
	String check_in_gps_mode = null;
	String check_in_gps_status = null;
	/**
	 * GPS time from the tracking row; the offline time checks compare it with
	 * check_in_mobile_time.
	 */
	String check_in_gps_time = null;
	/**
	 * Current phone time rebuilt by each getData call; it is stored as both mobile time and send
	 * time of the start or end record.
	 */
	String check_in_mobile_time = null;
	String check_in_mileage = null;
	/**
	 * Position from the tracking row as read by getData, stored in the *_latitude_real and
	 * *_longitude_real columns alongside the chosen place coordinates.
	 */
	String latitude_real = null;
	String longitude_real = null;
	
	// Array
	List<String> list_latitude = new ArrayList<String>();
	List<String> list_longitude = new ArrayList<String>();
	List<String> list_location_name = new ArrayList<String>();
	List<String> list_branch_name = new ArrayList<String>();
	List<String> list_contacts = new ArrayList<String>();
	List<String> list_phone_number = new ArrayList<String>();
	List<String> list_email = new ArrayList<String>();
	
	/**
	 * Array snapshots of the lists; the adapter shows get_location_name and get_branch_name, and
	 * an item click reads every array at the clicked position.
	 */
	String[] get_latitude = null;
	String[] get_longitude = null;
	String[] get_location_name = null;
	String[] get_branch_name = null;
	String[] get_contacts = null;
	String[] get_phone_number = null;
	String[] get_email = null;
	
	// Image
	String name_img1 = "NO";
	String name_img2 = "NO";
	String name_img3 = "NO";
	String path_img1 = "NO";
	String path_img2 = "NO";
	String path_img3 = "NO";
	String flag_img1 = "Y";
	String flag_img2 = "Y";
	String flag_img3 = "Y";
	
	/**
	 * The timer callback raises Time_Gps_Count by one per tick and calls Set_Marker once it has
	 * reached Time_Gps_Limt, so with a limit of 15 the listener is re-registered on every 16th
	 * tick.
	 */
	int Time_Gps_Count = 0;
	int Time_Gps_Limt = 15;
	
	// ProgressDialog
	private ProgressDialog pDialog;

	// Progress Dialog type
	public static final int progress_bar_type = 0;
	
	// Task Request Services
	private Search_Location 					mTask_Search_Location;
	private Visit_Start     					mTask_Visit_Start;
	private Visit_End       					mTask_Visit_End;
	
	// # Component
	ImageView 								bt_tabbar_left,bt_tabbar_right,im1,im2,im3,bt_camera;
	EditText 								insert_01,insert_02,insert_03,
											insert_04,insert_05,insert_06;
	Button 									bt_Checkin,bt_Send;
	WebView									gMap;
	TableLayout 							tableRow_Photo;
	ListView 								listView_localtion,childScroll;
	ScrollView    	 						parentScroll;
	ListViewAdapter 						adapter;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before inialWidget, which looks up views; inialWidget must come
		// before Photo_Visit and Check_Visit, which use tableRow_Photo and the insert_ fields.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.visit);
		
		// Connection detector
		cd = new ConnectionDetector(getApplicationContext());

		databaseHelper = new DatabaseHelper(this);
		
		// Component
		inialWidget();
		
		// Photo
		Photo_Visit();

		// Check start or end
		Check_Visit();

		// Start location
		timer_gps = new Timer(1000, new Runnable() {
			
			// Trace: count goes 0 to 15 over fifteen ticks; on the sixteenth tick 15 >= 15 holds,
			// Set_Marker runs and count returns to 0.
			public void run() {
				try {
					if (Time_Gps_Count >= Time_Gps_Limt) {
						Set_Marker();
						Time_Gps_Count = 0;
					}
					else {
						Time_Gps_Count++;
					}
				} catch (Exception e) {
					Log.d("",e.getMessage().toString());
				}
			}
		});
		timer_gps.start();
		
		// #TableBar
		bt_tabbar_left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Location updates are removed before finishing so the listener registered by
				// Set_Marker stops receiving fixes once the screen closes.
				if (locationManager != null) {
					locationManager.removeUpdates(locationListener);
				}
				
				finish();
			}
		});
		bt_tabbar_right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Visit.this, History_Visit.class);
				startActivity(myIntent);
			}
		});
		
		bt_Checkin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// get user, permission
				try {
					// Selecting it Database
					String SQLCmd1 = "SELECT user_id, permiss_id FROM t_user_register WHERE sort = 1";
					Cursor c1 = databaseHelper.selectDB(SQLCmd1);
					if (c1 != null ) {	
						if  (c1.moveToFirst()) {
							user_id   			= c1.getString(c1.getColumnIndex("user_id")).trim();
							permiss_id          = c1.getString(c1.getColumnIndex("permiss_id")).trim();
						}
					}
					c1.close();
					
					// Get location now
					// Selecting it Database
					String SQLCmd2 = "SELECT latitude, longitude, gps_status FROM t_now_tracking WHERE sort = 1";
					Cursor c2 = databaseHelper.selectDB(SQLCmd2);
					if(c2 != null) {
						if(c2.moveToFirst()){
							latitude   			= c2.getString(c2.getColumnIndex("latitude")).trim();
							longitude   		= c2.getString(c2.getColumnIndex("longitude")).trim();
							gps_status   		= c2.getString(c2.getColumnIndex("gps_status")).trim();
						}
					}
					c2.close();
		        } catch(Exception e) {}
				
				// The place search needs the tracking row to report GPS as "Enabled" and an
				// internet connection; the constant-first equals also handles a null gps_status by
				// showing the GPS alert.
				if ("Enabled".equals(gps_status)) {
					// check Internet
					isInternetPresent = cd.isConnectingToInternet();
										
					if(isInternetPresent) {
						mTask_Search_Location = (Search_Location) new Search_Location().execute();
					}
					else {
						alertDialog_Text ("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท");
					}
				}
				else {
					alertDialog_Text ("กรุณาเปิดการเข้าถึงตำแหน่ง GPS");
				}
			}
		});
		
		bt_Send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both branches share one flow: getData must report GPS enabled, then online the
				// task checks the phone clock against server time, and offline the GPS time must
				// pass Check_Set_Time or, failing that, Check_Lost_Time before the record is
				// written; otherwise the alert opens the date settings.
				if (_Send_Status.equals("Start")) {

					if(getData()) {
						// check Internet
						isInternetPresent = cd.isConnectingToInternet();
															
						if(isInternetPresent) {
							mTask_Visit_Start = (Visit_Start) new Visit_Start().execute();
						}
						else {
							if(Check_Set_Time(check_in_gps_time,check_in_mobile_time)) {
								get_Visit_Start();
							}
							else if (Check_Lost_Time(check_in_gps_time,check_in_mobile_time)) {
								get_Visit_Start();
							}
							else {
								alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");
							}
						}
					}
					else {
						alertDialog_Text ("กรุณาเปิดการเข้าถึงตำแหน่ง GPS");
					}
				}
				else if (_Send_Status.equals("End")) {

					if(getData()) {
						// check Internet
						isInternetPresent = cd.isConnectingToInternet();
															
						if(isInternetPresent) {
							mTask_Visit_End = (Visit_End) new Visit_End().execute();
						}
						else {
							if(Check_Set_Time(check_in_gps_time,check_in_mobile_time)) {
								get_Visit_End();
							}
							else if (Check_Lost_Time(check_in_gps_time,check_in_mobile_time)) {
								get_Visit_End();
							}
							else {
								alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");
							}
							
						}
					}
					else {
						alertDialog_Text ("กรุณาเปิดการเข้าถึงตำแหน่ง GPS");
					}
				}
			}
		});
		
		bt_camera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// All three slots filled means no more photos; otherwise the camera is launched
				// and onActivityResult stores the thumbnail it returns.
				try {
					if (GlobalVar.photo_visit[0]!=null &&
						GlobalVar.photo_visit[1]!=null &&
						GlobalVar.photo_visit[2]!=null) {

						alertDialog_Text("จำนวนรูปภาพที่ถ่ายเต็มแล้ว");
					}
					else {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST);
					}
				} catch (Exception e) {}
			}
		});
		
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// requestCode and resultCode are not checked: the bitmap under the "data" extra goes into
    	// the first empty slot, so a long press on slot 3 while slot 1 is empty still fills slot
    	// 1. A cancelled capture usually gives null data, the exception is swallowed and the row
    	// is not redrawn.
    	try {
			if (GlobalVar.photo_visit[0]==null) {
				GlobalVar.photo_visit[0] = (Bitmap) data.getExtras().get("data");
			}
			else if(GlobalVar.photo_visit[1]==null) {
				GlobalVar.photo_visit[1] = (Bitmap) data.getExtras().get("data");
			}
			else if(GlobalVar.photo_visit[2]==null) {
				GlobalVar.photo_visit[2] = (Bitmap) data.getExtras().get("data");
			}
			else {
				alertDialog_Text("จำนวนรูปภาพที่ถ่ายเต็มแล้ว");
			}

			// Photo_Visit appends a new row each time, so the old row must be removed first or the
			// table would grow by three images per photo.
			tableRow_Photo.removeAllViews();
			Photo_Visit();
		} catch (Exception e) {}
	}
    
    /**
     * Back is consumed here: it stops location updates and closes the screen. Other keys keep
     * their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
			finish();
		}
    	
    	// Returns true for back so the event is consumed after finish; other keys go to the
    	// default handling.
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
      
    }
    
    @Override
    protected void onDestroy() {
    	// Stops the timer started in onCreate; without it the callback would keep calling
    	// Set_Marker after the activity is gone.
    	timer_gps.stop();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
    }
    
    @SuppressLint("NewApi")
	private void inialWidget() {
		
		// Allow all operations on the main thread
		if (android.os.Build.VERSION.SDK_INT > 9) {
		      // permitAll lifts StrictMode's main-thread checks, so network or disk calls made on
		      // the UI thread are not rejected here.
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		
		gMap = (WebView) findViewById(R.id.gMap);
		insert_01 = (EditText) findViewById(R.id.insert_01);
		insert_02 = (EditText) findViewById(R.id.insert_02);
		insert_03 = (EditText) findViewById(R.id.insert_03);
		insert_04 = (EditText) findViewById(R.id.insert_04);
		insert_05 = (EditText) findViewById(R.id.insert_05);
		insert_06 = (EditText) findViewById(R.id.insert_06);
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		bt_tabbar_right = (ImageView) findViewById(R.id.bt_tabbar_right);
		bt_Checkin = (Button) findViewById(R.id.bt_Checkin);
		bt_Send = (Button) findViewById(R.id.bt_Send);
		bt_camera = (ImageView) findViewById(R.id.bt_camera);
		tableRow_Photo = (TableLayout) findViewById(R.id.tableLayout_Photo);
		listView_localtion = (ListView) findViewById(R.id.listView_location);
		parentScroll = (ScrollView) findViewById(R.id.SV_01);
		// childScroll and listView_localtion refer to the same ListView, so the touch listener set
		// here applies to the place list.
		childScroll = (ListView) findViewById(R.id.listView_location);
		
		// The outer scroll view lets its parent intercept touches again, and returns false so
		// normal scrolling still runs.
		parentScroll.setOnTouchListener(new OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.SV_01).getParent().requestDisallowInterceptTouchEvent(false);
				return false;
            }
        });
		 
		// A touch on the list asks its parents not to intercept, so the list scrolls on its own
		// inside the ScrollView; returning false keeps the list's own handling.
		childScroll.setOnTouchListener(new OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
            }
        });
		
		// No fix has arrived yet, so lat and lon are still 0.0 and the map first shows "0.0",
		// "0.0" until the listener from Set_Marker supplies a position.
		GlobalVar.setupGmapView(String.valueOf(lat), String.valueOf(lon), gMap);
	}
    
    @SuppressWarnings("deprecation")
	private void Photo_Visit() {
		
		// Builds one row of three image views from the shared slots: a null slot shows the
		// matching GlobalVar.no_image placeholder, a filled slot shows its bitmap, all
		// center-cropped with 2 px padding.
		TableRow row= new TableRow(this);

		// Image
		if (GlobalVar.photo_visit[0] == null) {
			im1 = new ImageView(this);
			im1.setImageResource(GlobalVar.no_image[0]);
			im1.setScaleType(ScaleType.CENTER_CROP);
			im1.setPadding(2, 2, 2, 2);
		}
		else {
			im1 = new ImageView(this);
			im1.setImageBitmap(GlobalVar.photo_visit[0]);
			im1.setScaleType(ScaleType.CENTER_CROP);
			im1.setPadding(2, 2, 2, 2);
		}
		
		if (GlobalVar.photo_visit[1] == null) {
			im2 = new ImageView(this);
			im2.setImageResource(GlobalVar.no_image[1]);
			im2.setScaleType(ScaleType.CENTER_CROP);
			im2.setPadding(2, 2, 2, 2);
		}
		else {
			im2 = new ImageView(this);
			im2.setImageBitmap(GlobalVar.photo_visit[1]);
			im2.setScaleType(ScaleType.CENTER_CROP);
			im2.setPadding(2, 2, 2, 2);
		}
		
		if (GlobalVar.photo_visit[2] == null) {
			im3 = new ImageView(this);
			im3.setImageResource(GlobalVar.no_image[2]);
			im3.setScaleType(ScaleType.CENTER_CROP);
			im3.setPadding(2, 2, 2, 2);
		}
		else {
			im3 = new ImageView(this);
			im3.setImageBitmap(GlobalVar.photo_visit[2]);
			im3.setScaleType(ScaleType.CENTER_CROP);
			im3.setPadding(2, 2, 2, 2);
		}
		
		// A long press on an empty slot offers to launch the camera, and on a filled slot offers
		// to delete it and redraw the row; returning false leaves the event unconsumed. The other
		// two images repeat this for slots 1 and 2.
		im1.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				
				if (GlobalVar.photo_visit[0] == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);
					builder.setTitle("Service");
					builder.setMessage("ถ่ายภาพใหม่หรือไม่?");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST);
							} catch (Exception e) {}

							dialog.dismiss();
						}
					});
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);
					builder.setTitle("Service");
					builder.setMessage("ลบรูปภาพหรือไม่?");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the shared slot is enough to delete the photo, since
							// nothing is saved to storage until Get_Photo runs on confirmation.
							GlobalVar.photo_visit[0]=null;
							dialog.dismiss();
							tableRow_Photo.removeAllViews();
							Photo_Visit();
						}
					});
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				return false;
			}
		});
		
		im2.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				
				if (GlobalVar.photo_visit[1] == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);
					builder.setTitle("Service");
					builder.setMessage("ถ่ายภาพใหม่หรือไม่?");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST);
							} catch (Exception e) {}

							dialog.dismiss();
						}
					});
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);
					builder.setTitle("Service");
					builder.setMessage("ลบรูปภาพหรือไม่?");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GlobalVar.photo_visit[1]=null;
							dialog.dismiss();
							tableRow_Photo.removeAllViews();
							Photo_Visit();
						}
					});
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				return false;
			}
		});
		
		im3.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				
				if (GlobalVar.photo_visit[2] == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);
					builder.setTitle("Service");
					builder.setMessage("ถ่ายภาพใหม่หรือไม่?");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(cameraIntent, GlobalVar.CAMERA_REQUEST);
							} catch (Exception e) {}

							dialog.dismiss();
						}
					});
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
					builder.setCancelable(true);
					builder.setIcon(R.drawable.popup);
					builder.setTitle("Service");
					builder.setMessage("ลบรูปภาพหรือไม่?");
					builder.setInverseBackgroundForced(true);
					builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GlobalVar.photo_visit[2]=null;
							dialog.dismiss();
							tableRow_Photo.removeAllViews();
							Photo_Visit();
						}
					});
					builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				
				return false;
			}
		});
		
		// Each image gets a fixed 250 by 250 cell in the row; the row spans the table width.
		row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	    row.addView(im1, new TableRow.LayoutParams(250,250));
	    row.addView(im2, new TableRow.LayoutParams(250,250));
	    row.addView(im3, new TableRow.LayoutParams(250,250));
	    tableRow_Photo.addView(row);
	}
    
    /**
     * Runs once from onCreate, when fields 01 to 05 are still empty, so the stored state of an
     * open visit decides how the screen starts.
     */
    public void Check_Visit() {
    	
    	// Checker Size
    	if (insert_01.getText().length() == 0 &&
    		insert_02.getText().length() == 0 && 
    		insert_03.getText().length() == 0 &&	
    		insert_04.getText().length() == 0) {

    		// Checker Size
    		if (insert_05.getText().length() == 0) {

    			try {
					// Selecting it Database
					String SQLCmd1 = "SELECT user_id, all_distance FROM t_user_register WHERE sort = 1";
					Cursor c1 = databaseHelper.selectDB(SQLCmd1);
					if (c1 != null ) {	
						if  (c1.moveToFirst()) {
							user_id   			= c1.getString(c1.getColumnIndex("user_id")).trim();
							check_in_mileage    = c1.getString(c1.getColumnIndex("all_distance")).trim();
						}
					}
					c1.close();
					
					// Selecting it Database
					String SQLCmd2 = "SELECT latitude, longitude, location_name, branch_name, contacts,"
							+ " phone_number, email, start_mobile_time FROM t_visit_checkin "
							+ "WHERE user_id = " + user_id + " AND end_mobile_time = '' ORDER BY sort DESC limit 1";
					Cursor c2 = databaseHelper.selectDB(SQLCmd2);
					if (c2 != null ) {
						if  (c2.moveToFirst()) {
							check_in_latitude     	= c2.getString(c2.getColumnIndex("latitude")).trim();
							check_in_longitude      = c2.getString(c2.getColumnIndex("longitude")).trim();
							check_in_location_name  = c2.getString(c2.getColumnIndex("location_name")).trim();
							check_in_branch_name    = c2.getString(c2.getColumnIndex("branch_name")).trim();
							check_in_contacts       = c2.getString(c2.getColumnIndex("contacts")).trim();
							check_in_phone_number   = c2.getString(c2.getColumnIndex("phone_number")).trim();
							check_in_email   		= c2.getString(c2.getColumnIndex("email")).trim();
							mobile_time             = c2.getString(c2.getColumnIndex("start_mobile_time")).trim();
							
							// For an open visit the form is filled and locked, check-in is
							// disabled and the send button switches to ending the visit; the
							// coordinates and start time kept here are what get_Visit_End matches
							// on.
							insert_01.setText(check_in_location_name);
							insert_01.setEnabled(false);
							insert_02.setText(check_in_branch_name);
							insert_02.setEnabled(false);
							insert_03.setText(check_in_contacts);
							insert_03.setEnabled(false);
							insert_04.setText(check_in_phone_number);
							insert_04.setEnabled(false);
							insert_05.setText(check_in_email);
							insert_05.setEnabled(false);
							
							bt_Checkin.setEnabled(false);
							bt_Send.setText("เลิกเข้าพบลูกค้า");
							_Send_Status = "End";
						}
						else {
							// No open row means a new visit: check-in is enabled and send will
							// start one. A null cursor leaves _Send_Status unchanged.
							bt_Checkin.setEnabled(true);
							bt_Send.setText("เริ่มเข้าพบลูกค้า");
							_Send_Status = "Start";
						}
					}
					c2.close();

    			} catch(Exception e) {}
    		}
    	}
    }
    
    /**
     * Creates a new listener on every call and registers it with both GPS and network providers,
     * with 0 ms and 0 m minimums, so every fix is delivered. Each call first removes the previous
     * listener and then replaces locationListener, so the close paths remove the only one left.
     */
    public void Set_Marker() {
		
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new LocationListener() {
			
			public void onLocationChanged(Location location) {
				lat = location.getLatitude();
				lon = location.getLongitude();
				
				// Every fix from either provider redraws the map at the new coordinates.
				GlobalVar.setupGmapView(String.valueOf(lat), String.valueOf(lon), gMap);
			}
	
			public void onProviderDisabled(String provider) {
	
			}
	
			public void onProviderEnabled(String provider) {
	
			}
	
			public void onStatusChanged(String provider, int status, Bundle extras) {
	
			}
		};
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	}
    
    public void Select_Location() {
    	
    	// The adapter shows location and branch names; a click copies the place's coordinates into
    	// check_in_latitude and check_in_longitude and fills fields 01 to 05 from the same index.
    	adapter = new ListViewAdapter(this, get_location_name, get_branch_name);
        listView_localtion.setAdapter(adapter);
		listView_localtion.setOnItemClickListener(new OnItemClickListener() { 

    		@Override
    		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

    			// Set Data
    			check_in_latitude    = get_latitude[position];
    			check_in_longitude   = get_longitude[position];
    			
    			insert_01.setText(get_location_name[position]);
    			insert_02.setText(get_branch_name[position]);
    			insert_03.setText(get_contacts[position]);
    			insert_04.setText(get_phone_number[position]);
    			insert_05.setText(get_email[position]);

    			insert_01.requestFocus();
    		}  
		});

		listView_localtion.requestFocus();
		
		// Clear
    	list_latitude.clear();
    	list_longitude.clear();
    	list_location_name.clear();
    	list_branch_name.clear();
    	list_contacts.clear();
    	list_phone_number.clear();
    	list_email.clear();
    }
    
    /**
     * Refreshes user, mileage and the device snapshot from the tracking row, stamps the current
     * phone time, and returns true only when that row reports GPS "Enabled".
     */
    public boolean getData() {
    	
    	boolean _gps;
    	Date now_dateime = new Date();
		
		try {
			// Selecting it Database
			String SQLCmd1 = "SELECT user_id, all_distance FROM t_user_register WHERE sort = 1";
			Cursor c1 = databaseHelper.selectDB(SQLCmd1);
			if (c1 != null ) {	
				if  (c1.moveToFirst()) {
					user_id   			= c1.getString(c1.getColumnIndex("user_id")).trim();
					check_in_mileage    = c1.getString(c1.getColumnIndex("all_distance")).trim();
				}
			}
			c1.close();
			
			// Selecting it Database
			String SQLCmd2 = "SELECT * FROM t_now_tracking WHERE sort = 1";
			Cursor c2 = databaseHelper.selectDB(SQLCmd2);
			if (c2 != null ) {
				if  (c2.moveToFirst()) {
					latitude_real     	    = c2.getString(c2.getColumnIndex("latitude")).trim();
					longitude_real      	= c2.getString(c2.getColumnIndex("longitude")).trim();
					check_in_battery  		= c2.getString(c2.getColumnIndex("battery")).trim();
					check_in_version       	= c2.getString(c2.getColumnIndex("version")).trim();
					check_in_device_id     	= c2.getString(c2.getColumnIndex("device_id")).trim();
					check_in_brand   		= c2.getString(c2.getColumnIndex("brand")).trim();
					check_in_gps_mode     	= c2.getString(c2.getColumnIndex("gps_mode")).trim();
					check_in_gps_status     = c2.getString(c2.getColumnIndex("gps_status")).trim();
					check_in_gps_time       = c2.getString(c2.getColumnIndex("gps_time")).trim();
					// Produces the same "yyyy-MM-dd HH:mm:ss" layout as df, so the time checks can
					// parse it.
					check_in_mobile_time    = String.valueOf(df_y.format(now_dateime.getTime())) 
							+"-"+ String.valueOf(df_m.format(now_dateime.getTime()))
							+"-"+ String.valueOf(df_d.format(now_dateime.getTime()))
							+" "+ String.valueOf(df_t.format(now_dateime.getTime()));
				}
			}
			c2.close();

		} catch(Exception e) {}
		
    	// If the query failed, check_in_gps_status keeps its value from any earlier call, and a
    	// null value gives false.
    	if ("Enabled".equals(check_in_gps_status)) {
			_gps = true;
		}
		else {
			_gps = false;
		}

		return _gps;
    }
    
    /**
     * For each filled slot the bitmap is saved under "Visit" and user_id, its path and name
     * recorded and flag set to "N", and the slot cleared so the next visit starts with empty
     * slots.
     */
    public void Get_Photo() {
    	
    	if (GlobalVar.photo_visit[0] != null) {
    		
    		path_img1 = GlobalVar.saveImageToExternalStorage(GlobalVar.photo_visit[0], "Visit",user_id);
   		 	
   		 	String fullPath = GlobalVar.SDCardRoot.getAbsolutePath() + "/WSData/ImgWSEmb" + "/";
   		 	// split treats fullPath as a regex; the loop keeps the last piece, so a path of the
   		 	// folder plus "a.jpg" splits into "" and "a.jpg" and the name becomes "a.jpg". A path
   		 	// without the folder stays whole.
   		 	String[] split1 = path_img1.split(fullPath);
   
   		 	for (String temp : split1){
   		 		name_img1 = temp;
   		 	}

   		 	flag_img1 = "N";

   		 	// Clear Picture
   			GlobalVar.photo_visit[0] = null;
    	}
    	
    	if (GlobalVar.photo_visit[1] != null) {
    		
    		path_img2 = GlobalVar.saveImageToExternalStorage(GlobalVar.photo_visit[1], "Visit",user_id);
   		 	
   		 	String fullPath = GlobalVar.SDCardRoot.getAbsolutePath() + "/WSData/ImgWSEmb" + "/";
   		 	String[] split2 = path_img2.split(fullPath);
   
   		 	for (String temp : split2){
   		 		name_img2 = temp;
   		 	}

   		 	flag_img2 = "N";

   		 	// Clear Picture
   			GlobalVar.photo_visit[1] = null;
    	}
    	
    	if (GlobalVar.photo_visit[2] != null) {
    		
    		path_img3 = GlobalVar.saveImageToExternalStorage(GlobalVar.photo_visit[2], "Visit",user_id);
   		 	
   		 	String fullPath = GlobalVar.SDCardRoot.getAbsolutePath() + "/WSData/ImgWSEmb" + "/";
   		 	String[] split3 = path_img3.split(fullPath);
   
   		 	for (String temp : split3){
   		 		name_img3 = temp;
   		 	}

   		 	flag_img3 = "N";

   		 	// Clear Picture
   			GlobalVar.photo_visit[2] = null;
    	}
    }
    
    /**
     * Passes only when system_time minus mobile_time, truncated to whole minutes, lies in -30 to
     * 30. Example: 20 min apart gives 1,200,000 ms, 20 minutes, 0 hours, 0 days, so true; 45
     * minutes fails, and 1 h 10 m fails on hours. Parse failure returns false.
     */
    public boolean Check_Set_Time(String system_time, String mobile_time) {
    	
    	boolean Check_Set_Time = false;

    	try {
	    	Date check_system_time = df.parse(system_time);
			Date check_mobile_time = df.parse(mobile_time);
	    	
	    	long now_diff = check_system_time.getTime() - check_mobile_time.getTime();
	    	long now_diffMinutes = now_diff / (60 * 1000) % 60;
	    	long now_diffHours = now_diff / (60 * 60 * 1000) % 24;
	    	
	    	if( now_diff / (24 * 60 * 60 * 1000) == 0 	&& 
	    		now_diffHours == 0 						&& 
	    		now_diffMinutes <= 30 					&& 
	    		now_diffMinutes >= -30) {
	    		
	    		Check_Set_Time = true;
	    	} else {
	    		Check_Set_Time = false;
	    	}
	    	
		} catch (Exception e) { }
	    
	    return Check_Set_Time;
    }
    
    /**
     * Passes when the gap is under one day and either the hour part or the minute part is zero or
     * negative. So any system time behind mobile time passes: -2 h gives hours -2. +2 h 30 m fails
     * (2 and 30), while exactly +2 h passes on minutes 0.
     */
    public boolean Check_Lost_Time(String system_time, String mobile_time) {
    	
    	boolean Check_Lost_Time = false;
    	
    	try {
    		
	    	Date check_system_time = df.parse(system_time);
			Date check_mobile_time = df.parse(mobile_time);
	    	
			long now_diff = check_system_time.getTime() - check_mobile_time.getTime();
	    	long now_diffMinutes = now_diff / (60 * 1000) % 60;
	    	long now_diffHours = now_diff / (60 * 60 * 1000) % 24;
	    	
	    	if ( now_diff / (24 * 60 * 60 * 1000) == 0 && 
	    		(now_diffHours <= 0 || now_diffMinutes <= 0) ) {
	    		
	    		Check_Lost_Time = true;
	    	}
	    	else {
	    		Check_Lost_Time = false;
	    	}
	    	
		} catch (Exception e) { }

		return Check_Lost_Time;
    }
    
    public void alertDialog_Text(String text) {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);
		builder.setTitle("Service");
		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
     * Same alert as alertDialog_Text, but OK also opens the system date and time settings so the
     * clock can be corrected.
     */
    public void alertDialog_Time(String text) {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);
		builder.setTitle("Service");
		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
	 * Showing Dialog
	 * */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialog for showDialog; show is called here as well, and dismissDialog with the
		// same id closes it when a task ends.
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
	
	public void get_Visit_Start() {
		
		// With no place picked from the list, the visit is placed at the tracked position read by
		// getData.
		if ( check_in_latitude == null || 
			 check_in_longitude == null ) {
			
			check_in_latitude    = latitude_real;
			check_in_longitude   = longitude_real;
		}
		
		// Location, branch, contact, phone and email are required; the detail field is optional
		// and stored as "-" when empty.
		if (insert_01.getText().length() > 0 &&
			insert_02.getText().length() > 0 &&
			insert_03.getText().length() > 0 &&
			insert_04.getText().length() > 0 &&
			insert_05.getText().length() > 0) {
			
			check_in_location_name = insert_01.getText().toString();
			check_in_branch_name   = insert_02.getText().toString();
			check_in_contacts      = insert_03.getText().toString(); 
			check_in_phone_number  = insert_04.getText().toString();
			check_in_email         = insert_05.getText().toString();
			
			if (insert_06.getText().length() > 0) {
				check_in_detail = insert_06.getText().toString();
			}
			else {
				check_in_detail = "-";
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
			builder.setCancelable(true);
			builder.setIcon(R.drawable.popup);
			builder.setTitle("Service");
			builder.setMessage("ยืนยันการเริ่มเข้าพบลูกค้า");
			builder.setInverseBackgroundForced(true);
			builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Get_Photo runs first so the image fields hold saved paths before the insert.
					// The row gets every start_ value, with the phone time as both mobile and send
					// time and flag 'N', while every end_ column gets ''; that empty
					// end_mobile_time marks the visit as open for Check_Visit. Photos stay in
					// their slots if the dialog is cancelled.
					Get_Photo();
		    		    		
					// Insert Data (user-entered text has its quotes escaped)
		    		String SQLCmdInsert = "INSERT INTO t_visit_checkin (" +
		    		"user_id, " + 
		    		"latitude, " + 
		    		"longitude, " + 
		    		"location_name, " + 
		    		"branch_name, " + 
		    		"contacts, " + 
		    		"phone_number, " + 
		    		"email, " + 
		    		
		    		"start_detail, " + 
		    		"start_battery, " + 
		    		"start_version, " + 
		    		"start_device_id, " + 
		    		"start_brand, " + 
		    		"start_gps_mode, " + 
		    		"start_gps_status, " + 
		    		"start_gps_time, " + 
		    		"start_mobile_time, " + 
		    		"start_send_time, " + 
		    		"start_mileage, " + 
		    		"start_latitude_real, " +
		    		"start_longitude_real, " +
		    		"start_flag_send, " + 
		    		"start_name_img1, " + 
		    		"start_path_img1, " + 
		    		"start_flag_img1, " + 
		    		"start_name_img2, " + 
		    		"start_path_img2, " + 
		    		"start_flag_img2, " + 
		    		"start_name_img3, " + 
		    		"start_path_img3, " + 
		    		"start_flag_img3, " +
		    		
		    		"end_detail, " + 
		    		"end_battery, " + 
		    		"end_version, " + 
		    		"end_device_id, " + 
		    		"end_brand, " + 
		    		"end_gps_mode, " + 
		    		"end_gps_status, " + 
		    		"end_gps_time, " + 
		    		"end_mobile_time, " + 
		    		"end_send_time, " + 
		    		"end_mileage, " + 
		    		"end_latitude_real, " +
		    		"end_longitude_real, " +
		    		"end_flag_send, " + 
		    		"end_name_img1, " + 
		    		"end_path_img1, " + 
		    		"end_flag_img1, " + 
		    		"end_name_img2, " + 
		    		"end_path_img2, " + 
		    		"end_flag_img2, " + 
		    		"end_name_img3, " + 
		    		"end_path_img3, " + 
		    		"end_flag_img3 )" +
		    		" VALUES ( " + 
		    		user_id + ", '" + 
		    		String.valueOf(check_in_latitude).replace("'", "''") + "', '" + 
		    		String.valueOf(check_in_longitude).replace("'", "''") + "', '" + 
		    		check_in_location_name.replace("'", "''") + "', '" + 
		    		check_in_branch_name.replace("'", "''") + "', '" + 
		    		check_in_contacts.replace("'", "''") + "', '" + 
		    		check_in_phone_number.replace("'", "''") + "', '" + 
		    		check_in_email.replace("'", "''") + "', '" + 
		    		
		    		check_in_detail.replace("'", "''") + "', '" + 
		    		check_in_battery + "', '" + 
		    		check_in_version + "', '" + 
		    		check_in_device_id + "', '" + 
		    		check_in_brand + "', '" + 
		    		check_in_gps_mode + "', '" + 
		    		check_in_gps_status + "', '" + 
		    		check_in_gps_time + "', '" + 
		    		check_in_mobile_time + "', '" + 
		    		check_in_mobile_time + "', '" + 
		    		check_in_mileage + "', '" + 
		    		latitude_real + "', '" + 
		    		longitude_real + "', '" + 
		    		"N" + "', '" + 
		    		name_img1 + "', '" + 
		    		path_img1 + "', '" + 
		    		flag_img1 + "', '" + 
		    		name_img2 + "', '" + 
		    		path_img2 + "', '" + 
		    		flag_img2 + "', '" + 
		    		name_img3 + "', '" + 
		    		path_img3 + "', '" + 
		    		flag_img3 + "'," + 
		    		
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " +
		    		"'', " +
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'', " + 
		    		"'')";
		    		
		    		// insert Database
		    		databaseHelper.execDB(SQLCmdInsert);

					// Finish
					if (locationManager != null) {
						// Location updates are removed before finish, as on the other close paths.
						locationManager.removeUpdates(locationListener);
					}
					finish();

					dialog.dismiss();
				}
			});
			builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			alertDialog_Text ("กรุณากรอกข้อมูลให้ครบทุกช่อง");
		}
	}
	
	public void get_Visit_End() {
		
		// Ending a visit checks no form fields; only the detail is read, defaulting to "-".
		if (insert_06.getText().length() > 0) {
			check_in_detail = insert_06.getText().toString();
		}
		else {
			check_in_detail = "-";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Visit.this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);
		builder.setTitle("Service");
		builder.setMessage("ยืนยันการเลิกเข้าพบลูกค้า");
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Get_Photo();
				
				try {
					// Fills the end_ columns from the snapshot taken by getData and the photos
					// saved just above, with end_flag_send 'N'. The row is found by user_id plus
					// the start time and coordinates that Check_Visit loaded; if none match,
					// nothing is updated. An SQLException is rethrown.
					ContentValues insertDetailValues = new ContentValues();
					insertDetailValues.put("end_detail", check_in_detail);
					insertDetailValues.put("end_battery", check_in_battery);
					insertDetailValues.put("end_version", check_in_version);
					insertDetailValues.put("end_device_id", check_in_device_id);
					insertDetailValues.put("end_brand", check_in_brand);
					insertDetailValues.put("end_gps_mode", check_in_gps_mode);
					insertDetailValues.put("end_gps_status", check_in_gps_status);
					insertDetailValues.put("end_gps_time", check_in_gps_time);
					insertDetailValues.put("end_mobile_time", check_in_mobile_time);
					insertDetailValues.put("end_send_time", check_in_mobile_time);
					insertDetailValues.put("end_mileage", check_in_mileage);
					insertDetailValues.put("end_latitude_real", latitude_real);
					insertDetailValues.put("end_longitude_real", longitude_real);
					insertDetailValues.put("end_flag_send", "N");
					insertDetailValues.put("end_name_img1", name_img1);
					insertDetailValues.put("end_path_img1", path_img1);
					insertDetailValues.put("end_flag_img1", flag_img1);
					insertDetailValues.put("end_name_img2", name_img2);
					insertDetailValues.put("end_path_img2", path_img2);
					insertDetailValues.put("end_flag_img2", flag_img2);
					insertDetailValues.put("end_name_img3", name_img3);
					insertDetailValues.put("end_path_img3", path_img3);
					insertDetailValues.put("end_flag_img3", flag_img3);

					// Updating Data
					databaseHelper.updateDB("t_visit_checkin", insertDetailValues,
							"user_id = " + user_id +
							" AND start_mobile_time = ?" +
							" AND latitude = ?" +
							" AND longitude = ?",
							new String[] { String.valueOf(mobile_time),
									String.valueOf(check_in_latitude),
									String.valueOf(check_in_longitude) });

				} catch (SQLException sqle) { throw sqle; }
				
				// Finish
				if (locationManager != null) {
					locationManager.removeUpdates(locationListener);
				}
				finish();
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Adapter for the place list; location sets the row count and branch is read at the same
	 * index, so branch needs at least as many entries.
	 */
	public class ListViewAdapter extends BaseAdapter {
		
		// Declare Variables
		Context context;
		String[] location;
		String[] branch;
		LayoutInflater inflater;
	 	
		public ListViewAdapter(Context context, String[] location,String[] branch) {
			this.context = context;
			this.location = location;
			this.branch   = branch;
		}
	
		@Override
		public int getCount() {
			// getCount returns location's length, so location must not be null; Select_Location
			// passes get_location_name, which onPostExecute fills before calling it.
			return location.length;
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call without reusing convertView, and only the two
			// text lines are filled.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.list_item_location, parent, false);
			
			// Locate the TextViews in list_item_location.xml
			TextView firstLine = (TextView) itemView.findViewById(R.id.firstLine);
			TextView secondLine = (TextView) itemView.findViewById(R.id.secondLine);
			ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
	
			firstLine.setText(location[position]);
			secondLine.setText(branch[position]);

			return itemView;
		}
	}
	
	// Search Location
	class Search_Location extends AsyncTask<String, String, String> {

		/**
		 * Stays null if the request throws, becomes "OK" once any row is read, or "FAIL" for an
		 * empty reply; a null value makes onPostExecute throw into its catch, which shows the
		 * connection alert.
		 */
		String temp = null;
		
		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Requesting the web service in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {

			// Keys and values carry their own single quotes; after the text is built, "=" becomes
			// ":" and double quotes are dropped, so the body holds pairs like 'user_id':'7'.
			// HashMap does not fix their order.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("'user_id'", "'" + user_id + "'");
			map.put("'permiss_id'", "'" + permiss_id + "'");
			map.put("'latitude'", "'" + latitude + "'");
			map.put("'longitude'", "'" + longitude + "'");

			JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
			String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");

			try {
				JSONArray json = JSONParser.getJSONFromWebService(GlobalVar.url_search_location,str);
				
				// Each returned object adds one entry to every list; an object missing a field
				// stops adding at that field and the loop goes on.
				if (json.length() > 0) {
		        	for (int i = 0; i < json.length(); i++) {
		        		JSONObject c;
		        		try {
			        		c = json.getJSONObject(i);
			        		try {
								temp = "OK";
								list_latitude.add(c.getString("latitude").trim());
								list_longitude.add(c.getString("longitude").trim());
								list_location_name.add(c.getString("location_name").trim());
								list_branch_name.add(c.getString("branch_name").trim());
								list_contacts.add(c.getString("contacts").trim());
								list_phone_number.add(c.getString("phone_number").trim());
								list_email.add(c.getString("email").trim());
			        		} catch (Exception e) { }
		        		} catch (Exception e) { }
		        	}
		        }
		        else {
		        	temp = "FAIL";
		        }
			} catch (Exception e) { }

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			try {
				// The progress dialog is dismissed first so it closes on every outcome, including
				// the catch branch.
				dismissDialog(progress_bar_type);
				
				if (temp.equals("OK")) {
					get_latitude = list_latitude.toArray(new String[list_latitude.size()]);
					get_longitude = list_longitude.toArray(new String[list_longitude.size()]);
					get_location_name = list_location_name.toArray(new String[list_location_name.size()]);
					get_branch_name = list_branch_name.toArray(new String[list_branch_name.size()]);
					get_contacts = list_contacts.toArray(new String[list_contacts.size()]);
					get_phone_number = list_phone_number.toArray(new String[list_phone_number.size()]);
					get_email = list_email.toArray(new String[list_email.size()]);
					
					Select_Location();
				}
				else if (temp.equals("FAIL")) {
					alertDialog_Text ("ไม่พบสถานที่ใกล้เคียง");
				}
			} catch (Exception e) {
				alertDialog_Text ("การเชื่อมต่อไม่สมบูรณ์");
			}
		}
	}
	
	// Visit Start
	class Visit_Start extends AsyncTask<String, String, String> {

		/**
		 * Same protocol as Search_Location: null means no usable reply, "OK" means a server time
		 * was parsed into get_datetime, "FAIL" means a row's "Data" could not be parsed.
		 */
		String temp = null;
		Date get_datetime = null;
		
		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Requesting the server time in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {

			try {
				HashMap<String, String> map = new HashMap<String, String>();
				// Asks the check-data service for its date and time; the reply's "Data" field must
				// match df's pattern.
				map.put("'type'", "'DateTime'");
				JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
				String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
				
				JSONArray json = JSONParser.getJSONFromWebService
						(GlobalVar.url_check_data,str);
				
				if (json.length() > 0) {
					for (int i = 0; i < json.length(); i++) { 
						JSONObject js;
						try {
			        		js = json.getJSONObject(i);
			        		try {
								temp = "OK";
								get_datetime = df.parse(js.getString("Data"));
			        		} catch (Exception e) { temp = "FAIL"; }
						} catch (Exception e) { }
					}
		        }
			} catch (RuntimeException e) { }

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			try {
				dismissDialog(progress_bar_type);
				
				if (temp.equals("OK")) {
					// Online, only Check_Set_Time against the server time is used; the looser
					// Check_Lost_Time applies only on the offline fallback below.
					server_time = String.valueOf(df.format(get_datetime));
					
					if(Check_Set_Time(server_time,check_in_mobile_time)) {
						get_Visit_Start();
					}
					else {
						alertDialog_Time("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง");
					}
				}
				else if (temp.equals("FAIL")) {
					alertDialog_Text ("เกิดข้อผิดพลาดบางอย่าง");
				}
			} catch (Exception e) {
				// Reached when temp is null or another error occurs; this repeats the offline path
				// of the send button with the GPS time from getData.
				if(Check_Set_Time(check_in_gps_time,check_in_mobile_time)) {
					get_Visit_Start();
				}
				else if (Check_Lost_Time(check_in_gps_time,check_in_mobile_time)) {
					get_Visit_Start();
				}
				else {
					alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");
				}
			}
		}
	}
	
	// Visit End
	class Visit_End extends AsyncTask<String, String, String> {

		/**
		 * Mirrors Visit_Start exactly, except that a passed time check leads to get_Visit_End,
		 * which updates the open row instead of inserting one.
		 */
		String temp = null;
		Date get_datetime = null;
		
		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Requesting the server time in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {

			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("'type'", "'DateTime'");
				JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
				String str = String.valueOf(mJSONArray).replace("=", ":").replace("\"", "");
				
				JSONArray json = JSONParser.getJSONFromWebService
						(GlobalVar.url_check_data,str);
				
				if (json.length() > 0) {
					for (int i = 0; i < json.length(); i++) { 
						JSONObject js;
						try {
			        		js = json.getJSONObject(i);
			        		try {
								temp = "OK";
								get_datetime = df.parse(js.getString("Data"));
			        		} catch (Exception e) { temp = "FAIL"; }
						} catch (Exception e) { }
					}
		        }
			} catch (RuntimeException e) { }

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			try {
				dismissDialog(progress_bar_type);
				
				if (temp.equals("OK")) {
					server_time = String.valueOf(df.format(get_datetime));
					
					if(Check_Set_Time(server_time,check_in_mobile_time)) {
						get_Visit_End();
					}
					else {
						alertDialog_Time("กรุณาตั้งวันและเวลาเครื่องให้ถูกต้อง");
					}
				}
				else if (temp.equals("FAIL")) {
					alertDialog_Text ("เกิดข้อผิดพลาดบางอย่าง");
				}
			} catch (Exception e) {
				// As in Visit_Start, a failed request ends here and the GPS-time checks decide
				// whether the visit may be closed.
				if(Check_Set_Time(check_in_gps_time,check_in_mobile_time)) {
					get_Visit_End();
				}
				else if (Check_Lost_Time(check_in_gps_time,check_in_mobile_time)) {
					get_Visit_End();
				}
				else {
					alertDialog_Time("กรุณาตรวจสอบเวลาเครื่องให้ถูกต้องและอยู่ในจุดที่มีสัญญาณGPS");
				}
			}
		}
	}
}
