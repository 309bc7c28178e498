/*
 * Shows a portrait, title-less code registration screen. onCreate inflates the layout, binds its
 * four views through inialWidget and attaches a click listener to the code field. The back key
 * opens the Login screen rather than just closing this one.
 */
package ws.android.emb13;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Code_Register extends Activity {
	
	TextView text_tabbar;
	ImageView image_icon;
	TextView insert_code;
	Button bt_code_register;
	
/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.code_register);
        
        // Must run after setContentView, because findViewById searches the inflated layout; the
        // listener set just below needs insert_code to be bound here.
        inialWidget();
    	
        insert_code.setOnClickListener(new OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				
			}
		});
    	

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		// Back opens Login explicitly and finishes this screen, so it leaves the back stack;
    		// returning true for the back key keeps the default handler from also running.
    		Intent myIntent = new Intent(this, Login.class);
    		startActivity(myIntent);
            finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
      
    //inial widget
	private void inialWidget() {
		
		text_tabbar = (TextView) findViewById(R.id.text_tabbar);
		image_icon = (ImageView) findViewById(R.id.image_icon);
		insert_code = (TextView) findViewById(R.id.insert_code);
		bt_code_register = (Button) findViewById(R.id.bt_code_register);
		
	}

}
