/*
 * Conversation list screen that shows one row per chat group, built from the message table and
 * refreshed whenever it resumes or a message is received or sent. loadTalkData runs a grouped
 * query and fills the static TalkListAdapter with one MessageListItem per group, then updates the
 * unread badge. The database handle and adapter are static, so deleteTalk can be called without an
 * instance, but it only deletes while some instance has the database open. The options menu offers
 * delete-all and toggles deleteYN, a static selection-delete flag; the menu is rebuilt and the
 * list redrawn on each toggle.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.calrorio.livegee.database.LiveGeeDatabase;

public class TalkActivity extends Activity {
	public static final String TAG = "TalkActivity";
	
	/**
	 * Row count of the last query; reset to 0 before each load, so it stays 0 when the query
	 * fails.
	 */
	int talkCount;
	
	public static TalkListAdapter talkListAdapter;
	/**
	 * Static, so it can be read without an instance; reset to false on every onCreate, so a new
	 * screen always starts outside selection-delete mode.
	 */
	static boolean deleteYN;
	
	ListView talkListView;
	
	ImageButton buddyImageBtn, talkImageBtn, settingsImageBtn;	
	TextView unReadMsgCntText;
	ImageView isConnectedImage;
	
	Menu menu;
	
	//DB
	public static LiveGeeDatabase mDatabase = null;
	
	TalkBroadcastReceiver receiver = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk);
		
		talkCount = 0;
		
		deleteYN = false;
		
		// slide menu
		isConnectedImage = (ImageView)findViewById(R.id.isConnectedImage);
    	isConnectedImage.setVisibility(View.GONE);
		
		buddyImageBtn = (ImageButton)findViewById(R.id.buddyImageBtn);
		buddyImageBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			TalkActivity.this.finish();
    		}
    	});
		
		int viewType = BasicInfo.loadViewTypePreferences(this);
    	if (viewType == BasicInfo.VIEW_LIST)
    		buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy1);
    	else if (viewType == BasicInfo.VIEW_GRID)
    		buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy_grid1);
    	
    	talkImageBtn = (ImageButton)findViewById(R.id.talkImageBtn);
    	
    	settingsImageBtn = (ImageButton)findViewById(R.id.settingsImageBtn);
    	settingsImageBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(TalkActivity.this, SettingsActivity.class);
    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
 				startActivity(intent);
 				
 				// Like the talk button on the settings screen, this opens the target with
 				// SINGLE_TOP and finishes this screen, so the menu swaps screens.
 				TalkActivity.this.finish();
    		}
    	});   

    	// Talk ListView
    	unReadMsgCntText = (TextView)findViewById(R.id.unReadMsgCntText);
    	unReadMsgCntText.setVisibility(View.GONE);
    	
		talkListView = (ListView)findViewById(R.id.talkListView);
		
		// Replaces the static adapter for every new instance, so the static reference always
		// points at the newest screen's list.
		talkListAdapter = new TalkListAdapter(this);
		talkListView.setAdapter(talkListAdapter);		
	}
	
	@Override
    protected void onResume() {
		// DB Open
		mDatabase = BasicInfo.openLiveGeeDatabase(this, TAG);
		
		registerReceiver();
		
		//On Activity
		Intent intent = new Intent(this, LiveGeeService.class);	        			
		intent.putExtra("command", "on_activity");
		startService(intent);
		
		intent.putExtra("command", "is_login");
		startService(intent);
       
        // load talk
		loadTalkData();
		
		super.onResume();
	}
	
    @Override
    protected void onPause() {
    	//DB Close
    	mDatabase = BasicInfo.closeLiveGeeDatabase();
    	
    	//Off Activity
		Intent intent = new Intent(this, LiveGeeService.class);	        			
		intent.putExtra("command", "off_activity");
		startService(intent);
		
		unregisterReceiver(receiver);
		
        super.onPause();
    }
    
	public void loadTalkData() {
		// Grouping by GROUP_JID returns one row per conversation, and ordering by _id descending
		// puts groups with larger ids first; the column order fixes the cursor indexes 0 to 9 read
		// below.
		String SQL = "select _id, GROUP_JID, GROUP_NAME, SENDER_JID, SENDER_NAME, MSG, MSG_DATE, " +
				"MSG_TYPE, SEND_YN, CONTACT from "+ LiveGeeDatabase.TABLE_MESSAGE +
				" group by GROUP_JID order by " + "_id desc";

		talkCount = 0;
		
		if(mDatabase != null) {
			try {
				Cursor outCursor = mDatabase.rawQuery(SQL);
				
				talkCount = outCursor.getCount();
				Log.d(TAG, "message count : " + talkCount + "\n");
							
				// The list is cleared only after the query succeeds, so a query that throws leaves
				// the previous rows visible.
				talkListAdapter.clear();
				
				for(int i = 0; i < talkCount; i++) {
					// A new cursor starts before the first row, so the first moveToNext lands on
					// row 0; the loop runs exactly getCount times.
					outCursor.moveToNext();

					String groupJID = outCursor.getString(1);
					String groupName = outCursor.getString(2);
					String senderJID = outCursor.getString(3);
					String senderName = outCursor.getString(4);
					String msg = outCursor.getString(5); 
					String msgDate = outCursor.getString(6);
					String msgType = outCursor.getString(7);
					String sendYn = outCursor.getString(8);
					String contact = outCursor.getString(9);
					// Each row carries its own group's unread count, looked up per group while the
					// cursor is open.
					String unReadCount = String.valueOf(BasicInfo.unReadMessageCount(groupJID));
					// User id, image URL and value are not stored in the message table, so rows
					// are built with empty strings for them.
					String userId = "";
					String imgURL = "";
					String value = "";
					
					
					MessageListItem aItem = new MessageListItem(groupJID, groupName, senderJID, senderName, msg, msgDate, msgType, unReadCount, userId, imgURL, value, sendYn, contact);
					talkListAdapter.addItem(aItem);
				}
				
				outCursor.close();
				
				int unReadChattingCount = BasicInfo.unReadChattingCount();
				if(unReadChattingCount > 0) {
	        		unReadMsgCntText.setVisibility(View.VISIBLE);
	        		unReadMsgCntText.setText(String.valueOf(unReadChattingCount));
	        	}
	        	else {
	        		unReadMsgCntText.setVisibility(View.GONE);
	        	}
				
				
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			talkListAdapter.notifyDataSetChanged();
		}
	}
	
	public static void deleteTalk(String groupJID) {
		// escape single quotes so the value cannot break out of the SQL literal
		String SQL = "delete from " + LiveGeeDatabase.TABLE_MESSAGE + " where GROUP_JID='" + String.valueOf(groupJID).replace("'", "''") + "'";

		if(mDatabase != null)
			mDatabase.execSQL(SQL);
	}
	
	private void deleteAllTalk() {
		String SQL = "delete from " + LiveGeeDatabase.TABLE_MESSAGE;

		if(mDatabase != null)
			mDatabase.execSQL(SQL);
	}
    
	/**
	 * Stores the menu so changeOptionMenu can rebuild it later; both items are added on creation.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		super.onCreateOptionsMenu(menu);

		// activity menu option
		addOptionMenuItems(this.menu);

		return true;
	}
	
	private void addOptionMenuItems(Menu menu) {
		// Menu.FIRST is the id for delete-all and Menu.FIRST + 1 for the selection toggle;
		// onOptionsItemSelected switches on these same ids.
		int base = Menu.FIRST;

		menu.add(base, (base), 0, getResources().getString(R.string.delete_all)).setIcon(R.drawable.icon_menu_delete_all_message);
		if (deleteYN)
			menu.add(base, (base + 1), 0, getResources().getString(R.string.hide_button)).setIcon(R.drawable.icon_menu_delete_selection_message_cancel);
		else
			menu.add(base, (base + 1), 0, getResources().getString(R.string.delete_selection)).setIcon(R.drawable.icon_menu_delete_selection_message);
		
		this.menu = menu;
	}

	/**
	 * Removes both items and adds them again so the toggle's title and icon match the new
	 * deleteYN; it relies on menu having been stored by onCreateOptionsMenu.
	 */
	private void changeOptionMenu() {
		int base = Menu.FIRST;

		menu.removeItem(base);	
		menu.removeItem((base + 1));
		
		menu.add(base, (base), 0, getResources().getString(R.string.delete_all)).setIcon(R.drawable.icon_menu_delete_all_message);
		if (deleteYN)
			menu.add(base, (base + 1), 0, getResources().getString(R.string.hide_button)).setIcon(R.drawable.icon_menu_delete_selection_message_cancel);
		else
			menu.add(base, (base + 1), 0, getResources().getString(R.string.delete_selection)).setIcon(R.drawable.icon_menu_delete_selection_message);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case Menu.FIRST: // delete all
			// The table is emptied, then reloaded, so the list shows no rows and the badge is
			// recalculated.
			deleteAllTalk();
			loadTalkData();		
			break;
		case (Menu.FIRST + 1): // 선택삭제
			// Flips selection-delete mode, updates the menu label, and notifies the adapter so
			// rows redraw for the new mode.
			if (deleteYN)
				deleteYN = false;
			else
				deleteYN = true;

			changeOptionMenu();
			
			talkListAdapter.notifyDataSetChanged();
			break;
		default:
			ret = false;
		}

		return ret;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = super.onKeyDown(keyCode, event);

		// For the menu key only, the result is replaced: false when the list has rows, true when
		// it is empty or the adapter is null; other keys keep the default handling's result.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (talkListAdapter != null && talkListAdapter.getCount() > 0)
				ret = false;
			else
				ret = true;	
		}

		return ret;
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("org.calrorio.livegee.CONNECTED");
		intentFilter.addAction("org.calrorio.livegee.NOT_CONNECTED");
		intentFilter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
		intentFilter.addAction("org.calrorio.livegee.REQUEST_MESSAGE");
		// Adds SEND_MESSAGE_SUCCESS to the settings screen's actions, since a sent message also
		// changes a conversation's latest row.
		intentFilter.addAction("org.calrorio.livegee.SEND_MESSAGE_SUCCESS");
		
		receiver = new TalkBroadcastReceiver(this);
		
		registerReceiver(receiver, intentFilter);
	}
	
	class TalkBroadcastReceiver extends BroadcastReceiver {
    	
        Context mContext;
        
        public TalkBroadcastReceiver(Context context){
        	mContext = context;
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "onReceive() called.");

			String action = intent.getAction();
			Log.d(TAG, "action : " + action);
			
			if(action.equals("org.calrorio.livegee.CONNECTED")) {
				isConnectedImage.setVisibility(View.GONE);
			}
			
			else if(action.equals("org.calrorio.livegee.NOT_CONNECTED")) {
				isConnectedImage.setVisibility(View.VISIBLE);
				isConnectedImage.setImageResource(R.drawable.icon_disconnected);
			}
			
			else if(action.equals("org.calrorio.livegee.LOGIN_FAILURE")) {
				// back to the login screen
				Intent intent1 = new Intent(context, LoginActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        		startActivity(intent1);
				
        		TalkActivity.this.finish();
			}
			
			else if(intent.getAction().equals("org.calrorio.livegee.REQUEST_MESSAGE")) {
				// A received or sent message reloads the whole list and badge from the database,
				// which only works while mDatabase is open.
				loadTalkData();
	        }
			
			else if(intent.getAction().equals("org.calrorio.livegee.SEND_MESSAGE_SUCCESS")) {
				loadTalkData();
	        }
        }
    }  
}
