/*
 * Holds one message that failed to send as a positional string array (row id, group JID, text,
 * date) that is serialized whole; slots are read and written by index, and two items are compared
 * with compareTo.
 */
package org.calrorio.livegee;

import java.io.Serializable;

public class FailedMessageItem implements Serializable {
	private static final long serialVersionUID = 2162201506076977042L;
	/**
	 * mData[0] : _id<br>
	 * mData[1] : groupJID<br>
	 * mData[2] : msg<br>
	 * mData[3] : msgDate<br>
	 */
	private String[] mData;

	public FailedMessageItem(String[] data) {
		this.mData = data;
	}

	public FailedMessageItem(String _id, String groupJID, String msg,
			String msgDate) {
		this.mData = new String[4];
		this.mData[0] = _id;
		this.mData[1] = groupJID;
		this.mData[2] = msg;
		this.mData[3] = msgDate;
	}

	public String[] getData() {
		return this.mData;
	}

	public String getData(int i) {
		return (mData != null && i < mData.length) ? mData[i] : null;
	}

	public void setData(String[] data) {
		this.mData = data;
	}

	public void setData(int i, String data) {
		this.mData[i] = data;
	}

	/**
	 * This is an equality test, not an ordering. It returns 0 when the arrays have the same length
	 * and each slot is equal by String.equals, and -1 otherwise. It throws
	 * IllegalArgumentException when this item has no array.
	 */
	public int compareTo(FailedMessageItem other) {
		if (mData != null) {
			String[] otherData = other.getData();
			if (mData.length == otherData.length) {
				for (int i = 0; i < mData.length; i++) {
					if (!mData[i].equals(otherData[i])) {
						return -1;
					}
				}
			} else {
				return -1;
			}
		} else {
			throw new IllegalArgumentException();
		}

		return 0;
	}

}
