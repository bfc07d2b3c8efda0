/*
 * Builds one search-result row by inflating a layout into itself and exposing setters for photo,
 * name, nickname and email, plus an add button. createEntry wires that button so that a click
 * sends LiveGeeService an Intent with command "create_entry" for the given JID and name. It does
 * so only while BasicInfo reports the network as available.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchListItemView extends LinearLayout {
	
	private Context mContext;
	
	private ImageView itemPhoto;
	private TextView itemName;
	private TextView itemNickname;
	private TextView itemEmail;
	
	private Button addBtn;
	
	public SearchListItemView(Context context) {
		super(context);
		
		mContext = context;
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(inflater);
		li.inflate(R.layout.search_listitem, this, true);
		
		itemPhoto = (ImageView) findViewById(R.id.itemPhoto);
		itemName = (TextView) findViewById(R.id.itemName);
		itemNickname = (TextView) findViewById(R.id.itemNickname);
		itemEmail = (TextView) findViewById(R.id.itemEmail);
		
		addBtn = (Button) findViewById(R.id.addBtn);
	}
	
	/**
	 * Falls back to the default user drawable when the JID is null, empty or "-1", or when
	 * BasicInfo has no bitmap for it.
	 */
	public void setPhoto(String JID) {
		if(JID !=null && !JID.equals("-1") && !JID.equals("")) {
			Bitmap bitmap = BasicInfo.getPhotoBitmap(JID);
			if(bitmap == null) {
				this.itemPhoto.setImageResource(R.drawable.user);
			}
			else {
				this.itemPhoto.setImageBitmap(bitmap);
			}
		}
		else {
			this.itemPhoto.setImageResource(R.drawable.user);
		}
	}
	
	public String getName() {
		return this.itemName.getText().toString();
	}
	
	public void setName(String name) {
		this.itemName.setText(name);
	}

	/**
	 * Returns the displayed text, so after setNickname("bob") this yields " (bob)" with the
	 * leading space and parentheses, not "bob".
	 */
	public String getNickname() {
		return this.itemNickname.getText().toString();
	}
	
	public void setNickname(String nickname) {
		if(nickname !=null && !nickname.equals("")) {
			this.itemNickname.setText(" (" + nickname + ")");
		}
		else {
			this.itemNickname.setText("");
		}
	}

	public String getEmail() {
		return this.itemEmail.getText().toString();
	}
	
	public void setEmail(String email) {
		this.itemEmail.setText(email);
	}
	
	/**
	 * Each call replaces the previous click listener, and JID and name are captured at call time.
	 * A click while offline does nothing at all.
	 */
	public void createEntry(final String JID, final String name) {
		this.addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(BasicInfo.checkNetworkStatus(mContext)) {
					// Entry 생성
					Intent intent = new Intent(mContext, LiveGeeService.class);
					intent.putExtra("command", "create_entry");
					intent.putExtra("JID", JID);
					intent.putExtra("name", name);
					mContext.startService(intent);
				}
			}
		});
	}
}
