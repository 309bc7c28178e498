/*
 * Shows a list of work time records for the registered user, read from the local database.
 * onCreate starts a Search_History background task behind a progress dialog, and doInBackground
 * looks up the user id, then fills eleven parallel lists with one entry per t_worktime row.
 * onPostExecute copies those lists into parallel arrays. SetList_WorkTime then binds the arrays to
 * ListViewAdapter and clears the lists, so the next run starts empty. Tapping a row opens
 * Detail_WorkTime with that row's date, start and end time, and the right tab button reruns the
 * search once the previous task has finished.
 */
package ws.android.emb13;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.android.helper.DatabaseHelper;

public class History_WorkTime extends FragmentActivity {
	ImageView bt_tabbar_left, bt_tabbar_right;
	ListView listView_worktime;
	ListViewAdapter adapter;
	private ProgressDialog pDialog;
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog, where it is
	 * the only id that produces a dialog.
	 */
	public static final int progress_bar_type = 0; 
	
	
	/**
	 * Set by doInBackground from t_user_register and used as the filter of the history query; it
	 * stays null until a search has read it.
	 */
	String user_id = null;
	
	//declare DatabaseHelper Variable
	ws.android.helper.DatabaseHelper databaseHelper;
	
	
	//this is call AsyncTask Variable.
	private Search_History mTask_Search_History;

	
	//declare get data list Variables
	List<String> list_date = new ArrayList <String> ();
	/**
	 * Parallel lists in which index i of every list describes the same t_worktime row. Each row
	 * must add exactly one value to every list, and all of them are cleared together in
	 * SetList_WorkTime.
	 */
	List<String> list_start_time = new ArrayList <String> ();
	List<String> list_start_flag_send = new ArrayList <String> ();
	List<String> list_start_flag_img1 = new ArrayList <String> ();
	List<String> list_start_flag_img2 = new ArrayList <String> ();
	List<String> list_start_flag_img3 = new ArrayList <String> ();
	List<String> list_end_time = new ArrayList <String> ();
	List<String> list_end_flag_send = new ArrayList <String> ();
	List<String> list_end_flag_img1 = new ArrayList <String> ();
	List<String> list_end_flag_img2 = new ArrayList <String> ();
	List<String> list_end_flag_img3 = new ArrayList <String> ();
	

	//declare Get list to Array Variables
	String[] get_date = null;
	/**
	 * Array snapshots of the lists, taken in onPostExecute. The adapter and the item click handler
	 * both index them by list position, so all eleven must have the same length.
	 */
	String[] get_start_time = null;
	String[] get_start_flag_send = null;
	String[] get_start_flag_img1 = null;
	String[] get_start_flag_img2 = null;
	String[] get_start_flag_img3 = null;
	String[] get_end_time = null;
	String[] get_end_flag_send = null;
	String[] get_end_flag_img1 = null;
	String[] get_end_flag_img2 = null;
	String[] get_end_flag_img3 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.history_worktime);
		
		databaseHelper = new DatabaseHelper(this);
		
		
		// Views must be looked up before the task starts, because onPostExecute calls
		// SetList_WorkTime, which uses listView_worktime.
		inialWidget();
		
		//Search_History Background
		this.mTask_Search_History = (Search_History)new Search_History().execute();
		
		bt_tabbar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		bt_tabbar_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new search starts only after the previous one has finished, so two tasks never
				// append into the shared lists together. A tap while loading does nothing.
				if (mTask_Search_History.getStatus() == AsyncTask.Status.FINISHED) {
					mTask_Search_History = (Search_History)new Search_History().execute();
				}
			}
		});		
		
	}//end On Create
	
	
	// ====================Key Down to Exit=========================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the activity and the key is reported as handled; any other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	//============================================================
		
		
	//============================================================
	//fuction for declare all button before use, and other variables. 
	private void inialWidget() {

		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		bt_tabbar_right = (ImageView)findViewById(R.id.bt_tabbar_right);
		
		listView_worktime = (ListView)findViewById(R.id.listView_worktime);
		
	}//end Initiail Widget
	
	
	/**
	 * Builds a new adapter from the current arrays on every call, so a refresh replaces the whole
	 * list. The lists are cleared only after the arrays have been taken, so the next
	 * Search_History run appends to empty lists instead of repeating the old rows.
	 */
	public void SetList_WorkTime() {
		adapter = new ListViewAdapter(History_WorkTime.this, 
							get_date  , get_start_time , get_start_flag_send , get_start_flag_img1 , get_start_flag_img2 , get_start_flag_img3 , get_end_time , get_end_flag_send , get_end_flag_img1 , get_end_flag_img2 , get_end_flag_img3);
	    listView_worktime.setAdapter(adapter);
	    listView_worktime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		  // position indexes the same arrays the adapter was built from, so the extras
	    		  // belong to the tapped row.
	    		  Intent myIntent = new Intent(History_WorkTime.this, Detail_WorkTime.class);
	    		  myIntent.putExtra("date", get_date[position]);
	    		  myIntent.putExtra("start_time", get_start_time[position]);
	    		  myIntent.putExtra("end_time", get_end_time[position]);
                  startActivity(myIntent);
	    	 
	      }
	    });
		
	    listView_worktime.requestFocus();

	    list_date.clear();
	    list_start_time.clear();
	    list_start_flag_send.clear();
	    list_start_flag_img1.clear();
	    list_start_flag_img2.clear();
	    list_start_flag_img3.clear();
	    list_end_time.clear();
	    list_end_flag_send.clear();
	    list_end_flag_img1.clear();
	    list_end_flag_img2.clear();
	    list_end_flag_img3.clear();
	}//end SetList_WorkTime
	
	//============================================================
		
	
	
	// ==============Adapter ListViews=====================
    public class ListViewAdapter extends BaseAdapter {
        /**
         * References to the activity's arrays; index i of each array describes row i of the list.
         */
        Context context;
        String[] date;
        String[] start_time;
        String[] start_flag_send;
        String[] start_flag_img1;
    	String[] start_flag_img2;
    	String[] start_flag_img3;
    	String[] end_time;
    	String[] end_flag_send;
    	String[] end_flag_img1;
    	String[] end_flag_img2;
    	String[] end_flag_img3;
        
        LayoutInflater inflater;
        public ListViewAdapter(Context context,
        		String[] date,  
        		String[] start_time, 
        		String[] start_flag_send, 
        		String[] start_flag_img1, 
        		String[] start_flag_img2, 
        		String[] start_flag_img3, 
        		String[] end_time, 
        		String[] end_flag_send, 
        		String[] end_flag_img1, 
        		String[] end_flag_img2, 
        		String[] end_flag_img3) {
        
            this.context = context;
            this.date = date;
            this.start_time = start_time;
            this.start_flag_send = start_flag_send;
            this.start_flag_img1 = start_flag_img1;
            this.start_flag_img2 = start_flag_img2;
            this.start_flag_img3 = start_flag_img3;
            this.end_time = end_time;
            this.end_flag_send = end_flag_send;
            this.end_flag_img1 = end_flag_img1;
            this.end_flag_img2 = end_flag_img2;
            this.end_flag_img3 = end_flag_img3;
        }
        @Override
        public int getCount() {
            // The row count is taken from start_time alone. getView reads all eleven arrays at the
            // same position, so they must be at least this long.
            return start_time.length;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @SuppressLint("ResourceAsColor")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	//Declare Variables
        	TextView headerLine;
        	TextView firstLine;
        	TextView secondLine;
        	ImageView imgFlag;
        	
        	//Get View
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call, and convertView is not used.
            View itemView = inflater.inflate(R.layout.list_item_worktime, parent, false);

            // Locate the TextViews in list_item_worktime.xml
            headerLine = (TextView) itemView.findViewById(R.id.headerLine);
            firstLine = (TextView) itemView.findViewById(R.id.firstLine);
            secondLine = (TextView) itemView.findViewById(R.id.secondLine);

            // Locate the ImageView in list_item_worktime.xml
            imgFlag = (ImageView) itemView.findViewById(R.id.icon);

            // Capture position and set to the TextViews
            headerLine.setText("วันที่   "+date[position]);
            headerLine.setTextColor(Color.BLUE);
            firstLine.setText("เริ่มงานเวลา   " + start_time[position]);
            secondLine.setText("เลิกงานเวลา   " + end_time[position]);
            
            // Green when the entry and all its images were sent, red otherwise
            if(start_flag_send[position].equals("Y") && start_flag_img1[position].equals("Y") && start_flag_img2[position].equals("Y") && start_flag_img3[position].equals("Y")){
            	firstLine.setTextColor(Color.GREEN);
            } else{
            	firstLine.setTextColor(Color.RED);
            }
            
            // The end line follows the same rule. A row with no end time had its end flags stored
            // as "N" by doInBackground, so its second line shows red.
            if(end_flag_send[position].equals("Y") && end_flag_img1[position].equals("Y") && end_flag_img2[position].equals("Y") && end_flag_img3[position].equals("Y")){
            	secondLine.setTextColor(Color.GREEN);
            } else{
            	secondLine.setTextColor(Color.RED);
            }
            
            return itemView;
        }
    }
    //=====================================================================================
    
	//===============AsyncThread Step for AsyncThread==============	
	class Search_History extends AsyncTask<String, String, String> {
		 protected void onPreExecute() {
             super.onPreExecute();
            // Shows the dialog that onCreateDialog builds for progress_bar_type; onPostExecute
            // dismisses it.
            showDialog(progress_bar_type);
		 }

		 // Read the work time history from the local database
		 protected String doInBackground(String... f_url) {
			
			try {
				
				//Search_User_ID
				String SQLCmd1 = "SELECT user_id FROM t_user_register WHERE sort = 1";
				// Only the first row with sort = 1 is read, because the do-while(false) body runs
				// once.
				Cursor c1 = databaseHelper.selectDB(SQLCmd1);				
				if (c1 != null ) {
					if (c1.moveToFirst()){
						do{
							user_id = c1.getString(c1.getColumnIndex("user_id")).trim();
						}while(false);
					}
				}	
				c1.close();
				
				
				//Search History
				String SQLCmd2 = "SELECT work_date, start_time, start_flag_send, start_flag_img1, start_flag_img2, start_flag_img3, end_time, end_flag_send, end_flag_img1, end_flag_img2, end_flag_img3 FROM t_worktime WHERE user_id = "+user_id+" ORDER BY sort DESC";
				// Filters on the user id found above and orders by sort descending, so the row
				// with the highest sort value becomes list position 0.
				Cursor c2 = databaseHelper.selectDB(SQLCmd2);				
				if (c2 != null ) {
					if (c2.moveToFirst()){
						do{
							
							// Every row adds one value to each list in the same pass, which keeps
							// the indexes of all eleven lists aligned.
							list_date.add(c2.getString(c2.getColumnIndex("work_date")).trim());
							list_start_time.add(c2.getString(c2.getColumnIndex("start_time")).trim());
							list_start_flag_send.add(c2.getString(c2.getColumnIndex("start_flag_send")).trim());
							list_start_flag_img1.add(c2.getString(c2.getColumnIndex("start_flag_img1")).trim());
							list_start_flag_img2.add(c2.getString(c2.getColumnIndex("start_flag_img2")).trim());
							list_start_flag_img3.add(c2.getString(c2.getColumnIndex("start_flag_img3")).trim());
							// An empty end_time is replaced by a fixed text, and empty end flags
							// become "N". For example, a row with end_time "" and end_flag_send ""
							// is stored as that text and "N", so its second line is drawn red.
							list_end_time.add(c2.getString(c2.getColumnIndex("end_time")).trim().equals("") ? "ยังไม่ลงเวลาเลิกงาน" : c2.getString(c2.getColumnIndex("end_time")).trim());
							list_end_flag_send.add(c2.getString(c2.getColumnIndex("end_flag_send")).trim().equals("")  ?  "N" : c2.getString(c2.getColumnIndex("end_flag_send")).trim());
							list_end_flag_img1.add(c2.getString(c2.getColumnIndex("end_flag_img1")).trim().equals("") ?  "N" : c2.getString(c2.getColumnIndex("end_flag_img1")).trim());
							list_end_flag_img2.add(c2.getString(c2.getColumnIndex("end_flag_img2")).trim().equals("") ?  "N" : c2.getString(c2.getColumnIndex("end_flag_img2")).trim());
							list_end_flag_img3.add(c2.getString(c2.getColumnIndex("end_flag_img3")).trim().equals("") ?  "N" : c2.getString(c2.getColumnIndex("end_flag_img3")).trim());
							
						}while(c2.moveToNext());
					 }
				}	
				c2.close();			
			} catch (Exception e) {
			}
			// The return value is not used; the results reach onPostExecute through the shared
			// lists.
			return null;	
			
		 }
		 
		 //Updating progress bar
		 protected void onProgressUpdate(String... progress) {
             // setting progress percentage
           pDialog.setProgress(Integer.parseInt(progress[0]));
    	 }
		 
		 // Copy the lists to arrays and show them in the list view
		 protected void onPostExecute(String file_url) {
		       try{
		    	 
		    	  // The dialog is dismissed first, so it closes even if building the list below
		    	  // throws.
		    	  dismissDialog(progress_bar_type);
		    	  
		    	  // toArray into a presized array gives each field an array as long as its list;
		    	  // for example, three rows give three-element arrays everywhere.
		    	  get_date = list_date.toArray(new String[list_date.size()]);
		    	  get_start_time = list_start_time.toArray(new String[list_start_time.size()]);
		    	  get_start_flag_send = list_start_flag_send.toArray(new String[list_start_flag_send.size()]);
		    	  get_start_flag_img1 = list_start_flag_img1.toArray(new String[list_start_flag_img1.size()]);
		    	  get_start_flag_img2 = list_start_flag_img2.toArray(new String[list_start_flag_img2.size()]);
		    	  get_start_flag_img3 = list_start_flag_img3.toArray(new String[list_start_flag_img3.size()]);
		    	  get_end_time = list_end_time.toArray(new String[list_end_time.size()]);
		    	  get_end_flag_send = list_end_flag_send.toArray(new String[list_end_flag_send.size()]);
		    	  get_end_flag_img1 = list_end_flag_img1.toArray(new String[list_end_flag_img1.size()]);
		    	  get_end_flag_img2 = list_end_flag_img2.toArray(new String[list_end_flag_img2.size()]);
		    	  get_end_flag_img3 = list_end_flag_img3.toArray(new String[list_end_flag_img3.size()]);
		    	  
		    	  // Binds the new arrays, then empties the lists for the next refresh.
		    	  SetList_WorkTime();
		    	  
		      }catch (Exception e) {
			  }
		 }
		 
	}//end AsyncTask
	
	

	
	// ====================================
    //declare Progress Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The dialog is shown here as well as being returned to the framework.
		case progress_bar_type: 	//make sure that this always unique	      
				pDialog = new ProgressDialog(this);
			    pDialog.setMessage("Please wait...");
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.show();
				return pDialog;			    
			default:
				return null;
		}
	}
	
	// ==================================== 
		
	
	
}//End Class
