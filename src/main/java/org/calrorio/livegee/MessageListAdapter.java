/*
 * Supplies chat message rows to a list in two layouts: one for messages whose sender JID equals
 * the current user's JID, and one for all others. Each row reads fields from MessageListItem by
 * index. When mTransferItemMap has an entry under the item's file stream ID, the row shows that
 * transfer's progress and cancel controls instead of the accept control.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageListAdapter extends BaseAdapter {
	
	private ArrayList<MessageListItem> mItems = new ArrayList<MessageListItem>();
	/**
	 * Keyed by file stream ID, which is item field 8; addTransferItemMap keeps the caller's map
	 * object itself, so the caller's later changes show up here.
	 */
	private Map<String, FileTransferItem> mTransferItemMap = new HashMap<String, FileTransferItem>();
	private Context mContext;
	
	public MessageListAdapter(Context context) {
		mContext = context;
	}
	
	public void clear(){
		mItems.clear();
	}

	public void addItem(MessageListItem item){
		mItems.add(item);
	}
	
	public void removeItem(MessageListItem item){
		mItems.remove(item);
	}
	
	public void addAll(ArrayList<MessageListItem> items){
		mItems.addAll(items);
	}
	
	public void addTransferItemMap(Map<String, FileTransferItem> transferItemMap){
		mTransferItemMap = transferItemMap;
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
		// The id is the position, so ids shift when an item is removed.
		return position;
	}
	
	// 1 for messages sent by the current user, 0 for received ones
	@Override
	public int getItemViewType(int position) {
		int type = 0;
		MessageListItem item = mItems.get(position);
		String jid = item.getData(2);
		if(jid.equals(BasicInfo.getJID(mContext))){
			type = 1;
		}else{
			type = 0;
		}
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageListItemView iv;
		// A recycled view is reused as it is; ListView passes back only views of the same type
		// because getViewTypeCount and getItemViewType separate the two layouts.
		if (convertView == null)
			iv = new MessageListItemView(mContext, getItemViewType(position));
		else
			iv = (MessageListItemView) convertView;
		
		MessageListItem it = mItems.get(position);
		// Null when no transfer is active for this item's stream ID.
		FileTransferItem fti = mTransferItemMap.get(it.getData(8));
		
		switch (getItemViewType(position)) {
		case 0:
			iv.setPhoto1(it.getData(2));
			iv.setMessage1(it.getData(4));
			iv.setName1(it.getData(3));
			// Field 5 must hold the date as a decimal long, or parseLong throws.
			iv.setDate1(BasicInfo.getRelativeTime(mContext, Long.parseLong(it.getData(5))));
			// The image path is filePath followed by fileName, fields 10 and 9.
			iv.setImage1(it.getData(10)+it.getData(9));
			iv.removeMessage1(it);
			iv.addContact1(it.getData(6), it.getData(12));
			// An incoming row with an active transfer hides accept and shows cancel and progress
			// from transfer fields 6 and 4; otherwise accept is offered for stream ID field 8.
			if(fti != null){
				iv.acceptFile1(null);
				iv.cancelFile1(it.getData(8), fti.getData(6));
				iv.setProgress1(fti.getData(4), fti.getData(6));
			}else{
				iv.acceptFile1(it.getData(8));
				iv.cancelFile1(null, null);
				iv.setProgress1(null,null);
			}
			break;
		case 1:
			iv.setPhoto2(it.getData(2));
			iv.setMessage2(it.getData(4));
			iv.setDate2(BasicInfo.getRelativeTime(mContext, Long.parseLong(it.getData(5))));
			iv.setImage2(it.getData(10)+it.getData(9));
			iv.setSendMessageProgress2(it.getData(11));
			iv.removeMessage2(it);
			iv.addContact2(it.getData(6), it.getData(12));
			// Sent rows never offer accept, only cancel and progress.
			if(fti != null){
				iv.cancelFile2(it.getData(8), fti.getData(6));
				iv.setProgress2(fti.getData(4), fti.getData(6));
			}else{
				iv.cancelFile2(null, null);
				iv.setProgress2(null,null);
			}
			break;
		}
		return iv;
	}
	
}
