/*
 * Serializable holder for a string array, used as an ID/type/value triple at indexes 0, 1 and 2,
 * so lists of it can travel in Intent extras.
 */
package org.calrorio.livegee;

import java.io.Serializable;

public class SendContactItem implements Serializable {

	private static final long serialVersionUID = 2162201506076977042L;
	
	private String[] mData;
	
	public SendContactItem(String[] obj) {
		mData = obj;
	}
	
	public SendContactItem(String ID, String type, String value) {
		mData = new String[3];
		mData[0] = ID;
		mData[1] = type;
		mData[2] = value;
	}
	
	public String[] getData() {
		return mData;
	}
	
	public String getData(int index) {
		if(mData == null || index >= mData.length) {
			return null;
		}
		return mData[index];
	}
	
	public void setData(String[] obj) {
		mData = obj;
	}
	
	public void setData(int index, String data) {
		this.mData[index] = data;
	}
	
	/**
	 * Returns 0 only when both arrays have the same length and every element is equal, otherwise
	 * -1, so it tests equality rather than order. A null own array throws
	 * IllegalArgumentException.
	 */
	public int compareTo(ContactListItem other) {
		if(mData != null) {
			String[] otherData = other.getData();
			if(mData.length == otherData.length) {
				for(int i=0; i<mData.length; i++) {
					if(!mData[i].equals(otherData[i]))
						return -1;
				}
			}
			else {
				return -1;
			}
		}
		else {
			throw new IllegalArgumentException();
		}
		return 0;
	}
}
