/*
 * Supplies one grid cell per label: getCount and getItem read the labels array, getItemId is the
 * position itself, and getView fills a cell with the label at that position.
 */
package ws.android.emb13;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Grid cells for Main_App: the placeholder icon and the label, which Main_App reads back to
 * dispatch.
 */
public class ImageAdapter extends BaseAdapter {
	/**
	 * Used only to get a LayoutInflater when a new cell must be built.
	 */
	private Context context;
	private final String[] labels;

	public ImageAdapter(Context context, String[] labels) {
		this.context = context;
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView = convertView;
		// A recycled convertView is reused, and grid_item is inflated only when none is passed. A
		// reused cell still holds its old text, so the label is set on every call. Inflating with
		// attachToRoot false leaves adding the cell to the grid.
		if (gridView == null) {
			gridView = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
		}
		TextView textView = (TextView) gridView.findViewById(R.id.grid_item_label);
		textView.setText(labels[position]);
		return gridView;
	}
}
