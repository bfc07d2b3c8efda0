/*
 * Holds the talk-list rows in an in-memory ArrayList and binds each one to a TalkListItemView for
 * a ListView. The mutators add, remove or clear items but do not call notifyDataSetChanged, so
 * callers must call it themselves. getView reuses a passed-in row view when there is one and
 * refills all of its fields from the item's data slots.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class TalkListAdapter extends BaseAdapter {

	private Context mContext;
	
	private ArrayList<MessageListItem> mItems = new ArrayList<MessageListItem>();
	
	public TalkListAdapter(Context context){
		mContext = context;
	}
	
	public void clear(){
		mItems.clear();
	}
	
	public void addItem(MessageListItem it) {
		mItems.add(it);
	}

	public void removeItem(MessageListItem it) {
		mItems.remove(it);
	}
	
	/**
	 * Indices at or past the size are ignored rather than thrown.
	 */
	public void removeItem(int i) {
		if(mItems.size()>i){
			mItems.remove(i);
		}
	}
	
	public void addAll(ArrayList<MessageListItem> items){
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TalkListItemView itemView;
		if (convertView == null) {
			itemView = new TalkListItemView(mContext);
		} else {
			itemView = (TalkListItemView) convertView;
		}
		
		// Slot 0 feeds the photo and is also the group JID handed to the delete and open handlers;
		// slot 5 must parse as a long.
		MessageListItem curItem = mItems.get(position);

		itemView.setPhoto(curItem.getData(0));
		itemView.setName(curItem.getData(1));
		itemView.setDate(BasicInfo.getRelativeTime(mContext, Long.parseLong(curItem.getData(5))));
		itemView.setTypeImage(curItem.getData(6));
		itemView.setMessage(curItem.getData(4));
		itemView.unReadCount(curItem.getData(7));
		itemView.removeTalk(curItem.getData(0), curItem);
		itemView.clickTalk(curItem.getData(0), curItem.getData(1));

		return itemView;
	}

}
