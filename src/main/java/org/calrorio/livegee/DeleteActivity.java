/*
 * Lists every buddy from the local database with a checkbox and sends the list to LiveGeeService
 * as a "delete_buddy" command. Each DeleteListItem keeps its checked state as "true" or "false" in
 * slot 5, which the row views and the check-all and reset buttons write. onStart opens the
 * database and loads the list. onResume registers a receiver: a DELETE_BUDDY broadcast reloads the
 * list and a LOGIN_FAILURE broadcast opens the login screen. onPause closes the database and
 * unregisters that receiver.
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
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.calrorio.livegee.database.LiveGeeDatabase;

public class DeleteActivity extends Activity {
	public static final String TAG = "DeleteActivity";
	
	Button checkAllBtn;
	Button resetBtn;	
	Button deleteBtn;
	Button closeBtn;
	
	ListView deleteListView;
	DeleteListAdapter deleteListAdapter;	
	
	int buddyCount = 0;
	/**
	 * Backing list copied into the adapter by loadBuddyData. The whole list, checked and unchecked
	 * items alike, goes to the service.
	 */
	ArrayList <DeleteListItem> deleteListItems  = null;
	
	private LiveGeeDatabase mDatabase = null;
	DeleteBroadcastReceiver receiver = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete);
	
		deleteListItems = new ArrayList <DeleteListItem> ();				
		checkAllBtn = (Button) findViewById(R.id.checkAllBtn);
		checkAllBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// Check-all does nothing while the network check fails; reset has no such check.
				if (!BasicInfo.checkNetworkStatus(getBaseContext())) {
					return;
				}
				
				for (int i=0; i<deleteListItems.size(); i++) {
					deleteListItems.get(i).setData(5, String.valueOf(true));
				}
				// Redraws the rows so their checkboxes show the new slot values.
				deleteListAdapter.notifyDataSetChanged();				
			}
		});

		resetBtn = (Button) findViewById(R.id.resetBtn);
		resetBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				for (int i=0; i<deleteListItems.size(); i++) {
					deleteListItems.get(i).setData(5, String.valueOf(false));
				}
				deleteListAdapter.notifyDataSetChanged();
			}
		});
		
		deleteBtn = (Button) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {				
				Intent service = new Intent( getBaseContext(), LiveGeeService.class );
				service.putExtra("command", "delete_buddy");
				// ArrayList and DeleteListItem are both Serializable, so the list travels as a
				// single extra.
				service.putExtra("deleteListItems", deleteListItems);				
				getBaseContext().startService(service);
			}
		});					
		
		closeBtn = (Button) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), LiveGeeActivity.class);	  
				// CLEAR_TOP returns to an existing LiveGeeActivity in the task and removes the
				// activities above it instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);		
				
				finish();
			}
		});					
		
		deleteListView = (ListView) findViewById(R.id.deleteListView); 
		deleteListAdapter = new DeleteListAdapter(this);
		deleteListView.setAdapter(deleteListAdapter);				
	}
	
	/**
	 * The database is opened here as well because onStart runs before onResume and loadBuddyData
	 * needs it.
	 */
	protected void onStart() {
		// check network status
		BasicInfo.checkNetworkStatus(this);		
		
		// open database
		mDatabase = BasicInfo.openLiveGeeDatabase(this, TAG);	
		
		// load buddy data
		this.loadBuddyData();
		
		super.onStart();
	}
	
	protected void onResume() {
		//Open database
			mDatabase = BasicInfo.openLiveGeeDatabase(this, TAG);



		// register receiver
		registerReceiver();
		
		// notify to LiveGeeService 
		Intent service = new Intent(this, LiveGeeService.class);
		service.putExtra("command", "on_activity");
		startService(service);			
		
		super.onResume();
	}

	protected void onPause() {
		//Close database
		mDatabase = BasicInfo.closeLiveGeeDatabase();

		// notify to LiveGeeService
		Intent service = new Intent(this, LiveGeeService.class);
		service.putExtra("command", "off_activity");				
		startService(service);		
		
		// unregister receiver
		unregisterReceiver(receiver);

		
		super.onPause();
	}
	
	/**
	 * Reads all buddies sorted by name and adds each one unchecked. A phone number starting with
	 * the saved country number is rewritten to local form, so "447123456789" with "44" gives
	 * "07123456789". When the database is null nothing is read and the shown list stays as it was.
	 */
	private void loadBuddyData() {		
		// declare variables.
		String SQL = "select _id, BUDDY_GROUP, JID, NAME, PHONE, EMAIL, URL, BUDDY_YN from " + LiveGeeDatabase.TABLE_BUDDY + " order by NAME ASC";	
		Cursor outCursor = null;
		buddyCount = 0;

		// open database
  	if(mDatabase != null) {		  			
    	try {    
    		outCursor = mDatabase.rawQuery(SQL);
    		buddyCount = outCursor.getCount();
     	
      	Log.d(TAG, "buddy count : " + buddyCount + "\n");
      	deleteListItems.clear();
      	
      	if(buddyCount > 0) {
      		for (int i=0; i < buddyCount; i++) {
      			// The cursor starts before the first row, so the first call lands on row 0.
      			outCursor.moveToNext();
      			String JID = outCursor.getString(2);
      			String NAME = outCursor.getString(3);
      			String PHONE = outCursor.getString(4);
      			String EMAIL = outCursor.getString(5);
      			String BUDDY_YN = outCursor.getString(7);      	    		 

      	    	// change phone number to current style				 
      	    	String countryNumber = BasicInfo.loadCountryNumberPreferences(getBaseContext());
      	    	if( countryNumber != null && !countryNumber.equals("") ) {
      	    		// change phone number to current style				 
      	    		if( PHONE != null && PHONE.startsWith(countryNumber) ) {
      	    			PHONE = "0" + PHONE.substring(countryNumber.length(), PHONE.length());
      	    		}
      			} 
      	    	
      	    	// Slot order is JID, name, phone, email, buddy flag, checked state; _id, group and
      	    	// URL are dropped.
      	    	deleteListItems.add(new DeleteListItem(JID, NAME, PHONE, EMAIL, BUDDY_YN, String.valueOf(false)));
      		}
      	}  
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		if (outCursor != null) outCursor.close();
    	}

      // update list
      deleteListAdapter.clear();
      deleteListAdapter.addAll(deleteListItems);
      deleteListAdapter.notifyDataSetChanged();
    }
	}
	
	private void registerReceiver() {
		// register receiver
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
		intentFilter.addAction("org.calrorio.livegee.DELETE_BUDDY");
		receiver = new DeleteBroadcastReceiver(this);
		registerReceiver(receiver , intentFilter);	
	}
	
	class DeleteBroadcastReceiver extends BroadcastReceiver {
		Context mContext = null;
		
		public DeleteBroadcastReceiver(Context context) {
			mContext = context;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() called.");
			
			// define variable
			String action = intent.getAction();
			Log.d(TAG, "action : " + action);

			if (action.equals("org.calrorio.livegee.LOGIN_FAILURE")) {	// login failure
				Intent loginIntent = new Intent(context, LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Opens the login screen, then closes this one.
				startActivity(loginIntent);
				finish();
			}
			else if (intent.getAction().equals("org.calrorio.livegee.DELETE_BUDDY")) {	// refresh
				loadBuddyData();
			}
	
		}
	}	
	
}
