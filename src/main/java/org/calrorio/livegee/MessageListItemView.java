/*
 * Builds one row of the chat message list in one of two layouts, chosen once by the constructor:
 * type 0 inflates the left-side layout and type 1 the right-side one. A caller fills the row
 * through the setters of the matching side, whose names end in 1 or 2. The setters for photos,
 * images, file buttons, progress and contacts treat null, empty or "-1" values as absent, and then
 * show a default picture or hide the widget. The accept, cancel, delete and add-contact buttons
 * get a new click listener on each call, which captures the values passed in. A click sends a
 * command to LiveGeeService, changes MessageActivity's static list, or opens the system contact
 * insert screen.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Each instance is one row. The constructor looks up only its chosen side's widgets, so the other
 * side's fields stay null: a row built with type 0 must only get the methods ending in 1, and a
 * row built with type 1 only those ending in 2.
 */
public class MessageListItemView extends LinearLayout {
	/**
	 * The click listeners use this context to start LiveGeeService or the contact screen, and
	 * ImageGetter uses it for inline emoticon images.
	 */
	private Context mContext;
	
	// for left side view	 
    private ImageButton itemPhotoBtn1;
    private TextView itemName1;
    private TextView itemDate1;
    private LinearLayout messageLinearLayout1;
    private TextView itemMessage1;
    private ImageView itemImage1;
    private ProgressBar itemProgressBar1;
    private Button acceptBtn1;
    private Button cancelBtn1;
    private ImageButton deleteImageBtn1;
    private Button addContactBtn1;
    
    // for right side view
    private ImageButton itemPhotoBtn2;
    private TextView itemDate2;
    private LinearLayout messageLinearLayout2;
    private TextView itemMessage2;
    private ImageView itemImage2;
    private Button cancelBtn2;
    private Button retryBtn2;
    private ProgressBar itemProgressBar2;
    private ImageButton deleteImageBtn2;
    private ProgressBar sendMessageProgress;
	private Button addContactBtn2;

	// The contact insert's phone and e-mail slots with their type keys, filled in a card's order.
	private static final String[][] PHONE_SLOTS = {
		{ ContactsContract.Intents.Insert.PHONE, ContactsContract.Intents.Insert.PHONE_TYPE },
		{ ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE },
		{ ContactsContract.Intents.Insert.TERTIARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE } };
	private static final String[][] EMAIL_SLOTS = {
		{ ContactsContract.Intents.Insert.EMAIL, ContactsContract.Intents.Insert.EMAIL_TYPE },
		{ ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE },
		{ ContactsContract.Intents.Insert.TERTIARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE } };
    
	/**
	 * A veiwType other than 0 or 1 inflates nothing and leaves every widget field null.
	 */
	public MessageListItemView(Context context, int veiwType) {
		super(context);
		this.mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		switch (veiwType) {
		case 0:
			// left side view
			inflater.inflate(R.layout.message_listitem1, this, true);
			
			itemPhotoBtn1 = (ImageButton) findViewById(R.id.itemPhotoBtn1);
			itemName1 = (TextView) findViewById(R.id.itemName1);
			itemDate1 = (TextView) findViewById(R.id.itemDate1);
			messageLinearLayout1 = (LinearLayout) findViewById(R.id.messageLinearLayout1);
			itemMessage1 = (TextView) findViewById(R.id.itemMessage1);
			itemImage1 = (ImageView) findViewById(R.id.itemImage1);
			// Optional widgets start hidden, and the matching setter shows them only when its data
			// calls for it.
			itemImage1.setVisibility(View.GONE);
			acceptBtn1 = (Button) findViewById(R.id.acceptBtn1);
			acceptBtn1.setVisibility(View.GONE);
			cancelBtn1 = (Button) findViewById(R.id.cancelBtn1);
			cancelBtn1.setVisibility(View.GONE);
			itemProgressBar1 = (ProgressBar) findViewById(R.id.itemProgressBar1);
			// With a max of 100, setProgress1 takes values from 0 to 100, and a value of 100 or
			// more hides the bar.
			itemProgressBar1.setMax(100);
			itemProgressBar1.setVisibility(View.GONE);
			deleteImageBtn1 = (ImageButton) findViewById(R.id.deleteImageBtn1);
			addContactBtn1 = (Button) findViewById(R.id.addContactBtn1);
			
			break;
		case 1:
			// right side view
			inflater.inflate(R.layout.message_listitem2, this, true);
			
			itemPhotoBtn2 = (ImageButton) findViewById(R.id.itemPhotoBtn2);
			itemDate2 = (TextView) findViewById(R.id.itemDate2);
			messageLinearLayout2 = (LinearLayout) findViewById(R.id.messageLinearLayout2);
			itemImage2 = (ImageView) findViewById(R.id.itemImage2);
			itemImage2.setVisibility(View.GONE);
			itemMessage2 = (TextView) findViewById(R.id.itemMessage2);
			cancelBtn2 = (Button) findViewById(R.id.cancelBtn2);
			cancelBtn2.setVisibility(View.GONE);
			retryBtn2 = (Button) findViewById(R.id.retryBtn2);
			retryBtn2.setVisibility(View.GONE);
			itemProgressBar2 = (ProgressBar) findViewById(R.id.itemProgressBar2);
			itemProgressBar2.setMax(100);
			itemProgressBar2.setVisibility(View.GONE);
			sendMessageProgress = (ProgressBar) findViewById(R.id.sendMessageProgress);
			sendMessageProgress.setVisibility(View.GONE);
			deleteImageBtn2 = (ImageButton) findViewById(R.id.deleteImageBtn2);
			addContactBtn2 = (Button) findViewById(R.id.addContactBtn2);
			
			break;
		}
	}
	
	 // Photo Image.
	public void setPhoto1(String JID) {
		// A null, empty or "-1" JID, or one for which BasicInfo returns no bitmap, gets the
		// default user image, so every call sets some image.
		if(JID != null && !JID.equals("-1") && !JID.equals("")) {
			Bitmap bitmap = BasicInfo.getPhotoBitmap(JID);
			if(bitmap == null)
				itemPhotoBtn1.setImageResource(R.drawable.user);
			else
				itemPhotoBtn1.setImageBitmap(bitmap);
		} else {
			itemPhotoBtn1.setImageResource(R.drawable.user);
		}
    }
	
	// Name.
	public String getName1() {
        return itemName1.getText().toString();
    }
	
	public void setName1(String name) {
		itemName1.setText(name);
    }
	
	// Date.
	public String getDate1() {
        return itemDate1.getText().toString();
    }
	
	public void setDate1(String date) {
		itemDate1.setText(date);
    }
	
	// Image.
	public void setImage1(String file) {
		// The image is shown when the file exists and decodes. A missing or undecodable file, for
		// which decodeFile returns null, shows the generic file icon, and an absent path hides the
		// image.
		if(file != null && !file.equals("-1") && !file.equals("")) {
    		itemImage1.setVisibility(View.VISIBLE);
    		
    		Bitmap bitmap = null;
			File f = new File(file);
			if(f.exists()) {
				bitmap = BitmapFactory.decodeFile(file);
			}
			
			if(bitmap == null)
				itemImage1.setImageResource(R.drawable.file);
			else
				itemImage1.setImageBitmap(bitmap);
    	} else {
    		itemImage1.setVisibility(View.GONE);
    	}
	}
	
	// Message.
	public String getMessage1() {
        return itemMessage1.getText().toString();
    }
	
	public void setMessage1(String message) {
		// Emoticon codes are turned into HTML first, with the rest of the text escaped so it shows
		// as typed, and inline images loaded by ImageGetter.
		itemMessage1.setText(Html.fromHtml(BasicInfo.emoticonToHtml(message), new ImageGetter(mContext, 50), null));
    }
	
	// File accept function
	public void acceptFile1(final String streamID) {
		if(streamID != null && !streamID.equals("-1") && !streamID.equals("")) {
	    	acceptBtn1.setVisibility(View.VISIBLE);
	    	// The new listener replaces any earlier one and captures this streamID; a click asks
	    	// LiveGeeService to request that stream's file.
	    	acceptBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent service = new Intent(mContext, LiveGeeService.class);
					service.putExtra("command", "request_file");
					service.putExtra("streamID", streamID);
					mContext.startService(service);
				}
			});
	    } else {
	    	acceptBtn1.setVisibility(View.GONE);
	    }
	}
	
	// File cancel function
	public void cancelFile1(final String streamID, String isDone) {
		// The button shows only while a transfer is unfinished: isDone must be a non-empty string
		// other than "true". So "false" shows it, while null, "" and "true" hide it.
		if(streamID != null && !streamID.equals("-1") && !streamID.equals("")
				&& isDone != null && !isDone.equals("") && !isDone.equals("true")) {
			cancelBtn1.setVisibility(View.VISIBLE);
			cancelBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent service = new Intent(mContext, LiveGeeService.class);
					service.putExtra("command", "cancel_file");
					service.putExtra("streamID", streamID);
					// file_download marks this as the left-side cancel; the right side sends
					// file_upload with the same command.
					service.putExtra("type", "file_download");
					mContext.startService(service);
				}
			});
		} else {
			cancelBtn1.setVisibility(View.GONE);
		}
	}
	
	// Progress
	public void setProgress1(String progressText, String isDone) {
		// Uses the same done test as cancelFile1. Example: progressText "42" with isDone "false"
		// shows the bar at 42, and "100" sets 100 and then hides the bar. isDone "true" hides it
		// whatever the text is.
		if(progressText != null && !progressText.equals("-1") && !progressText.equals("")
				&& isDone != null && !isDone.equals("") && !isDone.equals("true")) {
			itemProgressBar1.setVisibility(View.VISIBLE);
    		// progressText must be a decimal integer here, or Integer.parseInt throws
    		// NumberFormatException.
    		int progress = Integer.parseInt(progressText);
    		itemProgressBar1.setProgress(progress);
			if(progress < 100)
				itemProgressBar1.setVisibility(View.VISIBLE);
			else
				itemProgressBar1.setVisibility(View.GONE);
		} else {
			itemProgressBar1.setVisibility(View.GONE);
		}
	}
	
	// Remove
	public void removeMessage1(final MessageListItem item) {
		// Visibility follows the static MessageActivity.deleteYN flag as it stands when this is
		// called.
		if(MessageActivity.deleteYN) {
			deleteImageBtn1.setVisibility(View.VISIBLE);
			deleteImageBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Deletes through MessageActivity using item data 0 and 5, then drops the
					// captured item object, not a position, from the shared adapter and redraws
					// the list.
					MessageActivity.deleteMessage(item.getData(0), item.getData(5));
					MessageActivity.messageListAdapter.removeItem(item);
					MessageActivity.messageListAdapter.notifyDataSetChanged();
				}
			});
		} else {
			deleteImageBtn1.setVisibility(View.GONE);
		}
	}
	
	// Add contact function
	public void addContact1(String msgType, final String contact) {
		// The button shows only when msgType is exactly "contact" and contact is non-empty and not
		// "true"; any other msgType hides it.
		if(msgType != null && !msgType.equals("-1") && !msgType.equals("") 
				&& contact != null && !contact.equals("") && !contact.equals("true")) {
			if(msgType.equals("contact")) {
				addContactBtn1.setVisibility(View.VISIBLE);
				addContactBtn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click does nothing for text without the "[contact]" prefix.
						if(contact.startsWith("[contact]")) {
							// 7 + 2 = 9, the length of "[contact]", so this cuts the prefix.
							// Example: "[contact]0$name$X#2$number$5551" gives temp
							// "0$name$X#2$number$5551", which splits into two entries.
							String temp = contact.substring("contact".length()+2, contact.length());
							
							// entries are separated by '#', each one is ID$type$value
							StringTokenizer st = new StringTokenizer(temp, "#");
							
							Intent intent = new Intent(android.content.Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
							Bundle bundle = new Bundle();
							// These counters hold the next free phone slot and the next free
							// e-mail slot.
							int phones = 0, emails = 0;
							
							while(st.hasMoreTokens()) {
								String line = st.nextToken();	
								// Each entry needs at least two '$', or substring throws. The type
								// is the text between the first and last '$', so "2$number$55$1"
								// yields type "number$55" and value "1". Example: "2$number$5551"
								// gives ID "2", type "number" and value "5551".
								String ID = line.substring(0,line.indexOf("$"));
								String type = line.substring(line.indexOf("$")+1,line.lastIndexOf("$"));
								String value = line.substring(line.lastIndexOf("$")+1,line.length());
								
								// Unknown types are skipped. A repeated name overwrites the earlier
								// one; numbers and e-mails take the next free slot, up to three each.
								if(type.equals("name")) {
									bundle.putString(ContactsContract.Intents.Insert.NAME, value);	
								} else if(type.equals("number") && phones < PHONE_SLOTS.length) {
									bundle.putString(PHONE_SLOTS[phones][0], value);
									// The ID is stored as the slot's type code, so it must be an
									// integer or parseInt throws. phones++ moves to the next slot
									// only after both keys of the current slot are written.
									bundle.putInt(PHONE_SLOTS[phones++][1], Integer.parseInt(ID));
								} else if(type.equals("email") && emails < EMAIL_SLOTS.length) {
									bundle.putString(EMAIL_SLOTS[emails][0], value);
									bundle.putInt(EMAIL_SLOTS[emails++][1], Integer.parseInt(ID));
								}
							}
							
							// Opens the system contact insert screen with the collected fields as
							// extras.
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						}
					}
				});
			} else {
				addContactBtn1.setVisibility(View.GONE);
			}
		} else {
			addContactBtn1.setVisibility(View.GONE);
		}
	}

	// Photo Image.
	public void setPhoto2(String JID) {
		// Follows the same rules as setPhoto1, on the right-side button.
		if(JID != null && !JID.equals("-1") && !JID.equals("")) {
			Bitmap bitmap = BasicInfo.getPhotoBitmap(JID);
			if(bitmap == null)
				itemPhotoBtn2.setImageResource(R.drawable.user);
			else
				itemPhotoBtn2.setImageBitmap(bitmap);
		} else {
			itemPhotoBtn2.setImageResource(R.drawable.user);
		}
    }
	
	// Date.
	public String getDate2() {
        return itemDate2.getText().toString();
    }
	
	public void setDate2(String date) {
		itemDate2.setText(date);
    }
	
	// Image.
	public void setImage2(String file) {
		// Follows the same display and fallback rules as setImage1.
		if(file != null && !file.equals("-1") && !file.equals("")) {
    		itemImage2.setVisibility(View.VISIBLE);
    		
    		Bitmap bitmap = null;
			File f = new File(file);
			if(f.exists()) {
				bitmap = BitmapFactory.decodeFile(file);
			}
			
			if(bitmap == null)
				itemImage2.setImageResource(R.drawable.file);
			else
				itemImage2.setImageBitmap(bitmap);
    	} else {
    		itemImage2.setVisibility(View.GONE);
    	}
	}
	
	// Message.
	public String getMessage2() {
        return itemMessage2.getText().toString();
    }
	
	public void setMessage2(String message) {
		// Renders emoticons the same way as setMessage1, with the same ImageGetter argument.
		itemMessage2.setText(Html.fromHtml(BasicInfo.emoticonToHtml(message), new ImageGetter(mContext, 50), null));
    }
	
	// File cancel function
	public void cancelFile2(final String streamID, String isDone) {
		// Uses the same visibility test as cancelFile1, but the click cancels an upload rather
		// than a download.
		if(streamID != null && !streamID.equals("-1") && !streamID.equals("")
				&& isDone != null && !isDone.equals("") && !isDone.equals("true")) {
			cancelBtn2.setVisibility(View.VISIBLE);
	    	cancelBtn2.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent service = new Intent(mContext, LiveGeeService.class);
					service.putExtra("command", "cancel_file");
					service.putExtra("streamID", streamID);
					service.putExtra("type", "file_upload");
					mContext.startService(service);
				}
			});
	    } else {
	    	cancelBtn2.setVisibility(View.GONE);
	    }
	}
	
	// Progress
	public void setProgress2(String progressText, String isDone) {
		// Parses and hides the bar the same way as setProgress1.
		if(progressText != null && !progressText.equals("-1") && !progressText.equals("")
				&& isDone != null && !isDone.equals("") && !isDone.equals("true")) {
			itemProgressBar2.setVisibility(View.VISIBLE);
    		int progress = Integer.parseInt(progressText);
    		itemProgressBar2.setProgress(progress);
			if(progress < 100)
				itemProgressBar2.setVisibility(View.VISIBLE);
			else
				itemProgressBar2.setVisibility(View.GONE);
		} else {
			itemProgressBar2.setVisibility(View.GONE);
		}
	}
	
	public void setSendMessageProgress2(String sendYN) {
		// Boolean.parseBoolean gives true only for "true" in any letter case, and that hides the
		// spinner. Any other non-empty text, such as "false", shows it, and null or "" hides it.
		if(sendYN != null && !sendYN.equals("")) {
			if(Boolean.parseBoolean(sendYN))
				sendMessageProgress.setVisibility(View.GONE);
			else
				sendMessageProgress.setVisibility(View.VISIBLE);
		} else {
			sendMessageProgress.setVisibility(View.GONE);
		}
	}
	
	public void removeMessage2(final MessageListItem item) {
		// Unlike removeMessage1, the button also shows when deleteYN is off but item data 11 is
		// not "true". Boolean.parseBoolean gives false for null too, so a missing value also shows
		// the button.
		if(MessageActivity.deleteYN || !Boolean.parseBoolean(item.getData(11))) {
			deleteImageBtn2.setVisibility(View.VISIBLE);
			deleteImageBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MessageActivity.deleteMessage(item.getData(0), item.getData(5));
					MessageActivity.messageListAdapter.removeItem(item);
					MessageActivity.messageListAdapter.notifyDataSetChanged();
				}
			});
		} else {
			deleteImageBtn2.setVisibility(View.GONE);
		}
	}
	
	// Add contact function
	public void addContact2(String msgType, final String contact) {
		// Parses contacts the same way as addContact1, on the right-side button.
		if(msgType != null && !msgType.equals("-1") && !msgType.equals("") 
				&& contact != null && !contact.equals("") && !contact.equals("true")) {
			if(msgType.equals("contact")) {
				addContactBtn2.setVisibility(View.VISIBLE);
				addContactBtn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(contact.startsWith("[contact]")) {
							String temp = contact.substring("contact".length()+2, contact.length());
							
							// entries are separated by '#', each one is ID$type$value
							StringTokenizer st = new StringTokenizer(temp, "#");
							
							Intent intent = new Intent(android.content.Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
							Bundle bundle = new Bundle();
							int phones = 0, emails = 0;
							
							while(st.hasMoreTokens()) {
								String line = st.nextToken();	
								String ID = line.substring(0,line.indexOf("$"));
								String type = line.substring(line.indexOf("$")+1,line.lastIndexOf("$"));
								String value = line.substring(line.lastIndexOf("$")+1,line.length());
								
								if(type.equals("name")) {
									bundle.putString(ContactsContract.Intents.Insert.NAME, value);	
								} else if(type.equals("number") && phones < PHONE_SLOTS.length) {
									bundle.putString(PHONE_SLOTS[phones][0], value);
									bundle.putInt(PHONE_SLOTS[phones++][1], Integer.parseInt(ID));
								} else if(type.equals("email") && emails < EMAIL_SLOTS.length) {
									bundle.putString(EMAIL_SLOTS[emails][0], value);
									bundle.putInt(EMAIL_SLOTS[emails++][1], Integer.parseInt(ID));
								}
							}
							
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						}
					}
				});
			} else {
				addContactBtn2.setVisibility(View.GONE);
			}
		} else {
			addContactBtn2.setVisibility(View.GONE);
		}
	}
}
