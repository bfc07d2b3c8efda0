/*
 * Runs the main buddy screen. It shows the roster as a list or a grid, filters it by list type and
 * search keyword, and lets the user set presence and a status message, add buddies, and share a
 * contact, photo or file with the current receiver. The roster arrives by broadcast from
 * LiveGeeService into the shared buddyListItems list, and notifyDataSetChanged rebuilds
 * listTypeItems and both adapters from whatever list it is given. onResume opens the database,
 * registers the receiver and sends the service its start commands, and onPause undoes each of
 * these, so the static database handle is open only between the two. Most user actions become
 * startService calls with a "command" extra, and the pick, crop and send flows are chained through
 * onActivityResult by request code.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.calrorio.livegee.common.HangulUtils;
import org.calrorio.livegee.common.QuickAction;
import org.calrorio.livegee.database.LiveGeeDatabase;

public class LiveGeeActivity extends Activity {
	public static final String TAG = "LiveGeeActivity";

	LinearLayout contactLinearLayout, photoLinearLayout, fileLinearLayout,
			searchLinearLayout;
	/**
	 * Created anew by registerReceiver on every onResume and unregistered in onPause, so it is
	 * null until the first resume.
	 */
	LiveGeeBroadcastReceiver receiver = null;

	ImageView isConnectedImage;
	GridView buddyGridView;
	ListView buddyListView;
	ProgressBar syncProgressBar;
	/**
	 * Panel holding the contact, photo and file share options. Each option hides it after starting
	 * its flow, and Back hides it while it is visible. Being static, it can be reached without a
	 * reference to the activity.
	 */
	static public LinearLayout addLinearLayout;
	TextView statusMsgText, unReadMsgCntText;
	ImageView photoImage;
	EditText keywordEdit;
	ImageButton buddyImageBtn, talkImageBtn, settingsImageBtn,
			statusIconImageBtn, searchImageBtn, listTypeImageBtn;

	/**
	 * Menu passed to onCreateOptionsMenu, kept so that changeOptionMenu can rebuild the items when
	 * the view type flips. It is null until the options menu is first created.
	 */
	Menu menu;
	/**
	 * notifyDataSetChanged always fills both adapters with the same filtered items, so the list
	 * and the grid show the same content. Each onCreate replaces these static references.
	 */
	public static BuddyListAdapter buddyListAdapter;
	public static BuddyGridAdapter buddyGridAdapter;
	/**
	 * Values stored under the "listType" preference key. notifyDataSetChanged turns each one into
	 * a filter on field 8 of the items and a matching button icon.
	 */
	final int TYPE_ALL_LIST = 0, TYPE_BUDDY_LIST = 1, TYPE_CONTACT_LIST = 2;
	int buddyCount = 0;

	/**
	 * Rebuilt on every contact pick from the name, numbers and emails of the picked contact. It is
	 * passed to SendContactActivity through the Serializable overload of putExtra.
	 */
	ArrayList<SendContactItem> contactItem = null;
	/**
	 * Target conversation for the contact, photo and file flows. It is read when building the
	 * SendContactActivity, FileExplorerActivity, send_file and MessageActivity intents.
	 */
	public static String receiverJID = "";
	public static String receiverName = "";
	/**
	 * Full roster as last delivered by ROSTER_LIST. It is refilled in place with clear and addAll,
	 * so the list object stays the same. listTypeItems holds the filtered subset currently loaded
	 * into the adapters.
	 */
	public static ArrayList<BuddyListItem> buddyListItems = null;
	public static ArrayList<BuddyListItem> listTypeItems = null;
	/**
	 * Set in onResume and reassigned from closeLiveGeeDatabase in onPause. The static
	 * loadLastMessageData checks it for null before querying.
	 */
	static LiveGeeDatabase mDatabase = null;

	/**
	 * Empties the roster, the filtered list and both adapters. It needs onCreate to have run,
	 * because before that all four references are null and the first call would throw.
	 */
	public static void clearListItems() {
		buddyListItems.clear();
		listTypeItems.clear();
		buddyListAdapter.clear();
		buddyGridAdapter.clear();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy);
		// This only warns with a toast when external storage is not mounted; setup carries on
		// either way.
		checkExternalStorage();

		// Both lists are created before any listener or the receiver can run, because the search
		// watcher, the quick actions and onReceive all read them without checking for null.
		buddyListItems = new ArrayList<BuddyListItem>();
		listTypeItems = new ArrayList<BuddyListItem>();

		isConnectedImage = (ImageView) findViewById(R.id.isConnectedImage);
		// The disconnected indicator stays hidden until a NOT_CONNECTED broadcast arrives, and
		// CONNECTED hides it again.
		isConnectedImage.setVisibility(View.GONE);

		buddyImageBtn = (ImageButton) findViewById(R.id.buddyImageBtn);
		buddyImageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeView();
			}
		});

		talkImageBtn = (ImageButton) findViewById(R.id.talkImageBtn);
		talkImageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LiveGeeActivity.this,
						TalkActivity.class);
				// SINGLE_TOP reuses an existing TalkActivity when it is already on top of the
				// task, instead of stacking a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		settingsImageBtn = (ImageButton) findViewById(R.id.settingsImageBtn);
		settingsImageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LiveGeeActivity.this,
						SettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		unReadMsgCntText = (TextView) findViewById(R.id.unReadMsgCntText);
		// The unread badge starts hidden. unReadCount, called from onResume and on
		// REQUEST_MESSAGE, decides whether to show it.
		unReadMsgCntText.setVisibility(View.GONE);

		photoImage = (ImageView) findViewById(R.id.photoImage);

		statusIconImageBtn = (ImageButton) findViewById(R.id.statusIconImageBtn);
		statusIconImageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				statusQuickAction(v);
			}
		});

		statusMsgText = (TextView) findViewById(R.id.statusMsgText);
		statusMsgText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				statusMsgDialog();
			}
		});

		statusMsgText.setSelected(true);

		searchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
		searchLinearLayout.setVisibility(View.GONE);
		searchImageBtn = (ImageButton) findViewById(R.id.searchImageBtn);
		searchImageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles the search bar and clears the keyword in both directions. Clearing fires
				// the text watcher with an empty keyword, which restores the list for the saved
				// list type.
				if (searchLinearLayout.getVisibility() == View.GONE) {
					searchLinearLayout.setVisibility(View.VISIBLE);
					keywordEdit.setText("");
				} else {
					searchLinearLayout.setVisibility(View.GONE);
					keywordEdit.setText("");
				}
			}
		});
		// keywordEdit is assigned after the search button listener above is set, but that listener
		// runs only on a click, which comes after onCreate has finished.
		keywordEdit = (EditText) findViewById(R.id.keywordEdit);
		keywordEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// Collects the matches for this keyword. It is a fresh list each time, so
					// every keystroke filters the whole roster again rather than the previous
					// results.
					ArrayList<BuddyListItem> tempItems = new ArrayList<BuddyListItem>();

					// If searching
					String searchKeyword = s.toString();
					// A non-empty keyword filters the roster. An empty keyword shows the roster
					// again under the current list type.
					if (!searchKeyword.equals("") && searchKeyword != null) {
						String iniName;
						String iniPhone;

						for (int i = 0; i < buddyListItems.size(); i++) {
							// An item is kept when the keyword occurs in the HangulUtils result
							// for its field 1, or else in the result for its field 5. The else-if
							// adds each item at most once, even when both fields match.
							iniName = HangulUtils.getHangulInitialSound(
									buddyListItems.get(i).getData(1),
									searchKeyword);
							iniPhone = HangulUtils.getHangulInitialSound(
									buddyListItems.get(i).getData(5),
									searchKeyword);

							if (iniName.indexOf(searchKeyword) >= 0) {
								tempItems.add(buddyListItems.get(i));
							} else if (iniPhone.indexOf(searchKeyword) >= 0) {
								tempItems.add(buddyListItems.get(i));
							}
						}

						// The matches still pass through the list type filter in
						// notifyDataSetChanged, so searching under the buddy type shows only
						// matching buddies.
						notifyDataSetChanged(tempItems);
					} else {
						// Each list type hands over the whole roster here, because
						// notifyDataSetChanged reads the saved type itself and applies the filter.
						int type = loadListTypePreferences();

						if (type == TYPE_ALL_LIST) {
							notifyDataSetChanged(buddyListItems);
						} else if (type == TYPE_BUDDY_LIST) {
							notifyDataSetChanged(buddyListItems);
						} else if (type == TYPE_CONTACT_LIST) {
							notifyDataSetChanged(buddyListItems);
						}
					}
				} catch (Exception e) {
					// Any failure while filtering is only logged, and the adapters keep whatever
					// they held before.
					Log.e(TAG, e.getMessage(), e);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		listTypeImageBtn = (ImageButton) findViewById(R.id.listTypeImageBtn);
		listTypeImageBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getListTypeEvent(v);
			}
		});

		buddyListView = (ListView) findViewById(R.id.buddyListView);
		// New adapters replace the static ones on every create. Other code holding the old
		// references keeps updating the old adapters.
		buddyListAdapter = new BuddyListAdapter(LiveGeeActivity.this);
		buddyListView.setAdapter(buddyListAdapter);

		buddyGridView = (GridView) findViewById(R.id.buddyGridView);
		buddyGridAdapter = new BuddyGridAdapter(LiveGeeActivity.this);
		buddyGridView.setAdapter(buddyGridAdapter);

		syncProgressBar = (ProgressBar) findViewById(R.id.syncProgressBar);
		// The progress bar stays hidden with a max of 0 until a SYNCHRONIZE_PROGRESS broadcast
		// reports unfinished work.
		syncProgressBar.setMax(0);
		syncProgressBar.setVisibility(View.GONE);

		addLinearLayout = (LinearLayout) findViewById(R.id.addLinearLayout);

		contactLinearLayout = (LinearLayout) findViewById(R.id.contactLinearLayout);
		contactLinearLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Picks one contact from the contacts provider. The result comes back as
				// REQUEST_CONTACT, which reads the contact's details and opens
				// SendContactActivity.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setData(Uri.parse("content://com.android.contacts/contacts"));
				startActivityForResult(intent, BasicInfo.REQUEST_CONTACT);
				addLinearLayout.setVisibility(View.GONE);
			}
		});

		photoLinearLayout = (LinearLayout) findViewById(R.id.photoLinearLayout);
		photoLinearLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The photo dialog leads either to the gallery and crop chain or to the camera.
				// Both end in the bitmap branch of onActivityResult.
				choosePhotoDialog();
				addLinearLayout.setVisibility(View.GONE);
			}
		});

		fileLinearLayout = (LinearLayout) findViewById(R.id.fileLinearLayout);
		fileLinearLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LiveGeeActivity.this,
						FileExplorerActivity.class);
				// FileExplorerActivity gets the receiver JID itself. On RESULT_OK this activity
				// only opens MessageActivity for that conversation.
				intent.putExtra("receiverJID", receiverJID);
				startActivityForResult(intent, BasicInfo.REQUEST_FILE_EXPLORER);
				addLinearLayout.setVisibility(View.GONE);
			}
		});

		// Opening this screen removes this app's notification with the id BasicInfo.NOTIFY_ENTRY.
		NotificationManager notificationManager = (NotificationManager) getSystemService(LiveGeeActivity.NOTIFICATION_SERVICE);
		notificationManager.cancel(BasicInfo.NOTIFY_ENTRY);
	}

	/**
	 * The saved list or grid choice is applied on every start, not only on create, and before
	 * super.onStart.
	 */
	protected void onStart() {
		// check preferences for buddy-grid view
		initializeView();

		super.onStart();
	}

	/**
	 * The database is opened first so that loadLastMessageData and unReadCount below, and the
	 * receiver's handlers, run against an open handle.
	 */
	protected void onResume() {
		// open database
		mDatabase = BasicInfo.openLiveGeeDatabase(this, TAG);

		// register broadcast receiver
		registerReceiver();

		// One Intent is reused for both commands. Its "command" extra is overwritten only after
		// the first startService call has been made, so the service is asked for on_activity and
		// then roster_list.
		Intent intent = new Intent(this, LiveGeeService.class);
		intent.putExtra("command", "on_activity");
		startService(intent);

		intent.putExtra("command", "roster_list");
		startService(intent);

		// Refreshes the unread badge and the user's photo each time the screen comes back to the
		// front.
		unReadCount();
		setPhoto();

		super.onResume();
	}

	/**
	 * Mirrors onResume: the database handle is closed, the service is told off_activity, and the
	 * receiver registered in onResume is removed. Broadcasts sent while paused do not reach this
	 * screen, and the next onResume asks for the roster again.
	 */
	protected void onPause() {
		// close database
		mDatabase = BasicInfo.closeLiveGeeDatabase();

		// tell the service the activity is no longer shown
		Intent intent = new Intent(this, LiveGeeService.class);
		intent.putExtra("command", "off_activity");
		startService(intent);

		// unregister receiver
		unregisterReceiver(receiver);

		super.onPause();
	}

	private void checkExternalStorage() {
		String state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "No SD card found. Please insert SD card first.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the unread chat total from BasicInfo as a badge. For example, 3 shows "3", while 0 or
	 * a negative value hides the badge. It then asks both adapters to redraw.
	 */
	private void unReadCount() {
		int unReadChattingCount = BasicInfo.unReadChattingCount();

		if (unReadChattingCount > 0) {
			unReadMsgCntText.setVisibility(View.VISIBLE);
			unReadMsgCntText.setText(String.valueOf(unReadChattingCount));
		} else {
			unReadMsgCntText.setVisibility(View.GONE);
		}

		buddyListAdapter.notifyDataSetChanged();
		buddyGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds a MessageListItem for one conversation from the message table. It is static so it can
	 * be called without an activity instance, but it works only while mDatabase is open.
	 */
	public static MessageListItem loadLastMessageData(String groupJID) {
		// sqlEscapeString wraps the JID in single quotes and doubles any inner quote, so it is
		// embedded as one SQL literal. GROUP BY with this HAVING clause leaves at most one row,
		// the group for that JID.
		String SQL = "select _id, GROUP_JID, GROUP_NAME, SENDER_JID, SENDER_NAME, MSG, MSG_DATE, MSG_TYPE, SEND_YN, CONTACT from "
				+ LiveGeeDatabase.TABLE_MESSAGE
				+ " group by GROUP_JID having GROUP_JID="
				+ DatabaseUtils.sqlEscapeString(groupJID) + " order by _id desc";
		MessageListItem aItem = null;

		// Returns null when the database is closed, when no message exists for the JID, or when
		// the query throws, because the exception is only printed.
		if (mDatabase != null) {
			try {
				Cursor outCursor = mDatabase.rawQuery(SQL);
				int messageCount = outCursor.getCount();
				Log.d(TAG, "message count : " + messageCount + " / " + groupJID);

				// Each row read overwrites aItem, so the item from the last row is returned.
				// Columns are read by position in the select list, counting _id as 0. The group
				// JID comes from the parameter, not from column 1.
				for (int i = 0; i < messageCount; i++) {
					outCursor.moveToNext();

					String groupName = outCursor.getString(2);
					String senderJID = outCursor.getString(3);
					String senderName = outCursor.getString(4);
					String msg = outCursor.getString(5);
					String msgDate = outCursor.getString(6);
					String msgType = outCursor.getString(7);
					String sendYn = outCursor.getString(8);
					String contact = outCursor.getString(9);
					// The unread count for this conversation comes from BasicInfo and is stored as
					// a string, for example 2 becomes "2".
					String unReadCount = String.valueOf(BasicInfo.unReadMessageCount(groupJID));

					aItem = new MessageListItem(groupJID, groupName, senderJID,
							senderName, msg, msgDate, msgType, unReadCount, "",
							"", "", sendYn, contact);
				}

				outCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return aItem;
	}

	/**********************************************************
	 * QuickAction for status
	 **********************************************************/
	public void statusQuickAction(View v) {
		// Builds one popup item per presence. Each handler closes the popup first and then, only
		// when BasicInfo reports a network, saves the status key and sends set_presence with the
		// same key. Without a network the popup closes and nothing is saved or sent.
		ActionItem available = new ActionItem();
		available.setTitle(getResources().getString(R.string.status_online));
		available.setIcon(getResources().getDrawable(
				R.drawable.status_online_128x128));
		available.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_online");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_online");
					startService(intent);
				}
			}
		});

		ActionItem away = new ActionItem();
		away.setTitle(getResources().getString(R.string.status_away));
		away.setIcon(getResources().getDrawable(R.drawable.status_away_128x128));
		away.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_away");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_away");
					startService(intent);
				}
			}
		});

		ActionItem dnd = new ActionItem();
		dnd.setTitle(getResources().getString(R.string.status_do_not_disturb));
		dnd.setIcon(getResources().getDrawable(
				R.drawable.status_do_not_disturb_128x128));
		dnd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_do_not_disturb");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_do_not_disturb");
					startService(intent);
				}
			}
		});

		ActionItem driving = new ActionItem();
		driving.setTitle(getResources().getString(R.string.status_driving));
		driving.setIcon(getResources().getDrawable(
				R.drawable.status_driving_128x128));
		driving.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_driving");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_driving");
					startService(intent);
				}
			}
		});

		ActionItem offline = new ActionItem();
		offline.setTitle(getResources().getString(R.string.status_offline));
		offline.setIcon(getResources().getDrawable(
				R.drawable.status_offline_128x128));
		offline.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				// Offline is saved and sent as status_privacy_lists, which getIconFromStatus draws
				// with the offline icon. It also blanks field 2 of every roster item and rebuilds
				// the lists, the same reset that a NOT_CONNECTED broadcast performs.
				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_privacy_lists");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_privacy_lists");
					startService(intent);

					if (buddyListItems != null && buddyListItems.size() > 0) {
						for (int i = 0; i < buddyListItems.size(); i++) {
							buddyListItems.get(i).setData(2, "");
						}

						notifyDataSetChanged(buddyListItems);
					}
				}
			}
		});

		ActionItem meeting = new ActionItem();
		meeting.setTitle(getResources().getString(R.string.status_meeting));
		meeting.setIcon(getResources().getDrawable(
				R.drawable.status_meeting_128x128));
		meeting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_meeting");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_meeting");
					startService(intent);
				}
			}
		});

		ActionItem _class = new ActionItem();
		_class.setTitle(getResources().getString(R.string.status_class));
		_class.setIcon(getResources().getDrawable(
				R.drawable.status_class_128x128));
		_class.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_class");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_class");
					startService(intent);
				}
			}
		});

		ActionItem exercise = new ActionItem();
		exercise.setTitle(getResources().getString(R.string.status_exercise));
		exercise.setIcon(getResources().getDrawable(
				R.drawable.status_exercise_128x128));
		exercise.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_exercise");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_exercise");
					startService(intent);
				}
			}
		});

		ActionItem dining = new ActionItem();
		dining.setTitle(getResources().getString(R.string.status_dining));
		dining.setIcon(getResources().getDrawable(
				R.drawable.status_dining_128x128));
		dining.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_dining");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_dining");
					startService(intent);
				}
			}
		});

		ActionItem sleep = new ActionItem();
		sleep.setTitle(getResources().getString(R.string.status_sleep));
		sleep.setIcon(getResources().getDrawable(
				R.drawable.status_sleep_128x128));
		sleep.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();

				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					BasicInfo.saveStatusPreferences(getBaseContext(),
							"status_sleep");

					Intent intent = new Intent(LiveGeeActivity.this,
							LiveGeeService.class);
					intent.putExtra("command", "set_presence");
					intent.putExtra("status", "status_sleep");
					startService(intent);
				}
			}
		});

		// Items appear in the order they are added here, which differs from the order they are
		// built: offline is shown second, right after online.
		QuickAction qa = new QuickAction(v);
		qa.addActionItem(available);
		qa.addActionItem(offline);
		qa.addActionItem(away);
		qa.addActionItem(dnd);
		qa.addActionItem(driving);
		qa.addActionItem(meeting);
		qa.addActionItem(_class);
		qa.addActionItem(exercise);
		qa.addActionItem(dining);
		qa.addActionItem(sleep);

		qa.show();
	}

	/**********************************************************
	 * Status message dialog
	 **********************************************************/
	private void statusMsgDialog() {
		// Lets the user edit the status message. On OK with a network, the label, the preference
		// and the service are updated together.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.set_my_status_message));

		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The field is prefilled with the saved message, so OK without any edit resends the
		// current message.
		editText.setText(BasicInfo.loadStatusMsgPreferences(getApplicationContext()));
		builder.setView(editText);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Without a network the typed text is dropped: neither the label nor the
						// saved message changes.
						if (BasicInfo.checkNetworkStatus(getBaseContext())) {
							String statusMsg = editText.getText().toString();

							statusMsgText.setText(statusMsg);

							BasicInfo.saveStatusMsgPreferences(getBaseContext(), statusMsg);

							Intent intent = new Intent(LiveGeeActivity.this,
									LiveGeeService.class);
							// The saved status key is resent unchanged, so the new message goes
							// out with the current presence instead of replacing it.
							intent.putExtra("command", "set_presence");
							intent.putExtra("status", BasicInfo.loadStatusPreferences(getBaseContext()));
							startService(intent);
						}
					}
				});

		// A null listener makes Cancel just dismiss the dialog.
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				null);
		builder.show();
	}

	/**********************************************************
	 * Add Buddy Dialog (number input)
	 **********************************************************/
	private void addBuddyDialog() {
		// Asks for a phone number and sends request_buddy to the service. An empty entry, a number
		// that is too short, or no network each stop the request before it is sent.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.add_buddy));

		final EditText editText = new EditText(this);
		editText.setHint(getResources().getString(R.string.phone_number));
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText("");
		builder.setView(editText);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String phoneNumber = editText.getText().toString();

						if (phoneNumber != null && !phoneNumber.equals("")) {
							if (BasicInfo.checkNetworkStatus(getBaseContext())) {
								// The nine-digit minimum is checked before the prefix swap below,
								// so a leading 0 counts toward it. For example, "012345678" passes
								// with exactly nine digits.
								if (phoneNumber.length() < 9) {
									Toast.makeText(getBaseContext(),
											getResources().getString(
													R.string.enter_at_least_nine_letters),
											Toast.LENGTH_SHORT).show();
								} else {
									String countryNumber = BasicInfo
											.loadCountryNumberPreferences(getBaseContext());

									// A leading 0 is replaced by the saved country number. For
									// example, with a country number of 44, "0123456789" becomes
									// "44123456789". Numbers that do not start with 0 are sent as
									// typed.
									if (phoneNumber.startsWith("0")) {
										phoneNumber = countryNumber
												+ phoneNumber.substring(1);
									}

									Intent intent = new Intent(
											LiveGeeActivity.this,
											LiveGeeService.class);
									intent.putExtra("command", "request_buddy");
									intent.putExtra("phoneNumber", phoneNumber);
									startService(intent);
								}
							}
						} else {
							Toast.makeText(getBaseContext(),
									getResources().getString(R.string.enter_phone_number),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				null);
		builder.show();
	}

	/**********************************************************
	 * Activity result
	 **********************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is one step of a chain: a contact pick leads to SendContactActivity
		// and then the conversation; a gallery pick leads to crop and then send_file; a camera
		// shot goes straight to send_file; a file pick leads to the conversation. Every branch
		// acts only on RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);

		Cursor cursor = null;
		String name = "", phoneNumber = "", email = "";

		/**********************************************************
		 * Contact
		 **********************************************************/
		if (requestCode == BasicInfo.REQUEST_CONTACT) {
			if (resultCode == RESULT_OK) {
				// On RESULT_OK the picker's Intent is expected to carry the URI of the chosen
				// contact.
				Uri contactUri = data.getData();

				Log.d(TAG, "contactUri : " + contactUri);

				contactItem = new ArrayList<SendContactItem>();

				cursor = getContentResolver().query(contactUri, null, null,
						null, null);

				// The contact URI normally yields a single row. Each row adds one name entry, then
				// its phone entries, then its email entries.
				while (cursor.moveToNext()) {
					// contact information
					String ContactID = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));

					name = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					Log.d(TAG, "NAME : " + name + " / _ID : " + ContactID);
					contactItem.add(new SendContactItem("name", "name", name));

					// HAS_PHONE_NUMBER is "1" when the contact has numbers, and only then are the
					// phone rows queried by contact id.
					if (Integer
							.parseInt(cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
						Cursor phoneCursor = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ "=?", new String[] { ContactID },
										null);

						while (phoneCursor.moveToNext()) {
							phoneNumber = phoneCursor
									.getString(phoneCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							String ph = phoneCursor
									.getString(phoneCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

							// Each number is added with its type code as a string and the kind
							// "number". The switch below only logs the type and does not change
							// contactItem.
							contactItem.add(new SendContactItem(ph, "number",
									phoneNumber));

							switch (Integer.parseInt(ph)) {
							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
								Log.d(TAG, "HOME : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
								Log.d(TAG, "MOBILE : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
								Log.d(TAG, "WORK : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
								Log.d(TAG, "FAX_WORK : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
								Log.d(TAG, "FAX_HOME : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
								Log.d(TAG, "PAGER : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
								Log.d(TAG, "OTHER : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
								Log.d(TAG, "CALLBACK : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
								Log.d(TAG, "CAR : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
								Log.d(TAG, "COMPANY_MAIN : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
								Log.d(TAG, "ISDN : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
								Log.d(TAG, "MAIN : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
								Log.d(TAG, "OTHER_FAX : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
								Log.d(TAG, "RADIO : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
								Log.d(TAG, "TELEX : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
								Log.d(TAG, "TTY_TDD : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
								Log.d(TAG, "WORK_MOBILE : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
								Log.d(TAG, "WORK_PAGER : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
								Log.d(TAG, "ASSISTANT : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
								Log.d(TAG, "MMS : " + phoneNumber);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
								Log.d(TAG, "CUSTOM : " + phoneNumber);
								break;
							}
						}

						phoneCursor.close();
					} else {
						Log.d(TAG, "no phone number found");
					}

					// "data1" and "data2" are the raw columns behind Email.DATA and Email.TYPE, so
					// the getColumnIndex lookups below find them in this projection.
					Cursor emailCursor = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									new String[] { "data1", "data2" },
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ "=?", new String[] { ContactID },
									null);

					while (emailCursor.moveToNext()) {
						email = emailCursor.getString(emailCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

						String emailType = emailCursor
								.getString(emailCursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

						// An email row with no type is skipped entirely and is not added to
						// contactItem.
						if (emailType != null) {
							contactItem.add(new SendContactItem(emailType,
									"email", email));

							switch (Integer.parseInt(emailType)) {
							case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
								Log.d(TAG, "HOME : " + email);
								break;
							case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
								Log.d(TAG, "WORK : " + email);
								break;
							case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
								Log.d(TAG, "OTHER : " + email);
								break;
							case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
								Log.d(TAG, "MOBILE : " + email);
								break;
							case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
								Log.d(TAG, "CUSTOM : " + email);
								break;
							}
						}
					}

					emailCursor.close();
					Log.d(TAG, "---------------------------------");
				}

				cursor.close();
				Log.d(TAG, "contactItem : " + contactItem);
				// The collected items and the target conversation go to SendContactActivity. Its
				// result returns as REQUEST_SEND_CONTACT.
				Intent intent = new Intent(getBaseContext(),
						SendContactActivity.class);
				intent.putExtra("groupJID", receiverJID);
				intent.putExtra("groupName", receiverName);
				intent.putExtra("contactItem", contactItem);
				startActivityForResult(intent, BasicInfo.REQUEST_SEND_CONTACT);
			}
		} else if (requestCode == BasicInfo.REQUEST_SEND_CONTACT) {
			// Once the contact has been sent, the conversation with the receiver is opened or
			// brought to the front.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(getBaseContext(),
						MessageActivity.class);
				intent.putExtra("groupJID", receiverJID);
				intent.putExtra("groupName", receiverName);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if (requestCode == BasicInfo.REQUEST_TAKE_GALLERY) {
			if (resultCode == RESULT_OK) {
				Uri currentUri = data.getData();
				// Hands the picked image to the crop action. return-data asks for the cropped
				// bitmap in the "data" extra, which the next branch reads under
				// REQUEST_CROP_FROM_CAMERA.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(currentUri, "image/*");
				intent.putExtra("scale", true);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, BasicInfo.REQUEST_CROP_FROM_CAMERA);
			}
		} else if (requestCode == BasicInfo.REQUEST_CROP_FROM_CAMERA || requestCode == BasicInfo.REQUEST_TAKE_CAMERA) { // the camera's picture is in "data" too
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				// Without an extras bundle or a bitmap, the flow ends here with nothing saved or
				// sent.
				if (extras != null) {
					Bitmap uphoto = extras.getParcelable("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					if (uphoto != null) {
						String path = BasicInfo.FOLDER_DOWNLOAD;
						// The file name is BasicInfo.getTime() followed by ".jpg".
						String fileName = BasicInfo.getTime() + ".jpg";

						if (!(new File(path).exists())) {
							new File(path).mkdirs();
						}

						// The bitmap is compressed to JPEG at quality 90 in memory, then written
						// to disk in a single write.
						uphoto.compress(Bitmap.CompressFormat.JPEG, 90, stream);
						byte[] byteArray = stream.toByteArray();

						// The file path is path and fileName joined with no separator added.
						// try-with-resources closes the stream, and a failed write returns before
						// anything is sent or opened.
						try (FileOutputStream buf = new FileOutputStream(path
									+ fileName)) {
							buf.write(byteArray);
							buf.flush();
						} catch (Exception e) {
							// nothing to send
							e.toString();
							return;
						}

						// The service receives the folder and the file name separately, then the
						// conversation is opened so the sent file can be seen there.
						Intent sendFileIntent = new Intent(getBaseContext(),
								LiveGeeService.class);
						sendFileIntent.putExtra("command", "send_file");
						sendFileIntent.putExtra("receiverJID", receiverJID);
						sendFileIntent.putExtra("path", path);
						sendFileIntent.putExtra("fileName", fileName);
						getBaseContext().startService(sendFileIntent);

						Intent intent = new Intent(getBaseContext(),
								MessageActivity.class);
						intent.putExtra("groupJID", receiverJID);
						intent.putExtra("groupName", receiverName);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		} else if (requestCode == BasicInfo.REQUEST_FILE_EXPLORER) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(getBaseContext(),
						MessageActivity.class);
				intent.putExtra("groupJID", receiverJID);
				intent.putExtra("groupName", receiverName);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	/**
	 * Opens the image picker. The chosen image returns as REQUEST_TAKE_GALLERY and is passed on to
	 * cropping.
	 */
	void doTakeAlbumAction() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, BasicInfo.REQUEST_TAKE_GALLERY);
	}

	/**
	 * No EXTRA_OUTPUT is given, so the camera returns a small bitmap in the "data" extra, which
	 * the crop-and-camera branch saves and sends.
	 */
	void doTakeCameraAction() {
		Intent ittCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(ittCamera, BasicInfo.REQUEST_TAKE_CAMERA);
	}

	/**********************************************************
	 * Photo Choose Dialog
	 **********************************************************/
	private void choosePhotoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_photo));

		builder.setItems(new String[] {
				getResources().getString(R.string.photo_album),
				getResources().getString(R.string.take_a_picture) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the position in the items array: 0 for the album and 1 for the
						// camera.
						if (which == 0) {
							// photo album
							doTakeAlbumAction();
						} else if (which == 1) {
							// take a picture
							doTakeCameraAction();
						}
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				null);
		builder.show();
	}

	/**********************************************************
	 * Quick Action for list type
	 **********************************************************/
	public void getListTypeEvent(View v) {
		// Each list type item saves its type and then rebuilds the lists from the whole roster.
		// Any keyword left in the search box is not applied to this rebuild.
		ActionItem all = new ActionItem();
		all.setTitle(getResources().getString(R.string.all));
		all.setIcon(getResources().getDrawable(R.drawable.quick_icon_all_list));
		all.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				saveListTypePreferences(TYPE_ALL_LIST);
				notifyDataSetChanged(buddyListItems);
			}
		});

		ActionItem buddy = new ActionItem();
		buddy.setTitle(getResources().getString(R.string.buddy));
		buddy.setIcon(getResources().getDrawable(R.drawable.quick_icon_buddy));
		buddy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				saveListTypePreferences(TYPE_BUDDY_LIST);
				notifyDataSetChanged(buddyListItems);
			}
		});

		ActionItem contact = new ActionItem();
		contact.setTitle(getResources().getString(R.string.contact));
		contact.setIcon(getResources()
				.getDrawable(R.drawable.quick_icon_contact));
		contact.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				saveListTypePreferences(TYPE_CONTACT_LIST);
				notifyDataSetChanged(buddyListItems);
			}
		});

		QuickAction qa = new QuickAction(v);
		qa.addActionItem(all);
		qa.addActionItem(buddy);
		qa.addActionItem(contact);

		qa.show();
	}

	/**
	 * Clears the filtered list and both adapters, then refills them with the subset of items that
	 * matches the saved list type. The button icon is set to match. items is not modified.
	 */
	private void notifyDataSetChanged(ArrayList<BuddyListItem> items) {
		listTypeItems.clear();
		buddyListAdapter.clear();
		buddyGridAdapter.clear();

		// The type is read again from preferences on every call, so a type saved just before this
		// call takes effect here.
		int type = loadListTypePreferences();

		if (type == TYPE_ALL_LIST) {
			listTypeImageBtn.setImageResource(R.drawable.quick_icon_all_list);

			// buddy
			for (int i = 0; i < items.size(); i++) {
				if (Boolean.parseBoolean(items.get(i).getData(8))) {
					listTypeItems.add(items.get(i));
				}
			}

			// contact
			for (int i = 0; i < items.size(); i++) {
				if (!Boolean.parseBoolean(items.get(i).getData(8))) {
					listTypeItems.add(items.get(i));
				}
			}

			buddyListAdapter.addAll(listTypeItems);
			buddyGridAdapter.addAll(listTypeItems);
		} else if (type == TYPE_BUDDY_LIST) {
			listTypeImageBtn.setImageResource(R.drawable.quick_icon_buddy);
			// Buddy mode keeps only the items whose field 8 parses as true.
			for (int i = 0; i < items.size(); i++) {
				if (Boolean.parseBoolean(items.get(i).getData(8))) {
					listTypeItems.add(items.get(i));
				}
			}

			buddyListAdapter.addAll(listTypeItems);
			buddyGridAdapter.addAll(listTypeItems);
		} else if (type == TYPE_CONTACT_LIST) {
			listTypeImageBtn.setImageResource(R.drawable.quick_icon_contact);

			// Contact mode keeps only the items whose field 8 does not parse as true.
			for (int i = 0; i < items.size(); i++) {
				if (!Boolean.parseBoolean(items.get(i).getData(8))) {
					listTypeItems.add(items.get(i));
				}
			}

			buddyListAdapter.addAll(listTypeItems);
			buddyGridAdapter.addAll(listTypeItems);
		}

		// With a saved type outside 0 to 2, no branch runs, so both adapters stay empty and the
		// button icon is left as it was.
		buddyListAdapter.notifyDataSetChanged();
		buddyGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the stored bitmap for the user's own JID. The default user image is used when the JID
	 * is null or empty, or when BasicInfo has no bitmap for it.
	 */
	public void setPhoto() {
		String JID = BasicInfo.getJID(this);

		if (JID != null && !JID.equals("")) {
			Bitmap bitmap = BasicInfo.getPhotoBitmap(JID);

			if (bitmap == null) {
				photoImage.setImageResource(R.drawable.user);
			} else {
				photoImage.setImageBitmap(bitmap);
			}
		} else {
			photoImage.setImageResource(R.drawable.user);
		}
	}

	/**
	 * commit writes synchronously, so the notifyDataSetChanged call that follows each save already
	 * reads the new type.
	 */
	private void saveListTypePreferences(int type) {
		SharedPreferences settings = getSharedPreferences("settings",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("listType", type);

		editor.commit();
	}

	private int loadListTypePreferences() {
		SharedPreferences settings = getSharedPreferences("settings",
				MODE_PRIVATE);
		// A missing key falls back to TYPE_ALL_LIST, which is 0.
		int type = settings.getInt("listType", TYPE_ALL_LIST);

		return type;
	}

	/**
	 * Applies the saved view type without flipping it. Saving the same value again is harmless,
	 * and changeOptionMenu does nothing until the menu exists. A saved value that is neither
	 * constant leaves the views as the layout set them.
	 */
	private void initializeView() {
		int viewType = BasicInfo.loadViewTypePreferences(this);

		if (viewType == BasicInfo.VIEW_LIST) {
			buddyListView.setVisibility(View.VISIBLE);
			buddyGridView.setVisibility(View.GONE);
			buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy2);
			BasicInfo.saveViewTypePreferences(this, BasicInfo.VIEW_LIST);
			changeOptionMenu();
		} else if (viewType == BasicInfo.VIEW_GRID) {
			buddyListView.setVisibility(View.GONE);
			buddyGridView.setVisibility(View.VISIBLE);
			buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy_grid2);
			BasicInfo.saveViewTypePreferences(this, BasicInfo.VIEW_GRID);
			changeOptionMenu();
		}
	}

	/**
	 * Flips between list and grid and saves the new type. For example, from VIEW_LIST the grid
	 * becomes visible and VIEW_GRID is stored. The menu is rebuilt so that item 5 offers the
	 * opposite view.
	 */
	private void changeView() {
		int viewType = BasicInfo.loadViewTypePreferences(this);

		if (viewType == BasicInfo.VIEW_LIST) {
			buddyListView.setVisibility(View.GONE);
			buddyGridView.setVisibility(View.VISIBLE);
			buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy_grid2);
			BasicInfo.saveViewTypePreferences(this, BasicInfo.VIEW_GRID);
			changeOptionMenu();
		} else if (viewType == BasicInfo.VIEW_GRID) {
			buddyListView.setVisibility(View.VISIBLE);
			buddyGridView.setVisibility(View.GONE);
			buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy2);
			BasicInfo.saveViewTypePreferences(this, BasicInfo.VIEW_LIST);
			changeOptionMenu();
		}
	}

	/**********************************************************
	 * Options menu
	 **********************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept before it is filled so that later view changes can rebuild it through
		// changeOptionMenu.
		this.menu = menu;
		super.onCreateOptionsMenu(menu);
		addOptionMenuItems(this.menu);

		return true;
	}

	private void addOptionMenuItems(Menu menu) {
		// Clearing first prevents duplicate items when this runs on a menu that already has them.
		menu.clear();

		menu.add(1, 1, Menu.NONE,
				getResources().getString(R.string.sync_contacts)).setIcon(
				R.drawable.icon_menu_sync_friend);
		menu.add(1, 2, Menu.NONE,
				getResources().getString(R.string.search_buddy)).setIcon(
				R.drawable.icon_menu_find_friend);
		menu.add(1, 3, Menu.NONE, getResources().getString(R.string.add_buddy))
				.setIcon(R.drawable.icon_menu_add_friend);
		menu.add(1, 4, Menu.NONE,
				getResources().getString(R.string.delete_buddy)).setIcon(
				R.drawable.icon_menu_delete_friend);

		int viewType = BasicInfo.loadViewTypePreferences(this);

		// Item 5 always offers the view that is not current: the gallery view while in list mode,
		// and the list view while in grid mode.
		if (viewType == BasicInfo.VIEW_LIST) {
			menu.add(
					1,
					5,
					Menu.NONE,
					getResources().getString(R.string.gallery_view))
					.setIcon(R.drawable.icon_menu_layout_gallery);
		} else if (viewType == BasicInfo.VIEW_GRID) {
			menu.add(
					1,
					5,
					Menu.NONE,
					getResources().getString(R.string.list_view)).setIcon(
					R.drawable.icon_menu_layout_basic);
		}

		menu.add(1, 6, Menu.NONE, getResources().getString(R.string.about))
				.setIcon(R.drawable.icon_menu_about);

		this.menu = menu;
	}

	/**
	 * Rebuilds the same six items on the stored menu after the view type has changed. It is
	 * skipped before onCreateOptionsMenu has stored a menu.
	 */
	private void changeOptionMenu() {
		if (menu != null) {
			menu.clear();

			menu.add(1, 1, Menu.NONE,
					getResources().getString(R.string.sync_contacts))
					.setIcon(R.drawable.icon_menu_sync_friend);
			menu.add(1, 2, Menu.NONE,
					getResources().getString(R.string.search_buddy)).setIcon(
					R.drawable.icon_menu_find_friend);
			menu.add(1, 3, Menu.NONE,
					getResources().getString(R.string.add_buddy)).setIcon(
					R.drawable.icon_menu_add_friend);
			menu.add(1, 4, Menu.NONE,
					getResources().getString(R.string.delete_buddy)).setIcon(
					R.drawable.icon_menu_delete_friend);

			int viewType = BasicInfo.loadViewTypePreferences(this);

			if (viewType == BasicInfo.VIEW_LIST) {
				menu.add(
						1,
						5,
						Menu.NONE,
						getResources().getString(R.string.gallery_view))
						.setIcon(R.drawable.icon_menu_layout_gallery);
			} else if (viewType == BasicInfo.VIEW_GRID) {
				menu.add(
						1,
						5,
						Menu.NONE,
						getResources().getString(R.string.list_view)).setIcon(
						R.drawable.icon_menu_layout_basic);
			}

			menu.add(1, 6, Menu.NONE, getResources().getString(R.string.about))
					.setIcon(R.drawable.icon_menu_about);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids match the ones added in addOptionMenuItems. Any other id returns false.
		boolean result = false;

		switch (item.getItemId()) {
		// Items 1 to 4 act only when BasicInfo reports a network, but they count as handled either
		// way.
		case 1: // synchronize contacts menu
			if (BasicInfo.checkNetworkStatus(getBaseContext())) {
				Intent intent = new Intent(this, LiveGeeService.class);
				intent.putExtra("command", "synchronize_contacts");
				startService(intent);
			}

			result = true;
			break;
		case 2: // search buddy menu
			if (BasicInfo.checkNetworkStatus(getBaseContext())) {
				Intent intent = new Intent(this, SearchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			result = true;
			break;
		case 3: // add buddy menu
			if (BasicInfo.checkNetworkStatus(getBaseContext())) {
				addBuddyDialog();
			}

			result = true;
			break;
		case 4: // delete buddy menu
			if (BasicInfo.checkNetworkStatus(getBaseContext())) {
				Intent intent = new Intent(this, DeleteActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}

			result = true;
			break;
		case 5: // change view menu
			changeView();
			result = true;
			break;
		case 6: // about menu
			// The title and text for DialogActivity come from string resources.
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("title", getResources().getString(R.string.about));
			intent.putExtra("content", getResources().getString(R.string.copyright_information));
			startActivity(intent);

			result = true;
			break;
		}

		return result;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super runs first. For Back, the return value then depends only on the panel: false after
		// hiding a visible panel, true otherwise.
		boolean returnValue = super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (addLinearLayout.getVisibility() == View.VISIBLE) {
				addLinearLayout.setVisibility(View.GONE);
				returnValue = false;
			} else {
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**********************************************************
	 * Broadcast receiver
	 **********************************************************/
	private void registerReceiver() {
		// These are the actions onReceive handles. Each call registers a new receiver instance,
		// which onPause later unregisters.
		IntentFilter filter = new IntentFilter();

		filter.addAction("org.calrorio.livegee.CONNECTED");
		filter.addAction("org.calrorio.livegee.NOT_CONNECTED");
		filter.addAction("org.calrorio.livegee.LOGIN_SUCCESS");
		filter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
		filter.addAction("org.calrorio.livegee.ROSTER_LIST");
		filter.addAction("org.calrorio.livegee.LISTVIEW_REFRESH");
		filter.addAction("org.calrorio.livegee.MY_PRESENCE");
		filter.addAction("org.calrorio.livegee.MY_VCARD_INFORMATION");
		filter.addAction("org.calrorio.livegee.REQUEST_MESSAGE");
		filter.addAction("org.calrorio.livegee.SYNCHRONIZE_PROGRESS");

		receiver = new LiveGeeBroadcastReceiver(this);
		registerReceiver(receiver, filter);
	}

	/**
	 * Maps a status key to its 48x48 icon and returns 0 for any key not listed.
	 * status_privacy_lists shares the offline icon, and status_writing shares the chatting icon.
	 * status must not be null, because equals is called on it.
	 */
	public int getIconFromStatus(String status) {
		int ResID = 0;

		if (status.equals("status_online")) {
			ResID = R.drawable.status_online_48x48;
		} else if (status.equals("status_free_to_chat")) {
			ResID = R.drawable.status_free_to_chat_48x48;
		} else if (status.equals("status_away")) {
			ResID = R.drawable.status_away_48x48;
		} else if (status.equals("status_do_not_disturb")) {
			ResID = R.drawable.status_do_not_disturb_48x48;
		} else if (status.equals("status_offline")) {
			ResID = R.drawable.status_offline_48x48;
		} else if (status.equals("status_privacy_lists")) {
			ResID = R.drawable.status_offline_48x48;
		} else if (status.equals("status_on_phone")) {
			ResID = R.drawable.status_on_phone_48x48;
		} else if (status.equals("status_screen_on")) {
			ResID = R.drawable.status_screen_on_48x48;
		} else if (status.equals("status_screen_off")) {
			ResID = R.drawable.status_screen_off_48x48;
		} else if (status.equals("status_writing")) {
			ResID = R.drawable.status_chatting_48x48;
		} else if (status.equals("status_driving")) {
			ResID = R.drawable.status_driving_48x48;
		} else if (status.equals("status_chatting")) {
			ResID = R.drawable.status_chatting_48x48;
		} else if (status.equals("status_meeting")) {
			ResID = R.drawable.status_meeting_48x48;
		} else if (status.equals("status_class")) {
			ResID = R.drawable.status_class_48x48;
		} else if (status.equals("status_exercise")) {
			ResID = R.drawable.status_exercise_48x48;
		} else if (status.equals("status_dining")) {
			ResID = R.drawable.status_dining_48x48;
		} else if (status.equals("status_sleep")) {
			ResID = R.drawable.status_sleep_48x48;
		} else if (status.equals("status_extended_away")) {
			ResID = R.drawable.status_extended_away_48x48;
		}

		return ResID;
	}

	/**
	 * Inner class, so its handlers update the activity's views and shared lists directly. mContext
	 * is the activity passed in by registerReceiver.
	 */
	class LiveGeeBroadcastReceiver extends BroadcastReceiver {
		Context mContext;

		public LiveGeeBroadcastReceiver(Context ctx) {
			mContext = ctx;
		}

		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() called.");

			String action = intent.getAction();
			Log.d(TAG, "action : " + action);

			if (action.equals("org.calrorio.livegee.CONNECTED")) {
				isConnectedImage.setVisibility(View.GONE);
			} else if (action.equals("org.calrorio.livegee.NOT_CONNECTED")) {
				String status = "status_offline";
				int statusIcon = getIconFromStatus(status);

				statusIconImageBtn.setImageResource(statusIcon);
				isConnectedImage.setVisibility(View.VISIBLE);
				isConnectedImage
						.setImageResource(R.drawable.icon_disconnected);

				if (buddyListItems != null && buddyListItems.size() > 0) {
					for (int i = 0; i < buddyListItems.size(); i++) {
						buddyListItems.get(i).setData(2, "");
					}

					notifyDataSetChanged(buddyListItems);
				}
			} else if (action.equals("org.calrorio.livegee.LOGIN_SUCCESS")) {
				// After login the photo and the status icon are refreshed from saved data, and the
				// roster is requested again from the service.
				setPhoto();

				String status = BasicInfo.loadStatusPreferences(getBaseContext());
				int statusIcon = getIconFromStatus(status);
				statusIconImageBtn.setImageResource(statusIcon);

				Intent serviceIntent = new Intent(context, LiveGeeService.class);
				serviceIntent.putExtra("command", "roster_list");
				mContext.startService(serviceIntent);
			} else if (action.equals("org.calrorio.livegee.LOGIN_FAILURE")) {
				// A failed login replaces this screen: LoginActivity is started with CLEAR_TOP and
				// this activity finishes.
				Intent loginIntent = new Intent(context, LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				finish();
			} else if (action.equals("org.calrorio.livegee.ROSTER_LIST")) {
				// A missing extra is ignored. Otherwise the roster is replaced in place and
				// filtered under the saved list type, without the search keyword.
				ArrayList<BuddyListItem> tempItems = (ArrayList<BuddyListItem>) intent
						.getSerializableExtra("roster_list");

				if (tempItems != null) {
					buddyListItems.clear();
					buddyListItems.addAll(tempItems);
					notifyDataSetChanged(buddyListItems);
				}
			} else if (intent.getAction().equals("org.calrorio.livegee.LISTVIEW_REFRESH")) {
				// Redraws the current rows without rebuilding the filtered lists.
				buddyListAdapter.notifyDataSetChanged();
				buddyGridAdapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("org.calrorio.livegee.MY_PRESENCE")) {
				// The presence is taken from saved preferences, not from the broadcast's extras.
				String status = BasicInfo.loadStatusPreferences(getBaseContext());
				String statusMsg = BasicInfo.loadStatusMsgPreferences(getBaseContext());
				int statusIcon = getIconFromStatus(status);
				statusIconImageBtn.setImageResource(statusIcon);
				statusMsgText.setText(statusMsg);
			} else if (intent.getAction().equals("org.calrorio.livegee.REQUEST_MESSAGE")) {
				unReadCount();
			} else if (intent.getAction().equals("org.calrorio.livegee.SYNCHRONIZE_PROGRESS")) {
				Bundle bundle = intent.getExtras();
				int contactCount = bundle.getInt("contactCount", 0);
				int progressCount = bundle.getInt("progressCount", 0);

				// The bar shows only while the work is unfinished. For example, 40 contacts with
				// 12 done sets max 40 and progress 12, while 40 done, or a contact count of 0,
				// hides it.
				if (contactCount > progressCount) {
					syncProgressBar.setVisibility(View.VISIBLE);
					syncProgressBar.setMax(contactCount);
					syncProgressBar.setProgress(progressCount);
				} else {
					syncProgressBar.setVisibility(View.GONE);
				}
			}
		}
	}
}
