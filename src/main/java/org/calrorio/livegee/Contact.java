/*
 * Reads mobile phone numbers from the Android contacts provider and turns each distinct number
 * into a ContactListItem. getContactsCurosr builds the query, and getContact walks the result and
 * drops repeated numbers. getContactCount counts the raw rows, so its result can be larger than
 * the size of the list getContact returns.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.ArrayList;

public class Contact {
	final String TAG = "GetContact";
	Context mContext;

	public Contact(Context context) {
		mContext = context;
	}

	public ArrayList<ContactListItem> getContact() {
		ArrayList<ContactListItem> listItems = new ArrayList<ContactListItem>();

		Cursor cursor = getContactsCurosr();
		// A null or closed cursor gives an empty list rather than an error.
		if (cursor == null || cursor.isClosed())
			return listItems;
		else {
			while (cursor.moveToNext()) {
				boolean duplicate = false;
				String id = cursor.getString(cursor
						.getColumnIndex(Phone._ID));
				String photo_id = cursor.getString(cursor
						.getColumnIndex(Phone.PHOTO_ID));
				String contact_id = cursor.getString(cursor
						.getColumnIndex(Phone.CONTACT_ID));
				String display_name = cursor.getString(cursor
						.getColumnIndex(Phone.DISPLAY_NAME));
				String phoneNumber = cursor.getString(cursor
						.getColumnIndex(Phone.NUMBER));

				// Linear scan over the items kept so far, comparing their getData(4) with this
				// row's number. Because rows arrive sorted by display name, when several contacts
				// share a number, the name that sorts first keeps it.
				for (int i = 0; i < listItems.size(); i++) {
					if ((listItems.get(i).getData(4)).equals(phoneNumber)) {
						duplicate = true;
					}
				}

				if (!duplicate) {
					listItems.add(new ContactListItem(id, photo_id,
							contact_id, display_name, phoneNumber));

					Log.d(TAG, "id : " + id + " / photo_id : " + photo_id
							+ " / contact_id : " + contact_id + "/ name : "
							+ display_name + "/ tel : " + phoneNumber);
				}
			}
			cursor.close();

			return listItems;
		}
	}
	
	public int getContactCount() {
		Cursor cursor = getContactsCurosr();
		
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public Cursor getContactsCurosr() {
		Uri uri = Phone.CONTENT_URI;
		String[] projection = new String[] { Phone._ID, Phone.PHOTO_ID,
				Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER };
		// Keeps only rows whose phone type is mobile; the sort uses display name in the device's
		// localized collation.
		String selection = Phone.TYPE + "== '" + Phone.TYPE_MOBILE + "'";
		String[] selectionArgs = null;
		String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				selection, selectionArgs, sortOrder);
		
		return cursor;
	}
}
