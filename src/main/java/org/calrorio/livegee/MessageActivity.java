/*
 * Shows one chat conversation, named by a group JID passed in the launching intent, and lets the
 * user send text, emoticons, contacts, photos and files into it. Messages are kept in a shared
 * static database handle, opened in onResume and closed in onPause. Every load reads all of the
 * group's rows in _id order into messageListAdapter, and every local send inserts a row before
 * asking LiveGeeService to deliver it. The service is told when the screen is shown or hidden, and
 * a receiver registered for that same span reloads the list, updates presence, tracks file
 * transfers or returns to login when the service broadcasts. Picker and camera results come back
 * through onActivityResult, which turns them into contact lists or saved JPEG files for the
 * service.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.calrorio.livegee.database.LiveGeeDatabase;

public class MessageActivity extends Activity
{
    public static final String TAG = "MessageActivity";
    /**
     * Shared by all instances and by the static deleteMessage. It is set in onResume and replaced
     * with whatever closeLiveGeeDatabase returns in onPause, and every query method skips its work
     * while it is null.
     */
    public static LiveGeeDatabase mDatabase = null;
    /**
     * Row count of the last loadMessageData query; it is reset to 0 before each query, so a
     * missing database or a failed query leaves it at 0.
     */
    int messageCount = 0;
    
    ImageButton photoImageBtn;
    ImageView statusIconImage;
    TextView groupNameText;
    EditText messageEdit;
    ImageButton addImageBtn;
    ImageButton emoticonImageBtn;
    ImageButton sendImageBtn;
    GridView emoticonGridView;
    EmoticonGridAdapter emoticonGridAdapter;
    ArrayList<EmoticonGridItem> listItems;
    ListView messageListView;
    /**
     * Public and static so code outside this activity can reach the current list; each onCreate
     * replaces it with a new adapter.
     */
    public static MessageListAdapter messageListAdapter;
    LinearLayout addLinearLayout;
    LinearLayout contactLinearLayout;
    LinearLayout photoLinearLayout;
    LinearLayout fileLinearLayout;
    /**
     * Latest FileTransferItem per key from FILE_TRANSFER broadcasts, keyed by the item's
     * getData(0) value. A later broadcast with the same key replaces the earlier entry, and the
     * whole map is handed to the adapter on each update.
     */
    Map <String, FileTransferItem> transferItemMap = null;
    /**
     * Rows gathered from the last picked contact: one name entry, then one per phone number, then
     * one per email that has a non-null type.
     */
    ArrayList<SendContactItem> contactItem;
    
    /**
     * Set from the launching intent's groupJID extra and null if that extra is absent;
     * loadMessageData and setPhoto treat null and empty the same way.
     */
    String groupJID = "";
    String groupName = "";
    String status = "";
    
    MessageBroadcastReceiver receiver = null;
    
    /**
     * Selection-delete mode flag, toggled by the second menu item; static, so it is shared across
     * instances, and onCreate resets it to false for each new screen.
     */
    static boolean deleteYN;
    /**
     * Kept from onCreateOptionsMenu so changeOptionMenu can rebuild the items later.
     */
    Menu menu;
    
    /**
     * Wires every view and listener before reading the intent, so the handlers read groupJID and
     * groupName at click time, after they are filled in at the end. The database is not opened
     * here; the first message load happens in onResume.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        deleteYN = false;
        
        photoImageBtn = (ImageButton)findViewById(R.id.photoImageBtn);
        photoImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        statusIconImage = (ImageView)findViewById(R.id.statusIconImage);
        groupNameText = (TextView)findViewById(R.id.groupNameText);
        groupNameText.setSelected(true);
        
        messageEdit = (EditText)findViewById(R.id.messageEdit);
        messageEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
           
            }
            // Scrolls to the newest message before each edit so the latest rows stay in view while
            // typing.
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                goLastList();
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        
        addImageBtn = (ImageButton)findViewById(R.id.addImageBtn);
        // Toggles the attachment panel (contact, photo, file) between shown and gone; the back key
        // also hides it.
        addImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (addLinearLayout.getVisibility() == View.GONE) {
            		addLinearLayout.setVisibility(View.VISIBLE);
            	} else {
            		addLinearLayout.setVisibility(View.GONE);
            	}
            }
        });
        
        emoticonImageBtn = (ImageButton)findViewById(R.id.emoticonImageBtn);
        // Toggles the emoticon grid the same way; the back key and a send also hide it.
        emoticonImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(emoticonGridView.getVisibility() == View.GONE) {
                    emoticonGridView.setVisibility(View.VISIBLE);
                }
                else {
                    emoticonGridView.setVisibility(View.GONE);
                }
            }
        });
        
        sendImageBtn = (ImageButton)findViewById(R.id.sendImageBtn);
        sendImageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = messageEdit.getText().toString();
                
                // Whitespace-only text is not sent, but the field is still cleared and the
                // keyboard hidden below; for example "   " trims to length 0, so nothing is
                // inserted or sent.
                if (message.toString() != null && message.toString().trim().length() > 0) {
                	// The same timestamp goes into the local row and into the service request, so
                	// both carry one date for this message.
                	String msgDate = BasicInfo.getTime();
                	// Stores the outgoing message locally first, as type chatting, marked read and
                	// not yet sent (sendYN false), with empty file and contact fields. The list is
                	// reloaded at once so it appears before delivery, and a SEND_MESSAGE_SUCCESS
                	// broadcast for this group reloads it again.
                	insertMessage(groupJID, groupName, BasicInfo.getJID(getBaseContext()), BasicInfo.loadUsernamePreferences(getBaseContext()), message, msgDate, "chatting", true, "", "", "", false, "");
                	
                    loadMessageData(groupJID);
                    
                    // Delivery is left to LiveGeeService through the send_message command, which
                    // gets the receiver JID, the text and the same date.
                    Intent aIntent = new Intent(getBaseContext(), LiveGeeService.class);
                    aIntent.putExtra("command", "send_message");
                    aIntent.putExtra("receiverJID", groupJID);
                    aIntent.putExtra("message", message);
                    aIntent.putExtra("msgDate", msgDate);
                    getBaseContext().startService(aIntent);
                }
                
                messageEdit.setText("");
                // Sending also closes the emoticon grid and the soft keyboard, whether or not
                // anything was sent.
                emoticonGridView.setVisibility(View.GONE);
                BasicInfo.hiddenKeyboard(getBaseContext(), messageEdit);    
            }
        });
        
        emoticonGridView = (GridView) findViewById(R.id.emoticonGridView);
        emoticonGridAdapter = new EmoticonGridAdapter(this);
        emoticonGridView.setAdapter(emoticonGridAdapter);
        // listItems holds the same list that fills the grid, so a click position maps straight
        // back to its item.
        listItems = BasicInfo.setEmoticonGridItem();
        emoticonGridAdapter.addAll(listItems);
        emoticonGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // Appends the item's getData(1) value, padded with a space on each side, to the
                // current text and then moves the cursor to the end; for example "hi" plus an item
                // whose value is X becomes "hi X ".
                String temp = messageEdit.getText().toString();
                messageEdit.setText(temp + " " + listItems.get(position).getData(1) + " ");
                messageEdit.setSelection(messageEdit.length());
            }
        });
        // The grid starts hidden; emoticonImageBtn toggles it.
        emoticonGridView.setVisibility(View.GONE);
        
        messageListView = (ListView)findViewById(R.id.messageListView);
        // A new adapter is made on each create and replaces the static messageListAdapter.
        messageListAdapter = new MessageListAdapter(this);
        messageListView.setAdapter(messageListAdapter);
         
        addLinearLayout = (LinearLayout)findViewById(R.id.addLinearLayout);
        contactLinearLayout = (LinearLayout)findViewById(R.id.contactLinearLayout);
        contactLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the system contact picker; the chosen contact comes back to
				// onActivityResult under REQUEST_CONTACT, and the panel is hidden right after the
				// picker starts.
				Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://com.android.contacts/contacts"));
				startActivityForResult(pickContactIntent, BasicInfo.REQUEST_CONTACT);
				addLinearLayout.setVisibility(View.GONE);
			}
		});
        photoLinearLayout = (LinearLayout)findViewById(R.id.photoLinearLayout);
        photoLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog leads to the album or the camera, and both end in onActivityResult.
				choosePhotoDialog();
				addLinearLayout.setVisibility(View.GONE);
			}
		});
        fileLinearLayout = (LinearLayout)findViewById(R.id.fileLinearLayout);
        fileLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// File picking is left to FileExplorerActivity, which gets the receiver JID; it is
				// started without a request code, so no result returns here.
				Intent intent2 = new Intent(MessageActivity.this, FileExplorerActivity.class);
				intent2.putExtra("receiverJID", groupJID);
				startActivity(intent2);
				addLinearLayout.setVisibility(View.GONE);
			}
		});
                
        // Reads the group's JID and name from the extras; a missing extra makes the field null.
        Intent intent = getIntent();
        if (intent != null) {
            groupJID = intent.getStringExtra("groupJID");
            groupName = intent.getStringExtra("groupName");
            
            groupNameText.setText(groupName);
        }
        
        // Starts empty for this screen; FILE_TRANSFER broadcasts fill it.
        transferItemMap = new HashMap();
        
        // Clears the new-message notification, since this conversation is now on screen.
        NotificationManager  notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(BasicInfo.NOTIFY_MESSAGE);
        
        // setPhoto and setGroupName run after the extras are read, so they see this group's JID
        // and name; setGroupName ignores a null or empty name.
        setPhoto();
        setGroupName(groupName);
    }
    
    /**
     * Opens the database before anything that reads it, because registering the receiver lets
     * broadcasts trigger loads, and updateMessageReadYN and loadMessageData both do nothing while
     * mDatabase is null. Marking the group read before loading means the loaded rows already show
     * READ_YN as true.
     */
    protected void onResume()
    {
    	mDatabase = BasicInfo.openLiveGeeDatabase(this, TAG);
    	
        registerReceiver();
        
        // Tells the service this group's conversation is in the foreground; onPause sends the
        // matching off_message_activity.
        Intent aIntent = new Intent(this, LiveGeeService.class);
        aIntent.putExtra("command", "on_message_activity");
        aIntent.putExtra("groupJID", groupJID);
        startService(aIntent);
        
        updateMessageReadYN(groupJID);
        loadMessageData(groupJID);
    	
        super.onResume();
    }
    
    /**
     * Undoes onResume: it closes the database, tells the service the screen is gone, and
     * unregisters the receiver. Broadcasts sent while paused are not seen, which is why onResume
     * reloads the list to catch up.
     */
    protected void onPause()
    {
    	mDatabase = BasicInfo.closeLiveGeeDatabase();
        
        Intent aIntent = new Intent(this, LiveGeeService.class);
        aIntent.putExtra("command", "off_message_activity");
        startService(aIntent);
        
        // receiver is the instance created by the last registerReceiver call in onResume; each
        // resume creates a new one.
        unregisterReceiver(receiver);
        
        super.onPause();    	
    }
    
    /**
     * Dispatches on request code. A picked contact is expanded into SendContactItem rows for
     * SendContactActivity, an album pick is passed on to the crop activity, and a camera picture
     * or crop result is saved as JPEG and sent as a file. Results other than RESULT_OK are
     * ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			// contact picked
			case BasicInfo.REQUEST_CONTACT:
				if(resultCode == RESULT_OK) {
					Uri contactUri = data.getData();
					
					Log.d(TAG, "contactUri : " + contactUri);

					// A new list for each pick, so rows from an earlier contact never carry over.
					contactItem = new ArrayList<SendContactItem>();
					
					ContentResolver cr = getContentResolver();
					// Queries the picked contact's own URI for its row; the loop still handles
					// however many rows come back.
					Cursor cur = cr.query(contactUri, null, null, null, null);
					while (cur.moveToNext()) {
						
				        // The contact's _ID keys the phone and email lookups below.
				        String ContactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				        
				        Log.d(TAG, "NAME : " + name + " / _ID : " + ContactID);
				        
				        // The first row for each contact is its display name, with both the type
				        // and the kind set to "name".
				        contactItem.add(new SendContactItem("name", "name", name));
				        
				        // HAS_PHONE_NUMBER is read as text and parsed; only the value 1 triggers
				        // the phone query.
				        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
				        	
				        	// Phone rows are filtered by CONTACT_ID through a bound argument, so
				        	// the ID needs no quoting.
				        	Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ContactID}, null);
				        	while (pCur.moveToNext()) {
				        		
				        		// Get Phone number type and number info
				        		String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				        		String phoneType = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				        		
				        		// Each number is added with its numeric type code as text and the
				        		// kind "number".
				        		contactItem.add(new SendContactItem(phoneType, "number", phoneNo));
				        		
				        		// The switch only logs the type name; the row added above is the
				        		// same whatever the type is.
				        		switch (Integer.parseInt(phoneType)) {

				        		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				        			Log.d(TAG, "HOME : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				        			Log.d(TAG, "MOBILE : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				        			Log.d(TAG, "WORK : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				        			Log.d(TAG, "FAX_WORK : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				        			Log.d(TAG, "FAX_HOME : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				        			Log.d(TAG, "PAGER : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				        			Log.d(TAG, "OTHER : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
				        			Log.d(TAG, "CALLBACK : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
				        			Log.d(TAG, "CAR : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				        			Log.d(TAG, "COMPANY_MAIN : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
				        			Log.d(TAG, "ISDN : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
				        			Log.d(TAG, "MAIN : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
				        			Log.d(TAG, "OTHER_FAX : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
				        			Log.d(TAG, "RADIO : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
				        			Log.d(TAG, "TELEX : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
				        			Log.d(TAG, "TTY_TDD : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				        			Log.d(TAG, "WORK_MOBILE : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
				        			Log.d(TAG, "WORK_PAGER : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
				        			Log.d(TAG, "MMS : " + phoneNo);
				        			break;
				        				
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
				        			Log.d(TAG, "ASSISTANT : " + phoneNo);
				        			break;
				        			
				        		case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
				        			Log.d(TAG, "CUSTOM : " + phoneNo);
				        			break;
				        		}
				        		
				        	}
				        	 
				        	pCur.close();
				        	
				        }else {
				        	Log.d(TAG, "no phone number found");
				        }
				        
				        // Fetches only the address and type columns of the contact's email rows.
				        Cursor emailCur = cr.query
				        (ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				        		new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE},
				        		ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
				        		new String[]{ContactID}, null);
				        while (emailCur.moveToNext()) { 
				            String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				            String emailType = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				            
				            // Emails with no type are skipped entirely: they are neither added nor
				            // logged.
				            if (emailType != null) {
				            	
				            	contactItem.add(new SendContactItem(emailType, "email", email));
				            	
					            // As with phones, the switch only logs, and a type code not listed
					            // produces no output.
					            switch (Integer.parseInt(emailType)) {
					            
					            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
					            	Log.d(TAG, "CUSTOM : " + email);
					            	break;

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
					            	
					            } 
				            }
				        }
				        emailCur.close();
				        
						Log.d(TAG, "---------------------------------");
				        
					}
					cur.close();
					
					Log.d(TAG, "contactItem : " + contactItem);
					
					// The gathered rows go to SendContactActivity together with this group's JID
					// and name; the ArrayList travels as a serializable extra.
					Intent intent2 = new Intent(getBaseContext(),SendContactActivity.class);
					intent2.putExtra("groupJID", groupJID);
					intent2.putExtra("groupName", groupName);
					intent2.putExtra("contactItem", contactItem);
					startActivity(intent2);
				}
				break;
			// album result: crop the chosen image
			case BasicInfo.REQUEST_TAKE_GALLERY:
				if(resultCode == RESULT_OK) {
					// The picked image's URI is handed to the crop activity.
					Uri currentUri = data.getData();
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(currentUri, "image/*");
					intent.putExtra("scale", true);
					// With return-data set, the crop result comes back as a Bitmap under the
					// "data" extra, which the REQUEST_CROP_FROM_CAMERA case reads.
					intent.putExtra("return-data", true);
					startActivityForResult(intent, BasicInfo.REQUEST_CROP_FROM_CAMERA);
				}
				break;
			// cropped image, or the camera's picture (also in "data"): save it and send it as a file
			case BasicInfo.REQUEST_TAKE_CAMERA:
			case BasicInfo.REQUEST_CROP_FROM_CAMERA:
				if(resultCode == RESULT_OK) {
					// A missing extras bundle or a missing Bitmap ends the case without saving or
					// sending anything.
					Bundle extras = data.getExtras();
					if(extras != null) {
						Bitmap uphoto = extras.getParcelable("data");
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						
						if(uphoto != null) {
							String path = BasicInfo.FOLDER_DOWNLOAD;
							// The file is named by the current time from BasicInfo.getTime plus
							// .jpg.
							String fileName = BasicInfo.getTime() + ".jpg";
							
							// Creates the download folder, with any parent folders, on first use.
							File file = new File(path);
							if(!file.exists()) {
								file.mkdirs();
							}
							
							// Compresses to JPEG at quality 90 of 100 in memory first, then writes
							// it to disk in one call.
							uphoto.compress(Bitmap.CompressFormat.JPEG, 90, stream);
							
							byte[] byteArray = stream.toByteArray();
							// path and fileName are joined with no separator, so the file lands
							// inside the folder only if FOLDER_DOWNLOAD ends with one.
							// try-with-resources closes the stream whether or not the write fails.
							try (FileOutputStream buf =  new FileOutputStream(path + fileName)) {
								buf.write(byteArray);
								buf.flush();
							} catch(Exception e) {
								// A failed write sends nothing.
								e.toString();
								break;
							}
							
							// The service gets the folder and the name separately, as the file was
							// built above.
							Intent aIntent = new Intent(getBaseContext(), LiveGeeService.class);
							aIntent.putExtra("command", "send_file");
							aIntent.putExtra("receiverJID", groupJID);
							aIntent.putExtra("path", path);
							aIntent.putExtra("fileName", fileName);
			                getBaseContext().startService(aIntent);
						}
					}
				}
			}
	}
    
    /**
     * Asks for an app that can pick from the image directory; the result arrives as
     * REQUEST_TAKE_GALLERY and is then cropped.
     */
    void doTakeAlbumAction() {
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setType("vnd.android.cursor.dir/image");
    	startActivityForResult(intent, BasicInfo.REQUEST_TAKE_GALLERY);
    }
    
    /**
     * Starts the camera with no output URI, so the picture is expected back as a Bitmap in the
     * "data" extra, which the REQUEST_TAKE_CAMERA case reads.
     */
    void doTakeCameraAction() {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	startActivityForResult(intent, BasicInfo.REQUEST_TAKE_CAMERA);
    }
    
    /**
     * Offers two choices whose order matters: index 0 is the album and index 1 the camera,
     * matching the which values tested in the listener. Cancel closes the dialog with no action.
     */
    private void choosePhotoDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getResources().getString(R.string.choose_photo));
    	
    	builder.setItems(new CharSequence[]{	getResources().getString(R.string.photo_album), getResources().getString(R.string.take_a_picture) }
    	, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			if(which == 0) {
    				doTakeAlbumAction();		
    			}
    			else if(which == 1) {
    				doTakeCameraAction();		
    			}
    		}
    	});
    	builder.setNegativeButton(getResources().getString(R.string.cancel), null);
    	builder.show();
    }
    
    /**
     * Rebuilds the whole list from the database. It clears the adapter, adds one MessageListItem
     * per row of the group in ascending _id order (oldest first), then notifies the adapter and
     * scrolls to the bottom. A null or empty JID returns before anything changes, and a null
     * database leaves the current list untouched. If the query throws, the trace is printed and
     * the adapter is still notified with whatever rows were added before the failure.
     */
    private void loadMessageData(String groupJID) {
    	if (groupJID == null || groupJID.equals("")) {
    		return;
    	}
    	
        // The column order fixes the getString indexes below, from 1 for GROUP_NAME to 12 for
        // CONTACT; _id at index 0 is not read. The JID is escaped by quoteLiteral.
        String SQL = "select _id, GROUP_NAME, SENDER_JID, SENDER_NAME, MSG, MSG_DATE, MSG_TYPE, READ_YN, FILE_STREAM_ID, FILE_NAME, FILE_PATH, SEND_YN, CONTACT from " + LiveGeeDatabase.TABLE_MESSAGE 
        + " WHERE GROUP_JID = '" + quoteLiteral(groupJID) + "' order by _id ASC";
        
        messageCount = 0;
        
        if(mDatabase != null) {
            try {
            	Cursor outCursor = mDatabase.rawQuery(SQL);
            	// The count bounds the loop, so moveToNext is called once per row and never past
            	// the end.
            	messageCount = outCursor.getCount();
            	Log.d(TAG, "message count : " + messageCount + "\n");
        	
            	messageListAdapter.clear();

                for(int i = 0; i < messageCount; i++) {
                	outCursor.moveToNext();
                	
                    String groupName = outCursor.getString(1);
                    String senderJID = outCursor.getString(2);
                    String senderName = outCursor.getString(3);
                    String msg = outCursor.getString(4);
                    String msgDate = outCursor.getString(5);
                    String msgType = outCursor.getString(6);
                    String readYn = outCursor.getString(7);
                    String fileStreamID = outCursor.getString(8);
                    String fileName = outCursor.getString(9);
                    String filePath = outCursor.getString(10);
                    String sendYN = outCursor.getString(11);
                    String contact = outCursor.getString(12);

                    // The method's groupJID parameter, not a column, fills the item's JID, since
                    // the query already filtered on it.
                    MessageListItem aItem = new MessageListItem(groupJID, groupName, senderJID, senderName, msg, msgDate, msgType, readYn, fileStreamID, fileName, filePath, sendYN, contact);
                    messageListAdapter.addItem(aItem);
                }
                outCursor.close();
            } 
            catch(Exception ex) {
                ex.printStackTrace();
            }
        	
        	messageListAdapter.notifyDataSetChanged();
        	
        	goLastList();
        }
    }
    
    /**
     * Builds one INSERT with every value as a quoted literal. Strings pass through quoteLiteral,
     * and the two booleans are written as the text 'true' or 'false', the form updateMessageReadYN
     * matches. Nothing is written, and no error is raised, while mDatabase is null.
     */
    private void insertMessage(String groupJID, String groupName, String senderJID, String senderName, String msg, String msgDate, String msgType, boolean readYn, String fileStreamID, String fileName, String filePath, boolean sendYN, String contact) {
    	String SQL = "insert into " + LiveGeeDatabase.TABLE_MESSAGE 
				+ "(" 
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
				+ "'" + quoteLiteral(groupJID) + "', "
				+ "'" + quoteLiteral(groupName) + "', "
				+ "'" + quoteLiteral(senderJID) + "', "
				+ "'" + quoteLiteral(senderName) + "', "
				+ "'" + quoteLiteral(msg) + "', "
				+ "'" + quoteLiteral(msgDate) + "', "
				+ "'" + quoteLiteral(msgType) + "', "
				+ "'" + readYn + "', "
				+ "'" + quoteLiteral(fileStreamID) + "', "
				+ "'" + quoteLiteral(fileName) + "', "
				+ "'" + quoteLiteral(filePath) + "', "
				+ "'" + sendYN + "', "
				+ "'" + quoteLiteral(contact) + "'"
				+ ")"; 
    	
        if(mDatabase != null) {
            mDatabase.execSQL(SQL);
            Log.d(TAG, "SQL : " + SQL);
        }
    }

    /**
     * Flips every unread row of the group to read in one statement; rows that already hold 'true'
     * are left out by the where clause.
     */
    private void updateMessageReadYN(String groupJID) {
    	String SQL = "update " + LiveGeeDatabase.TABLE_MESSAGE + " set READ_YN='true' where GROUP_JID='" + quoteLiteral(groupJID) + "' and READ_YN='false'";
    	if(mDatabase != null) {
            mDatabase.execSQL(SQL);
    	}
    }
    
    /**
     * Deletes every row of the current groupJID field; the menu handler reloads the list
     * afterwards.
     */
    private void deleteAllMessage() {
    	String SQL = "delete from " + LiveGeeDatabase.TABLE_MESSAGE + " where GROUP_JID='" + quoteLiteral(groupJID) + "'";
    	if(mDatabase != null) {
            mDatabase.execSQL(SQL);
            Log.d(TAG, SQL);
    	}
    }
    
    /**
     * Static, so callers can remove one message without a reference to the activity. It matches on
     * group and MSG_DATE, so every row of the group with the same date string is removed together,
     * and it acts only while the static mDatabase is non-null.
     */
    public static void deleteMessage(String groupJID, String msgDate) {
    	String SQL = "delete from " + LiveGeeDatabase.TABLE_MESSAGE + " where GROUP_JID='" + quoteLiteral(groupJID) + "' AND MSG_DATE='" + quoteLiteral(msgDate) +"'";
    	if(mDatabase != null) {
            mDatabase.execSQL(SQL);
            Log.d(TAG, SQL);
    	}
    }
    
    /**
     * Doubles each single quote so the value can sit inside '...' in SQL; for example O'Neil
     * becomes O''Neil. String.valueOf turns null into the text "null", so a null value is stored
     * as that text rather than throwing.
     */
    private static String quoteLiteral(String value) {
    	return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Selects the position equal to the item count, one past the last index, which moves the list
     * to its end; with 3 items it asks for position 3.
     */
    public void goLastList() { 
        messageListView.setSelection(messageListAdapter.getCount());           
    }
    
    /**
     * Uses the group's stored picture when BasicInfo returns one, and the default user icon when
     * it returns none or when there is no JID.
     */
    public void setPhoto() {
        if (groupJID != null && !groupJID.equals("")) {
        	Bitmap bitmap = BasicInfo.getPhotoBitmap(groupJID);
        	if (bitmap == null) {
        		photoImageBtn.setImageResource(R.drawable.user);
        	} else {
        		photoImageBtn.setImageBitmap(bitmap);
        	}
        }else {
        	photoImageBtn.setImageResource(R.drawable.user);
        }
    }
    
    /**
     * A null or empty status is ignored, so the icon and the stored status keep their last values.
     */
    public void setStatusIcon(String status) {
        if (status == null || status.equals("")) {
        	return;
        }
        
        this.status = status;
	    int statusIcon = getIconFromStatus(status);
	    statusIconImage.setImageResource(statusIcon);
    }
    
    /**
     * A null or empty name is ignored, so a presence update without a name keeps the current
     * title.
     */
    public void setGroupName(String groupName) {
        if (groupName == null || groupName.equals("")) {
        	return;
        }
        
        this.groupName = groupName;
        groupNameText.setText(groupName);
    }
    
    /**
     * Saves the menu for later rebuilding and returns true so it is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        super.onCreateOptionsMenu(menu);
        addOptionMenuItems(this.menu);
        return true;
    }

    /**
     * Adds two items in one group: Menu.FIRST deletes all messages, and Menu.FIRST + 1 toggles
     * selection-delete mode, with its label and icon chosen by deleteYN.
     */
    private void addOptionMenuItems(Menu menu) {
        int menuId = Menu.FIRST;
        menu.add(menuId, menuId, Menu.NONE, getResources().getString(R.string.delete_all))
        .setIcon(R.drawable.icon_menu_delete_all_message);
        if(deleteYN) {
            menu.add(menuId, menuId + 1, Menu.NONE, getResources().getString(R.string.hide_button)).
            setIcon(R.drawable.icon_menu_delete_selection_message_cancel);             
        }else {
            menu.add(menuId, menuId + 1, Menu.NONE, getResources().getString(R.string.delete_selection)).
            setIcon(R.drawable.icon_menu_delete_selection_message);
        }           
        this.menu = menu;
    }
    
    /**
     * Removes both items by id and adds them back, so the second item's label and icon match the
     * flipped deleteYN; it relies on menu having been saved by onCreateOptionsMenu.
     */
    private void changeOptionMenu() {
        int menuId = Menu.FIRST;
        menu.removeItem(menuId);
        menu.removeItem(menuId + 1);
        menu.add(menuId, menuId, Menu.NONE, getResources().getString(R.string.delete_all))
        .setIcon(R.drawable.icon_menu_delete_all_message);
        if(deleteYN) {
            menu.add(menuId, menuId + 1, Menu.NONE, getResources().getString(R.string.hide_button)).
            setIcon(R.drawable.icon_menu_delete_selection_message_cancel);             
        }else {
            menu.add(menuId, menuId + 1, Menu.NONE, getResources().getString(R.string.delete_selection)).
            setIcon(R.drawable.icon_menu_delete_selection_message);
        }  
    }

    /**
     * Handles the two ids added above; any other id returns false so the framework can process it.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        switch(item.getItemId())
        {
        case Menu.FIRST:
            // Deletes first, then reloads, so the list shows the emptied conversation.
            deleteAllMessage();
        	loadMessageData(groupJID);
            break;
        case Menu.FIRST + 1:
            if(deleteYN) {
                deleteYN = false; 
            }
            else {
                deleteYN = true;
            }
            // After each flip of the static flag the menu is rebuilt and the list redrawn.
            changeOptionMenu();
            messageListAdapter.notifyDataSetChanged();
            break;
        default:
            result = false;
            break;
        }
        
        return result;
    }
    
    /**
     * The superclass runs first for every key. Back then closes the emoticon grid, or else the
     * attachment panel, returning false each time, and returns true once both are hidden. Menu
     * returns true only when there are no messages, and any other key returns the superclass's
     * result.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean next = super.onKeyDown(keyCode, event);
                
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if (emoticonGridView.getVisibility() == View.VISIBLE) {
                emoticonGridView.setVisibility(View.GONE);
                next = false;
            } else if (addLinearLayout.getVisibility() == View.VISIBLE) {
            	addLinearLayout.setVisibility(View.GONE);
                next = false;
            } else {
                next = true;
            }
        } else if( keyCode == KeyEvent.KEYCODE_MENU) {
            if(messageListAdapter == null || messageListAdapter.getCount() <= 0) {
                next = true;
            } else {
                next = false;
            }
        }
        
        return next;            
    }
    
    /**
     * Listens for seven service actions; the receiver it stores is the one onPause unregisters.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
        filter.addAction("org.calrorio.livegee.REQUEST_MESSAGE");
        filter.addAction("org.calrorio.livegee.SEND_MESSAGE_SUCCESS");
        filter.addAction("org.calrorio.livegee.SEND_MESSAGE_FAILURE");
        filter.addAction("org.calrorio.livegee.FILE_TRANSFER");
        filter.addAction("org.calrorio.livegee.PRESENCE_CHANGED");
        filter.addAction("org.calrorio.livegee.BUDDY_PRESENCE");
        
        receiver = new MessageBroadcastReceiver(this);
        registerReceiver(receiver, filter);
    }
    
    /**
     * An inner class, so it can reach the activity's fields and methods directly; it is registered
     * without a handler, so onReceive runs on the main thread and can touch views.
     */
    class MessageBroadcastReceiver extends BroadcastReceiver {
        
        Context mContext = null;
        
        public MessageBroadcastReceiver(Context ctx)
        {
            mContext = ctx;
        }
        
        public void onReceive(Context context, Intent intent) 
        {
            Log.d(TAG, "onReceive() called.");
            String action = intent.getAction();
            Log.d(TAG, "action : " + action);
            
            // A login failure opens LoginActivity with flags that clear the activities above it,
            // then closes this screen.
            if (action.equals("org.calrorio.livegee.LOGIN_FAILURE")) {
                Intent aIntent = new Intent(context, LoginActivity.class);
                aIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(aIntent);

                finish();
            }
            else if(intent.getAction().equals("org.calrorio.livegee.REQUEST_MESSAGE")) {
                // Message arrivals and send confirmations reload only when they name this screen's
                // group; broadcasts for other groups, or with no JID, are ignored.
                String groupJID = intent.getStringExtra("groupJID");
                if( groupJID != null && !groupJID.equals("")) {
                	if(groupJID.equals(MessageActivity.this.groupJID)) {
                		loadMessageData(MessageActivity.this.groupJID);
                	}
                }
            }
            else if(intent.getAction().equals("org.calrorio.livegee.SEND_MESSAGE_SUCCESS")) {
                String groupJID = intent.getStringExtra("groupJID");
                if( groupJID != null && !groupJID.equals("")) {
                	if(groupJID.equals(MessageActivity.this.groupJID)) {
                		loadMessageData(MessageActivity.this.groupJID);
                	}
                }
            }
            else if(intent.getAction().equals("org.calrorio.livegee.SEND_MESSAGE_FAILURE")) {
            	
            } else if(intent.getAction().equals("org.calrorio.livegee.FILE_TRANSFER")) {
        		// A transfer update is stored under its key, and the whole map is given to the
        		// adapter again before redrawing.
        		FileTransferItem transferItem2 = (FileTransferItem)intent.getSerializableExtra("fileTransferItem");
                if(transferItem2 != null) {
                    transferItemMap.put(transferItem2.getData(0), transferItem2);
                    messageListAdapter.addTransferItemMap(transferItemMap);
                    messageListAdapter.notifyDataSetChanged(); 
                }
                	
            } else if(intent.getAction().equals("org.calrorio.livegee.BUDDY_PRESENCE")) {
                // Buddy presence updates only the status icon; the broadcast's group is not
                // checked.
                String status = intent.getStringExtra("status");
                setStatusIcon(status);
                
            } else if(intent.getAction().equals("org.calrorio.livegee.PRESENCE_CHANGED")) {
            	// A presence change refreshes the name, the status icon and the picture; each
            	// setter ignores empty input.
            	String groupName = intent.getStringExtra("name");
            	setGroupName(groupName);
            	
            	String status = intent.getStringExtra("status");
                setStatusIcon(status);
                
                setPhoto();
            }
        }
    }
    
    /**
     * Maps each known status string to a 48x48 drawable; status_privacy_lists shares the offline
     * icon, and status_writing shares the chatting icon. Any other string returns 0. The status
     * must be non-null, which setStatusIcon ensures before calling.
     */
    public int getIconFromStatus(String status) {       
          int icon = 0;
          if (status.equals("status_online")) {
        	  icon = R.drawable.status_online_48x48;
          } else if (status.equals("status_free_to_chat")) {
        	  icon = R.drawable.status_free_to_chat_48x48;
          } else if (status.equals("status_away")) {
        	  icon = R.drawable.status_away_48x48;
          } else if (status.equals("status_do_not_disturb")) {
        	  icon = R.drawable.status_do_not_disturb_48x48;
          } else if (status.equals("status_offline")) {
        	  icon = R.drawable.status_offline_48x48;
          } else if (status.equals("status_privacy_lists")) {
        	  icon = R.drawable.status_offline_48x48;
          } else if (status.equals("status_on_phone")) {
        	  icon = R.drawable.status_on_phone_48x48;
          } else if (status.equals("status_screen_on")) {
        	  icon = R.drawable.status_screen_on_48x48;
          } else if (status.equals("status_screen_off")) {
        	  icon = R.drawable.status_screen_off_48x48;
          } else if (status.equals("status_writing")) {
        	  icon = R.drawable.status_chatting_48x48;
          } else if (status.equals("status_driving")) {
        	  icon = R.drawable.status_driving_48x48;
          } else if (status.equals("status_chatting")) {
        	  icon = R.drawable.status_chatting_48x48;
          } else if (status.equals("status_meeting")) {
        	  icon = R.drawable.status_meeting_48x48;
          } else if (status.equals("status_class")) {
        	  icon = R.drawable.status_class_48x48;
          } else if (status.equals("status_exercise")) {
        	  icon = R.drawable.status_exercise_48x48;
          } else if (status.equals("status_dining")) {
        	  icon = R.drawable.status_dining_48x48;
          } else if (status.equals("status_sleep")) {
        	  icon = R.drawable.status_sleep_48x48;
          } else if (status.equals("status_extended_away")) {
        	  icon = R.drawable.status_extended_away_48x48;
          }
          return icon;
    }
}
