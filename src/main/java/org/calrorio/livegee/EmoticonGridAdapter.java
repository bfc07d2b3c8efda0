/*
 * Binds emoticon items to grid cells and reuses a recycled cell when the grid offers one. Items
 * are only added, so addAll on a filled adapter appends duplicates.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter of the emoticon grid. Each cell shows the drawable whose id is item data 2.
 */
public class EmoticonGridAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<EmoticonGridItem> mItems = new ArrayList<EmoticonGridItem>();

	public EmoticonGridAdapter(Context context) {
		mContext = context;
	}

	public void addAll(ArrayList<EmoticonGridItem> items) {
		mItems.addAll(items);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		EmoticonGridItemView itemView;
		if (convertView == null) {
			itemView = new EmoticonGridItemView(mContext, 0);
		} else {
			itemView = (EmoticonGridItemView) convertView;
		}

		// Data 2 is stored as text, so it is parsed back into an int drawable id; a non-numeric
		// value throws NumberFormatException while the cell is bound.
		itemView.setEmoticon(Integer.parseInt(mItems.get(position).getData(2)));
		return itemView;
	}
}
