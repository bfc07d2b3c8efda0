/*
 * Settings screen that shares the bottom menu bar with the other screens and edits preferences:
 * auto sign-in, a full reset of buddies and messages, and which actions buddy and contact taps
 * offer. Each tap-action choice is a boolean stored under the key type plus index, for example
 * "setBuddyClick0" to "setBuddyClick3", and defaults to true when absent. The screen reports its
 * lifecycle to LiveGeeService through intents carrying a "command" extra. The database and the
 * broadcast receiver are opened in onResume and released in onPause, so the delete helpers and the
 * unread badge only act while the screen is resumed.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.calrorio.livegee.database.LiveGeeDatabase;

public class SettingsActivity extends Activity {
	public static final String TAG = "SearchActivity";
	
	/**
	 * Rebuilt by each dialog method, so it only ever holds the most recently shown dialog.
	 */
	AlertDialog.Builder builder;
	int arrayId;
	int arrayWhich;
	
	ImageButton buddyImageBtn, talkImageBtn, settingsImageBtn;
	ImageView isConnectedImage;
	TextView unReadMsgCntText;
    LinearLayout setProfileLinearLayout, autoLoginLinearLayout, resetLinearLayout, 
    				setBuddyClickLinearLayout, setBuddyLongClickLinearLayout,
    				setContactClickLinearLayout, setContactLongClickLinearLayout;
    CheckBox autoLoginCheckBox;
	
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	
	/**
	 * Preference key prefixes; the option index is appended to each, so every prefix owns a run of
	 * numbered boolean keys.
	 */
	String TYPE_BUDDY_ON_CLICK = "setBuddyClick"; 
	String TYPE_BUDDY_ON_LONG_CLICK = "setBuddyLongClick";
	String TYPE_CONTACT_ON_CLICK = "setContactClick";

	String TYPE_CONTACT_ON_LONG_CLICK = "setContackLongClick";
	
	
	//DB
    private LiveGeeDatabase mDatabase = null;	
	
	/**
	 * Created anew on each resume and unregistered on each pause; registering twice or skipping
	 * the unregister would leave an extra receiver attached.
	 */
	SettingsBroadcastReceiver receiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		// The single editor is shared by both event dialogs.
		pref = getSharedPreferences("settings", MODE_PRIVATE);
		edit = pref.edit();
		
        //slide menu
		isConnectedImage = (ImageView)findViewById(R.id.isConnectedImage);
    	// Starts hidden; only the receiver shows it, on NOT_CONNECTED.
    	isConnectedImage.setVisibility(View.GONE);
		buddyImageBtn = (ImageButton)findViewById(R.id.buddyImageBtn);
		buddyImageBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Finishing returns to whatever screen is underneath, with no new activity
    			// started.
    			SettingsActivity.this.finish();
    		}
    	});
		
    	// Picks the buddy icon that matches the saved list or grid view; any other value leaves
    	// the layout's default icon.
    	int viewType = BasicInfo.loadViewTypePreferences(this);
    	if (viewType == BasicInfo.VIEW_LIST)
    		buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy1);
    	else if (viewType == BasicInfo.VIEW_GRID)
    		buddyImageBtn.setImageResource(R.drawable.menu_icon_buddy_grid1);
		
    	talkImageBtn = (ImageButton)findViewById(R.id.talkImageBtn);
    	talkImageBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(SettingsActivity.this, TalkActivity.class);
    	        // SINGLE_TOP reuses an existing TalkActivity on top of the stack instead of
    	        // stacking a second one; this screen then finishes so the menu switches screens
    	        // rather than piling them up.
    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
 				startActivity(intent);
 				
 				SettingsActivity.this.finish();
    		}
    	});
    	settingsImageBtn = (ImageButton)findViewById(R.id.settingsImageBtn);
    	
    	unReadMsgCntText = (TextView)findViewById(R.id.unReadMsgCntText);
    	unReadMsgCntText.setVisibility(View.GONE);
    	
    	//update profile    	
		setProfileLinearLayout = (LinearLayout)findViewById(R.id.setProfileLinearLayout);
		setProfileLinearLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// network status
    			if(BasicInfo.checkNetworkStatus(getBaseContext())) {
	    			Intent intent = new Intent(SettingsActivity.this, UpdateAccountActivity.class);
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	 				startActivity(intent);
    			}
    		}
    	});
		
		//sign in option
		autoLoginLinearLayout = (LinearLayout)findViewById(R.id.autoLoginLinearLayout);
		autoLoginLinearLayout.setOnClickListener(new View.OnClickListener() {
    		// This listener reads autoLoginCheckBox, which is assigned only further down; that
    		// works because the listener runs on a later tap, never during onCreate.
    		public void onClick(View v) {
    			if(autoLoginCheckBox.isChecked())
    				autoLoginCheckBox.setChecked(false);
    			else
    				autoLoginCheckBox.setChecked(true);
    		}
    	});
		
		autoLoginCheckBox = (CheckBox)findViewById(R.id.autoLoginCheckBox);
		autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG, "isChecked : " + isChecked);
				// Each change is saved first and then LiveGeeService is sent "auto_login", so the
				// service can read the new value when it handles the command.
				BasicInfo.saveAutoLoginPreferences(getBaseContext(), isChecked);
				Intent intent = new Intent(SettingsActivity.this, LiveGeeService.class);
        		intent.putExtra("command", "auto_login");
        		startService(intent);
			}
		});
		
		// The checked-state listener is already attached here, so if the saved value differs from
		// the layout's initial state, this call fires it and re-saves the value and sends
		// "auto_login" once.
		if(BasicInfo.loadAutoLoginPreferences(this))
			autoLoginCheckBox.setChecked(true);
		else 
			autoLoginCheckBox.setChecked(false);
		
		//reset
		resetLinearLayout = (LinearLayout)findViewById(R.id.resetLinearLayout);
		resetLinearLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			reset();
    		}
    	});
		
		//set buddy click event
		setBuddyClickLinearLayout = (LinearLayout)findViewById(R.id.setBuddyClickLinearLayout);
		setBuddyClickLinearLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			setBuddyEvent(TYPE_BUDDY_ON_CLICK);
    		}
    	});
		
		//set buddy long click event
		setBuddyLongClickLinearLayout = (LinearLayout)findViewById(R.id.setBuddyLongClickLinearLayout);
		setBuddyLongClickLinearLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			setBuddyEvent(TYPE_BUDDY_ON_LONG_CLICK);
    		}
    	});
		
		//set contact click event
		setContactClickLinearLayout = (LinearLayout)findViewById(R.id.setContactClickLinearLayout);
		setContactClickLinearLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			setContactEvent(TYPE_CONTACT_ON_CLICK);
    		}
    	});
		
		//set contact long click event
		setContactLongClickLinearLayout = (LinearLayout)findViewById(R.id.setContactLongClickLinearLayout);
		setContactLongClickLinearLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			setContactEvent(TYPE_CONTACT_ON_LONG_CLICK);
    		}
    	});
	}
	
	@Override
    protected void onResume() {
		// DB Open
		mDatabase = BasicInfo.openLiveGeeDatabase(this, TAG);
		
		// Registration is repeated on every resume and paired with the unregister in onPause.
		registerReceiver();
		
		//On Activity
		Intent intent = new Intent(this, LiveGeeService.class);	        			
		// The same Intent is reused for a second command; putExtra replaces the "command" value,
		// so the service is started once with "on_activity" and once with "is_login".
		intent.putExtra("command", "on_activity");
		startService(intent);
		
		intent.putExtra("command", "is_login");
		startService(intent);
        
		//un read count
		unReadCount();
       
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
    	
		// Matches the registerReceiver call in onResume; no broadcasts reach this screen while it
		// is paused.
		unregisterReceiver(receiver);
		
        super.onPause();
    }
    
    /**
     * Removes every buddy row; does nothing when the database is not open.
     */
    private void deleteAllBuddy() {
		String SQL = "delete from " + LiveGeeDatabase.TABLE_BUDDY;

		if(mDatabase != null)
			mDatabase.execSQL(SQL);
	}
    
    private void deleteAllMessage() {
		String SQL = "delete from " + LiveGeeDatabase.TABLE_MESSAGE;

		if(mDatabase != null)
			mDatabase.execSQL(SQL);
	}
    
	/**
	 * Shows the total unread count on the badge when it is positive and hides the badge for zero
	 * or less, so a count of 3 shows "3".
	 */
	private void unReadCount() {
		int unReadChattingCount = BasicInfo.unReadChattingCount();
		
		if(unReadChattingCount > 0) {
    		unReadMsgCntText.setVisibility(View.VISIBLE);
    		unReadMsgCntText.setText(String.valueOf(unReadChattingCount));
    	}
    	else {
    		unReadMsgCntText.setVisibility(View.GONE);
    	}
	}
    
    private void reset() {
		// Asks for confirmation first; Cancel passes a null listener, so it only closes the
		// dialog.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.reset));
		builder.setMessage(getResources().getString(R.string.reset_friends_list_and_chat_history));
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Buddies are deleted, then messages, then the in-memory lists held by
				// LiveGeeActivity are cleared, so the buddy screen does not keep showing deleted
				// rows.
				deleteAllBuddy();
				deleteAllMessage();
				
				LiveGeeActivity.clearListItems();
				
				Toast.makeText(SettingsActivity.this, getResources().getString(R.string.complete_reset), Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
	}
    
    private void setBuddyEvent(final String type) {
    	// Four checkboxes, one per buddy action; each is loaded from its preference key and starts
    	// checked when no value is saved.
    	final boolean[] eventSelect = new boolean[4];
    	
    	for(int i=0; i<eventSelect.length; i++) {
    		eventSelect[i] = pref.getBoolean(type + i, true);
    	}
    	
    	builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_action));				
		// The dialog writes each toggle into the local array by its position, so the array length
		// has to cover every entry of R.array.buddyEvent.
		builder.setMultiChoiceItems(R.array.buddyEvent, eventSelect, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				eventSelect[which] = isChecked;
			}
		});
		// Choices are written only on OK; Cancel leaves the preferences unchanged, and the next
		// call re-reads them into a fresh array.
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				for(int i=0; i<eventSelect.length; i++) 
		    		edit.putBoolean(type + i, eventSelect[i]);
				
				// commit writes synchronously, so the new values are stored before the dialog
				// closes.
				edit.commit();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
    }
    
    /**
     * Same flow as setBuddyEvent but with two options read from R.array.contactEvent, stored as
     * type plus 0 or 1.
     */
    private void setContactEvent(final String type) {
    	final boolean[] eventSelect = new boolean[2];
    	
    	for(int i=0; i<eventSelect.length; i++) {
    		eventSelect[i] = pref.getBoolean(type + i, true);
    	}
    	
    	builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_action));				
		builder.setMultiChoiceItems(R.array.contactEvent, eventSelect, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				eventSelect[which] = isChecked;
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				for(int i=0; i<eventSelect.length; i++) 
		    		edit.putBoolean(type + i, eventSelect[i]);
				
				edit.commit();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
    }
    
	
    private void registerReceiver() {
    	// The four actions this screen reacts to; any other broadcast is never delivered to the
    	// receiver.
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("org.calrorio.livegee.CONNECTED");
		intentFilter.addAction("org.calrorio.livegee.NOT_CONNECTED");
		intentFilter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
		intentFilter.addAction("org.calrorio.livegee.REQUEST_MESSAGE");
		
		receiver = new SettingsBroadcastReceiver(this);
		
		registerReceiver(receiver, intentFilter);
    }
    
    /**
     * Inner class, so it updates this activity's views and can finish it directly.
     */
    class SettingsBroadcastReceiver extends BroadcastReceiver {
    	
        Context mContext;
        
        public SettingsBroadcastReceiver(Context context){
        	mContext = context;
        }
        
        @Override
		public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "onReceive() called.");

			String action = intent.getAction();
			Log.d(TAG, "action : " + action);
			
			// CONNECTED hides the indicator and NOT_CONNECTED shows it with the disconnected icon,
			// so the indicator appears only while the connection is down.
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
				// CLEAR_TOP removes activities above an existing LoginActivity, and this screen
				// finishes as well, so login failure leaves the user on the login screen.
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        		startActivity(intent1);

        		SettingsActivity.this.finish();
			}
			
			else if(intent.getAction().equals("org.calrorio.livegee.REQUEST_MESSAGE")) {
				// A new incoming message only updates the unread badge here; the screen has no
				// message list to reload.
				unReadCount();
	        }
        }
    }    
    

}
