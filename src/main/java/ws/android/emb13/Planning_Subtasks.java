/*
 * Shows the planning_subtasks layout as a portrait screen without a title bar; the left tab-bar
 * button and the Back key both finish it.
 */
package ws.android.emb13;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

/**
 * Opened from a Planning_Detail row, which hands it no data; the left tab-bar button closes it.
 */
public class Planning_Subtasks extends Activity {

	ImageView bt_tabbar_left;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.planning_subtasks);
		
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		bt_tabbar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	/**
	 * Returns true for every key, so keys other than Back are consumed here as well and never
	 * reach the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	    }
	    return true;
	}
}
