/*
 * Collects the sign-up form, validates it, prefixes the phone number with a country number and
 * asks LiveGeeService to create the account with a "create_account" command. onResume fills the
 * phone field from the SIM line number when it maps to a local form. Otherwise it clears the field
 * and shows a country spinner filled from the country-code database. onPause closes that database
 * and unregisters the receiver that onResume registers. The service's answer arrives as a
 * broadcast: success finishes the activity, while failure or no connection shows a toast.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.calrorio.livegee.database.CountryCodeDatabase;

public class CreateAccountActivity extends Activity {
	public final String TAG = "CreateAccountActivity";
	
	EditText nameEdit;
	EditText emailEdit;
	EditText phoneNumberEdit;
	EditText passwordEdit;
	EditText confirmPasswordEdit;	
	ImageButton createImageBtn;
	
	Spinner contryNumberSpinner;	
	private ArrayList<String> contryNumberArray = new ArrayList<String> ();
	private ArrayAdapter<String> contryNumberAdapter;
		
	/**
	 * Opened in onCreate and onResume, then replaced with what closeCountryCodeDatabase returns in
	 * onPause. The spinner fill and the country lookup skip their queries while it is null.
	 */
	private CountryCodeDatabase mDatabase = null;
	/**
	 * Created anew by each registerReceiver call in onResume and unregistered in onPause, so the
	 * two calls must stay paired.
	 */
	CreateAccountBroadcastReceiver receiver = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);		
		mDatabase = BasicInfo.openCountryCodeDatabase(this, TAG);
		
		// initialization
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		phoneNumberEdit = (EditText) findViewById(R.id.phoneNumberEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirmPasswordEdit);		
		createImageBtn = (ImageButton) findViewById(R.id.createImageBtn);
		createImageBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View view) {
				String name = nameEdit.getText().toString();
				String email = emailEdit.getText().toString();
				String phoneNumber = phoneNumberEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				String confirmPassword = confirmPasswordEdit.getText().toString();
				
				// Checks run in this order and only the first failing one shows a toast. A field
				// holding only spaces counts as empty, and email is the one optional field.
				if( name == null || name.trim().length() == 0 )
					Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_your_name), Toast.LENGTH_SHORT).show();
				else if( phoneNumber == null || phoneNumber.trim().length() == 0 )
					Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_your_phone_number), Toast.LENGTH_SHORT).show();
				else if( password == null || password.trim().length() == 0 )
					Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_your_password), Toast.LENGTH_SHORT).show();
				else if( confirmPassword == null || confirmPassword.trim().length() == 0 )
					Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_verify_of_password), Toast.LENGTH_SHORT).show();
				else if( !password.equals(confirmPassword) ) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.invalid_password_please_confirm_your_password), Toast.LENGTH_SHORT).show();
				}
				else {
					if( email == null || email.trim().length() == 0 )
						email = "";
					
				   // add contry number
					String countryNumber = "";
					// The spinner is visible only when the SIM gave no usable number. Its entry
					// text, built as "name (+number)" by initializeSpinner, is cut between the "+"
					// and the last ")", so "... (+44)" gives "44".
					if (contryNumberSpinner.getVisibility() == View.VISIBLE) {		
						countryNumber = (String) contryNumberSpinner.getSelectedItem();
						countryNumber = countryNumber.substring(countryNumber.indexOf("+")+1, countryNumber.lastIndexOf(")"));
					}
					else {
						// Otherwise the number comes from the SIM country lookup, which returns ""
						// when nothing matches.
						countryNumber = getCountryNumber();
					}
				   // With no country number the request is not sent and no message is shown.
				   if( countryNumber != null && !countryNumber.equals("") ) {
				      // Drops the leading "0" of the local form, if any, and prefixes the country
				      // number. For example, "44" and "07123456789" or "7123456789" give
				      // "447123456789", with no "+".
				      phoneNumber = countryNumber.trim() + (phoneNumber.startsWith("0") ? phoneNumber.substring(1, phoneNumber.length()) : phoneNumber);
	
				      // Shows the full number that is about to be sent.
				      Toast.makeText(getBaseContext(), phoneNumber, Toast.LENGTH_LONG).show();
					   			
					   // start LiveGee service to create account.
						Intent service = new Intent( getBaseContext(), LiveGeeService.class );
						service.putExtra("command", "create_account");
						service.putExtra("name", name);
						service.putExtra("email", email);
						service.putExtra("phoneNumber", phoneNumber);
						service.putExtra("password", password);
						
						getBaseContext().startService(service);	
					}
					
				}
			}
		});		
		
		// initialize phone number
		contryNumberSpinner = (Spinner) findViewById(R.id.countryNumberSpinner);	
	}

	protected void onResume() {
		mDatabase = BasicInfo.openCountryCodeDatabase(this, TAG);
		
		// initialize country number spinner
		if (contryNumberSpinner.getVisibility() == View.VISIBLE) 
			initializeSpinner();

		// get local phone number
		String phoneNumber = getPhoneNumber();
		// A usable SIM number fills the field and hides the spinner, so the click handler then
		// takes the country number from the SIM. Otherwise the user must pick it.
		if(phoneNumber != null && !phoneNumber.equals("")) {
			phoneNumberEdit.setText(phoneNumber);
			contryNumberSpinner.setVisibility(View.GONE);
		}
		else {
			phoneNumberEdit.setText("");
			contryNumberSpinner.setVisibility(View.VISIBLE);
		}
	
		// register receiver
		registerReceiver();
		
		// notify to LiveGeeService 
		Intent service = new Intent(this, LiveGeeService.class);
		// Tells the service an activity is in front; onPause sends the matching "off_activity".
		service.putExtra("command", "on_activity");
		startService(service);
		
		super.onResume();
	}

	protected void onPause() {
		
			mDatabase = BasicInfo.closeCountryCodeDatabase();

		
			// notify to LiveGeeService
			Intent service = new Intent(this, LiveGeeService.class);
			service.putExtra("command", "off_activity");
			startService(service);

			unregisterReceiver(receiver);
				

		super.onPause();
	}

	/**
	 * Rebuilds the spinner entries as "name (+number)" from every COUNTRYTABLE row. It selects the
	 * row whose number matches the saved preference, or the first row if none matches. A read
	 * error is printed, and the adapter still gets the rows collected before it.
	 */
	private void initializeSpinner() {
		// initialize array
		contryNumberArray.clear();

		// declare variable
		String SQL;
		Cursor outCursor;

		// initialize controls   	
		int spinerPosition = 0;
   	if(mDatabase != null) {	
			try {	   	
	    	SQL = "SELECT COUNTRYSTRENG, COUNTRYNUMBER FROM COUNTRYTABLE";
	    	outCursor = mDatabase.rawQuery(SQL);

	    	// find the position of the saved country number
	    	String countryNumber = "";
	    	String countryStrEng = "";
    		String preGetCountryNumber = BasicInfo.loadCountryNumberPreferences(getBaseContext());
    		
		   	try { 
		   		if (outCursor.moveToFirst()) {		  	 
		   	   	int index=0;
		      	do {
		      		countryNumber = outCursor.getString(outCursor.getColumnIndex("COUNTRYNUMBER"));
		      		countryStrEng = outCursor.getString(outCursor.getColumnIndex("COUNTRYSTRENG"));		  	

		      		// If several rows share the saved number, the last one wins.
		      		if (countryNumber.trim().equals(preGetCountryNumber.trim()))
		      			spinerPosition = index;
		      		
		      		contryNumberArray.add(countryStrEng + " (+" + countryNumber +")");
		      		index++;
		      	} while (outCursor.moveToNext());
		     	}
		   	}
		      catch (Exception ex) {
		      	ex.printStackTrace();
		      }
		      // Placed after the inner catch, so the cursor is closed even when reading a row
		      // fails.
		      if (outCursor != null) outCursor.close();
	    	
	    	// set adapter
	    	contryNumberAdapter  = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, contryNumberArray);
	    	contryNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	contryNumberSpinner.setAdapter(contryNumberAdapter);
	    	contryNumberSpinner.setSelection(spinerPosition);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}       	
   	}
	}
	
	/**
	 * Returns the SIM line number in local form, or "" when it can't be mapped. A number starting
	 * with "+" must begin with the SIM's country number, which is replaced by "0": "+447123456789"
	 * with "44" gives "07123456789". If it doesn't, or there is no country number, the result is
	 * "". A number without "+" is returned unchanged.
	 */
	private String getPhoneNumber() {
		// define variable
		String phoneNumber;
		
		// get telephony manager
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// get local phone number
		phoneNumber = telephonyManager.getLine1Number();
		
		if( phoneNumber == null )
			phoneNumber = "";
		else if( phoneNumber.startsWith("+") ) {
			phoneNumber = phoneNumber.substring(1, phoneNumber.length());
			Log.d(TAG, " phoneNumber : " + phoneNumber);
		
			String countryNumber = getCountryNumber();	
			Log.d(TAG, " countryNumber : " + countryNumber);
			if( countryNumber != null && !countryNumber.equals("") ) {
				// change phone number to current style
				if( phoneNumber.startsWith(countryNumber) ) {
		      phoneNumber = "0" + phoneNumber.substring(countryNumber.length(), phoneNumber.length());
				}
				else {
					phoneNumber = "";			
				}
			}
			else 
				phoneNumber = "";						
		}

		return phoneNumber;
	}
	
	/**
	 * Looks up the country number for the SIM country ISO code. It matches the two-letter column
	 * for a two-letter code and the three-letter column otherwise. It returns "" when the database
	 * is null, no row matches or an exception occurs, and keeps the last value read when several
	 * rows match.
	 */
	private String getCountryNumber() {
		String SQL, Countrynumber = "";
  	Cursor outCursor;
  	
  	if(mDatabase != null) {
  		try { 
        // get telephony manager
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getSimCountryIso();
        
        // make select statement
        if( countryCode.length() == 2 )
            SQL = "SELECT COUNTRYNUMBER FROM COUNTRYTABLE WHERE COUNTRYCODE_TWO = '" + countryCode.toUpperCase() + "'";
        else
            SQL = "SELECT COUNTRYNUMBER FROM COUNTRYTABLE WHERE COUNTRYCODE_THREE = '" + countryCode.toUpperCase() + "'";
        
        // get country number
        outCursor = mDatabase.rawQuery(SQL);
           	
    		try { 
         	 if( outCursor.moveToFirst() ) {
       	      do {
       	      	 Countrynumber = outCursor.getString(outCursor.getColumnIndex("COUNTRYNUMBER"));      	 	 
        	   } while (outCursor.moveToNext());
         	 }
      }
      catch (Exception ex) {
      	ex.printStackTrace();
      }         
      if (outCursor != null) outCursor.close();
  		}
  		catch (Exception ex) {
  			ex.printStackTrace();
  		}
  	}
  	 
		return Countrynumber;
	}
	
	/**
	 * Listens for the connection and account-creation results that come back as broadcasts.
	 */
	private void registerReceiver() {
		// register receiver
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction("org.calrorio.livegee.CONNECTED");
		intentFilter.addAction("org.calrorio.livegee.NOT_CONNECTED"); // not connected.
		intentFilter.addAction("org.calrorio.livegee.CREATE_ACCOUNT_SUCCESS");
		intentFilter.addAction("org.calrorio.livegee.CREATE_ACCOUNT_FAILURE");
		receiver = new CreateAccountBroadcastReceiver(this);
		registerReceiver(receiver , intentFilter);		
	}
	
	class CreateAccountBroadcastReceiver extends BroadcastReceiver {
		Context mContext = null;
		
		public CreateAccountBroadcastReceiver(Context context) {
			mContext = context;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() called.");
			String action = intent.getAction();
			Log.d(TAG, "action : " + action);

			// On success it shows two toasts and finishes. On failure it shows the "msg" extra
			// only when that extra is present.
			if (intent.getAction().equals("org.calrorio.livegee.NOT_CONNECTED")) {	// not connected
				// show message
				Toast.makeText(mContext, getResources().getString(R.string.the_server_is_not_responding_please_try_again), Toast.LENGTH_SHORT).show();
			}
			else if (intent.getAction().equals("org.calrorio.livegee.CREATE_ACCOUNT_SUCCESS")) {
				// show message
				Toast.makeText(mContext, getResources().getString(R.string.complete_account_registration), Toast.LENGTH_SHORT).show();
				Toast.makeText(mContext, getResources().getString(R.string.please_login), Toast.LENGTH_SHORT).show();
				
				finish();
			}
			else if (intent.getAction().equals("org.calrorio.livegee.CREATE_ACCOUNT_FAILURE")) {
				String msg = intent.getStringExtra("msg");
				
				if (msg != null)
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
