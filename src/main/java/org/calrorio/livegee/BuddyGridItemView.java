/*
 * Cell of the buddy grid. It passes its own layout to the BuddyListItemView constructor, so the
 * findViewById calls below find the grid-only views. BuddyGridAdapter calls both setters on every
 * bind, which resets a recycled cell.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One cell of the buddy grid: a buddy row with the battery mark and the last message.
 */
public class BuddyGridItemView extends BuddyListItemView {
	private Context mContext;
	private ImageView batteryBtn;
	private ImageView itemMessageTypeIcon;
	private TextView itemMessage;

	public BuddyGridItemView(Context context) {
		super(context, R.layout.buddy_griditem);
		mContext = context;
		batteryBtn = (ImageView) findViewById(R.id.batteryBtn);
		itemMessageTypeIcon = (ImageView) findViewById(R.id.itemMessageTypeIcon);
		itemMessage = (TextView) findViewById(R.id.itemMessage);
	}

	public void setBatteryLow(boolean isLow) {
		// GONE rather than INVISIBLE, so the mark takes no room when the battery is fine.
		batteryBtn.setVisibility(isLow ? View.VISIBLE : View.GONE);
	}

	public void setLastMessage(String JID) {
		MessageListItem last = LiveGeeActivity.loadLastMessageData(JID);
		// Both views are cleared because a recycled cell may still show another buddy's message.
		if (last == null) {
			itemMessageTypeIcon.setVisibility(View.GONE);
			itemMessage.setText("");
		} else {
			itemMessageTypeIcon.setVisibility(View.VISIBLE);
			// Data 6 of the stored message is compared with the contact type, and data 4 is the
			// text whose emoticon codes become HTML images that ImageGetter resolves.
			itemMessageTypeIcon.setImageResource(BasicInfo.TYPE_CONTACT.equals(last.getData(6))
					? R.drawable.type_contact : R.drawable.type_livetalk);
			itemMessage.setText(Html.fromHtml(BasicInfo.emoticonToHtml(last.getData(4)), new ImageGetter(mContext, 20), null));
		}
	}
}
