/*
 * Renders one buddy or phone-contact row and turns taps on it into call, SMS, chat or
 * file-transfer actions. The adapter calls the setters on each bind and passes the item's buddy
 * flag. quickAction then installs tap and long-press listeners that hand the item to getBuddyEvent
 * or getContactEvent. Those read per-gesture switches from the "settings" preferences to decide
 * whether to run one action at once, show a QuickAction popup anchored on the photo, or do
 * nothing. Status strings map to drawables and labels through two parallel lookup chains.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.calrorio.livegee.common.QuickAction;

public class BuddyListItemView extends LinearLayout {
	/**
	 * Preference key prefixes. An action index from 0 to 3 is appended to them, giving keys such
	 * as setBuddyClick0. Tap and long press read separate keys, so each gesture has its own set of
	 * actions.
	 */
	String TYPE_BUDDY_ON_CLICK = "setBuddyClick";
	String TYPE_BUDDY_ON_LONG_CLICK = "setBuddyLongClick";
	String TYPE_CONTACT_ON_CLICK = "setContactClick";
	String TYPE_CONTACT_ON_LONG_CLICK = "setContackLongClick";
	
	private ImageView itemPhoto;
	private TextView itemName;
	private ImageView itemStatusIcon;
	private TextView itemStatusText;
	private TextView itemStatusMsg;
	private RelativeLayout msgNotificationRelativeLayout;
	private ImageButton msgNotificationImageBtn;
	private TextView msgNotificationCntText;
	private Context mContext;
	private LinearLayout buddyList;
	
	public BuddyListItemView(Context context) {
		this(context, R.layout.buddy_listitem);
	}

	// BuddyGridItemView inflates its own layout, which holds the same ids.
	protected BuddyListItemView(Context context, int layout) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this makes the inflated views children of the row, so the findViewById
		// calls below search them.
		inflater.inflate(layout, this, true);
		
		itemPhoto = (ImageView) findViewById(R.id.itemPhoto);
		itemName = (TextView) findViewById(R.id.itemName);
		// Selecting the text view lets a marquee ellipsize, if the layout sets one, scroll without
		// the view having focus.
		itemName.setSelected(true);
		itemStatusIcon = (ImageView) findViewById(R.id.itemStatusIcon);
		itemStatusText = (TextView) findViewById(R.id.itemStatusText);
		itemStatusMsg = (TextView) findViewById(R.id.itemStatusMsg);
		itemStatusMsg.setSelected(true);
		
		// msg notification
		msgNotificationRelativeLayout = (RelativeLayout) findViewById(R.id.msgNotificationRelativeLayout);
		msgNotificationImageBtn = (ImageButton) findViewById(R.id.msgNotificationImageBtn);
		msgNotificationCntText = (TextView) findViewById(R.id.msgNotificationCntText);
		// Tap target for the whole row; quickAction replaces its listeners on each bind.
		buddyList = (LinearLayout) findViewById(R.id.buddyList);
	}
	
	public void setPhoto(String buddyYN, String JID){
		// A null, empty or "-1" JID gets the default user image without a lookup, and so does a
		// JID for which BasicInfo returns no bitmap.
		if (JID != null && !JID.equals("-1") && !JID.equals("")) {
			Bitmap bitmap = BasicInfo.getPhotoBitmap(JID);
			if(bitmap == null)
				itemPhoto.setImageResource(R.drawable.user);
			else
				itemPhoto.setImageBitmap(bitmap);

		} else
			itemPhoto.setImageResource(R.drawable.user);
	}
	
	public String getName() {
		return itemName.getText().toString();
	}

	public void setName(String name) {
		itemName.setText(name);
	}

	public void setStatusIcon(String buddyYN, String status) {
		// Boolean.parseBoolean is true only for "true" in any letter case. For null or any other
		// text the row is treated as a phone contact and shows the phone icon at up to 25 px,
		// instead of a status icon at up to 15 px.
		if (Boolean.parseBoolean(buddyYN)) {
			// A missing status counts as offline for a buddy.
			if (status == null || status.equals("")) {
				status = "status_offline";
			}
			itemStatusIcon.setMaxHeight(15);
			itemStatusIcon.setMaxWidth(15);

			int statusIcon = getIconFromStatus(status);
			itemStatusIcon.setImageResource(statusIcon);
		} else {
			itemStatusIcon.setMaxHeight(25);
			itemStatusIcon.setMaxWidth(25);
			itemStatusIcon.setImageResource(R.drawable.icon_phone);
		}

	}

	public void setStatusText(String buddyYN, String status) {
		// Same buddy test as setStatusIcon. For example, status "status_away" shows the away label
		// in brackets followed by a space, while a contact row gets empty text so that a recycled
		// row loses its old label.
		if (Boolean.parseBoolean(buddyYN)) {
			if (status == null || status.equals("")) {
				status = "status_offline";
			}

			itemStatusText.setText("[" + this.getTextFromStatus(status) + "] ");
		} else
			itemStatusText.setText("");
	}

	public String getStatusMsg() {
		return itemStatusMsg.getText().toString();
	}

	public void setStatusMsg(String msg) {
		itemStatusMsg.setText(msg);
	}
	
	public void setUnreadMessageCount(final String groupJID, final String groupName) {
		// The JID and the name must both be non-null, non-empty and not "-1"; otherwise the badge
		// is hidden without asking BasicInfo for a count.
		if (groupJID != null && !groupJID.equals("-1") && !groupJID.equals("") && groupName != null && !groupName.equals("-1") && !groupName.equals("")) {
			int unReadCount = BasicInfo.unReadMessageCount(groupJID);
			// Every branch sets the badge visibility, so a recycled row never keeps the previous
			// item's badge.
			if (unReadCount > 0) {
				msgNotificationRelativeLayout.setVisibility(View.VISIBLE);
				msgNotificationCntText.setText(String.valueOf(unReadCount));
				// Tapping the badge hides it first and then opens MessageActivity for this group.
				// SINGLE_TOP reuses that activity if it is already on top, and NEW_TASK lets the
				// view's context start it even when that context is not an activity.
				msgNotificationImageBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						msgNotificationRelativeLayout.setVisibility(View.GONE);
						Intent intent = new Intent(getContext(), MessageActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("groupJID", groupJID);
						intent.putExtra("groupName", groupName);
						getContext().startActivity(intent);
					}
				});
			} else {
				msgNotificationRelativeLayout.setVisibility(View.GONE);
			}
		} else {
			msgNotificationRelativeLayout.setVisibility(View.GONE);
		}
	}	
	
	public void quickAction(final String buddyYN, final BuddyListItem item) {
		// Listeners are replaced on every bind, so a recycled row acts on the item it currently
		// shows; the photo is passed on as the popup anchor.
		buddyList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Boolean.parseBoolean(buddyYN))
					getBuddyEvent(itemPhoto, item, TYPE_BUDDY_ON_CLICK);
				else
					getContactEvent(itemPhoto, item, TYPE_CONTACT_ON_CLICK);
			}
			
		});
		
		buddyList.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (Boolean.parseBoolean(buddyYN))
					getBuddyEvent(itemPhoto, item, TYPE_BUDDY_ON_LONG_CLICK);
				else
					getContactEvent(itemPhoto, item, TYPE_CONTACT_ON_LONG_CLICK);

				// The long press is consumed, so releasing it does not also run the tap action.
				return true;
			}
			
		});
	}

	// item data indices: 0 JID, 1 name, 5 phone
	public void getBuddyEvent(View v, final BuddyListItem item, String type) {
		// Builds all four popup items up front in preference index order: 0 call, 1 SMS, 2 chat, 3
		// file transfer. Each popup item closes the popup before it acts.
		ActionItem call = new ActionItem();
		call.setTitle(getContext().getResources().getString(R.string.call));
		call.setIcon(getContext().getResources().getDrawable(
				R.drawable.quick_icon_call));
		call.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				// ACTION_CALL places the call at once rather than opening the dialer, and it needs
				// the CALL_PHONE permission. NEW_TASK is set because the view's context starts the
				// activity.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ item.getData(5)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}

		});

		ActionItem sms = new ActionItem();
		sms.setTitle(getContext().getResources().getString(R.string.sms));
		sms.setIcon(getContext().getResources().getDrawable(
				R.drawable.quick_icon_sms));
		sms.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				// Opens the messaging app with an empty draft to the phone number at index 5,
				// using the address and sms_body extras with the mms-sms directory type.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("address", item.getData(5));
				intent.putExtra("sms_body", "");
				intent.setType("vnd.android-dir/mms-sms");
				getContext().startActivity(intent);
			}

		});

		ActionItem chat = new ActionItem();
		chat.setTitle(getContext().getResources().getString(R.string.chat));
		chat.setIcon(getContext().getResources().getDrawable(
				R.drawable.quick_icon_chat));
		chat.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				Intent intent = new Intent(getContext(),
						MessageActivity.class);
				intent.putExtra("groupJID", item.getData(0));
				intent.putExtra("groupName", item.getData(1));
				getContext().startActivity(intent);
			}

		});

		ActionItem file = new ActionItem();
		file.setTitle(getContext().getResources().getString(
				R.string.data_transfer));
		file.setIcon(getContext().getResources().getDrawable(
				R.drawable.quick_icon_file));
		file.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				// No activity is started here. The receiver is handed to LiveGeeActivity through
				// its static fields and its add panel is shown, so that panel must already exist
				// when this runs.
				LiveGeeActivity.addLinearLayout.setVisibility(View.VISIBLE);
				LiveGeeActivity.receiverJID = item.getData(0);
				LiveGeeActivity.receiverName = item.getData(1);
				
			}

		});

		final int BUDDY_EVENT_SIZE = 4;
		boolean[] eventSelect = new boolean[BUDDY_EVENT_SIZE];
		SharedPreferences pref = getContext().getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		int cnt = 0;

		// A switch that was never saved defaults to true, so with no saved settings all four
		// actions are enabled and the popup shows.
		for (int i = 0; i < eventSelect.length; i++) {
			eventSelect[i] = pref.getBoolean(type + i, true);
			if (eventSelect[i])
				cnt++;
		}

		// Exactly one enabled action runs directly with no popup; for example, if only
		// setBuddyLongClick2 is true, a long press opens chat. When no action is enabled, nothing
		// happens.
		if (cnt == 1) {
			if (eventSelect[0]) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + item.getData(5)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
			if (eventSelect[1]) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("address", item.getData(5));
				intent.putExtra("sms_body", "");
				intent.setType("vnd.android-dir/mms-sms");
				getContext().startActivity(intent);
			}
			if (eventSelect[2]) {
				Intent intent = new Intent(getContext(), MessageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("groupJID", item.getData(0));
				intent.putExtra("groupName", item.getData(1));
				getContext().startActivity(intent);
			}
			// On this direct path, file transfer also requires BasicInfo.checkNetworkStatus to
			// pass; otherwise nothing happens.
			if (eventSelect[3] && BasicInfo.checkNetworkStatus(mContext)) {
				LiveGeeActivity.addLinearLayout.setVisibility(View.VISIBLE);
				LiveGeeActivity.receiverJID = item.getData(0);
				LiveGeeActivity.receiverName = item.getData(1);
			}
		} else if (cnt > 1) {
			// Two or more enabled actions go into a popup anchored on v, added in index order, so
			// call comes first whenever it is enabled.
			QuickAction qa = new QuickAction(v);
			if (eventSelect[0])
				qa.addActionItem(call);
			if (eventSelect[1])
				qa.addActionItem(sms);
			if (eventSelect[2])
				qa.addActionItem(chat);
			if (eventSelect[3])
				qa.addActionItem(file);

			qa.show();
		}
	}

	/**
	 * Contact-row version with only call and SMS, at indices 0 and 1, both using the phone number
	 * at data index 5. Its keys use the TYPE_CONTACT prefixes, for example setContackLongClick1
	 * for SMS on a long press.
	 */
	public void getContactEvent(View v, final BuddyListItem item, String type) {
		ActionItem call = new ActionItem();
		call.setTitle(getContext().getResources().getString(R.string.call));
		call.setIcon(getContext().getResources().getDrawable(
				R.drawable.quick_icon_call));
		call.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ item.getData(5)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}

		});

		ActionItem sms = new ActionItem();
		sms.setTitle(getContext().getResources().getString(R.string.sms));
		sms.setIcon(getContext().getResources().getDrawable(
				R.drawable.quick_icon_sms));
		sms.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CustomPopupWindow.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("address", item.getData(5));
				intent.putExtra("sms_body", "");
				intent.setType("vnd.android-dir/mms-sms");
				getContext().startActivity(intent);
			}

		});
		
		final int BUDDY_EVENT_SIZE = 2;
		boolean[] eventSelect = new boolean[BUDDY_EVENT_SIZE];
		SharedPreferences pref = getContext().getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		int cnt = 0;

		for (int i = 0; i < eventSelect.length; i++) {
			eventSelect[i] = pref.getBoolean(type + i, true);
			if (eventSelect[i])
				cnt++;
		}

		// Same rule as the buddy version: one enabled action runs at once, two show the popup, and
		// none does nothing.
		if (cnt == 1) {
			if (eventSelect[0]) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + item.getData(5)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
			if (eventSelect[1]) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("address", item.getData(5));
				intent.putExtra("sms_body", "");
				intent.setType("vnd.android-dir/mms-sms");
				getContext().startActivity(intent);
			}
		} else if (cnt > 1) {
			QuickAction qa = new QuickAction(v);
			if (eventSelect[0])
				qa.addActionItem(call);
			if (eventSelect[1])
				qa.addActionItem(sms);
			qa.show();
		}
	}

	public int getIconFromStatus(String status) {
		// Returns 0 for any status string not listed here; status_privacy_lists shares the offline
		// icon and status_writing shares the chatting icon.
		int id = 0;
		if (status.equals("status_online"))
			id = R.drawable.status_online_48x48;
		else if (status.equals("status_free_to_chat"))
			id = R.drawable.status_free_to_chat_48x48;
		else if (status.equals("status_away"))
			id = R.drawable.status_away_48x48;
		else if (status.equals("status_do_not_disturb"))
			id = R.drawable.status_do_not_disturb_48x48;
		else if (status.equals("status_offline"))
			id = R.drawable.status_offline_48x48;
		else if (status.equals("status_privacy_lists"))
			id = R.drawable.status_offline_48x48;
		else if (status.equals("status_on_phone"))
			id = R.drawable.status_on_phone_48x48;
		else if (status.equals("status_screen_on"))
			id = R.drawable.status_screen_on_48x48;
		else if (status.equals("status_screen_off"))
			id = R.drawable.status_screen_off_48x48;
		else if (status.equals("status_writing"))
			id = R.drawable.status_chatting_48x48;
		
		else if (status.equals("status_driving"))
			id = R.drawable.status_driving_48x48;
		else if (status.equals("status_chatting"))
			id = R.drawable.status_chatting_48x48;
		else if (status.equals("status_meeting"))
			id = R.drawable.status_meeting_48x48;
		else if (status.equals("status_class"))
			id = R.drawable.status_class_48x48;
		else if (status.equals("status_exercise"))
			id = R.drawable.status_exercise_48x48;
		else if (status.equals("status_dining"))
			id = R.drawable.status_dining_48x48;
		else if (status.equals("status_sleep"))
			id = R.drawable.status_sleep_48x48;
		else if (status.equals("status_extended_away"))
			id = R.drawable.status_extended_away_48x48;

		return id;
	}

	public String getTextFromStatus(String status) {
		// Mirrors getIconFromStatus branch for branch and returns empty text for an unknown
		// status. A null status would throw here, which setStatusText avoids by substituting
		// status_offline.
		String text = "";
		Resources res = getResources();
		if (status.equals("status_online"))
			text = res.getString(R.string.status_online);
		else if (status.equals("status_free_to_chat"))
			text = res.getString(R.string.status_free_to_chat);
		else if (status.equals("status_away"))
			text = res.getString(R.string.status_away);
		else if (status.equals("status_do_not_disturb"))
			text = res.getString(R.string.status_do_not_disturb);
		else if (status.equals("status_offline"))
			text = res.getString(R.string.status_offline);
		else if (status.equals("status_privacy_lists"))
			text = res.getString(R.string.status_offline);
		else if (status.equals("status_on_phone"))
			text = res.getString(R.string.status_on_phone);
		else if (status.equals("status_screen_on"))
			text = res.getString(R.string.status_screen_on);
		else if (status.equals("status_screen_off"))
			text = res.getString(R.string.status_screen_off);
		else if (status.equals("status_writing"))
			text = res.getString(R.string.status_chatting);

		else if (status.equals("status_driving"))
			text = res.getString(R.string.status_driving);
		else if (status.equals("status_chatting"))
			text = res.getString(R.string.status_chatting);
		else if (status.equals("status_meeting"))
			text = res.getString(R.string.status_meeting);
		else if (status.equals("status_class"))
			text = res.getString(R.string.status_class);
		else if (status.equals("status_exercise"))
			text = res.getString(R.string.status_exercise);
		else if (status.equals("status_dining"))
			text = res.getString(R.string.status_dining);
		else if (status.equals("status_sleep"))
			text = res.getString(R.string.status_sleep);
		else if (status.equals("status_extended_away"))
			text = res.getString(R.string.status_extended_away);

		return text;
	}
}
