package org.calrorio.livegee;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup anchored at a view. Only one is on screen at a time, so the static dismiss() closes
 * whichever was shown last.
 */
public class CustomPopupWindow {
	private static PopupWindow current = null;

	protected final View anchor;
	protected final PopupWindow window;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	protected void showPopup(View content) {
		dismiss();
		window.setContentView(content);
		window.showAsDropDown(anchor);
		current = window;
	}

	public static void dismiss() {
		if (current != null) {
			current.dismiss();
			current = null;
		}
	}
}
