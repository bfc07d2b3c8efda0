/*
 * Shows a login screen that turns a typed local phone number and a country calling code into a
 * full username, then asks LiveGeeService to log in by sending it an Intent with a "command"
 * extra. The calling code comes from the spinner, which is filled from the country database, or
 * from the SIM's ISO country looked up in that same database. The chosen code is saved to the
 * "livegee" preferences so that a later resume can strip it back off a stored username. onResume
 * opens the database and registers a receiver, and onPause closes and unregisters them, so the
 * lookup helpers run between those two calls. Broadcasts update the disconnected icon, show login
 * errors, or replace this screen with LiveGeeActivity on success.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.calrorio.livegee.database.CountryCodeDatabase;

public class LoginActivity extends Activity {

	/**
	 * Used as the log tag and also passed when opening the country database.
	 */
	public final String TAG = "LoginActivity";
	EditText phoneNumberEdit;
	EditText passwordEdit;
	Button createBtn;
	Button aboutBtn;
	ImageButton loginImageBtn;
	CheckBox autologinCheck;
	ImageView isConnectedImage;
	Spinner contryNumberSpinner;
	/**
	 * Display strings of the form "English name (+number)", rebuilt by initializeSpinner and
	 * parsed back into digits by the login click handler.
	 */
	private ArrayList<String> contryNumberArray = new ArrayList<String>();
	private ArrayAdapter<String> contryNumberAdapter;
	/**
	 * Set again on every resume and set to whatever closeCountryCodeDatabase returns on pause; the
	 * helpers treat null as "no lookup possible" and return empty results.
	 */
	private CountryCodeDatabase mDatabase = null;
	/**
	 * A new instance is created on each resume and unregistered on pause, which keeps register and
	 * unregister calls paired.
	 */
	LoginBroadcastReceiver receiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mDatabase = BasicInfo.openCountryCodeDatabase(this, TAG);

		isConnectedImage = (ImageView) findViewById(R.id.isConnectedImage);
		// Stays hidden until a NOT_CONNECTED broadcast arrives.
		isConnectedImage.setVisibility(View.INVISIBLE);

		phoneNumberEdit = (EditText) findViewById(R.id.phoneNumberEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		createBtn = (Button) findViewById(R.id.createBtn);
		createBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
				startActivity(intent);
			}
		});
		aboutBtn = (Button) findViewById(R.id.aboutBtn);
		aboutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, DialogActivity.class);
				// DialogActivity receives its text through the "title" and "content" extras.
				intent.putExtra("title", getResources().getString(R.string.about_liveGee));
				intent.putExtra("content", getResources().getString(R.string.about_content));
				startActivity(intent);
			}
		});
		loginImageBtn = (ImageButton) findViewById(R.id.loginImageBtn);
		loginImageBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phoneNumber = phoneNumberEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				
				// Blank or whitespace-only input shows a hint toast and stops here, before the
				// network check.
				if(phoneNumber == null || phoneNumber.trim().length() == 0){
					Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_your_phone_number), Toast.LENGTH_SHORT).show();
				}else if(password == null || password.trim().length() == 0){
					Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_your_password), Toast.LENGTH_SHORT).show();
				}else{
					//----------------------------------------------------------------
					// check network status first.
					//----------------------------------------------------------------
					if(BasicInfo.checkNetworkStatus(getBaseContext())){
						String countryNumber;
						
						// onResume shows the spinner only when no stored or SIM number could be
						// prefilled, so its visibility decides where the code comes from.
						if(contryNumberSpinner.getVisibility() == View.VISIBLE){
							countryNumber = (String) contryNumberSpinner.getSelectedItem();
							// Keeps the text between "+" and the last ")", so an entry such as
							// "Korea (+82)" gives "82".
							countryNumber = countryNumber.substring(countryNumber.indexOf("+")+1, countryNumber.lastIndexOf(")"));
						}else{
							// A hidden spinner means the number was prefilled, so the code is
							// looked up from the SIM country instead.
							countryNumber = getCountryNumber();
						}
						
						// Without a country code the login is silently skipped, and nothing is
						// saved or sent.
						if(countryNumber == null || countryNumber.equals("")){
							
						}else{
							// Saved before sending, so that initializePhoneNumber can later strip
							// this many leading digits from a stored username.
							saveCountryNumberPreferences(countryNumber);
							
							// replace the leading trunk digit "0", if any, with the country number
							phoneNumber = countryNumber.trim() + (phoneNumber.startsWith("0") ? phoneNumber.substring(1, phoneNumber.length()) : phoneNumber);
							// For example, "01012345678" or "1012345678" with "82" becomes
							// "821012345678", which is sent as the username.
							Log.d(TAG, "phoneNumber : " + phoneNumber);
							
							// The service gets the full number as "username" and the password as
							// typed; the receiver registered in onResume listens for the
							// LOGIN_SUCCESS and LOGIN_FAILURE actions.
							Intent intent = new Intent(getBaseContext(), LiveGeeService.class);
							intent.putExtra("command", "login");
							intent.putExtra("username", phoneNumber);
							intent.putExtra("password", password);
							getBaseContext().startService(intent);
						}
					}
				}
			}
		});
		autologinCheck = (CheckBox) findViewById(R.id.autologinCheck);
		autologinCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every change is saved at once, including the setChecked calls below, which fire
				// this listener because it is attached first.
				if(isChecked)
					BasicInfo.saveAutoLoginPreferences(getBaseContext(), true);
				else
					BasicInfo.saveAutoLoginPreferences(getBaseContext(), false);
			}
		});
		// With a stored username the saved auto-login choice is restored; with none, auto-login
		// defaults to on, and the listener saves true.
		if(!BasicInfo.loadUsernamePreferences(this).equals("")){
			if(BasicInfo.loadAutoLoginPreferences(this)){
				autologinCheck.setChecked(true);
			}else{
				autologinCheck.setChecked(false);
			}
		}else{
			autologinCheck.setChecked(true);
		}

		// Assigned after the listeners above, which only read it when clicked, after onResume has
		// run.
		contryNumberSpinner = (Spinner) findViewById(R.id.countryNumberSpinner);
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification posted under NOTIFY_LOGIN now that the login screen is open.
		nm.cancel(BasicInfo.NOTIFY_LOGIN);
	}

	@Override
	protected void onResume() {
		// Reopened here because onPause closes it.
		mDatabase = BasicInfo.openCountryCodeDatabase(this, TAG);
		
		// The spinner is refilled only if it is visible at this point; its visibility is then set
		// again below from the prefilled number.
		if(contryNumberSpinner.getVisibility() == View.VISIBLE){
			initializeSpinner();
		}
		
		String phoneNumber = initializePhoneNumber();
		// No stored username and no usable SIM number leaves the field empty and shows the spinner
		// so the user picks a country.
		if(phoneNumber == null || phoneNumber.equals("")){
			phoneNumberEdit.setText("");
			contryNumberSpinner.setVisibility(View.VISIBLE);
		}else{
			phoneNumberEdit.setText(phoneNumber);
			contryNumberSpinner.setVisibility(View.GONE);
		}
		BasicInfo.checkNetworkStatus(this);
		// Registered before the commands below are sent, so any broadcast they lead to after this
		// point is caught.
		registerReceiver();
		// One Intent is sent twice with its command replaced in between, first "on_activity" and
		// then "is_login".
		Intent intent = new Intent(this, LiveGeeService.class);
		intent.putExtra("command", "on_activity");
		startService(intent);
		intent.putExtra("command", "is_login");
		startService(intent);
		super.onResume();
	};
	
	@Override
	protected void onPause() {
		// Mirrors onResume in reverse: it closes the database, sends "off_activity" and
		// unregisters the receiver created there.
		mDatabase = BasicInfo.closeCountryCodeDatabase();
		Intent intent = new Intent(this, LiveGeeService.class);
		intent.putExtra("command", "off_activity");
		startService(intent);
		unregisterReceiver(receiver);
		super.onPause();
	};
	
	/**
	 * Fills the spinner from every COUNTRYTABLE row and preselects the row whose number matches
	 * the saved country number. The list is cleared first so that repeated resumes do not
	 * duplicate entries; with a null database it stays empty and the adapter is left as it was.
	 */
	private void initializeSpinner(){
		contryNumberArray.clear();
		
		if(mDatabase == null) return ;
		
		try{
			String SQL = "SELECT COUNTRYSTRENG, COUNTRYNUMBER FROM COUNTRYTABLE";
			
			Cursor c = mDatabase.rawQuery(SQL);
			
			int SELECT_INDEX = 0;
			int i = 0;
			
			String countryNumber2 = BasicInfo.loadCountryNumberPreferences(getBaseContext());
			
			try{
				String countryNumber, countryStrEng;
				if (c.moveToFirst()) {
					do {
						countryNumber = c.getString(c.getColumnIndex("COUNTRYNUMBER"));
						countryStrEng = c.getString(c.getColumnIndex("COUNTRYSTRENG"));
						
						// When several rows share the saved number, the last of them is selected.
						if(countryNumber.trim().equals(countryNumber2.trim()))
							SELECT_INDEX = i;
						
						contryNumberArray.add(countryStrEng + " (+" +countryNumber + ")");
						i++;
						
					} while (c.moveToNext());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Closed after the inner catch, so a failure while reading rows still closes the
			// cursor.
			if (c != null) c.close();
			
			contryNumberAdapter = new ArrayAdapter<String>(
					this, 
					android.R.layout.simple_spinner_item,
					contryNumberArray);
			contryNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			contryNumberSpinner.setAdapter(contryNumberAdapter);
			// Stays at index 0, the first row, when nothing matched.
			contryNumberSpinner.setSelection(SELECT_INDEX);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the number to prefill in local form: a stored "821012345678" with saved country "82"
	 * becomes "01012345678". A stored username without a saved country is returned unchanged, and
	 * with no stored username the SIM line number is used.
	 */
	private String initializePhoneNumber(){
		String phoneNumber;
		
		phoneNumber = BasicInfo.loadUsernamePreferences(this);
		
		if(phoneNumber == null || phoneNumber.equals("")){
			phoneNumber = getPhoneNumber();
		}else{
			String countryNumber = BasicInfo.loadCountryNumberPreferences(getBaseContext());
			if(countryNumber == null || countryNumber.equals("")){
				
			}else{
				phoneNumber = "0" + phoneNumber.substring(countryNumber.length(), phoneNumber.length());
			}
		}
		return phoneNumber;
	}
	
	/**
	 * Turns the SIM line number into local form: "+821012345678" with SIM country "82" becomes
	 * "01012345678". It returns "" when the number is null, when no country code is found, or when
	 * the prefix does not match; a number without "+" is returned as it is.
	 */
	private String getPhoneNumber(){
		String phoneNumber;
		
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String phoneNumber_e164 = telManager.getLine1Number();
		
		phoneNumber = phoneNumber_e164;
		
		
		if(phoneNumber_e164 == null){
			phoneNumber = "";
		}else{
			if(phoneNumber_e164.startsWith("+")){
				phoneNumber = phoneNumber_e164.substring(1, phoneNumber_e164.length());
				
				Log.d(TAG, " phoneNumber : " + phoneNumber);
				String countryNumber = getCountryNumber();
				Log.d(TAG, " countryNumber : " + countryNumber);
				if(countryNumber == null || countryNumber.equals("")){
					phoneNumber = "";
				}else{
					if(phoneNumber.startsWith(countryNumber)){
						phoneNumber = "0" + phoneNumber.substring(countryNumber.length(), phoneNumber.length());
					}else{
						phoneNumber = "";
					}
				}
			}
		}
		
		return phoneNumber;
	}
	
	/**
	 * Maps the SIM's ISO country to a calling number, matching a two-letter code against
	 * COUNTRYCODE_TWO and any other length against COUNTRYCODE_THREE. With several matching rows
	 * the last one wins; with none, a null database or a thrown exception, it returns "" or the
	 * value read before the failure.
	 */
	private String getCountryNumber(){
		String Countrynumber = "";
		String countryCode;
		CountryCodeDatabase database = mDatabase;
		
		if(database == null) return Countrynumber;
		
		try{
			TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			countryCode = telManager.getSimCountryIso();
			
			// quotes are doubled so the ISO code cannot break out of the SQL literal
			String SQL;
			if(countryCode.length() == 2){
				SQL = "SELECT COUNTRYNUMBER FROM COUNTRYTABLE WHERE COUNTRYCODE_TWO = " +
					"'"+countryCode.toUpperCase().replace("'", "''")+"'";
			}else{
				SQL = "SELECT COUNTRYNUMBER FROM COUNTRYTABLE WHERE COUNTRYCODE_THREE = " +
				"'"+countryCode.toUpperCase().replace("'", "''")+"'";
			}
			
			Cursor c = mDatabase.rawQuery(SQL);
			
			try{
				if (c.moveToFirst()) {
					do {
						Countrynumber = c.getString(c.getColumnIndex("COUNTRYNUMBER"));
					} while (c.moveToNext());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			if (c != null) c.close();
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return Countrynumber;
	}
	
	private void saveCountryNumberPreferences(String countryNumber){
		// commit() writes synchronously before returning.
		SharedPreferences settings = getSharedPreferences("livegee", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Overwrites the value from the previous login.
		editor.putString("countryNumber", countryNumber);
		editor.commit();
	}
	
	private void registerReceiver() {
		IntentFilter mIntentFilter;
		mIntentFilter = new IntentFilter();
		// The four actions match the branches in LoginBroadcastReceiver.onReceive.
		mIntentFilter.addAction("org.calrorio.livegee.CONNECTED");
		mIntentFilter.addAction("org.calrorio.livegee.NOT_CONNECTED");
		mIntentFilter.addAction("org.calrorio.livegee.LOGIN_SUCCESS");
		mIntentFilter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
		receiver = new LoginBroadcastReceiver(this);
		registerReceiver(receiver, mIntentFilter);
	}
	
	/**
	 * Changes this activity's views and finishes it, so it is only meant to run while registered
	 * between onResume and onPause.
	 */
	class LoginBroadcastReceiver extends BroadcastReceiver {
		Context mContext;
		public LoginBroadcastReceiver(Context context) {
			mContext = context;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() called.");
			String action = intent.getAction();
			Log.d(TAG, "action : " + action);
			
			if (action.equals("org.calrorio.livegee.CONNECTED")) {
				isConnectedImage.setVisibility(View.INVISIBLE);
			} else if (intent.getAction().equals("org.calrorio.livegee.NOT_CONNECTED")) {
				isConnectedImage.setVisibility(View.VISIBLE);
				isConnectedImage.setImageResource(R.drawable.icon_disconnected);
			} else if (action.equals("org.calrorio.livegee.LOGIN_SUCCESS")) {
				Intent activity = new Intent(LoginActivity.this, LiveGeeActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing LiveGeeActivity forward instead of
				// stacking a new one; finishing afterwards removes the login screen from the back
				// stack.
				activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(activity);
				LoginActivity.this.finish();
			}else if(action.equals("org.calrorio.livegee.LOGIN_FAILURE")){
				String errorMessage = intent.getStringExtra("errorMessage");
				
				// A missing or empty error message shows no toast.
				if(errorMessage == null || errorMessage.equals("")){
					
				}else{
					Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
