/*
 * Callback that takes a chosen file's path and name in one call.
 */
package org.calrorio.livegee;

public interface OnFileSelectedListener {
	void onSelected(String filePath, String fileName);
}
