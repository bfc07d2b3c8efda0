/*
 * Holds one contact as a five-slot string array that is read and written by index. The slots are,
 * in order, record id, photo id, contact id, display name and phone number.
 */
package org.calrorio.livegee;

import java.io.Serializable;

public class ContactListItem implements Serializable {
	private static final long serialVersionUID = 2162201506076977042L;
	
	private String[] mData = null;
	
	public ContactListItem(String[] obj) {
		mData = obj;
	}
	
	public ContactListItem(String id, String photo_id, String contact_id, String display_name, String phoneNumber) {
		int cnt = 0;
		mData = new String[5];
		mData[cnt++] = id;
		mData[cnt++] = photo_id;
		mData[cnt++] = contact_id;
		mData[cnt++] = display_name;
		mData[cnt++] = phoneNumber;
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
	public int compareTo(ContactListItem obj) {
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
