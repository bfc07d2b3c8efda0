/*
 * Holds one buddy's fields as a string array read and written by index, and tracks whether the
 * status message at index 3 changed on the last update. setData records that change, and
 * isStatusChanged reports it once and then clears it.
 */
package org.calrorio.livegee;

import android.util.Log;

import java.io.Serializable;

public class BuddyListItem implements Comparable<Object>, Serializable  {
	public static final String TAG = "BuddyListItem";
	
	private static final long serialVersionUID = 2162201506076977042L;
	private String mData[];
	private boolean statusChanged;
	private boolean batteryLow = false;
	
	public BuddyListItem(String JID, String name, String status, String statusMsg, String nickname, String phone, String email, String url, String buddyYN) {
		mData = new String[9];
		mData[0] = JID;
		mData[1] = name;
		mData[2] = status;
		mData[3] = statusMsg;
		mData[4] = nickname;
		mData[5] = phone;
		mData[6] = email;
		mData[7] = url;
		mData[8] = buddyYN;
		statusChanged = false;
	}
	
	/**
	 * The array is stored as given, with no copy and no length check.
	 */
	public BuddyListItem(String[] data) {
		mData = data;
		statusChanged = false;
	}
	
	public String[] getData() {
		return mData;
	}
	
	public String getData(int index) {
		// An index at or past the end, or a null array, yields null instead of throwing.
		return ((mData != null && index < mData.length)? mData[index]: null);
	}
	
	public void setData(String[] data) {
		// The flag is reset on every call, so a change not yet read through isStatusChanged is
		// lost when setData runs again. It is set only when both the old and the new status
		// message are non-null and differ; for example "busy" to "away" sets it, but null to
		// "away" does not.
		statusChanged = false;
		if(mData[3] == null || data[3] == null)
		{
			Log.d(TAG, "status values are null : [" + mData[3] + "], [" + data[3] + "]");
		}
		else
		{
			Log.d(TAG, "comparing status values : [" + mData[3] + "], [" + data[3] + "]");
			if(mData[3].compareTo(data[3]) != 0)
				statusChanged = true;
		}
		mData = data;
	}
	
	public void setData(int index, String data) {
		statusChanged = false;
		// Only index 3 can raise the flag; writing any other index clears it.
		if(index == 3)
		{
			if(mData[3] == null || data == null)
			{
				Log.d(TAG, "status values are null : [" + mData[3] + "], [" + data + "]");
			}
			else
			{
				Log.d(TAG, "comparing status values : [" + mData[3] + "], [" + data + "]");
				if(mData[3].compareTo(data) != 0)
					statusChanged = true;
			}
		}
		
		mData[index] = data;
	}
	
	public boolean isStatusChanged() {
		// Read-once: a true result is cleared, so a second call returns false until the next
		// change.
		boolean isChanged = statusChanged;
		if(statusChanged == true)
			statusChanged = false;
		return isChanged;
	}
	
	public boolean isBatteryLow() {
		return batteryLow;
	}
	
	public void setBatteryLow(boolean isLow) {
		batteryLow = isLow;
	}
	
	/**
	 * Equality test rather than an ordering: returns 0 only when both arrays have the same length
	 * and every slot is equal, and -1 otherwise.
	 */
	public int compareTo(BuddyListItem other) {
		if(mData == null)
			throw new IllegalArgumentException();
		
		String[] otherData = other.getData();
		if(mData.length == otherData.length)
		{
			for(int i = 0; i < mData.length; i++)
			{
				if(mData[i].equals(otherData[i]) == false)
					return -1;
			}
		}
		else
			return -1;
		
		return 0;
	}

	public int compareTo(Object object) {
		// Natural ordering compares the names at index 1 with String.compareTo, so it is
		// case-sensitive and uppercase sorts before lowercase.
		return getData(1).compareTo(((BuddyListItem)object).getData(1));
	}
}
