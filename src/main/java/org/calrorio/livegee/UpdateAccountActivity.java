/*
 * Shows the signed-in account's profile and lets the user edit the nickname, email, homepage and
 * photo. onResume registers a receiver and then sends commands to LiveGeeService. The inner
 * receiver turns the broadcasts it hears into screen updates, a login redirect, or a finish after
 * a successful update. The save button sends the edited fields as an update_account command. The
 * photo comes from the gallery (then cropped) or the camera; it is saved as a JPEG in the photo
 * folder under the JID from the account broadcast and shown on the photo button.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class UpdateAccountActivity extends Activity {
	public final String TAG = "UpdateAccountActivity";
	
	ImageButton photoImageBtn;
	TextView nameText;
	TextView phoneNumberText;
	TextView emailText;
	
	EditText nicknameEdit;
	EditText emailEdit;
	EditText homepage_urlEdit;
	ImageButton updateImageBtn;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult routes on them, and a crop
	 * started from a gallery pick also returns under CROP_FROM_CAMERA.
	 */
	final int TAKE_GALLERY = 1;
	final int TAKE_CAMERA = 2;
	final int CROP_FROM_CAMERA = 3;
	Uri currentUri = null;
	Bitmap uphoto = null;
	
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	/**
	 * Empty until the ACCOUNT_ATTRIBUTES broadcast arrives; the photo file name is JID plus
	 * ".jpg", so a photo saved before then is named just ".jpg".
	 */
	String JID = "";
	
	ProgressDialog progressDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_account);

		nameText = (TextView) findViewById(R.id.nameText);
		phoneNumberText = (TextView) findViewById(R.id.phoneNumberText);
		emailText = (TextView) findViewById(R.id.emailText);
		
		photoImageBtn = (ImageButton) findViewById(R.id.photoImageBtn);
		photoImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePhotoDialog();
			}
		});
		
		nicknameEdit = (EditText) findViewById(R.id.nicknameEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		homepage_urlEdit = (EditText) findViewById(R.id.homepage_urlEdit);
		
		updateImageBtn = (ImageButton) findViewById(R.id.updateImageBtn);
		updateImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent when the network check fails; the receiver listens for the
				// UPDATE_ACCOUNT_SUCCESS and UPDATE_ACCOUNT_FAILURE results.
				if (BasicInfo.checkNetworkStatus(getBaseContext())) {
					String nickname = nicknameEdit.getText().toString();
					String email = emailEdit.getText().toString();
					String url = homepage_urlEdit.getText().toString();
					
					// Blank or whitespace-only fields are sent as ""; for example "  " becomes "",
					// while " a " is sent untrimmed.
					if (nickname == null || nickname.trim().length() == 0) nickname = "";
					if (email == null || email.trim().length() == 0) email = "";
					if (url == null || url.trim().length() == 0) url = "";

					Intent intent = new Intent(getBaseContext(), LiveGeeService.class);
					intent.putExtra("command", "update_account");
					intent.putExtra("nickname", nickname);
					intent.putExtra("email", email);
					intent.putExtra("url", url);
					getBaseContext().startService(intent);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		BasicInfo.checkNetworkStatus(this);
		
		// Broadcast Receiver Register
		registerReceiver();
		
		// The receiver is registered before any command goes out, so reply broadcasts are not
		// missed. One Intent is reused, with "command" overwritten before each startService, so
		// on_activity, account_attributes and vcard_information go out in that order.
		Intent intent = new Intent(this, LiveGeeService.class);
		intent.putExtra("command", "on_activity");
		startService(intent);
		
		intent.putExtra("command", "account_attributes");
		getBaseContext().startService(intent);
		
		intent.putExtra("command", "vcard_information");
		getBaseContext().startService(intent);
		
		// The dialog is indeterminate and cancelable; it closes when the vCard broadcast arrives,
		// or when the user presses Back.
		progressDialog = ProgressDialog.show(this,null, getResources().getString(R.string.loading_please_wait), true, true);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Mirrors onResume: reports off_activity and unregisters the receiver registered there, so
		// the two calls must stay paired.
		Intent intent = new Intent(this, LiveGeeService.class);
		intent.putExtra("command", "off_activity");
		startService(intent);
		
		// Broadcast Receiver Unregister
		this.unregisterReceiver(receiver);
		
		super.onPause();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// A gallery pick goes through cropping; the camera's picture comes back in "data" as the
    	// crop's does.
    	if (requestCode == TAKE_GALLERY) {
    		if (resultCode == RESULT_OK) {
    			// The picked image's content Uri is fed to the system crop activity, asking for a
    			// square 300x300 bitmap returned inline.
    			currentUri = intent.getData();
        		
        		Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setDataAndType(currentUri, "image/*");
                cropIntent.putExtra("outputX", 300);
                cropIntent.putExtra("outputY", 300);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("return-data", true);
                // The crop's result comes back under CROP_FROM_CAMERA and is saved by the branch
                // below.
                startActivityForResult(cropIntent, CROP_FROM_CAMERA);
        	}
        } else if (requestCode == CROP_FROM_CAMERA || requestCode == TAKE_CAMERA) {
        	if (resultCode == RESULT_OK) {
        		Bundle extras = intent.getExtras();
                if (extras != null) {
                	// A result with no extras or no bitmap leaves the saved file and the button
                	// unchanged.
                	uphoto = extras.getParcelable("data");
                	if (uphoto != null) {
                		String folder = BasicInfo.FOLDER_PHOTO;
                		String fileName = JID+".jpg";
                		
                		// Creates the photo folder and any missing parents before the first save.
                		boolean ret = (new File(folder)).exists();
                		if( ret == false ) {
                			File file = new File(folder);
                			file.mkdirs();
                		}

                		// drop bytes of an earlier saved photo
                		stream.reset();
                		// Encodes at JPEG quality 90 and overwrites folder+JID.jpg, the same path
                		// the delete option removes.
                		uphoto.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                		byte[] byteArray = stream.toByteArray();
                		
                		// try-with-resources closes the file stream even when the write fails.
                		try (FileOutputStream buf = new FileOutputStream(folder+fileName)) {
                			buf.write(byteArray);
                			
                			buf.flush();
                			// The scaled copy is only for display on the button, once the file holds
                			// the photo. The file is written from the full cropped bitmap.
                			Bitmap bb = Bitmap.createScaledBitmap(uphoto, photoImageBtn.getWidth(), photoImageBtn.getHeight(), true);
                			photoImageBtn.setImageBitmap(bb);
                		} catch(Exception e)  {
                			e.toString();
                		}
                	}
			    }
        	}
        }
    }
	
	void doTakeAlbumAction() { // 앨범에서 이미지 가져오기
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, TAKE_GALLERY);
	}

	void doTakeCameraAction() { // 사진찍은 후 이미지 가져오기
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_CAMERA);
	}
	
	private void choosePhotoDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_photo));
		// The item order fixes the indexes the click handler tests: 0 album, 1 camera, 2 delete.
		final CharSequence[] items = { getResources().getString(R.string.photo_album), getResources().getString(R.string.take_a_picture), getResources().getString(R.string.delete)};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){ // 앨범에서 가져오기
					doTakeAlbumAction();
				}else if(which==1){ // 사진 찍기
					doTakeCameraAction();
				}else if(which==2){ // 삭제
					// Delete resets the button to the default picture and removes the local file
					// only; no command is sent to the service.
					photoImageBtn.setImageResource(R.drawable.user);
					File file = new File(BasicInfo.FOLDER_PHOTO+JID+".jpg");
					if(file.exists()){
						file.delete();
					}
				}
			}
		});
		// Cancel passes a null listener, so it just closes the dialog.
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Builds a fresh receiver on each call and stores it in the field that onPause unregisters.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.calrorio.livegee.LOGIN_FAILURE");
		filter.addAction("org.calrorio.livegee.ACCOUNT_ATTRIBUTES");
		filter.addAction("org.calrorio.livegee.MY_VCARD_INFORMATION");
		filter.addAction("org.calrorio.livegee.UPDATE_ACCOUNT_SUCCESS");
		filter.addAction("org.calrorio.livegee.UPDATE_ACCOUNT_FAILURE");

		receiver = new UpdateAccountBroadcastReceiver(this);
		this.registerReceiver(receiver, filter);
	}
	
	UpdateAccountBroadcastReceiver receiver = null;
	
	/**
	 * Runs on the main thread as a receiver registered in code, so it updates the views directly.
	 */
	class UpdateAccountBroadcastReceiver extends BroadcastReceiver {
		Context mContext=null;
		
		public UpdateAccountBroadcastReceiver(Context ctx) {
			mContext = ctx;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive() called.");
			
			// Get action name
			String action = intent.getAction();
			Log.d(TAG, "action : " + action);
			
			if (action.equals("org.calrorio.livegee.LOGIN_FAILURE")) {
				Intent toActivity = new Intent(context, LoginActivity.class);
				// Sends the user to LoginActivity, clearing the activities above it, and closes
				// this screen.
				toActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(toActivity);
				finish();
			} else if (intent.getAction().equals("org.calrorio.livegee.ACCOUNT_ATTRIBUTES")) {
				// Stores the JID for later photo saves and deletes before loading the current
				// photo.
				JID = intent.getStringExtra("JID");
				String username = intent.getStringExtra("username");
				String name = intent.getStringExtra("name");
				String email = intent.getStringExtra("email");
				
				Bitmap b = BasicInfo.getPhotoBitmap(JID);
				if(b==null){
					photoImageBtn.setImageResource(R.drawable.user);
				}else{
					photoImageBtn.setImageBitmap(b);
				}
				
				phoneNumberText.setText(username);
				nameText.setText(name);
				// email must not be null here; an empty address hides the email label.
				if(!email.equals("")){
					emailText.setVisibility(TextView.VISIBLE);
					emailText.setText(email);
				}else{
					emailText.setVisibility(TextView.GONE);
				}
			} else if (intent.getAction().equals("org.calrorio.livegee.MY_VCARD_INFORMATION")) {
				String nickname = intent.getStringExtra("nickname");
				String email = intent.getStringExtra("email");
				String url = intent.getStringExtra("url");
				
				// Only non-empty values overwrite the fields, so an empty vCard entry keeps
				// whatever its field already holds.
				if (nickname != null && !nickname.equals(""))
					nicknameEdit.setText(nickname);
				if (email != null && !email.equals("")){
					emailEdit.setText(email);
				}
				if(url != null && !url.equals("")){
					homepage_urlEdit.setText(url);
				}
				
				// Closes the loading dialog from onResume; the account broadcast alone does not
				// close it.
				progressDialog.cancel();
			} else if (intent.getAction().equals("org.calrorio.livegee.UPDATE_ACCOUNT_SUCCESS")) {
				Toast.makeText(mContext, getResources().getString(R.string.edit_profile_completed), Toast.LENGTH_SHORT).show();
				// A successful update closes the screen; a failure only shows a toast and keeps
				// the edits for another try.
				finish();
			} else if (intent.getAction().equals("org.calrorio.livegee.UPDATE_ACCOUNT_FAILURE")) {
				Toast.makeText(mContext, getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
