/*
 * Lets the user search for other users by keyword. The search button sends a user_search command
 * to LiveGeeService and shows a progress dialog, and the results come back as broadcasts. A
 * receiver registered in onResume and unregistered in onPause handles them: it fills
 * SearchListAdapter from the USER_SEARCH list, drops a row once ENTRIES_ADDED reports its JID, and
 * returns to LoginActivity on LOGIN_FAILURE. onResume and onPause also send on_activity and
 * off_activity commands to the service.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class SearchActivity extends Activity {
	public static final String TAG = "SearchActivity";
	
	EditText keywordEdit;
	ImageButton searchImageBtn;
	ListView searchListView;
	
	SearchListAdapter searchListAdapter;
	/**
	 * Each onResume creates a new receiver, and the matching onPause unregisters it, so broadcasts
	 * are handled only while this screen is in front.
	 */
	SearchBroadcastReceiver receiver = null;
	
	/**
	 * Stays null until the first search, and is cancelled when results arrive.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.search);
	    
	    keywordEdit = (EditText)findViewById(R.id.keywordEdit);
	    
	    searchImageBtn = (ImageButton)findViewById(R.id.searchImageBtn);
	    searchImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BasicInfo.hiddenKeyboard(getBaseContext(), keywordEdit);
				
				// search user
				String keyword = keywordEdit.getText().toString();
				
				// A blank or whitespace-only keyword does nothing, and so does a failed network
				// check. Otherwise the untrimmed keyword is sent.
				if(keyword.toString() != null && keyword.toString().trim().length() > 0) {
					if(BasicInfo.checkNetworkStatus(getBaseContext())) {
						// The last two arguments make the dialog indeterminate and cancelable by
						// the user.
						progressDialog = ProgressDialog.show(SearchActivity.this, null, getResources().getString(R.string.searching_please_wait), true, true);
						
						Intent service = new Intent(getBaseContext(), LiveGeeService.class);
						service.putExtra("command", "user_search");
						service.putExtra("keyword", keyword);
			  	      	getBaseContext().startService(service);
					}
				}
			}
	    });
	    
	    searchListView = (ListView)findViewById(R.id.searchListView);
	    
	    searchListAdapter = new SearchListAdapter(SearchActivity.this);
	    searchListView.setAdapter(searchListAdapter);
	    // Clicking a row does nothing here.
	    searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
			}
		});
	}

    @Override
    protected void onResume() {
        // The result of the network check is not used here.
        BasicInfo.checkNetworkStatus(this);
        registerReceiver();
        
        Intent service = new Intent(this, LiveGeeService.class);
		service.putExtra("command", "on_activity");
      	startService(service);
        
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Intent service = new Intent(this, LiveGeeService.class);
		service.putExtra("command", "off_activity");
		startService(service);
        
    	// This must run after registerReceiver in onResume, since it unregisters the receiver
    	// created there.
    	unregisterReceiver(receiver);
        super.onPause();
    }
    
    /**
     * Removes from the results any row whose item data 0 (its JID) equals the JID that was just
     * added as an entry.
     */
    private void createEntry(String JID) {
    	for(int i=0; i<searchListAdapter.getCount(); i++) {
    		BuddyListItem aItem = (BuddyListItem) searchListAdapter.getItem(i);
    		if (aItem.getData(0).equals(JID)) {
    			searchListAdapter.removeItem(aItem);
    		}
    	}
		
		// Redraws the list once, after all removals.
		searchListAdapter.notifyDataSetChanged();
    }
    
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
		filter.addAction("org.calrorio.livegee.ENTRIES_ADDED");
		filter.addAction("org.calrorio.livegee.USER_SEARCH");
		filter.addAction("org.calrorio.livegee.CREATE_ENTRY_FAILURE");
		filter.addAction("org.calrorio.livegee.LISTVIEW_REFRESH");

    	receiver = new SearchBroadcastReceiver(this);
    	registerReceiver(receiver, filter);
    }
    
    /**
     * As an inner class, the receiver calls the activity's finish, startActivity and adapter
     * directly.
     */
    class SearchBroadcastReceiver extends BroadcastReceiver {
		Context mContext;

		public SearchBroadcastReceiver(Context ctx) {
			mContext = ctx;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() called.");
			String action = intent.getAction();
			Log.d(TAG, "action : " + action);
			
			if(action.equals("org.calrorio.livegee.LOGIN_FAILURE")) {
				// close application connect LoginActivity
				Intent loginIntent = new Intent(context, LoginActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and clears the
				// activities above it; finish then closes this screen.
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(loginIntent);
				finish();
			} else if(intent.getAction().equals("org.calrorio.livegee.USER_SEARCH")) {			
				// A missing extra gives null, which leaves both the list and the dialog unchanged.
				ArrayList<BuddyListItem> listItems = (ArrayList<BuddyListItem>) intent.getSerializableExtra("user_search");
				if(listItems != null) {
					Log.d(TAG, "search count : "+listItems.size());
					
					// Clearing first makes each result list replace the previous one rather than
					// add to it.
					searchListAdapter.clear();
					for(int i=0; i<listItems.size(); i++) {
						BuddyListItem aItem = listItems.get(i);
						searchListAdapter.addItem(aItem);
					}						
					searchListAdapter.notifyDataSetChanged();
					// a screen made anew while searching (turned) never showed the dialog
					if (progressDialog != null)
						progressDialog.cancel();
				}
			} else if(intent.getAction().equals("org.calrorio.livegee.ENTRIES_ADDED")) {
				String JID = intent.getStringExtra("JID");
				createEntry(JID);
			} else if(intent.getAction().equals("org.calrorio.livegee.CREATE_ENTRY_FAILURE")) {
				// On failure only a toast and a log line appear; the results list is left
				// unchanged.
				Toast.makeText(mContext, "Intent for create Enrtry", Toast.LENGTH_SHORT).show();
				String JID = intent.getStringExtra("create_entry");
				if(JID != null)
					Log.d(TAG, "Failure to create : "+JID);
			} else if(intent.getAction().equals("org.calrorio.livegee.LISTVIEW_REFRESH")) {
				// Only redraws the list; no data changes here.
				searchListAdapter.notifyDataSetChanged();
			}
		}
	}
}
