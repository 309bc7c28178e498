/*
 * Shows a map with the user's GPS position and a destination passed in the launching Intent, then
 * draws a driving route between the two. onCreate calls inialWidget, which reads the destination
 * extras, gets the map and places a first position marker, then sets _Routing. GPS fixes then
 * arrive in the listener, which moves the position marker. On the first fix taken while a
 * connection is present, it also adds the destination marker and starts a Rounting task. That task
 * shows the progress dialog, fetches directions off the main thread and adds a green polyline on
 * the main thread.
 */
package ws.android.emb13;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.w3c.dom.Document;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.GMapV2Direction;

public class Map extends FragmentActivity {

	GoogleMap gMap;
	GMapV2Direction gmd;
	Marker marker;
	/**
	 * Current GPS fix; it is replaced on each location update and read by the background task as
	 * the route origin.
	 */
	LatLng startPosition;
	LatLng endPosition;
	double lat;
	double lon;
	private ProgressDialog pDialog;
	public static final int progress_bar_type = 0;

	String get_latitude = null;
	String get_longitude = null;
	String get_location_name = null;
	String get_branch_name = null;
	
	LocationManager locationManager;
	LocationListener locationListener;
	
	ImageView bt_tabbar_left;
	/**
	 * True from inialWidget until the first fix that finds a connection, so the route task is
	 * started once.
	 */
	boolean _Routing = false;
	Boolean isInternetPresent = false;
	
	private Rounting mTask_Rounting;
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.map);
		
		//Check ConnectionDetector
		cd = new ConnectionDetector(getApplicationContext());
		
		inialWidget();
		bt_tabbar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Updates are removed before finishing so the listener stops delivering fixes to a
				// closing screen.
				locationManager.removeUpdates(locationListener);
				finish();
			}
		});

		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				lat = location.getLatitude();
				lon = location.getLongitude();
				startPosition = new LatLng(lat, lon);
				
				// The marker from inialWidget or from the previous fix is removed first, so only
				// one position marker is on the map.
				marker.remove();
				marker = gMap.addMarker(new MarkerOptions()
				.position(startPosition)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker2))
				.title("You're Here!!"));
				
		    	if(_Routing == true)
		    	{
		    		// With no connection _Routing stays true, so the next fix tries again.
		    		isInternetPresent = cd.isConnectingToInternet();
					if (!isInternetPresent) {
						// do nothing
					}else{
		    			CameraPosition cameraPosition = new CameraPosition.Builder().target(startPosition).zoom(17).bearing(0).tilt(30).build();
						gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						
				    	gMap.addMarker(new MarkerOptions()
						.position(endPosition)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
						.title(get_location_name)
						.snippet(get_branch_name));
						
						// Cleared before the task is queued, so fixes that arrive before it runs start no
						// second route, and a failed request is not retried by later location fixes.
						_Routing = false;
		    			mTask_Rounting = (Rounting) new Rounting().execute();
					}
		    	}
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every GPS fix; nothing is routed before the
		// first one arrives, since the real start is only known then.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

	}

	/**
	 * Back is consumed here; other keys keep their default handling. GPS updates are removed
	 * before finishing so the listener stops with the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			locationManager.removeUpdates(locationListener);
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen is left, GPS updates stop with it.
		locationManager.removeUpdates(locationListener);
	}

	@SuppressLint("NewApi")
	private void inialWidget()
	{
		// StrictMode's thread checks are set to permit everything on API levels above 9.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		get_latitude = getIntent().getStringExtra("latitude");
		get_longitude = getIntent().getStringExtra("longitude");
		get_location_name = getIntent().getStringExtra("location_name");
		get_branch_name = getIntent().getStringExtra("branch_name");
		
    	gmd = new GMapV2Direction();
    	gMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);

    	// lat and lon are still 0.0 here, so the first marker sits at latitude 0, longitude 0
    	// until a fix moves it.
    	startPosition = new LatLng(lat, lon);
		marker = gMap.addMarker(new MarkerOptions()
		.position(startPosition)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
		.title("You're Here!!"));
		
		// The latitude and longitude extras must be decimal strings; a missing or malformed one
		// makes parseDouble throw, ending onCreate.
		endPosition = new LatLng(Double.parseDouble(get_latitude), Double.parseDouble(get_longitude));
		gMap.getUiSettings().setZoomControlsEnabled(false);
		_Routing = true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only progress_bar_type (0) yields a dialog; showDialog in onPreExecute and dismissDialog
		// in onPostExecute use that same id.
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

	/**
	 * Fetches driving directions between startPosition and endPosition and turns them into a
	 * polyline; onPreExecute and onPostExecute run on the main thread around doInBackground.
	 */
	class Rounting extends AsyncTask<String, String, String>
	{
		Document doc;
		ArrayList<LatLng> directionPoint;
		PolylineOptions rectLine;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... f_url) 
		{
			// Any exception stops the build and is swallowed, leaving rectLine null or partly
			// filled; the task still reaches onPostExecute, so the dialog is dismissed.
			try 
			{
	    		// Blocking network request, made here so the main thread is not held while it
	    		// waits.
	    		doc = gmd.getDocument(startPosition, endPosition, "driving");
				gmd.getDurationValue(doc);
				gmd.getDistanceText(doc);
				gmd.getStartAddress(doc);
				gmd.getCopyRights(doc);
			    directionPoint = gmd.getDirection(doc);
			    rectLine = new PolylineOptions().width(6).color(Color.GREEN);
			    // Each route point, in order, becomes a vertex of the 6-pixel-wide green line.
			    for(int i = 0 ; i < directionPoint.size() ; i++) 
			    {          
			        rectLine.add(directionPoint.get(i));
			    }
			} 
			catch (Exception e)
			{}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) 
		{
			// Dismissed before drawing, so the dialog closes even if adding the polyline throws.
			dismissDialog(progress_bar_type);
			try 
			{
				gMap.addPolyline(rectLine);
			} 
			catch (Exception e)
			{}
		}
	}	
}
