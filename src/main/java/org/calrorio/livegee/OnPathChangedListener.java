/*
 * Callback that receives the new path whenever a path changes.
 */
package org.calrorio.livegee;

public interface OnPathChangedListener {
	void onChanged(String newPath);
}
