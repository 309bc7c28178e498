/*
 * Lets the user type a place name, sends it to a search web service from a background task, and
 * lists the matching places with their branch names. A search starts only when the box has text
 * and a connection is detected. The task fills four parallel lists, and onPostExecute copies them
 * into four index-aligned arrays. Select_Location binds those arrays to the list view and then
 * empties the lists for the next search. Tapping a row reads the saved GPS state from the local
 * tracking table; if GPS is enabled and a connection exists, it opens the map screen with that
 * row's coordinates, place and branch.
 */
package ws.android.emb13;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.android.helper.ConnectionDetector;
import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;
import ws.android.helper.JSONParser;
import ws.android.quickmenu.ActionItem;
import ws.android.quickmenu.QuickAction;

public class Tracking extends Activity {

	DatabaseHelper databaseHelper;
	ConnectionDetector cd;
	/**
	 * Set again by a fresh connectivity check on each search click and each list tap, so it
	 * carries nothing from one to the next.
	 */
	Boolean isInternetPresent = false;

	/**
	 * Set from the text box on the UI thread just before the search task starts, then read by
	 * doInBackground as the value sent to the service.
	 */
	String location = null;

	/**
	 * Filled by the search task with one entry per complete result row, so index i in all four
	 * lists describes the same place. Only Select_Location clears them, and it runs only after a
	 * search that returned rows.
	 */
	List<String> list_latitude = new ArrayList<String>();
	List<String> list_longitude = new ArrayList<String>();
	List<String> list_location_name = new ArrayList<String>();
	List<String> list_branch_name = new ArrayList<String>();

	/**
	 * Read from the first tracking row on each list tap and never reset, so if a read yields no
	 * row, the values from an earlier tap remain and decide the GPS check.
	 */
	String latitude = null;
	String longitude = null;
	String gps_status = null;

	ImageView bt_tabbar_left, bt_tabbar_right;
	Button bt_Search;
	EditText insert_01;
	ListViewAdapter adapter;
	ListView listView_localtion;

	/**
	 * Array copies of the lists made in onPostExecute. The adapter shows location and branch names
	 * from them, and the tap handler takes extras from all four at the tapped position.
	 */
	String[] get_latitude = null;
	String[] get_longitude = null;
	String[] get_location_name = null;
	String[] get_branch_name = null;

	// ----------------------------------
	QuickAction quickAction;
	private static final int ID_Item1 = 1;
	private static final int ID_Item2 = 2;

	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog
	 * only for this id.
	 */
	public static final int progress_bar_type = 0;
	private ProgressDialog pDialog;
	private Search_Routing mTask_Search_Routing;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// title hidden
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.tracking);

		// Call ConnectionDetector
		cd = new ConnectionDetector(getApplicationContext());
		databaseHelper = new DatabaseHelper(this);

		// --------------------------------------------------------
		// Call method inialWidget()
		// --------------------------------------------------------
		inialWidget();

		bt_tabbar_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_tabbar_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.show(v);
			}
		});

		// A search needs at least one character and a live connection, and either failure shows an
		// alert instead of starting the task. An empty box skips the connectivity check entirely.
		bt_Search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check Location
				if (insert_01.getText().length() >= 1) {
					isInternetPresent = cd.isConnectingToInternet();

					if (isInternetPresent) {
						location = insert_01.getText().toString();
						// location is assigned before execute because doInBackground reads it, and
						// each click creates a new task.
						mTask_Search_Routing = (Search_Routing) new Search_Routing().execute();
					} else {
						alertDialog_Text("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท");
					}
				} else {
					alertDialog_Insert();
				}
			}
		});
	}

	// --------------------------------------------------------
	// Method Backbutton
	// --------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and returns true, so the key counts as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Other keys keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// --------------------------------------------------------
	// Method inialWidget
	// --------------------------------------------------------
	private void inialWidget() {
		insert_01 = (EditText) findViewById(R.id.insert_01);

		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		bt_tabbar_right = (ImageView) findViewById(R.id.bt_tabbar_right);
		bt_Search = (Button) findViewById(R.id.bt_Search);

		listView_localtion = (ListView) findViewById(R.id.listView_location);

		// ----------------------------------------------------------------
		// Quick action
		// ----------------------------------------------------------------
		ActionItem Item1 = new ActionItem(ID_Item1, "Detail Tracking", getResources()
				.getDrawable(R.drawable.menu_time_detect));
		ActionItem Item2 = new ActionItem(ID_Item2, "Time Detect", getResources()
				.getDrawable(R.drawable.menu_time_detect));

		quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(Item1);
		quickAction.addActionItem(Item2);

		// The target screen is chosen by comparing the item's title, so the titles given to the
		// two ActionItems must match these strings exactly; the action ids are not consulted.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = quickAction.getActionItem(pos);

				if (actionItem.getTitle().toString().equals("Detail Tracking")) {
					Intent myIntent = new Intent(Tracking.this, Detail_Tracking.class);
					startActivity(myIntent);
				}
				if (actionItem.getTitle().toString().equals("Time Detect")) {
					Intent myIntent = new Intent(Tracking.this, Setting_Delay.class);
					startActivity(myIntent);
				}

			}
		});
	}

	// --------------------------------------------------------
	// Method Select_Location
	// --------------------------------------------------------
	public void Select_Location() {

		// The adapter keeps the arrays as passed, so the rows show the copy made by the latest
		// search that returned rows.
		adapter = new ListViewAdapter(Tracking.this, get_location_name, get_branch_name);
		listView_localtion.setAdapter(adapter);

		listView_localtion.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Check GPS Status
				try {
					// Only the row with sort = 1 is queried, and only the first result is used.
					String SQLCmd = "SELECT latitude, longitude, gps_status FROM t_now_tracking WHERE sort = 1";
					Cursor c = databaseHelper.selectDB(SQLCmd);

					if (c != null && c.moveToFirst()) {
						latitude = c.getString(c.getColumnIndex("latitude")).trim();
						longitude = c.getString(c.getColumnIndex("longitude")).trim();
						gps_status = c.getString(c.getColumnIndex("gps_status")).trim();
					}
					c.close();

				} catch (Exception e) {
				}

				// The literal comes first, so a gps_status that was never set (null) fails the
				// check and shows the GPS alert instead of throwing.
				if ("Enabled".equals(gps_status)) {
					// Check internet
					isInternetPresent = cd.isConnectingToInternet();
					if (isInternetPresent) {
						Intent myIntent = new Intent(Tracking.this, Map.class);
						// position indexes the arrays directly, which lines up because the
						// adapter's rows come from get_location_name in the same order.
						myIntent.putExtra("latitude", get_latitude[position]);
						myIntent.putExtra("longitude", get_longitude[position]);
						myIntent.putExtra("location_name", get_location_name[position]);
						myIntent.putExtra("branch_name", get_branch_name[position]);
						startActivity(myIntent);
					} else {
						alertDialog_Text("กรุณาเปิดการเชื่อมต่ออินเตอร์เน็ท");
					}
				} else {
					alertDialog_Text("กรุณาเปิดการเข้าถึงตำแหน่ง GPS");
				}
			}
		});
		listView_localtion.requestFocus();

		// Clear ArrayList
		list_latitude.clear();
		list_longitude.clear();
		list_location_name.clear();
		list_branch_name.clear();
	}

	// --------------------------------------------------------
	// Method Alert
	// --------------------------------------------------------
	public void alertDialog_Insert() {
		// Asks for a place name when the search box is empty; pressing the button returns focus to
		// the box.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);
		builder.setTitle("Service");

		builder.setMessage("กรุณากรอกชื่อสถาน่ที่");
		builder.setInverseBackgroundForced(true);

		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				insert_01.requestFocus();
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// --------------------------------------------------------
	// Method Alert
	// --------------------------------------------------------
	public void alertDialog_Text(String text) {
		// One-button alert shared by the connectivity, GPS, no-result and error cases, with the
		// message passed in.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(true);
		builder.setIcon(R.drawable.popup);
		builder.setTitle("Service");

		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);

		builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	// --------------------------------------------------------
	// Progress Bar
	// --------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// For the progress id, the dialog is shown here as well as returned; any other id returns
		// null, so no dialog is created.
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

	// --------------------------------------------------------
	// Adapter ListView
	// --------------------------------------------------------
	public class ListViewAdapter extends BaseAdapter {
		/**
		 * One row per entry in location, and branch is read at the same position, so branch needs
		 * at least as many entries as location.
		 */
		LayoutInflater inflater;
		Context context;
		String[] location, branch;

		public ListViewAdapter(Context context, String[] location, String[] branch) {
			this.context = context;
			this.location = location;
			this.branch = branch;
		}

		@Override
		public int getCount() {
			// The row count comes from the location names alone.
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
			// Declare Variables
			TextView firstLine, secondLine;

			// A new row view is inflated on every call; convertView is not reused.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.list_item_routing, parent, false);

			firstLine = (TextView) itemView.findViewById(R.id.firstLine);
			secondLine = (TextView) itemView.findViewById(R.id.secondLine);

			ImageView view = (ImageView) itemView.findViewById(R.id.icon);
			// Capture position and set to the TextViews
			firstLine.setText(location[position]);
			secondLine.setText(branch[position]);

			return itemView;
		}
	}

	// --------------------------------------------------------
	// Search locations on the web service
	// --------------------------------------------------------
	class Search_Routing extends AsyncTask<String, String, String> {
		/**
		 * Outcome passed from doInBackground to onPostExecute: OK once any row is reached, FAIL
		 * for an empty response, and null if the request threw before either was set.
		 */
		String temp = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Builds the request body, calls the service and fills the shared lists. It returns null,
		 * so onPostExecute learns the result only through temp and those lists.
		 */
		protected String doInBackground(String... f_url) {
			String queryValues = null;

			// Build the request as a JSON array
			HashMap<String, String> map = new HashMap<String, String>();

			// The typed text is sent as a JSON string, escaped as JSON needs: searching Bangkok
			// sends [{"location":"Bangkok"}].
			map.put("location", location);// Key and Value

			// Final JSON string to be sent
			JSONArray mJSONArray = new JSONArray(Arrays.asList(map));
			queryValues = String.valueOf(mJSONArray);// Convert JSONArray to
			// String

			try {
				// Any exception from the call or from json.length(), including a null result,
				// skips the loop and leaves temp null.
				JSONArray json = JSONParser.getJSONFromWebService(
						GlobalVar.url_search_routing, queryValues);

				// An empty array means the search found no match.
				if (json.length() > 0) {
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject c = json.getJSONObject(i);
							try {
								// temp becomes "OK" as soon as any row is reached, before that
								// row's four fields are read. A row missing a key therefore still
								// counts as a successful search, but adds to none of the lists.
								temp = "OK";
								// All four fields are read before any list is touched, because
								// branch_name is read inside the first add call. A row missing any
								// key throws before anything is added, so the four lists stay the
								// same length.
								String latitude = c.getString("latitude").trim(), longitude = c.getString("longitude").trim(),
										location_name = c.getString("location_name").trim();
								list_branch_name.add(c.getString("branch_name").trim());
								list_latitude.add(latitude);
								list_longitude.add(longitude);
								list_location_name.add(location_name);
							} catch (Exception e) {
							}
						} catch (Exception e) {
						}
					}
				} else {
					temp = "FAIL";
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Would parse the first progress string as a whole-number percentage for the dialog;
		 * doInBackground shown here publishes no progress.
		 */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {
			try {
				// The dialog is dismissed first, so it closes whichever branch follows.
				dismissDialog(progress_bar_type);
				// A null temp throws here, and the catch below shows its alert. A search that
				// reached rows but kept none still takes this branch, ending with empty arrays and
				// an empty list.
				if (temp.equals("OK")) {
					// To convert List to Array
					get_latitude = list_latitude.toArray(new String[list_latitude.size()]);
					get_longitude = list_longitude.toArray(new String[list_longitude.size()]);
					get_location_name = list_location_name.toArray(new String[list_location_name
							.size()]);
					get_branch_name = list_branch_name.toArray(new String[list_branch_name.size()]);

					// Logs the result count, then each place's four values, under the Location
					// tag.
					Log.d("Location", String.valueOf(get_latitude.length));

					for (int i = 0; i < get_latitude.length; i++) {
						Log.d("Location", get_latitude[i]);
						Log.d("Location", get_longitude[i]);
						Log.d("Location", get_location_name[i]);
						Log.d("Location", get_branch_name[i]);
					}

					// Binds the new arrays to the list and empties the lists.
					Select_Location();
				} else {
					// Only FAIL shows the no-result alert here; no other value triggers an alert
					// in this branch.
					if (temp.equals("FAIL")) {
						alertDialog_Text("ไม่พบสถานที่ดังกล่าว");
					}
				}

			} catch (Exception e) {
				alertDialog_Text("การเชื่อมต่อไม่สมบูรณ์");
			}
		}
	}
}
