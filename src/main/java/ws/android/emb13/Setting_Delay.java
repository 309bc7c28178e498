/*
 * Lets the user pick a tracking delay and a remind flag, both stored in the row sort = 1 of
 * t_data_setting through DatabaseHelper. On start, Radio_bt_Setting reads that row and checks the
 * matching radio button and the checkbox. OK maps the checked radio button to milliseconds and
 * writes both values back; cancel, the left tab bar image and back close the screen without
 * writing.
 */
package ws.android.emb13;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;

import ws.android.helper.DatabaseHelper;

public class Setting_Delay extends Activity{
	ImageView bt_tabbar_left;
	DatabaseHelper databaseHelper;
	RadioButton radio1,radio2,radio3,radio4,radio5;
	Button bt_ok,bt_cancel;
	
	CheckBox checkBox_remind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_delay);
		databaseHelper = new DatabaseHelper(this);
		
		inialWidget();
		Radio_bt_Setting();
		
		bt_tabbar_left.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		bt_ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Delay stays null when no radio button is checked, and then no delay is written.
				String SQLCmd = null, sort = "1", Delay = null;
				
				if(radio1.isChecked() == true){
					// Each option maps to milliseconds: 30000, 45000, 60000, 300000 (5 min) and
					// 600000 (10 min). Radio_bt_Setting compares the stored value against the same
					// numbers.
					Delay = String.valueOf(1000*30);
				}else if(radio2.isChecked() == true){
					Delay = String.valueOf(1000*45);
				}else if(radio3.isChecked() == true){
					Delay = String.valueOf(1000*60);
				}else if(radio4.isChecked() == true){
					Delay = String.valueOf(1000*60*5);
				}else if(radio5.isChecked() == true){
					Delay = String.valueOf(1000*60*10);
				}
				
				// All settings live in the single row with sort = 1. With no option checked (a stored
				// delay that matches none), the stored delay stays.
				SQLCmd = "UPDATE t_data_setting SET delay_tracking = '"+Delay+"' WHERE sort = "+sort+"";
				if(Delay != null){
					databaseHelper.execDB(SQLCmd);
				}
				// finish only schedules the close, so the remind update below still runs during
				// this click.
				finish();
				
				// The remind flag is written as Y or N on every OK, even when the delay was not
				// written.
				if(checkBox_remind.isChecked() == true){
					ContentValues updateDetailValues = new ContentValues();
					updateDetailValues.put("send_remind", "Y");
					databaseHelper.updateDB("t_data_setting",updateDetailValues,"sort=1", null);
				}else{
					ContentValues updateDetailValues = new ContentValues();
					updateDetailValues.put("send_remind", "N");
					databaseHelper.updateDB("t_data_setting",updateDetailValues,"sort=1", null);
				}
			}
		});
		
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	//click button back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
    	}
		// Other keys keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	private void inialWidget(){
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		radio3 = (RadioButton) findViewById(R.id.radio3);
		radio4 = (RadioButton) findViewById(R.id.radio4);
		radio5 = (RadioButton) findViewById(R.id.radio5);
		
		checkBox_remind = (CheckBox) findViewById(R.id.checkBox_remind);
		
	}
	//set radio number
	public void Radio_bt_Setting() {
		// 0 matches no option, so if reading fails no radio button is checked. X matches neither Y
		// nor N, so the checkbox keeps the state the layout gave it.
		int delay_tracking = 0;
		String send_remind = "X";
		
		try {
			String SQLCmd, QueryString = null;
	        SQLCmd = "SELECT delay_tracking, send_remind FROM t_data_setting WHERE sort = 1";
	        Cursor c = databaseHelper.selectDB(SQLCmd);
	        if (c != null ) {
	            if  (c.moveToFirst()) {
	            	// A value that is not an integer throws here and falls to the outer catch,
	            	// which leaves the delay at 0.
	            	QueryString = c.getString(c.getColumnIndex("delay_tracking")).trim();
	            	delay_tracking = Integer.parseInt(QueryString);
	            	try {
	            		QueryString = c.getString(c.getColumnIndex("send_remind")).trim();
	            		send_remind = QueryString;
	            	} catch (Exception e) {
	            		// If send_remind cannot be read, N is written to the row so that later
	            		// reads succeed, and the box is shown unchecked.
	            		ContentValues updateDetailValues = new ContentValues();
						updateDetailValues.put("send_remind", "N");
						databaseHelper.updateDB("t_data_setting",updateDetailValues,"sort=1", null);
						send_remind = "N";
	            	}
	            }else{
					// With no settings row, 30 seconds is taken as the delay and shown as radio1.
					delay_tracking = 1000*30;
				}
	        }
	        c.close();
		} catch (Exception e) {
		}
		
		// This is the reverse of the OK mapping; for example, a stored 300000 checks radio4. Any
		// other value checks no radio button.
		if(delay_tracking == 1000*30){
			radio1.setChecked(true);
		}else if(delay_tracking == 1000*45){
			radio2.setChecked(true);
		}else if(delay_tracking == 1000*60){
			radio3.setChecked(true);
		}else if(delay_tracking == 1000*60*5){
			radio4.setChecked(true);
		}else if(delay_tracking == 1000*60*10){
			radio5.setChecked(true);
		}
		
		if(send_remind.equals("Y")){
			checkBox_remind.setChecked(true);
		}else if(send_remind.equals("N")){
			checkBox_remind.setChecked(false);
		}
	}
	
}
