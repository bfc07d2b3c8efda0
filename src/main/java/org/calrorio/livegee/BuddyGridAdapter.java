package org.calrorio.livegee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of the buddy grid: binds each cell as BuddyListAdapter binds a row, then adds the
 * battery mark and the last message.
 */
public class BuddyGridAdapter extends BuddyListAdapter {
	private Context mContext;

	public BuddyGridAdapter(Context context) {
		super(context);
		mContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BuddyGridItemView itemView;
		if (convertView == null) {
			itemView = new BuddyGridItemView(mContext);
		} else {
			itemView = (BuddyGridItemView) convertView;
		}
		super.getView(position, itemView, parent);

		BuddyListItem curItem = (BuddyListItem) getItem(position);
		itemView.setBatteryLow(curItem.isBatteryLow());
		itemView.setLastMessage(curItem.getData(0));
		return itemView;
	}
}
