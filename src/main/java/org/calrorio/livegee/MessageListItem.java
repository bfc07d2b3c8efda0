/*
 * Holds one chat message as a fixed-order array of strings so that it can be serialized. The
 * 13-argument constructor fixes what each index means as MessageListAdapter reads it: 2 is the
 * sender JID, 5 the date, 8 the file stream ID, 9 and 10 the file name and path. Accessors read or
 * replace the whole array or a single slot.
 */
package org.calrorio.livegee;

import java.io.Serializable;

public class MessageListItem implements Serializable{
	
	private static final long serialVersionUID = 2162201506076977042L;
	private String[] mData;
	
	public MessageListItem(String[] obj){
		// Keeps the given array, of any length, without copying it.
		mData = obj;
	}
	
	public MessageListItem(String groupJID, String groupName, String sender_JID, String senderName, String message, String messageDate, String messageType, String read_YN, String fileStreamID, String fileName, String filePath, String sendYN, String contact){
		mData = new String[13];
		mData[0] = groupJID;
		mData[1] = groupName;
		mData[2] = sender_JID;
		mData[3] = senderName;
		mData[4] = message;
		mData[5] = messageDate;
		mData[6] = messageType;
		mData[7] = read_YN;
		mData[8] = fileStreamID;
		mData[9] = fileName;
		mData[10] = filePath;
		mData[11] = sendYN;
		mData[12] = contact;
	}
	
	public String[] getData(){
		return mData;
	}
	
	/**
	 * Returns null for an index past the end or when the array is null; a negative index throws.
	 */
	public String getData(int i){
		String val = null;
		if(mData != null && i < mData.length)
			val = mData[i];
		return val;
	}
	
	public void setData(String[] mData) {
		this.mData = mData;
	}

	public void setData(int i, String val) {
		// Has no bounds check, so an index out of range throws.
		mData[i] = val;
	}

	// 0 when every field matches, -1 otherwise
	public int compareTo(MessageListItem item){
		// Only tests equality, element by element with equals; arrays of different lengths give
		// -1, and a null array on this item throws.
		if(mData == null){
			throw new IllegalArgumentException();
		}else{
			String[] itemData = item.getData();
			if(mData.length == itemData.length){
				for(int i=0; i<mData.length; i++){
					if(!mData[i].equals(itemData[i])){
						return -1;
					}
				}
				return 0;
			}
		}
		return -1;
	}
}
