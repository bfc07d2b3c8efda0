/*
 * Resolves the img source names that Html passes during rendering to emoticon drawables, each
 * sized to a square whose edge is fixed at construction.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class ImageGetter implements Html.ImageGetter {
	private Context mContext;
	/**
	 * Edge length in pixels, used as both the width and the height of every drawable returned.
	 */
	private int size = 0;
	
	public ImageGetter(Context context, int _size) {
		mContext = context;
		size = _size;
	}
	
	public Drawable getDrawable(String source) {
		// BasicInfo.emoticonToHtml writes only the names below and escapes the message text; any
		// other source gets null, and Html draws its own placeholder.
		int id = 0;
		
		// Names are tested in order and the first match wins. Matching is exact and
		// case-sensitive, so "Angry" gets no image.
		if (source.equals("angry"))
			id = R.drawable.emo_angry;
		else if (source.equals("blush"))
			id = R.drawable.emo_blush;
		else if (source.equals("confused"))
			id = R.drawable.emo_confused;
		else if (source.equals("cool"))
			id = R.drawable.emo_cool;
		else if (source.equals("cry"))
			id = R.drawable.emo_cry;
		else if (source.equals("devil"))
			id = R.drawable.emo_devil;
		else if (source.equals("grin"))
			id = R.drawable.emo_grin;
		else if (source.equals("happy"))
			id = R.drawable.emo_happy;
		else if (source.equals("laugh"))
			id = R.drawable.emo_laugh;
		else if (source.equals("love"))
			id = R.drawable.emo_love;
		else if (source.equals("mischief"))
			id = R.drawable.emo_mischief;
		else if (source.equals("sad"))
			id = R.drawable.emo_sad;
		else if (source.equals("happy"))
			id = R.drawable.emo_happy;
		else if (source.equals("plain"))
			id = R.drawable.emo_plain;
		else if (source.equals("shocked"))
			id = R.drawable.emo_shocked;
		else if (source.equals("silly"))
			id = R.drawable.emo_silly;
		else if (source.equals("wink"))
			id = R.drawable.emo_wink;
		else if (source.equals("alert"))
			id = R.drawable.emo_alert;
		else if (source.equals("minus"))
			id = R.drawable.emo_minus;
		else if (source.equals("plus"))
			id = R.drawable.emo_plus;
		else if (source.equals("heart"))
			id = R.drawable.emo_heart;
		// Resource ids are never 0, so 0 here means that no name matched.
		if (id == 0)
			return null;

        Drawable d = mContext.getResources().getDrawable(id);
        // Html sizes the inline image from these bounds; with size 24, each emoticon fills a 24 by
        // 24 pixel box in the text.
        d.setBounds(0, 0, size, size);
        
        return d;
	}
}
