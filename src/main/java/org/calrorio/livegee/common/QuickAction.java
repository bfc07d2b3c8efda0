/*
 * Builds a popup holding one row per ActionItem and opens it from the anchor view. addActionItem
 * only queues items. show inflates the popup layout, hides its down arrow and adds a view per
 * queued item, in the order added, with that item's icon, title and click listener. It then passes
 * the root to showPopup, so any item added later appears only on the next show.
 */
package org.calrorio.livegee.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.calrorio.livegee.ActionItem;
import org.calrorio.livegee.CustomPopupWindow;
import org.calrorio.livegee.R;

/**
 * A row of ActionItems shown below the anchor view; tapping one runs its listener.
 */
public class QuickAction extends CustomPopupWindow {
	private final ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();

	public QuickAction(View anchor) {
		super(anchor);
	}

	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	public void show() {
		Context context = anchor.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.popup, null);
		root.findViewById(R.id.arrow_down).setVisibility(View.GONE);
		ViewGroup tracks = (ViewGroup) root.findViewById(R.id.tracks);

		for (ActionItem action : actionList) {
			// The inflate passes tracks so the item gets layout params from that container, while
			// false keeps it detached until addView attaches it once.
			View item = inflater.inflate(R.layout.action_item, tracks, false);
			((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
			((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
			item.setOnClickListener(action.getListener());
			tracks.addView(item);
		}

		showPopup(root);
	}
}
