/*
 * Builds one cell of the emoticon grid by inflating emoticon_listitem into this LinearLayout, then
 * shows any drawable resource in the cell's image view on request.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The item view of the emoticon grid.
 */
public class EmoticonGridItemView extends LinearLayout {
	private ImageView itemEmoticon;
	private Context mContext;

	public EmoticonGridItemView(Context context, int textWidth) {
		super(context);
		this.mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true this view becomes the parent, so the findViewById call below
		// finds itemEmoticon among its own children.
		inflater.inflate(R.layout.emoticon_listitem, this, true);

		itemEmoticon = (ImageView) findViewById(R.id.itemEmoticon);
	}

	public void setEmoticon(int emoticon_id) {
		itemEmoticon.setImageResource(emoticon_id);		
	}
}
