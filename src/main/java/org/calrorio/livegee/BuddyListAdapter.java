/*
 * Feeds a list view from an in-memory list of BuddyListItem objects and binds each one into a
 * BuddyListItemView. Callers fill the list with clear, addItem, addAll or removeItem. getView then
 * reads the item's fields by fixed index and pushes them into the row view, which also wires its
 * own tap handlers from the item.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class BuddyListAdapter extends BaseAdapter {
	public static final String TAG = "BuddyListAdapter";
	private Context mContext;
	/**
	 * Backing list for every adapter method; positions index straight into it, so getItem and
	 * getView throw for a position outside 0 to size minus one.
	 */
	private ArrayList<BuddyListItem> mItems = new ArrayList<BuddyListItem>();

	public BuddyListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * These mutators change only the backing list; the list view shows the change after
	 * notifyDataSetChanged is called.
	 */
	public void clear() {
		mItems.clear();
	}

	public void addItem(BuddyListItem it) {
		mItems.add(it);
	}

	public void removeItem(BuddyListItem it) {
		mItems.remove(it);
	}

	public void addAll(ArrayList<BuddyListItem> it) {
		mItems.addAll(it);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return true;
	}
	
	/**
	 * The position doubles as the id, so ids shift when items are added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BuddyListItemView itemView;
		Log.d(TAG, "getView() called : " + position + ", " + convertView);
		
		// A recycled row is reused as is, so every setter below must overwrite whatever the
		// previous item left in it.
		if (convertView == null) {
			itemView = new BuddyListItemView(mContext);
		} else {
			itemView = (BuddyListItemView) convertView;
		}

		// data indices: 0 JID, 1 name, 2 status, 3 status message, 4 nickname, 8 buddy flag
		BuddyListItem curItem = mItems.get(position);
		String curStatus = curItem.getData(2);
		String curStatusMessage = curItem
				.getData(3);
		
		itemView.setPhoto(curItem.getData(8),
				curItem.getData(0));
		itemView.setName(curItem.getData(1));
		// A non-empty nickname replaces the name set just above; null or empty keeps the name.
		String nickname = curItem.getData(4);
		if(nickname != null && !nickname.equals(""))
		{
			itemView.setName(nickname);
		}
		itemView.setStatusText(curItem.getData(8),
				curStatus);
		itemView.setStatusIcon(curItem.getData(8),
				curStatus);
		itemView.setStatusMsg(curStatusMessage);
		itemView.setUnreadMessageCount(curItem.getData(0), curItem.getData(1));
		itemView.quickAction(curItem.getData(8),
				curItem);

		return itemView;
	}
}
