/*
 * Holds the app's shared static state and helpers: server endpoints, storage folders, request
 * codes, intent action and status strings, and the two database handles that other classes reach
 * through static fields. The open methods replace any handle already held, and the close methods
 * clear it. The unread counters query the message table through liveGeeDatabase and return 0 while
 * it is null. Preference helpers keep account and status values in the "livegee" file and display
 * and login settings in the "settings" file. The remaining helpers format times, sizes and
 * emoticon text for display, check connectivity, hide the keyboard or end the process.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;
import org.calrorio.livegee.database.CountryCodeDatabase;
import org.calrorio.livegee.database.LiveGeeDatabase;

public class BasicInfo
{
	/*XMPP server basic information*/
	public static String host = "203.0.113.10";
	public static int port = 5222;
	/**
	 * Domain part of every JID built here: getJID puts it after the "@".
	 */
	public static String serviceName = "geotouch";
	public static String JID = "";
	public static String username = "";
	public static String password = "";

	/*Mobile server basic information*/
	public static String mobile_server_host = "203.0.113.10";
	public static int mobile_server_port = 10423;

	/*File transfer information*/
	public static String FOLDER_LIVEGEE = "LiveGee";
	/**
	 * Built once, when the class loads, from the external storage root. The trailing separator
	 * lets callers append a bare file name, as getPhotoBitmap does with JID + ".jpg". The
	 * dot-prefixed folder name is one that Unix-style listings treat as hidden.
	 */
	public static String FOLDER_PHOTO =
			Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + FOLDER_LIVEGEE + File.separator + ".photo" + File.separator;
	/**
	 * Same layout as FOLDER_PHOTO and also ending in a separator, but under "download".
	 */
	public static String FOLDER_DOWNLOAD =
			Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + FOLDER_LIVEGEE + File.separator + "download" + File.separator;

	/*DATABASE information*/
	public static String DATABASE_NAME = "livegee.db";
	public static String COUNTRYCODE_DATABASE_NAME = "countryCode.db";
	/**
	 * Single shared handle used by openLiveGeeDatabase, closeLiveGeeDatabase and both unread
	 * counters. Null means closed, and the counters then return 0.
	 */
	public static LiveGeeDatabase liveGeeDatabase = null;

	/*current phone number information*/
	public static String CurrentPhoneNumber = null;
	
	/*DateFormat*/
	public static SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/*connection information*/
	public static int retryInterval = 10000;
	public static int connectionCheckInterval = 3 * 60 * 1000; // 3 minutes.

	/*Country code information*/
	public static CountryCodeDatabase countryCodeDatabase = null;

	/*Notification information*/
	public static final int NOTIFY_LOGIN = 1;
	public static final int NOTIFY_MESSAGE = 2;
	public static final int NOTIFY_ENTRY = 3;

	/*ActivityForResult information*/
	public static final int REQUEST_CONTACT = 0;
	public static final int REQUEST_SEND_CONTACT = 1;
	public static final int REQUEST_TAKE_GALLERY = 2;
	public static final int REQUEST_TAKE_CAMERA = 3;
	public static final int REQUEST_CROP_FROM_CAMERA = 4;
	public static final int REQUEST_FILE_EXPLORER = 5;

	/*ACTION constants*/
	public static final String ACTION_CONNECTED = "org.calrorio.livegee.CONNECTED";
	/**
	 * These action strings all carry the package prefix so they cannot clash with intent actions
	 * used by other apps.
	 */
	public static final String ACTION_NOT_CONNECTED = "org.calrorio.livegee.NOT_CONNECTED";
	public static final String ACTION_CREATE_ACCOUNT_SUCCESS = "org.calrorio.livegee.CREATE_ACCOUNT_SUCCESS";
	public static final String ACTION_CREATE_ACCOUNT_FAILURE = "org.calrorio.livegee.CREATE_ACCOUNT_FAILURE";
	public static final String ACTION_UPDATE_ACCOUNT_SUCCESS = "org.calrorio.livegee.UPDATE_ACCOUNT_SUCCESS";
	public static final String ACTION_UPDATE_ACCOUNT_FAILURE = "org.calrorio.livegee.UPDATE_ACCOUNT_FAILURE";
	public static final String ACTION_ACCOUNT_ATTRIBUTES = "org.calrorio.livegee.ACCOUNT_ATTRIBUTES";
	public static final String ACTION_LOGIN_SUCCESS = "org.calrorio.livegee.LOGIN_SUCCESS";
	public static final String ACTION_LOGIN_FAILURE = "org.calrorio.livegee.LOGIN_FAILURE";
	public static final String ACTION_SYNCHRONIZE_SUCCESS = "org.calrorio.livegee.SYNCHRONIZE_SUCCESS";
	public static final String ACTION_SYNCHRONIZE_PROGRESS = "org.calrorio.livegee.SYNCHRONIZE_PROGRESS";
	public static final String ACTION_REQUEST_MESSAGE = "org.calrorio.livegee.REQUEST_MESSAGE";
	public static final String ACTION_LISTVIEW_REFRESH = "org.calrorio.livegee.LISTVIEW_REFRESH";
	public static final String ACTION_SEND_MESSAGE_SUCCESS = "org.calrorio.livegee.SEND_MESSAGE_SUCCESS";
	public static final String ACTION_SEND_MESSAGE_FAILURE = "org.calrorio.livegee.SEND_MESSAGE_FAILURE";
	public static final String ACTION_MY_PRESENCE = "org.calrorio.livegee.MY_PRESENCE";
	public static final String ACTION_BUDDY_PRESENCE = "org.calrorio.livegee.BUDDY_PRESENCE";
	public static final String ACTION_PRESENCE_CHANGED = "org.calrorio.livegee.PRESENCE_CHANGED";
	public static final String ACTION_ROSTER_LIST = "org.calrorio.livegee.ROSTER_LIST";
	public static final String ACTION_PHONE_SEARCH = "org.calrorio.livegee.PHONE_SEARCH";	
	public static final String ACTION_USER_SEARCH = "org.calrorio.livegee.USER_SEARCH";
	public static final String ACTION_ENTRIES_ADDED = "org.calrorio.livegee.ENTRIES_ADDED";
	public static final String ACTION_CREATE_ENTRY_FAILURE = "org.calrorio.livegee.CREATE_ENTRY_FAILURE";
	public static final String ACTION_REMOVE_ENTRY_FAILURE = "org.calrorio.livegee.REMOVE_ENTRY_FAILURE";
	public static final String ACTION_ENTRIES_DELETED = "org.calrorio.livegee.ENTRIES_DELETED";
	public static final String ACTION_DELETE_BUDDY = "org.calrorio.livegee.DELETE_BUDDY";
	public static final String ACTION_MY_VCARD_INFORMATION = "org.calrorio.livegee.MY_VCARD_INFORMATION";
	public static final String ACTION_FILE_TRANSFER = "org.calrorio.livegee.FILE_TRANSFER";

	/*MESSAGE information*/
	public static final String TYPE_CONTACT = "contact";
	public static final String TYPE_TWITTER = "twitter";
	public static final String TYPE_FACEBOOK = "facebook";
	public static final String TYPE_FILE_UPLOAD = "file_upload";
	public static final String TYPE_FILE_DOWNLOAD = "file_download";

	public static final String TYPE_CHATTING = "chatting";

	/*Settings information*/
	public static final int VIEW_LIST = 0;
	/**
	 * VIEW_LIST, the other value, is what loadViewTypePreferences returns when nothing has been
	 * saved.
	 */
	public static final int VIEW_GRID = 1;

	/*Status information*/
	public static final String STATUS_ONLINE = "status_online";
	/**
	 * STATUS_ONLINE is the fallback of loadStatusPreferences when no status was stored.
	 */
	public static final String STATUS_AWAY = "status_away";
	public static final String STATUS_OFFLINE = "status_offline";
	public static final String STATUS_PRIVACY_LISTS = "status_privacy_lists";
	public static final String STATUS_SCREEN_ON = "status_screen_on";
	public static final String STATUS_SCREEN_OFF = "status_screen_off";
	public static final String STATUS_BATTERY_LOW = "status_battery_low";
	public static final String STATUS_BATTERY_OKAY = "status_battery_okay";

	public static final String STATUS_CLASS = "status_class";
	public static final String STATUS_DINING = "status_dining";
	public static final String STATUS_DO_NOT_DISTURB = "status_do_not_disturb";
	public static final String STATUS_DRIVING = "status_driving";
	public static final String STATUS_EXERCISE = "status_exercise";
	public static final String STATUS_EXTENDED_AWAY = "status_extended_away";
	public static final String STATUS_MEETING = "status_meeting";
	public static final String STATUS_ON_PHONE = "status_on_phone";
	public static final String STATUS_SLEEP = "status_sleep";
	public static final String STATUS_FREE_TO_CHAT = "status_free_to_chat";
	public static final String STATUS_CHATTING = "status_chatting";
	public static final String STATUS_WRITING = "status_writing";

	/**
	 * Closes and drops any handle already held before asking LiveGeeDatabase for an instance, so
	 * reopening never leaves the previous one open. The result of open() is only logged. The
	 * handle is stored and returned whether or not opening succeeded, so callers cannot tell
	 * failure from the return value.
	 */
	public static LiveGeeDatabase openLiveGeeDatabase(Context c, String TAG)
	{
		// Close.
		if (liveGeeDatabase != null)
		{
			liveGeeDatabase.close();
			liveGeeDatabase = null;
		}

		// Open.
		liveGeeDatabase = LiveGeeDatabase.getInstance(c);
		boolean isOpen = liveGeeDatabase.open();
		if (isOpen)
			Log.d(TAG,"LiveGee database is open.");
		else
			Log.d(TAG,"LiveGee database is not open.");

		return liveGeeDatabase;
	}

	/**
	 * Always returns null, because the field is either already null or is set to null after
	 * closing. Callers can assign the result back to their own reference.
	 */
	public static LiveGeeDatabase closeLiveGeeDatabase()
	{
		if (liveGeeDatabase != null)
		{
			liveGeeDatabase.close();
			liveGeeDatabase = null;
		}
		return liveGeeDatabase;
	}

	/**
	 * Same close-then-reopen sequence as openLiveGeeDatabase, applied to countryCodeDatabase. A
	 * failed open() is again only logged.
	 */
	public static CountryCodeDatabase openCountryCodeDatabase(Context c, String TAG)
	{
		// Close.
		if (countryCodeDatabase != null)
		{
			countryCodeDatabase.close();
			countryCodeDatabase = null;
		}

		// Open.
		countryCodeDatabase = CountryCodeDatabase.getInstance(c);
		boolean isOpen = countryCodeDatabase.open();
		if (isOpen)
			Log.d(TAG,"Country Code database is open.");
		else
			Log.d(TAG,"Country Code database is not open.");

		return countryCodeDatabase;
	}

	/**
	 * Like closeLiveGeeDatabase, this always returns null.
	 */
	public static CountryCodeDatabase closeCountryCodeDatabase()
	{
		if (countryCodeDatabase != null)
		{
			countryCodeDatabase.close();
			countryCodeDatabase = null;
		}
		return countryCodeDatabase;
	}

	/**
	 * Counts conversations that hold at least one unread message. Boolean.parseBoolean treats only
	 * the text "true", in any case, as read, so null or any other value also counts as unread.
	 * Example: group A has rows "true" and "false", so MIN gives "false" and A counts. Group B has
	 * only "true" rows and does not count, so the result is 1.
	 */
	public static int unReadChattingCount()
	{
		int unReadCount = 0;
		// One row comes back per GROUP_JID, so this counts conversations, not messages. MIN gives
		// "false" for a group that holds any unread message.
		String SQL = "select MIN(READ_YN) from " + LiveGeeDatabase.TABLE_MESSAGE +
				" GROUP BY GROUP_JID ORDER BY READ_YN asc";

		try {
			// With no open database the count stays 0. Any exception is printed, and the count
			// reached so far is returned.
			if (liveGeeDatabase != null)
			{
				Cursor outCursor = liveGeeDatabase.rawQuery(SQL);
				while (outCursor.moveToNext())
				{
					if (!Boolean.parseBoolean(outCursor.getString(0)))
						unReadCount++;
				}
				outCursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return unReadCount;
	}

	/**
	 * Returns the number of unread rows in one conversation. String.valueOf turns a null groupJID
	 * into the text "null", so null does not throw; it matches only a group stored under that
	 * text.
	 */
	public static int unReadMessageCount(String groupJID)
	{
		int unReadCount = 0;
		// Escape single quotes so the JID cannot break out of the SQL literal.
		String SQL = "select count(*) as cnt from " + LiveGeeDatabase.TABLE_MESSAGE +
				" WHERE GROUP_JID = '" + String.valueOf(groupJID).replace("'", "''") + "' AND READ_YN = 'false'";
		try {
			if (liveGeeDatabase != null)
			{
				Cursor outCursor = liveGeeDatabase.rawQuery(SQL);
				// count(*) yields exactly one row, so the loop assigns once. The result stays 0
				// when the database is closed or the query throws.
				while (outCursor.moveToNext())
					unReadCount = Integer.parseInt(outCursor.getString(0));
				
				outCursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return unReadCount;
	}

	/**
	 * If the service is already running, Android hands this start request to the running instance
	 * instead of creating a second one.
	 */
	public static void startService(Context c)
	{
		// start LiveGeeService.
		Intent i = new Intent(c, LiveGeeService.class);
		c.startService(i);
	}

	/**
	 * Copies three attributes from the connection's account manager into a new map under the same
	 * key names. The connection must be non-null for getAccountManager to be reached.
	 */
	public static Map<String,String> getAccountAttributes(XMPPConnection connection)
	{
		Map<String,String> map = new HashMap<String,String>();
		AccountManager manager = connection.getAccountManager();

		// User Information.
		map.put("username", manager.getAccountAttribute("username"));
		map.put("name", manager.getAccountAttribute("name"));
		map.put("email", manager.getAccountAttribute("email"));
		return map;
	}

	public static void saveStatusPreferences(Context c, String status)
	{
		// The "livegee" preferences file holds status, statusMsg, username, password and
		// countryNumber. commit() writes synchronously, and its boolean result is not checked.
		SharedPreferences sharedPrefs = c.getSharedPreferences("livegee", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString("status", status);
		ed.commit();
	}

	public static String loadStatusPreferences(Context c)
	{
		SharedPreferences sharedPrefs = c.getSharedPreferences("livegee", Activity.MODE_PRIVATE);
		return sharedPrefs.getString("status", STATUS_ONLINE);
	}

	public static void saveStatusMsgPreferences(Context c, String statusMsg)
	{
		SharedPreferences sharedPrefs = c.getSharedPreferences("livegee", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString("statusMsg", statusMsg);
		ed.commit();
	}

	public static String loadStatusMsgPreferences(Context c)
	{
		SharedPreferences sharedPrefs = c.getSharedPreferences("livegee", Activity.MODE_PRIVATE);
		// An empty string is returned when no status message was ever saved.
		return sharedPrefs.getString("statusMsg", "");
	}

	/**
	 * Keeps everything before the last "@", so "user1@geotouch" gives "user1". A JID without "@"
	 * makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	public static String jidToUserName(String JID)
	{
		return JID.substring(0, JID.lastIndexOf("@"));
	}

	/**
	 * Looks for FOLDER_PHOTO + JID + ".jpg", with the full JID in the file name. Returns null when
	 * the file is missing, and BitmapFactory also returns null when the file cannot be decoded.
	 */
	public static Bitmap getPhotoBitmap(String JID)
	{
		Bitmap bitmap = null;
		String photoFile = FOLDER_PHOTO + JID + ".jpg";

		boolean exists = (new File(photoFile)).exists();
		if (exists)
			bitmap = BitmapFactory.decodeFile(photoFile);
		return bitmap;
	}

	public static String loadCountryNumberPreferences(Context c)
	{
		SharedPreferences sharedPrefs = c.getSharedPreferences("livegee", Activity.MODE_PRIVATE);
		return sharedPrefs.getString("countryNumber", "");
	}

	/**
	 * Rebuilds the JID from the saved username and serviceName, so "user1" becomes
	 * "user1@geotouch". With no saved username, only "@" and serviceName remain.
	 */
	public static String getJID(Context c)
	{
		return loadUsernamePreferences(c) + "@" + serviceName;
	}

	public static String loadUsernamePreferences(Context c)
	{
		SharedPreferences sharedPrefs = c.getSharedPreferences("livegee", Activity.MODE_PRIVATE);
		return sharedPrefs.getString("username", "");
	}

	/**
	 * Returns a new map with both keys always present; each value defaults to an empty string when
	 * unset.
	 */
	public static Map<String,String> loadUsernamePasswordPreferences(Context c)
	{
		Map<String,String> map = new HashMap<String,String>();
		SharedPreferences sharedPrefs = c.getSharedPreferences("livegee", Activity.MODE_PRIVATE);
		map.put("username", sharedPrefs.getString("username", ""));
		map.put("password", sharedPrefs.getString("password", ""));
		
		return map;
	}

	public static void saveAutoLoginPreferences(Context c, boolean check)
	{
		// Login and display settings live in the separate "settings" file, so clearing the
		// "livegee" file leaves them in place.
		SharedPreferences sharedPrefs = c.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putBoolean("autoLogin", check);
		ed.commit();
	}

	public static boolean loadAutoLoginPreferences(Context c)
	{
		SharedPreferences sharedPrefs = c.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		// Auto-login stays off until a value has been saved.
		return sharedPrefs.getBoolean("autoLogin", false);
	}

	public static void saveViewTypePreferences(Context c, int type)
	{
		SharedPreferences prefs = c.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("viewType", type);
		edit.commit();
	}

	public static int loadViewTypePreferences(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return prefs.getInt("viewType", VIEW_LIST);
	}

	public static void hiddenKeyboard(Context c, TextView t)
	{
		// 소프트 입력 창 내리기
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 asks for hiding with no restriction. The window token is taken from t, so t must
		// be attached to the window that owns the keyboard.
		imm.hideSoftInputFromWindow(t.getWindowToken(),0);
	}

	/**
	 * Asks for confirmation before ending the app. OK kills the whole process at once, so
	 * activities get no finish callbacks. Cancel has a null listener and only dismisses the
	 * dialog. c must be able to host a dialog, such as an Activity.
	 */
	public static void appFinish(Context c)
	{
		Resources res = c.getResources();

		// Show AlertDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(res.getString(R.string.app_name));
		builder.setIcon(res.getDrawable(R.drawable.icon));
		builder.setMessage(res.getString(R.string.exit));
		builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});

		builder.setNegativeButton(res.getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Current time in milliseconds since the epoch, written as a decimal string.
	 */
	public static String getTime()
	{
		return "" + (new Date()).getTime();
	}

	/**
	 * Compares today's medium-format date with that of dateTime. On the same calendar day, only
	 * the locale's time format is returned; otherwise the result is the date, a space and the
	 * time. dateTime must be non-null, since longValue is called on it.
	 */
	public static String getRelativeTime(Context c, Long dateTime)
	{
		// The string from getTime is parsed back into a long, so both dates go through the same
		// formatter.
		String curTime = (DateFormat.getMediumDateFormat(c)).format(new Date(Long.parseLong(getTime()))).toString();
		String smsTime = (DateFormat.getMediumDateFormat(c)).format(new Date(dateTime.longValue())).toString();
		String t = DateFormat.getTimeFormat(c).format(new Date(dateTime.longValue())).toString();

		if (curTime.equals(smsTime))
			return t;
		return smsTime + " " + t;
	}

	/**
	 * Turns typed emoticons into img tags whose src is the emoticon name, and escapes all other
	 * text for HTML.
	 */
	public static String emoticonToHtml(String message)
	{
		String temp = message;

		// Tokens are first marked with private-use characters, so the typed text around them can be
		// escaped and shows as typed ("<", "&", line breaks); the marks then become the img tags.
		String mStart = "\uE000";
		String mEnd = "\uE001";

		// Order matters: a longer token that contains a shorter one is replaced first. So "]:)"
		// becomes devil before ":)" can turn its tail into happy, and "?:|" is taken before ":|".
		// Any new token that contains an existing one must go above it.
		temp = temp.replace(">:o", mStart + "angry" + mEnd);
		temp = temp.replace(">:-o", mStart + "angry" + mEnd);
		temp = temp.replace(">:O", mStart + "angry" + mEnd);
		temp = temp.replace(">:-O", mStart + "angry" + mEnd);

		temp = temp.replace(":-[", mStart + "blush" + mEnd);

		temp = temp.replace("?:|", mStart + "confused" + mEnd);

		temp = temp.replace("B-)", mStart + "cool" + mEnd);

		temp = temp.replace(":'(", mStart + "cry" + mEnd);

		temp = temp.replace("]:)", mStart + "devil" + mEnd);

		temp = temp.replace(":-D", mStart + "grin" + mEnd);
		temp = temp.replace(":D", mStart + "grin" + mEnd);

		temp = temp.replace(":-)", mStart + "happy" + mEnd);
		temp = temp.replace(":)", mStart + "happy" + mEnd);

		temp = temp.replace(":^0", mStart + "laugh" + mEnd);

		temp = temp.replace(":x", mStart + "love" + mEnd);

		temp = temp.replace(";\\", mStart + "mischief" + mEnd);

		temp = temp.replace(":-(", mStart + "sad" + mEnd);
		temp = temp.replace(":(", mStart + "sad" + mEnd);

		temp = temp.replace(":|", mStart + "plain" + mEnd);

		temp = temp.replace(":0", mStart + "shocked" + mEnd);

		temp = temp.replace(":-p", mStart + "silly" + mEnd);
		temp = temp.replace(":p", mStart + "silly" + mEnd);

		temp = temp.replace(";-)", mStart + "wink" + mEnd);
		temp = temp.replace(";)", mStart + "wink" + mEnd);

		temp = temp.replace("(!)", mStart + "alert" + mEnd);

		temp = temp.replace("(-)", mStart + "minus" + mEnd);

		temp = temp.replace("(+)", mStart + "plus" + mEnd);

		temp = temp.replace("(heart)", mStart + "heart" + mEnd);

		// Encoding runs before the markers become tags, so only the typed text is escaped, and the
		// line breaks become unescaped br tags. Example: "a<b :)" becomes "a<b " plus a marked
		// happy, then "a&lt;b " after encoding, and finally ends with an img tag whose src is
		// happy, sized 20 by 20.
		return TextUtils.htmlEncode(temp).replace("\n", "<br>")
				.replace(mStart, "<img src=\"").replace(mEnd, "\" width=\"20\" height=\"20\" />");
	}

	/**
	 * Builds a new list of the twenty emoticons offered for sending, each with its name, the token
	 * it inserts and its drawable id as a string. Every token is one that emoticonToHtml converts,
	 * and each name matches the src it writes, so a picked emoticon shows as an image once sent.
	 */
	public static ArrayList<EmoticonGridItem> setEmoticonGridItem()
	{
		// Setting emoticon to be able to sending.
		ArrayList<EmoticonGridItem> listItems = new ArrayList<EmoticonGridItem>();

		String strAngry = ">:o";
		listItems.add(new EmoticonGridItem("angry", strAngry, String.valueOf(R.drawable.emo_angry)));

		String strBlush = ":-[";
		listItems.add(new EmoticonGridItem("blush", strBlush, String.valueOf(R.drawable.emo_blush)));

		String strConfused = "?:|";
		listItems.add(new EmoticonGridItem("confused", strConfused, String.valueOf(R.drawable.emo_confused)));

		String strCool = "B-)";
		listItems.add(new EmoticonGridItem("cool", strCool, String.valueOf(R.drawable.emo_cool)));

		String strCry = ":'(";
		listItems.add(new EmoticonGridItem("cry", strCry, String.valueOf(R.drawable.emo_cry)));

		String strDevil = "]:)";
		listItems.add(new EmoticonGridItem("devil", strDevil, String.valueOf(R.drawable.emo_devil)));

		String strGrin = ":-D";
		listItems.add(new EmoticonGridItem("grin", strGrin, String.valueOf(R.drawable.emo_grin)));

		String strHappy = ":-)";
		listItems.add(new EmoticonGridItem("happy", strHappy, String.valueOf(R.drawable.emo_happy)));

		String strLaugh = ":^0";
		listItems.add(new EmoticonGridItem("laugh", strLaugh, String.valueOf(R.drawable.emo_laugh)));

		String strLove = ":x";
		listItems.add(new EmoticonGridItem("love", strLove, String.valueOf(R.drawable.emo_love)));

		String strMischief = ";\\";
		listItems.add(new EmoticonGridItem("mischief", strMischief, String.valueOf(R.drawable.emo_mischief)));

		String strSad = ":-(";
		listItems.add(new EmoticonGridItem("sad", strSad, String.valueOf(R.drawable.emo_sad)));

		String strPlain = ":|";
		listItems.add(new EmoticonGridItem("plain", strPlain, String.valueOf(R.drawable.emo_plain)));

		String strShocked = ":0";
		listItems.add(new EmoticonGridItem("shocked", strShocked, String.valueOf(R.drawable.emo_shocked)));

		String strSilly = ":-p";
		listItems.add(new EmoticonGridItem("silly", strSilly, String.valueOf(R.drawable.emo_silly)));

		String strWink = ";-)";
		listItems.add(new EmoticonGridItem("wink", strWink, String.valueOf(R.drawable.emo_wink)));

		String strAlert = "(!)";
		listItems.add(new EmoticonGridItem("alert", strAlert, String.valueOf(R.drawable.emo_alert)));

		String strMinus = "(-)";
		listItems.add(new EmoticonGridItem("minus", strMinus, String.valueOf(R.drawable.emo_minus)));

		String strPlus = "(+)";
		listItems.add(new EmoticonGridItem("plus", strPlus, String.valueOf(R.drawable.emo_plus)));

		String strHeart = "(heart)";
		listItems.add(new EmoticonGridItem("heart", strHeart, String.valueOf(R.drawable.emo_heart)));

		return listItems;
	}

	/**
	 * Scales by powers of 1024 and keeps up to two decimals without trailing zeros. Examples: 500
	 * gives "500 bytes", 1536 gives "1.5 KB" and 1048576 gives "1 MB". Values past 1024 GB stay in
	 * GB, and sizes below 1024 are truncated to an int.
	 */
	public static String formatSize(double size)
	{
		final double k = 1024.0;
		final double m = k * k;
		final double g = m * k;
		String formattedSize = "0 bytes";

		DecimalFormat format = new DecimalFormat("#.##");
		if (size >= g)
			formattedSize = format.format(size / g) + " GB";
		else if (size >= m)
			formattedSize = format.format(size / m) + " MB";
		else if (size >= k)
			formattedSize = format.format(size / k) + " KB";
		else
			formattedSize = ((int)size) + " bytes";

		return formattedSize;
	}

	/**
	 * Reports a connection only when mobile data or Wi-Fi is connected; other network types count
	 * as no connection. On failure a long toast is shown, so the call needs a thread with a
	 * Looper, usually the main thread.
	 */
	public static boolean checkNetworkStatus(Context c)
	{
		boolean isNetConnect = false;

		final ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a Wi-Fi-only device has no mobile network (null)
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean is3g = mobile != null && mobile.isConnected();
		boolean isWifi = wifi != null && wifi.isConnected();
		if (is3g || isWifi)
			isNetConnect = true;
		else
			Toast.makeText(c, c.getResources().getString(R.string.network_connection_unavailable), Toast.LENGTH_LONG).show();

		return isNetConnect;
	}
}
