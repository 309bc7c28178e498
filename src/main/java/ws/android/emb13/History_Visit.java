/*
 * Shows the signed-in user's visit check-in history as a list read from the local database. On
 * creation, and on each refresh, the activity runs Search_History. That task shows a progress
 * dialog, then reads the user id and that user's check-in rows on a background thread into eleven
 * parallel lists. Back on the UI thread it copies the lists into arrays and calls SetList_Visit.
 * SetList_Visit builds ListViewAdapter from those arrays, wires row clicks to Detail_Visit and
 * empties the lists so the next search starts from nothing.
 */
package ws.android.emb13;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.android.helper.DatabaseHelper;

public class History_Visit extends FragmentActivity{
	ImageView bt_tabbar_left, bt_tabbar_right;
	ListView listView_visit;
	ListViewAdapter adapter;	
	DatabaseHelper databaseHelper;
	/**
	 * Set by the first query in doInBackground and then placed into the second query's WHERE
	 * clause, so both reads must run in that order.
	 */
	String user_id = null;
	
	// Progress Dialog
	private ProgressDialog pDialog;
	// Progress dialog type
	public static final int progress_bar_type = 0;
	
	/**
	 * Kept so the refresh button can check whether a search is still running before starting
	 * another.
	 */
	private Search_History mTask_Search_History;
	
	/**
	 * Parallel lists filled one database row at a time: index i in every list describes the same
	 * visit, because each loop pass appends to all eleven together.
	 */
	List<String> list_location_name = new ArrayList<String>();
	List<String> list_start_mobile_time = new ArrayList<String>();
	List<String> list_start_flag_send = new ArrayList<String>();
	List<String> list_start_flag_img1 = new ArrayList<String>();
	List<String> list_start_flag_img2 = new ArrayList<String>();
	List<String> list_start_flag_img3 = new ArrayList<String>();
	List<String> list_end_mobile_time = new ArrayList<String>();
	List<String> list_end_flag_send = new ArrayList<String>();
	List<String> list_end_flag_img1 = new ArrayList<String>();
	List<String> list_end_flag_img2 = new ArrayList<String>();
	List<String> list_end_flag_img3 = new ArrayList<String>();
	
	/**
	 * Array copies of the lists, made in onPostExecute; the adapter and the click handler index
	 * into these by list position, so they must stay the same length and order.
	 */
	String[] get_location_name = null;
	String[] get_start_mobile_time = null;
	String[] get_start_flag_send = null;
	String[] get_start_flag_img1 = null;
	String[] get_start_flag_img2 = null;
	String[] get_start_flag_img3 = null;
	String[] get_end_mobile_time = null;
	String[] get_end_flag_send = null;
	String[] get_end_flag_img1 = null;
	String[] get_end_flag_img2 = null;
	String[] get_end_flag_img3 = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		setContentView(R.layout.history_visit);	
		
		databaseHelper = new DatabaseHelper(History_Visit.this);
		
		inialWidget();
		
		// The search starts immediately, so the dialog appears while the screen is first shown.
		mTask_Search_History = (Search_History) new Search_History().execute();
		
		bt_tabbar_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();				
			}
		});			
		
		bt_tabbar_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Refresh starts a new search once the previous one has finished. That search shows
				// the dialog again and rebuilds the adapter from a fresh read.
				if (mTask_Search_History.getStatus() == AsyncTask.Status.FINISHED) {
					mTask_Search_History = (Search_History) new Search_History().execute();
				}
			}
		});
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Home does nothing here but is still reported as handled by the return below; Back closes
		// the activity the same way the left tab bar button does.
		switch(keyCode) {
		case KeyEvent.KEYCODE_HOME:		
			break;
		case KeyEvent.KEYCODE_BACK:	
			finish();
			break;
		}
		// Back and Home are consumed; other keys keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Must run after setContentView, since findViewById looks up these views in the inflated
	 * history_visit layout.
	 */
	private void inialWidget() {
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		bt_tabbar_right = (ImageView) findViewById(R.id.bt_tabbar_right);
		listView_visit = (ListView) findViewById(R.id.listView_visit);		  
	}
	
	public void SetList_Visit() {	
			
		// A new adapter is built on every search, so the list always reflects the latest arrays
		// rather than updating an old adapter in place.
		adapter = new ListViewAdapter(History_Visit.this, get_location_name, get_start_mobile_time, 
									  get_start_flag_send, get_start_flag_img1, get_start_flag_img2, get_start_flag_img3,
									  get_end_mobile_time, get_end_flag_send, get_end_flag_img1, get_end_flag_img2, get_end_flag_img3);
		listView_visit.setAdapter(adapter);	
				
		listView_visit.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
				// Position maps straight into the activity's arrays because getItem and getItemId
				// return nothing useful. When a visit has no end yet, end_mobile_time carries the
				// fixed placeholder text set in doInBackground.
				Intent myIntent = new Intent(History_Visit.this, Detail_Visit.class);				
				myIntent.putExtra("location_name", get_location_name[position]);
				myIntent.putExtra("start_mobile_time", get_start_mobile_time[position]);
				myIntent.putExtra("end_mobile_time", get_end_mobile_time[position]);
				startActivity(myIntent);
			}
		});		
		listView_visit.requestFocus();
		
		// Clearing happens only after the arrays above are copied, so the adapter keeps its data.
		// Without this step, the next search would append the same rows again after the old ones.
		list_location_name.clear();
		list_start_mobile_time.clear();
		list_start_flag_send.clear();
		list_start_flag_img1.clear();
		list_start_flag_img2.clear();
		list_start_flag_img3.clear();
		list_end_mobile_time.clear();
		list_end_flag_send.clear();
		list_end_flag_img1.clear();
		list_end_flag_img2.clear();
		list_end_flag_img3.clear();
	}	
	
	///////////////////////////////////////////// Class Listview Adapter /////////////////////////////////////////////
	public class ListViewAdapter extends BaseAdapter {
		// Declare Variables
		Context context;
		/**
		 * Holds the eleven arrays by reference from the activity; getView reads every array at the
		 * same position, so all must have at least getCount entries.
		 */
		LayoutInflater inflater;
		String[] location_name;
		String[] start_mobile_time;
		String[] start_flag_send;
		String[] start_flag_img1;
		String[] start_flag_img2;
		String[] start_flag_img3;
		String[] end_mobile_time;
		String[] end_flag_send;
		String[] end_flag_img1;
		String[] end_flag_img2;
		String[] end_flag_img3;		
		
		public ListViewAdapter(Context context,
				String[] location_name,
				String[] start_mobile_time,
				String[] start_flag_send,
				String[] start_flag_img1,
				String[] start_flag_img2,
				String[] start_flag_img3,
				String[] end_mobile_time,
				String[] end_flag_send,
				String[] end_flag_img1,
				String[] end_flag_img2,
				String[] end_flag_img3){
			this.context = context;
			this.location_name = location_name;
			this.start_mobile_time = start_mobile_time;
			this.start_flag_send = start_flag_send;
			this.start_flag_img1 = start_flag_img1;
			this.start_flag_img2 = start_flag_img2;
			this.start_flag_img3 = start_flag_img3;
			this.end_mobile_time = end_mobile_time;
			this.end_flag_send = end_flag_send;
			this.end_flag_img1 = end_flag_img1;
			this.end_flag_img2 = end_flag_img2;
			this.end_flag_img3 = end_flag_img3;			
		}

		@Override
		public int getCount() {
			// Length of the location array drives the row count. After a search with no rows it is
			// an empty array, giving zero rows.
			return location_name.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns nothing; callers use the position against the activity's arrays instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Declare Variables
			TextView headerLine;
			TextView firstLine;
			TextView secondLine;

			// A fresh row view is inflated on every call; convertView is not reused.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.list_item_visit, parent,
					false);

			// Locate the TextViews in list_item_visit.xml
			headerLine = (TextView) itemView.findViewById(R.id.headerLine);
			firstLine = (TextView) itemView.findViewById(R.id.firstLine);
			secondLine = (TextView) itemView.findViewById(R.id.secondLine);

			// Locate the ImageView in list_item_visit.xml
			ImageView view = (ImageView) itemView.findViewById(R.id.icon);

			// Capture position and set to the TextViews
			headerLine.setText(location_name[position]);
			headerLine.setTextColor(Color.BLUE);			
			firstLine.setText("เริ่มเข้าพบ" + "   " + start_mobile_time[position]);			
			secondLine.setText("เลิกเข้าพบ" + "   "+ end_mobile_time[position]);
			
			// A start line is green only when the send flag and all three image flags are exactly
			// "Y". For example, Y, Y, N, Y gives red. Any other value, including lowercase "y",
			// also counts as not done.
			if(start_flag_send[position].equals("Y") && start_flag_img1[position].equals("Y")
					&& start_flag_img2[position].equals("Y") && start_flag_img3[position].equals("Y")){
				firstLine.setTextColor(Color.GREEN);
			}else{
				firstLine.setTextColor(Color.RED);
			}
			
			// The same four-flag rule applies to the end line. Empty end flags were turned into
			// "N" when read, so a visit not yet ended always shows red here.
			if(end_flag_send[position].equals("Y") && end_flag_img1[position].equals("Y")
					&& end_flag_img2[position].equals("Y") && end_flag_img3[position].equals("Y")){
				secondLine.setTextColor(Color.GREEN);
			}else{
				secondLine.setTextColor(Color.RED);
			}

			return itemView;
		}

	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type: // we set this to 0
			// Called by the showDialog(progress_bar_type) calls in Search_History; the dialog is
			// built and shown here and stored in pDialog so onProgressUpdate can reach it.
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Please wait...");
			// Touches outside the dialog do not close it, so the wait message stays until
			// onPostExecute dismisses it.
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}		
	
	/************************** Async Task 1 Search History ***************************/
	class Search_History extends AsyncTask<String, String, String> {		
		/**
		 * Before starting background thread
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
			// Runs on the UI thread before doInBackground, so the wait dialog is visible for the
			// whole database read.
			showDialog(progress_bar_type);				
		}			

		/**
		 * Reading the visit history from the local database in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			try {				
				String SQLCmd1;
				Cursor c1;
					
				// Takes the user id from the t_user_register row whose sort is 1; if no row
				// matches, user_id keeps its earlier value.
				SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";				
				c1 = databaseHelper.selectDB(SQLCmd1);
				if (c1 != null ){
					if  (c1.moveToFirst()){
						user_id = c1.getString(c1.getColumnIndex("user_id")).trim();
					}
				}
				// Any exception in this block jumps to the empty catch below. The task then
				// returns null, and onPostExecute shows whatever rows were already added.
				c1.close();			
				
				String SQLCmd2;
				Cursor c2;
								
				// The user id is joined into the SQL text as is. Rows come newest first by sort,
				// which is the order the list shows them.
				SQLCmd2 = "SELECT location_name, start_mobile_time, start_flag_send, start_flag_img1, "
					    + "start_flag_img2, start_flag_img3, end_mobile_time, end_flag_send, end_flag_img1, "
					    + "end_flag_img2, end_flag_img3 FROM t_visit_checkin WHERE user_id = " + user_id
					    + " ORDER BY sort DESC";
				c2 = databaseHelper.selectDB(SQLCmd2);
				if (c2 != null ){
					if  (c2.moveToFirst()){
						do{
							list_location_name.add(c2.getString(c2.getColumnIndex("location_name")).trim());
							list_start_mobile_time.add(c2.getString(c2.getColumnIndex("start_mobile_time")).trim());
							list_start_flag_send.add(c2.getString(c2.getColumnIndex("start_flag_send")).trim());
							list_start_flag_img1.add(c2.getString(c2.getColumnIndex("start_flag_img1")).trim());
							list_start_flag_img2.add(c2.getString(c2.getColumnIndex("start_flag_img2")).trim());
							list_start_flag_img3.add(c2.getString(c2.getColumnIndex("start_flag_img3")).trim());
							// An empty end time is replaced with fixed placeholder text, so the
							// list and the detail screen show that text instead of a blank.
							list_end_mobile_time.add(c2.getString(c2.getColumnIndex("end_mobile_time")).trim().equals("") ? "ยังไม่ลงเวลาเลิกพบ" : c2.getString(c2.getColumnIndex("end_mobile_time")).trim());
							// An empty end flag becomes "N" so the colour test in getView sees a
							// definite not-done value.
							list_end_flag_send.add(c2.getString(c2.getColumnIndex("end_flag_send")).trim().equals("") ? "N" : c2.getString(c2.getColumnIndex("end_flag_send")).trim());
							list_end_flag_img1.add(c2.getString(c2.getColumnIndex("end_flag_img1")).trim().equals("") ? "N" : c2.getString(c2.getColumnIndex("end_flag_img1")).trim());
							list_end_flag_img2.add(c2.getString(c2.getColumnIndex("end_flag_img2")).trim().equals("") ? "N" : c2.getString(c2.getColumnIndex("end_flag_img2")).trim());
							list_end_flag_img3.add(c2.getString(c2.getColumnIndex("end_flag_img3")).trim().equals("") ? "N" : c2.getString(c2.getColumnIndex("end_flag_img3")).trim());																				
						}while (c2.moveToNext());						
					}
				}
				c2.close();			
									
			} catch (Exception e) {

			}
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
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// Runs on the UI thread, so it is safe to touch views and the activity's arrays here.
			// The lists were filled off the UI thread and are only read after the task finishes.
			try {				
			dismissDialog(progress_bar_type);
			// toArray with a presized array keeps the list order, so element i of each array still
			// matches row i of the query.
			get_location_name = list_location_name.toArray(new String[list_location_name.size()]);
			get_start_mobile_time = list_start_mobile_time.toArray(new String[list_start_mobile_time.size()]);
			get_start_flag_send = list_start_flag_send.toArray(new String[list_start_flag_send.size()]);
			get_start_flag_img1 = list_start_flag_img1.toArray(new String[list_start_flag_img1.size()]);
			get_start_flag_img2 = list_start_flag_img2.toArray(new String[list_start_flag_img2.size()]);
			get_start_flag_img3 = list_start_flag_img3.toArray(new String[list_start_flag_img3.size()]);
			get_end_mobile_time = list_end_mobile_time.toArray(new String[list_end_mobile_time.size()]);
			get_end_flag_send = list_end_flag_send.toArray(new String[list_end_flag_send.size()]);
			get_end_flag_img1 = list_end_flag_img1.toArray(new String[list_end_flag_img1.size()]);
			get_end_flag_img2 = list_end_flag_img2.toArray(new String[list_end_flag_img2.size()]);
			get_end_flag_img3 = list_end_flag_img3.toArray(new String[list_end_flag_img3.size()]);				
			// Must come after all eleven arrays are assigned, because the new adapter and click
			// handler capture them, and this call also clears the lists.
			SetList_Visit();									
			} catch (Exception e) {
				
			}
			
		}

	}
}
