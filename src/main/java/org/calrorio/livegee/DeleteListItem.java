/*
 * Holds one buddy row for the delete screen as a six-slot string array read and written by index.
 * The slots are JID, name, phone, email, buddy flag, and the checked state as "true" or "false".
 */
package org.calrorio.livegee;

import java.io.Serializable;

public class DeleteListItem implements Serializable {
	private static final long serialVersionUID = 2162201506076977042L;
	
	private String[] mData = null;
	
	public DeleteListItem(String[] obj) {
		mData = obj;
	}
	
	public DeleteListItem(String JID, String name, String phone, String email, String buddyYN, String deleteYN) {
		int cnt = 0;
		mData = new String[6];
		mData[cnt++] = JID;
		mData[cnt++] = name;
		mData[cnt++] = phone;
		mData[cnt++] = email;
		mData[cnt++] = buddyYN;
		mData[cnt++] = deleteYN;
	}

	public String[] getData() {
		return mData;
	}
	
	public String getData(int index) {
		return (mData != null && index < mData.length) ? mData[index] : null;		
	}
	
	
	public void setData(String[] obj) {
		mData = obj;
	}
	
	public void setData(int index, String data) {
		mData[index] = data;
	}
	
	/**
	 * Returns 0 only when both arrays have the same length and every slot is equal, otherwise -1;
	 * it never returns a positive value.
	 */
	public int compareTo(DeleteListItem obj) {
		if(this.mData == null)
			throw new IllegalArgumentException();

		String[] o = obj.getData();
		
		// compare items
		if( this.mData.length == o.length ) {
			for(int i=0; i < this.mData.length; i++) {
				if( !this.mData[i].equals(o[i]) )
					return -1;
			}
			return 0;
		}

		return -1;
	}
	
	
}
