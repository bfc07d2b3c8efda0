/*
 * Shows a contact card built from SendContactItem triples passed in the launching Intent, and on
 * send turns them into one message string. onCreate fills contactItem, groupJID and groupName from
 * the Intent, then createItemList renders the name header and the number and email rows. The send
 * handler stores the message in the local message table through insertMessage, asks LiveGeeService
 * with command "send_message" to deliver the same string, and finishes with RESULT_OK. The static
 * mDatabase is opened in onResume and closed in onPause, so inserts only reach the database while
 * the activity is resumed.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.calrorio.livegee.database.LiveGeeDatabase;

public class SendContactActivity extends Activity {

	public static final String TAG = "SendContactActivity";
	/**
	 * Shared across instances and reset by onPause, so it is null whenever no instance is resumed;
	 * insertMessage then skips the write.
	 */
	public static LiveGeeDatabase mDatabase = null;

	TextView nameText;
	TextView numberTitleText;
	TextView emailTitleText;

	Button sendBtn;
	Button cancelBtn;

	ViewGroup numberLinearLayout;
	ViewGroup emailLinearLayout;

	ArrayList<SendContactItem> contactItem;
	LayoutInflater inflater;

	View root;

	String groupJID = "";
	String groupName = "";
	/**
	 * Contact name taken from the "name" item by createItemList; it is stored as the MSG column of
	 * the local row.
	 */
	String name = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contactItem = new ArrayList<SendContactItem>();

		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = (ViewGroup)inflater.inflate(R.layout.send_contact, null);
		nameText = (TextView)root.findViewById(R.id.nameText);
		numberTitleText = (TextView)root.findViewById(R.id.numberTitleText);
		numberTitleText.setVisibility(View.GONE);
		emailTitleText = (TextView)root.findViewById(R.id.emailTitleText);
		emailTitleText.setVisibility(View.GONE);
		
		sendBtn = (Button)root.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 연락처 String 생성
				String contact = "[contact]";
				// Each item appends "#ID$type$value" after the "[contact]" prefix, so items (2,
				// number, 555) and (1, email, a@b) give "[contact]#2$number$555#1$email$a@b".
				for(int i=0; i<contactItem.size(); i++) {
					String ID = contactItem.get(i).getData(0);
					String type = contactItem.get(i).getData(1);
					String value = contactItem.get(i).getData(2);
					
					contact += "#" + ID + "$" + type + "$" + value;
				}
				Log.d(TAG, "contact : " + contact);
				
				// 메시지 일자 생성
				String msgDate = BasicInfo.getTime();

				// 로컬 Database에 삽입
				insertMessage(groupJID, groupName, BasicInfo.getJID(getBaseContext()),
						BasicInfo.loadUsernamePreferences(getBaseContext()), name,
						msgDate, "contact", true, "", "", "", false, contact);

				// 메시지 전송
				Intent intent = new Intent(getBaseContext(), LiveGeeService.class);
				intent.putExtra("command", "send_message");
				intent.putExtra("receiverJID", groupJID);
				intent.putExtra("message", contact);
				// The same msgDate string goes into the local row and the send request, so both
				// carry an identical timestamp.
				intent.putExtra("msgDate", msgDate);
				getBaseContext().startService(intent);
				
				// The result Intent carries no extras; the caller only learns that the send went
				// through via RESULT_OK.
				Intent resultIntent = new Intent();
				setResult(RESULT_OK, resultIntent);
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				finish();
			}
		});
		cancelBtn = (Button)root.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(root);

		numberLinearLayout = (ViewGroup)root.findViewById(R.id.numberLinearLayout);
		emailLinearLayout = (ViewGroup)root.findViewById(R.id.emailLinearLayout);

		Intent intent = getIntent();
		if(intent != null) {
			// The extra must be an ArrayList of SendContactItem; its entries are copied into
			// contactItem, which both createItemList and the send handler read.
			contactItem.addAll((ArrayList<SendContactItem>)intent.getSerializableExtra("contactItem"));
			groupJID = intent.getStringExtra("groupJID");
			groupName = intent.getStringExtra("groupName");
		}
		
		// Show mobile contact
		createItemList();
	}

	@Override
	protected void onResume() {
		// Open LiveGee Database
		mDatabase = BasicInfo.openLiveGeeDatabase(this, TAG);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Close LiveGee Database
		mDatabase = BasicInfo.closeLiveGeeDatabase();

		super.onPause();
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * readYn and sendYn are written as the strings 'true' or 'false'. msg is escaped inline, while
	 * the other strings go through escapeSql, where a null argument becomes the text "null" via
	 * String.valueOf.
	 */
	private void insertMessage(String groupJID, String groupName, String senderJID, String senderName,
			String msg, String msgDate, String msgType, boolean readYn, String fileStreamID,
			String fileName, String filePath, boolean sendYn, String contact) {

		msg = msg.replace("'", "''");
		String SQL = "insert into " + LiveGeeDatabase.TABLE_MESSAGE + "("
			+ "GROUP_JID, "
			+ "GROUP_NAME, "
			+ "SENDER_JID, "
			+ "SENDER_NAME, "
			+ "MSG, "
			+ "MSG_DATE, "
			+ "MSG_TYPE, "
			+ "READ_YN, "
			+ "FILE_STREAM_ID, "
			+ "FILE_NAME, "
			+ "FILE_PATH, "
			+ "SEND_YN, "
			+ "CONTACT"
			+ ") VALUES ("
			+ "'" + escapeSql(groupJID) + "', "
			+ "'" + escapeSql(groupName) + "', "
			+ "'" + escapeSql(senderJID) + "', "
			+ "'" + escapeSql(senderName) + "', "
			+ "'" + msg + "', "
			+ "'" + escapeSql(msgDate) + "', "
			+ "'" + escapeSql(msgType) + "', "
			+ "'" + readYn + "', "
			+ "'" + escapeSql(fileStreamID)  + "', "
			+ "'" + escapeSql(fileName)  + "', "
			+ "'" + escapeSql(filePath)  + "', "
			+ "'" + sendYn  + "', "
			+ "'" + escapeSql(contact)  + "'"
			+ ")";
		if(mDatabase != null) {
			mDatabase.execSQL(SQL);
			Log.d(TAG, "SQL : " + SQL);
		}
	}

	/**
	 * Items of type "name" set the header and this.name, with a later one overwriting an earlier
	 * one. "number" and "email" items make their section title visible and append a row, and any
	 * other type is skipped. A title stays hidden when no item of its kind exists.
	 */
	private void createItemList() {
		for(int i=0; i<contactItem.size(); i++) {
			String ID = contactItem.get(i).getData(0);
			String type = contactItem.get(i).getData(1);
			String value = contactItem.get(i).getData(2);
			Log.d(TAG, ID + " / " + type + " / " + value);

			if(type.equals("name")) {
				nameText.setText(value);
				this.name = value;
			}
			else if(type.equals("number")) {
				numberTitleText.setVisibility(View.VISIBLE);
				View view = getItem(ID, type, value);
				numberLinearLayout.addView(view);
			}
			else if(type.equals("email")) {
				emailTitleText.setVisibility(View.VISIBLE);
				View view = getItem(ID, type, value);
				emailLinearLayout.addView(view);
			}
		}
	}

	/**
	 * Inflates one row with a type label and a value. ID must be a decimal integer string, since
	 * Integer.parseInt runs before matching Phone or Email type constants. A code with no matching
	 * case leaves the label as the layout sets it.
	 */
	private View getItem(String ID, String type, String value) {
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.send_contact_item, null);
		TextView labelText = (TextView) root.findViewById(R.id.labelText);
		TextView valueText = (TextView) root.findViewById(R.id.valueText);
		// With a null ID or type, no label is set but the value below is still shown.
		if(ID != null && type != null) {
			if(type.equals("number")) {
				switch (Integer.parseInt(ID)) {
				// CUSTOM
				case Phone.TYPE_CUSTOM: 
					labelText.setText("CUSTOM");
					break;
					// HOME
				case Phone.TYPE_HOME: 
					labelText.setText("HOME");
					break;
					// MOBILE
				case Phone.TYPE_MOBILE: 
					labelText.setText("MOBILE");
					break;
					// WORK
				case Phone.TYPE_WORK: 
					labelText.setText("WORK");
					break;
					// FAX WORK
				case Phone.TYPE_FAX_WORK: 
					labelText.setText("FAX_WORK");
					break;
					// FAX HOME
				case Phone.TYPE_FAX_HOME: 
					labelText.setText("FAX_HOME");
					break;
					// PAGER
				case Phone.TYPE_PAGER: 
					labelText.setText("PAGER");
					break;
					// OTHER
				case Phone.TYPE_OTHER: 
					labelText.setText("OTHER");
					break;
					// CALLBACK
				case Phone.TYPE_CALLBACK: 
					labelText.setText("CALLBACK");
					break;
					// CAR
				case Phone.TYPE_CAR: 
					labelText.setText("CAR");
					break;
					// COMPANY_MAIN
				case Phone.TYPE_COMPANY_MAIN: 
					labelText.setText("COMPANY_MAIN");
					break;
					// ISDN
				case Phone.TYPE_ISDN: 
					labelText.setText("ISDN");
					break;
					// MAIN
				case Phone.TYPE_MAIN: 
					labelText.setText("MAIN");
					break;
					// OTHER_FAX
				case Phone.TYPE_OTHER_FAX: 
					labelText.setText("OTHER_FAX");
					break;
					// RADIO
				case Phone.TYPE_RADIO: 
					labelText.setText("RADIO");
					break;
					// TELEX
				case Phone.TYPE_TELEX: 
					labelText.setText("TELEX");
					break;
					// TTY_TDD
				case Phone.TYPE_TTY_TDD: 
					labelText.setText("TTY_TDD");
					break;
					// WORK_MOBILE
				case Phone.TYPE_WORK_MOBILE: 
					labelText.setText("WORK_MOBILE");
					break;
					// WORK_PAGER
				case Phone.TYPE_WORK_PAGER: 
					labelText.setText("WORK_PAGER");
					break;
					// ASSISTANT
				case Phone.TYPE_ASSISTANT: 
					labelText.setText("ASSISTANT");
					break;
					// MMS
				case Phone.TYPE_MMS: 
					labelText.setText("MMS");
					break;
				}
			}
			else if(type.equals("email")) {
				// Email codes are matched against Email constants, not Phone ones, so the label
				// depends on the item's type as well as its ID.
				switch (Integer.parseInt(ID)) {
				// HOME
				case Email.TYPE_HOME:
					labelText.setText("HOME");
					break;
					// WORK
				case Email.TYPE_WORK:
					labelText.setText("WORK");
					break;
					// OTHER
				case Email.TYPE_OTHER:
					labelText.setText("OTHER");
					break;
					// MOBILE
				case Email.TYPE_MOBILE:
					labelText.setText("MOBILE");
					break;
					// CUSTOM
				case Email.TYPE_CUSTOM:
					labelText.setText("CUSTOM");
					break;
				}
			}
		}
		
		// A null value leaves valueText as the layout default.
		if(value != null) {
			valueText.setText(value);
		}
		
		return root;
	}

}
