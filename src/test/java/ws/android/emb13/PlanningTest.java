/*
 * Drives the Planning flow end to end under Robolectric: a logged-in user row and a fresh settings
 * table let Main_App open, its fourth grid cell opens Planning_Header, and each later screen is
 * opened from the Intent the previous tap started. Header rows appear after two presses of the
 * right tab-bar button. The first header then leads to Planning_Detail, its first row leads to
 * Planning_Subtasks, and the left tab-bar button closes that screen.
 */
package ws.android.emb13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import ws.android.helper.DatabaseHelper;
import ws.android.helper.GlobalVar;

/** Main_App's Planning cell → Planning_Header → Planning_Detail → Planning_Subtasks. */
public class PlanningTest extends AppTest
{
	@Test
	public void planningCellHeaderRowsDetailRowsAndSubtasks() throws Exception
	{
		DatabaseHelper db = userRow("Y", "2099-01-01 00:00:00");
		db.execDB(GlobalVar.new_t_data_setting());
		Main_App home = start(Main_App.class);
		// Idle the main looper so the grid's items are laid out before getChildAt reads them.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = home.findViewById(R.id.gridview);
		assertEquals("Planning", ((TextView) grid.getChildAt(3).findViewById(R.id.grid_item_label)).getText().toString());
		grid.performItemClick(grid.getChildAt(3), 3, 3);

		Planning_Header header = open(Planning_Header.class, nextStarted(1000));
		ViewGroup headers = header.findViewById(R.id.container);
		assertEquals(0, headers.getChildCount());
		header.findViewById(R.id.bt_tabbar_right).performClick();
		header.findViewById(R.id.bt_tabbar_right).performClick();
		assertEquals(6, headers.getChildCount());
		// Rows are put on top, so the last header shows first; the one over 60 letters is cut to 60 and "...".
		TextView fifth = headers.getChildAt(1).findViewById(android.R.id.text1);
		// 63 is the 60 kept letters plus the three dots.
		assertEquals(63, fifth.getText().length());
		headers.getChildAt(0).findViewById(R.id.layout_item).performClick();

		Planning_Detail detail = open(Planning_Detail.class, nextStarted(1000));
		ViewGroup subtasks = detail.findViewById(R.id.container);
		assertEquals(6, subtasks.getChildCount());
		subtasks.getChildAt(0).findViewById(R.id.layout_item).performClick();

		Planning_Subtasks sub = open(Planning_Subtasks.class, nextStarted(1000));
		sub.findViewById(R.id.bt_tabbar_left).performClick();
		assertTrue(sub.isFinishing());
	}
}
