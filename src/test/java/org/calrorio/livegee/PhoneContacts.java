/*
 * Serves canned contacts to the app under test under the contacts authority. install() replaces a
 * shared static list of rows and registers the provider, and query() then answers from that list
 * by URI path. A path under /contacts/ gives the contact whose id ends the path. /data/phones
 * gives phone rows, filtered by the first selection argument when there is one. Any other path
 * gives the e-mail rows of that id.
 */
package org.calrorio.livegee;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts provider (the device's part), holding the contacts a test gives it:
 * mobile numbers, and e-mail addresses, by contact id.
 */
public class PhoneContacts extends ContentProvider {
	/**
	 * Rows are id, name, mobile number and e-mail (index 3, may be null); the list is static so
	 * the instance Robolectric creates reads what install() stored.
	 */
	private static final List<String[]> contacts = new ArrayList<String[]>();

	/** Registers the provider with these contacts: id, name, mobile number, e-mail or null. */
	public static void install(String[]... rows) {
		// Clearing first means a later install in the same test replaces the contacts rather than
		// appending to them.
		contacts.clear();
		for (String[] row : rows)
			contacts.add(row);
		Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		MatrixCursor c;
		if (path.startsWith("/contacts/")) {
			c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			// The whole path is compared, so id 1 does not match /contacts/12.
			for (String[] row : contacts)
				if (path.equals("/contacts/" + row[0]))
					c.addRow(new Object[] { row[0], row[1], "1" });
		} else if (path.equals("/data/phones")) {
			c = new MatrixCursor(new String[] { "_id", "photo_id", "contact_id", "display_name", "data1", "data2" });
			// With no selection arguments every contact is listed; each phone row has photo_id
			// null and data2 "2".
			for (String[] row : contacts)
				if (selectionArgs == null || selectionArgs[0].equals(row[0]))
					c.addRow(new Object[] { row[0], null, row[0], row[1], row[2], "2" });
		} else {
			c = new MatrixCursor(new String[] { "data1", "data2" });
			// A contact whose e-mail is null adds no row, so its e-mail cursor comes back empty;
			// e-mail rows carry data2 "1".
			for (String[] row : contacts)
				if (row[3] != null && selectionArgs[0].equals(row[0]))
					c.addRow(new Object[] { row[3], "1" });
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
