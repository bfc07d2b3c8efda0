/*
 * Holds one emoticon entry as a positional string array (short name, tag, emoticon id) that is
 * serialized whole; slots are read and written by index, and two entries are compared with
 * compareTo.
 */
package org.calrorio.livegee;

import java.io.Serializable;
import java.util.Objects;

public class EmoticonGridItem implements Serializable {
	private static final long serialVersionUID = 2162201506076977042L;
	/**
	 * mData[0]: short_name<br>
	 * mData[1]: tag<br>
	 * mData[2]: emoticon_id<br>
	 */
	private String[] mData;

	public EmoticonGridItem(String[] data) {
		this.mData = data;
	}

	public EmoticonGridItem(String short_name, String tag, String emoticon_id) {
		// Only slots 0 to 2 are filled, so getData(3) through getData(7) return null on an item
		// built this way.
		this.mData = new String[8];
		mData[0] = short_name;
		mData[1] = tag;
		mData[2] = emoticon_id;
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
	 * This is an equality test, not an ordering. It returns 0 when both arrays have the same
	 * length and every slot matches by Objects.equals, so two nulls count as equal, and -1
	 * otherwise. It throws IllegalArgumentException when this item has no array.
	 */
	public int compareTo(EmoticonGridItem other) {
		if (mData != null) {
			String[] otherData = other.getData();
			if (mData.length == otherData.length) {
				for (int i = 0; i < mData.length; i++) {
					if (!Objects.equals(mData[i], otherData[i])) {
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
