/*
 * Shows a list of six sample job headings that is filled only when the right tab button is tapped.
 * The click handler loops over Item_Working, storing each index in Count_Item_Working before
 * calling addItem. addItem inflates a row, shortens and colours its text, and inserts it at the
 * top of the container. Tapping a row opens Planning_Detail, while the left button and the back
 * key close the screen.
 */
package ws.android.emb13;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class Planning_Header extends Activity{

	private static final String[] Item_Working = new String[] {
		"ตัวอย่างหัวข้องาน บริษัท วิศวกรรมซอฟต์แวร์ จำกัด ที่ทำไม่เสร็จ",
		"ตัวอย่างหัวข้องาน บริษัท วิศวกรรมซอฟต์แวร์ จำกัด",
		"ตัวอย่างหัวข้องาน บริษัท วิศวกรรมซอฟต์แวร์ จำกัด ที่ทำเสร็จ",
		"ตัวอย่างหัวข้องาน บริษัท วิศวกรรมซอฟต์แวร์ จำกัด",
		"ตัวอย่างหัวข้องาน ที่มีหัวข้องานที่มีตัวอักษรมากกว่า 60 ตัวอักษร",
		"ตัวอย่างหัวข้องาน บริษัท วิศวกรรมซอฟต์แวร์ จำกัด"
	};
	int Count_Item_Working = 0;
	ViewGroup mContainerView;
	ViewGroup newView;
	ImageView bt_tabbar_left;
	ImageView bt_tabbar_right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.planning_header);
		
		inialWidget();
		
		bt_tabbar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		bt_tabbar_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A full pass leaves the counter at 5, so the first tap adds six rows and each
				// later tap clears them and rebuilds the same six, never more.
				if (Count_Item_Working == Item_Working.length - 1)
				{
					mContainerView.removeAllViews();
					Count_Item_Working = 0;
				}
				for (int i = 0; i < Item_Working.length; i++)
				{
					Count_Item_Working = i;
					findViewById(android.R.id.empty).setVisibility(View.GONE);
					addItem();
				}
			}
		});
		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	    }
	    // Every key is consumed; only back closes the screen.
	    return true;
	}
	
	private void inialWidget()
	{
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		bt_tabbar_right = (ImageView) findViewById(R.id.bt_tabbar_right);
		mContainerView = (ViewGroup) findViewById(R.id.container);
	}
	private void addItem() 
	{
		newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item, mContainerView, false);
		
		// Headings over 60 characters keep their first 60 plus "...", so a 70-character heading
		// shows as 63.
		if (Item_Working[Count_Item_Working].toString().length() > 60) {
			((TextView) newView.findViewById(android.R.id.text1)).setText
			(Item_Working[Count_Item_Working].toString().substring(0, Math.min(Item_Working[Count_Item_Working].length(),60)) + "...");
		}
		else
			((TextView) newView.findViewById(android.R.id.text1)).setText(Item_Working[Count_Item_Working].toString());
		
		newView.findViewById(R.id.layout_item).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent myIntent = new Intent(Planning_Header.this, Planning_Detail.class);
				startActivity(myIntent); 
			}
		});
		
		// Even indices get grey shading; index 0 text is red and index 2 text is green.
		if (Count_Item_Working%2 == 0)
			newView.setBackgroundColor(Color.rgb(222, 222, 222));

		if (Count_Item_Working == 0)
			((TextView) newView.findViewById(android.R.id.text1)).setTextColor(Color.rgb(255, 0, 0));
		
		if (Count_Item_Working == 2)
			((TextView) newView.findViewById(android.R.id.text1)).setTextColor(Color.rgb(0, 255, 0));
		
		// Insertion at index 0 reverses the order, so the last heading added ends up at the top.
		mContainerView.addView(newView, 0);
	}
}
