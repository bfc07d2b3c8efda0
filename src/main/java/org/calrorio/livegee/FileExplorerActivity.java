/*
 * Lets the user browse from /sdcard/ and pick a file, then after a confirmation dialog asks
 * LiveGeeService to send it to the JID passed in the launching intent. onCreate wires a
 * FileExplorerListView to two listeners: a path change updates the pathText label, and a file
 * selection opens the dialog. Confirming starts the service with the send_file command, returns
 * RESULT_OK and closes the activity.
 */
package org.calrorio.livegee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FileExplorerActivity extends Activity {
	public static final String TAG = "FileExplorerActivity";
	/**
	 * Set in onCreate from the launching intent's receiverJID extra. It is null when that extra is
	 * absent and is forwarded unchanged to the service.
	 */
	String receiverJID = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent receivedIntent = getIntent();
		receiverJID = receivedIntent.getStringExtra("receiverJID");
		
		// This must run before the lookup of fileExplorerLinearLayout below and the lookup of
		// pathText in the path listener, or both lookups find nothing.
		setContentView(R.layout.file_explorer);

		FileExplorerListView _FileList = new FileExplorerListView(this);
		_FileList.setOnPathChangedListener(_OnPathChanged);
		_FileList.setOnFileSelected(_OnFileSelected);

		LinearLayout layout = (LinearLayout) findViewById(R.id.fileExplorerLinearLayout);

		layout.addView(_FileList);

		_FileList.setPath("/sdcard/" );
		_FileList.setFocusable(true);
		_FileList.setFocusableInTouchMode(true);
	}

	/**
	 * Field initializers run when the activity is constructed, so both listeners already exist
	 * when onCreate hands them to the list view.
	 */
	private OnPathChangedListener _OnPathChanged = new OnPathChangedListener() {
		public void onChanged(String newPath) {

			TextView _Path = (TextView) findViewById(R.id.pathText);
			_Path.setText(newPath);
		}

	};

	private OnFileSelectedListener _OnFileSelected = new OnFileSelectedListener() {
		public void onSelected(final String path, final String fileName) {
			Log.i(TAG, "selected File : " + path + fileName);
			
			fileTransferRequestDialog(path, fileName);
		}
	};
	
	public void fileTransferRequestDialog(final String path, final String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.send_files))
				.setMessage(getResources().getString(R.string.file_name) + " : " + fileName);

		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent serviceIntent = new Intent(getBaseContext(),
								LiveGeeService.class);
						serviceIntent.putExtra("command", "send_file");
						serviceIntent.putExtra("receiverJID", receiverJID);
						serviceIntent.putExtra("path", path);
						serviceIntent.putExtra("fileName", fileName);
						getBaseContext().startService(serviceIntent);
						
						Intent data = new Intent();
						setResult(RESULT_OK, data);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						finish();
					}
				});
		// Cancel has a null listener, so it only closes the dialog and the user stays in the
		// explorer.
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
	}

}
