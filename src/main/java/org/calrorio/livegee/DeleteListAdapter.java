/*
 * Feeds DeleteActivity's list from one item list that clear and addAll change. Neither method
 * calls notifyDataSetChanged, so the caller must call it after refilling. getView binds each row
 * to a new or recycled DeleteListItemView.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter of DeleteActivity's list. The rows write their check state into item data 5.
 */
public class DeleteListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<DeleteListItem> mItems = new ArrayList<DeleteListItem>();

	public DeleteListAdapter(Context context) {
		mContext = context;
	}

	public void clear() {
		mItems.clear();
	}

	public void addAll(ArrayList<DeleteListItem> items) {
		mItems.addAll(items);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list is refilled.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DeleteListItemView itemView;
		if (convertView == null) {
			itemView = new DeleteListItemView(mContext);
		} else {
			itemView = (DeleteListItemView) convertView;
		}

		// data indices: 0 JID, 1 name, 2 phone
		DeleteListItem curItem = mItems.get(position);
		itemView.setPhoto(curItem.getData(0));
		itemView.setName(curItem.getData(1));
		itemView.setPhone(curItem.getData(2));
		// Passing the item itself, not a flag, lets the row change it; LiveGeeService.deleteBuddy
		// later reads data 5 to pick the rows to remove.
		itemView.checkDelete(curItem);
		return itemView;
	}
}
