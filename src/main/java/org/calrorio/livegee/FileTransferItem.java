/*
 * Holds the state of one file transfer as an eight-slot positional string array (stream id, name,
 * sizes, progress, status, done flag, type) that is serialized whole; single slots can be changed
 * in place with setData(i, value).
 */
package org.calrorio.livegee;

import java.io.Serializable;

public class FileTransferItem implements Serializable {
	private static final long serialVersionUID = 2162201506076977042L;
	/**
	 * mData[0]: streamID<br>
	 * mData[1]: fileDname<br>
	 * mData[2]: fileSize<br>
	 * mData[3]: transferFileSize<br>
	 * mData[4]: progressValue<br>
	 * mData[5]: status<br>
	 * mData[6]: isDone<br>
	 * mData[7]: type<br>
	 */
	private String[] mData;

	public FileTransferItem(String[] data) {
		this.mData = data;
	}

	public FileTransferItem(String streamID, String fileDname, String fileSize,
			String transferFileSize, String progressValue, String status,
			String isDone, String type) {
		this.mData = new String[8];
		mData[0] = streamID;
		mData[1] = fileDname;
		mData[2] = fileSize;
		mData[3] = transferFileSize;
		mData[4] = progressValue;
		mData[5] = status;
		mData[6] = isDone;
		mData[7] = type;
	}

	public String[] getData() {
		return this.mData;
	}

	public String getData(int i) {
		// Returns null rather than throwing when no array is set or i is at or past its length;
		// for example, getData(8) on an eight-slot item returns null.
		return (mData != null && i < mData.length) ? mData[i] : null;
	}

	public void setData(String[] data) {
		this.mData = data;
	}

	public void setData(int i, String data) {
		this.mData[i] = data;
	}

	/**
	 * This is an equality test, not an ordering. It returns 0 only when the lengths match and each
	 * slot is String-equal, and -1 otherwise. It throws IllegalArgumentException when this item
	 * has no array.
	 */
	public int compareTo(FileTransferItem other) {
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
