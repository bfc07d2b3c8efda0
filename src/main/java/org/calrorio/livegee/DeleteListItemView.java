/*
 * Draws one row of the delete list, with photo, name, phone and a checkbox, from the
 * delete_listitem layout. Tapping anywhere in the row toggles the checkbox. checkDelete ties the
 * checkbox to slot 5 of a DeleteListItem, so each change writes "true" or "false" back into that
 * item.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeleteListItemView extends LinearLayout {
	private Context mContext;
	
	private ImageView itemPhoto;
	private TextView itemName;
	private TextView itemPhone;
	private CheckBox deleteCheckBox;
	
	private LinearLayout deleteList;
	
	public DeleteListItemView(Context context) {
		super(context);

		mContext = context;
		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(service);
		li.inflate(R.layout.delete_listitem, this, true);
		
		// set photo and name
		itemPhoto = (ImageView)findViewById(R.id.itemPhoto);
		itemName = (TextView)findViewById(R.id.itemName);
				
		// set phone
		itemPhone = (TextView)findViewById(R.id.itemPhone);	
		
		// set delete checkbox
		deleteCheckBox = (CheckBox)findViewById(R.id.deleteCheckBox);				
		
		deleteList = (LinearLayout)findViewById(R.id.deleteList);
		// Toggling through setChecked fires the change listener that checkDelete installed, so the
		// item stays in step with the box.
		deleteList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// toggle checkBox
				if (deleteCheckBox.isChecked()) {
					deleteCheckBox.setChecked(false);
				}
				else {
					deleteCheckBox.setChecked(true);
				}
			}
		});
	}
	
	/**
	 * Uses the default user image for null, "" or "-1", and whenever BasicInfo.getPhotoBitmap
	 * returns null.
	 */
	public void setPhoto(String JID) {
		Bitmap photoBitmap;
		
		if (JID == null || JID.equals("-1") || JID.equals(""))
			itemPhoto.setImageResource(R.drawable.user);
		else {
			photoBitmap = BasicInfo.getPhotoBitmap(JID);
			
			if (photoBitmap == null) {
				itemPhoto.setImageResource(R.drawable.user);
			}			
			else {
				itemPhoto.setImageBitmap(photoBitmap);
			}
		}
	}
	
	public String getName() {
		return itemName.getText().toString();
	}
	
	public void setName(String name) {
		itemName.setText(name);
	}
	
	public String getPhone() {
		return itemPhone.getText().toString();
	}
		
	public void setPhone(String phone) {
		itemPhone.setText(phone);
	}
	
	/**
	 * The listener is attached before the box is set, so setting the box also writes slot 5 of
	 * this item. When the view is reused, the previous item's listener is replaced first, so that
	 * item is left unchanged.
	 */
	public void checkDelete(final DeleteListItem item) {
		//  add checkbox checked listener
		deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					item.setData(5, String.valueOf(true));
				}
				else {
					item.setData(5, String.valueOf(false));
				}				
			}
		});
		
		// set checkbox checked
		if (Boolean.parseBoolean(item.getData(5))) {
			deleteCheckBox.setChecked(true);
		}
		else {
			deleteCheckBox.setChecked(false);
		}
	}
}
