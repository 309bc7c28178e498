/*
 * Fills a list with six sample subtasks when the screen is created, pairing each with the assignee
 * string at the same index of Item_Person. onCreate loops over the indices, storing each one in
 * Count_Item_Working before calling addItem. addItem reads both arrays at that index, so the two
 * arrays must stay the same length. Each row is inflated, its texts are shortened and coloured,
 * and it is inserted at the top of the container; tapping a row opens Planning_Subtasks.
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

public class Planning_Detail extends Activity {

	private static final String[] Item_Working = new String[] {
		"ตัวอย่างงานย่อยที่ทำไม่เสร็จหรือถูกยกเลิกงาน",
		"ตัวอย่างงานย่อยต่างๆ",
		"ตัวอย่างงานย่อยที่ทำเสร็จ",
		"ตัวอย่างงานย่อยต่างๆ",
		"ตัวอย่างงานย่อยต่างๆ",
		"ตัวอย่างงานย่อยที่มีมากกว่า 40 ตัวอักษร"
	};
	private static final String[] Item_Person = new String[] {
		"ยังไม่ได้รับงาน",
		"ยังไม่ได้รับงาน",
		"ชื่อมากกว่า 15 ตัวอักษร",
		"ยังไม่ได้รับงาน",
		"ยังไม่ได้รับงาน",
		"นาย สมชาย ทองประเสริฐ"
	};
	/**
	 * Index shared with addItem; the loop sets it before each call, since addItem takes no
	 * argument.
	 */
	int Count_Item_Working = 0;
	ViewGroup mContainerView;
	ViewGroup newView;
	ImageView bt_tabbar_left;
	
	TextView text_01;
	TextView text_02;
	TextView text_03;
	TextView text_04;
	TextView text_05;
	TextView text_06;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.planning_detail);
		
		inialWidget();
		
		// On a new activity the counter is 0, not 5 (six entries minus one), so this reset does
		// not fire here.
		if (Count_Item_Working == Item_Working.length - 1)
		{
			mContainerView.removeAllViews();
			Count_Item_Working = 0;
		}
		for (int i = 0; i < Item_Working.length; i++)
		{
			Count_Item_Working = i;
			// Hides the placeholder view once rows are being added.
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			addItem();
		}
		
		bt_tabbar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	    }
	    // Returns true for every key, so all key events are consumed; only back acts.
	    return true;
	}
	
	private void inialWidget()
	{
		text_01 = (TextView) findViewById(R.id.text_01);
		text_02 = (TextView) findViewById(R.id.text_02);
		text_03 = (TextView) findViewById(R.id.text_03);
		text_04 = (TextView) findViewById(R.id.text_04);
		text_05 = (TextView) findViewById(R.id.text_05);
		text_06 = (TextView) findViewById(R.id.text_06);
		bt_tabbar_left = (ImageView) findViewById(R.id.bt_tabbar_left);
		mContainerView = (ViewGroup) findViewById(R.id.container);
	}
	
	private void addItem() 
	{
		newView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_sub, mContainerView, false);
		
		// Text over 40 characters keeps its first 40 plus "...", so a 45-character entry shows as
		// 43 characters.
		if (Item_Working[Count_Item_Working].toString().length() > 40) {
			((TextView) newView.findViewById(android.R.id.text1)).setText
			(Item_Working[Count_Item_Working].toString().substring(0, Math.min(Item_Working[Count_Item_Working].length(),40)) + "...");
		}
		else
			((TextView) newView.findViewById(android.R.id.text1)).setText(Item_Working[Count_Item_Working].toString());
		
		// Assignee text is cut the same way at 15 characters.
		if (Item_Person[Count_Item_Working].toString().length() > 15) {
			((TextView) newView.findViewById(android.R.id.text2)).setText
			(Item_Person[Count_Item_Working].toString().substring(0, Math.min(Item_Person[Count_Item_Working].length(),15)) + "...");
		}
		else
			((TextView) newView.findViewById(android.R.id.text2)).setText(Item_Person[Count_Item_Working].toString());
		
		newView.findViewById(R.id.layout_item).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent myIntent = new Intent(Planning_Detail.this, Planning_Subtasks.class);
				startActivity(myIntent); 
			}
		});
		
		// Even indices 0, 2 and 4 get a grey background, giving alternating row shading.
		if (Count_Item_Working%2 == 0)
			newView.setBackgroundColor(Color.rgb(222, 222, 222));

		// Index 0 text is red and index 2 text is green; other rows keep the layout's colour.
		if (Count_Item_Working == 0)
			((TextView) newView.findViewById(android.R.id.text1)).setTextColor(Color.rgb(255, 0, 0));
		
		if (Count_Item_Working == 2)
			((TextView) newView.findViewById(android.R.id.text1)).setTextColor(Color.rgb(0, 255, 0));
		
		// Assignees equal to the text in Item_Person[0] are shown in red.
		if (Item_Person[Count_Item_Working].toString().equals("ยังไม่ได้รับงาน"))
			((TextView) newView.findViewById(android.R.id.text2)).setTextColor(Color.rgb(255, 0, 0));

		// Inserting at index 0 puts each new row on top, so after the loop entry 5 is first and
		// entry 0 is last.
		mContainerView.addView(newView, 0);
	}
}
