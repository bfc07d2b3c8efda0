package org.calrorio.livegee.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.calrorio.livegee.BasicInfo;

/**
 * Wraps the SQLite file named by BasicInfo.DATABASE_NAME: the buddy list and the messages. Obtain
 * it through getInstance and call open before rawQuery or execSQL, because db is null until then.
 */
public class LiveGeeDatabase {
	/**
	 * Singleton instance shared by the screens.
	 */
	public static LiveGeeDatabase database;

	public final static String TAG = "LiveGeeDatabase";

	public static String TABLE_MESSAGE = "MESSAGE";
	public static String TABLE_BUDDY = "BUDDY";

	public static int DATABASE_VERSION = 1;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private Context context;

	/**
	 * Only stores the context; nothing is opened until open is called. LiveGeeService makes its
	 * own instance, so the screens closing theirs never closes the service's.
	 */
	public LiveGeeDatabase(Context context) {
		this.context = context;
	}

	public static LiveGeeDatabase getInstance(Context context) {
		if (database == null) {
			database = new LiveGeeDatabase(context);
		}
		return database;
	}

	public boolean open() {
		Log.d(TAG, "opening database [" + BasicInfo.DATABASE_NAME + "].");
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return true;
	}

	/**
	 * Clears the singleton only when it is this instance.
	 */
	public void close() {
		Log.d(TAG, "closing database [" + BasicInfo.DATABASE_NAME + "].");
		db.close();
		if (database == this) {
			database = null;
		}
	}

	/**
	 * Returns null when the query fails.
	 */
	public Cursor rawQuery(String sql) {
		return rawQuery(sql, null);
	}

	public Cursor rawQuery(String sql, String[] args) {
		Cursor c1 = null;
		try {
			c1 = db.rawQuery(sql, args);
			c1.getCount();
		} catch (Exception ex) {
			Log.e(TAG, "Exception in executeQuery", ex);
		}
		return c1;
	}

	/**
	 * Returns false for any exception.
	 */
	public boolean execSQL(String sql) {
		return execSQL(sql, new Object[0]);
	}

	public boolean execSQL(String sql, Object[] args) {
		try {
			db.execSQL(sql, args);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Exception in execSQL", e);
			return false;
		}
	}

	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, BasicInfo.DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Every column is text; flags hold 'true' or 'false' and MSG_DATE epoch milliseconds.
		 */
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_MESSAGE + "("
					+ " _id integer PRIMARY KEY autoincrement, GROUP_JID text, GROUP_NAME text,"
					+ " SENDER_JID text, SENDER_NAME text, MSG text, MSG_DATE text, MSG_TYPE text,"
					+ " READ_YN text, FILE_STREAM_ID text, FILE_NAME text, FILE_PATH text,"
					+ " SEND_YN text, CONTACT text)");
			db.execSQL("CREATE TABLE " + TABLE_BUDDY + "("
					+ " _id integer PRIMARY KEY autoincrement, BUDDY_GROUP text, JID text,"
					+ " NAME text, PHONE text, EMAIL text, URL text, BUDDY_YN text)");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
