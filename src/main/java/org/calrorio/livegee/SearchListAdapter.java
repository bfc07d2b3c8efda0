/*
 * Holds the search results as a list of BuddyListItem and draws each one as a SearchListItemView.
 * clear, addItem, removeItem and addAll only change the list, so callers must call
 * notifyDataSetChanged afterwards, as SearchActivity does.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<BuddyListItem> mItems = new ArrayList<BuddyListItem>();

	public SearchListAdapter(Context context) {
		mContext = context;
	}

	public void clear() {
		mItems.clear();
	}
	
	public void addItem(BuddyListItem item) {
		mItems.add(item);
	}
	
	public void removeItem(BuddyListItem item) {
		mItems.remove(item);
	}
	
	public void addAll(ArrayList<BuddyListItem> items) {
		mItems.addAll(items);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
    	return true;
  	}
    
	@Override
	public long getItemId(int position) {
		// IDs are positions, so they shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchListItemView itemView;
		// A recycled convertView is cast, so this list must only ever hold SearchListItemView
		// rows.
		if (convertView == null) {
			itemView = new SearchListItemView(mContext);
		} else {
			itemView = (SearchListItemView) convertView;
		}

    	BuddyListItem curItem = mItems.get(position);
    	// Data 0 feeds both the photo and createEntry; data 1, 4 and 6 fill the name, nickname and
    	// e-mail fields.
    	itemView.setPhoto(curItem.getData(0));
    	itemView.setName(curItem.getData(1));
    	itemView.setNickname(curItem.getData(4));
    	itemView.setEmail(curItem.getData(6));
    	itemView.createEntry(curItem.getData(0), curItem.getData(1));
		
		return itemView;
	}
}
