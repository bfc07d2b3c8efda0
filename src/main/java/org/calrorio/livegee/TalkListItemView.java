/*
 * Builds one talk-list row from the talk_listitem layout and fills it from string values handed in
 * by the adapter. Each setter turns a string into widget state: a missing value, given as null, ""
 * or "-1", falls back to a default picture or hides the widget. The adapter calls every setter and
 * both click binders on each bind, because a recycled row may now show a different item. The
 * delete handler works on TalkActivity's shared adapter, and a row click opens MessageActivity for
 * the row's group.
 */
package org.calrorio.livegee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TalkListItemView extends LinearLayout {
	private Context mContext;
	
	 private ImageView itemPhoto;
	 private TextView itemName;
	 private TextView itemDate;
	 private ImageView itemTypeImage;
	 private TextView itemMessage;
	 private TextView itemUnRead;
	 private Button deleteBtn;
	 private LinearLayout talkList;
	    
	 public TalkListItemView(Context context) {
	     super(context);
		 mContext = context;
		 
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // Inflates into this LinearLayout itself (attach true), so the lookups below find the
		 // children directly on this view.
		 inflater.inflate(R.layout.talk_listitem, this, true);
	
		 itemPhoto = (ImageView) findViewById(R.id.itemPhoto);
		 
		 itemName = (TextView) findViewById(R.id.itemName);
		 itemName.setSelected(true);
		 
		 itemDate = (TextView) findViewById(R.id.itemDate);
		 
		 itemTypeImage = (ImageView) findViewById(R.id.itemTypeImage);
		 
		 itemMessage = (TextView) findViewById(R.id.itemMessage);
		 itemMessage.setSelected(true);
		 
		 itemUnRead = (TextView) findViewById(R.id.itemUnRead);
		 
		 deleteBtn = (Button) findViewById(R.id.deleteBtn);
		 
		 talkList = (LinearLayout) findViewById(R.id.talkList);
    }

    public void setPhoto(String JID){
    	Bitmap b=null;
    	// "-1" and "" count as no JID, just as null does; a JID with no stored bitmap also gets
    	// the default user picture.
    	if(JID!=null && !JID.equals("-1") && !JID.equals("")){
    		b = BasicInfo.getPhotoBitmap(JID);
	    	if(b==null){
	    		itemPhoto.setImageResource(R.drawable.user);
	    	}else{
	    		itemPhoto.setImageBitmap(b);
	    	}
    	}else{
    		itemPhoto.setImageResource(R.drawable.user);
    	}
    }
    
    public String getName() {
        return itemName.getText().toString();
    }
    
    public void setName(String name){
    	itemName.setText(name);
    }
    
    public String getDate() {
        return itemDate.getText().toString();
    }
    
    public void setDate(String date){
    	itemDate.setText(date);
    }

    public void setTypeImage(String msgType){
    	// A known type picks an icon; any other non-empty value only makes the image visible
    	// without setting a new one.
    	if(msgType==null || msgType.equals("-1") || msgType.equals("")){
    		itemTypeImage.setVisibility(View.GONE);
    	}else{
    		itemTypeImage.setVisibility(View.VISIBLE);
    		if(msgType.equals("chatting")){
    			itemTypeImage.setImageResource(R.drawable.type_livetalk);
    		}else if(msgType.equals("file_download")){
    			itemTypeImage.setImageResource(R.drawable.type_file_download);
    		}else if(msgType.equals("file_upload")){
    			itemTypeImage.setImageResource(R.drawable.type_file_upload);
    		}else if(msgType.equals("contact")){ 
    			itemTypeImage.setImageResource(R.drawable.type_contact);
    		}
    	}
    }
    
    public String getMessage() {
        return itemMessage.getText().toString();
    }
    
    public void setMessage(String message){
    	// emoticonToHtml escapes the text, so it shows as typed, with only the emoticon tokens
    	// drawn as images by ImageGetter.
    	itemMessage.setText(Html.fromHtml(BasicInfo.emoticonToHtml(message), new ImageGetter(mContext,30),null));
    }
    
    public String getUnRead() {
        return itemUnRead.getText().toString();
    }
    
    public void unReadCount(String unReadCount){
    	if(unReadCount == null || unReadCount.equals("-1") || unReadCount.equals("")){
    		itemUnRead.setVisibility(View.GONE);
    	}else{
    		// Example: "3" shows a badge reading 3, while "0" or a negative count hides it; a
    		// non-numeric string makes parseInt throw.
    		int count = Integer.parseInt(unReadCount);
    		if(count > 0){
    			itemUnRead.setVisibility(View.VISIBLE);
    			itemUnRead.setText(unReadCount);
    		}else{
    			itemUnRead.setVisibility(View.GONE);
    		}
    	}
    }
    
    public void removeTalk(final String groupJID, final MessageListItem item){
    	// TalkActivity.deleteYN is read at bind time, so the button's visibility changes only when
    	// rows are rebound, as after notifyDataSetChanged.
    	if(TalkActivity.deleteYN){
    	    deleteBtn.setVisibility(Button.VISIBLE);
    	    deleteBtn.setOnClickListener(new OnClickListener() {
    	    	
    			@Override
    			public void onClick(View view) {
    				// Deletes the talk first, then drops this exact item from the shared adapter
    				// and refreshes the list, since removeItem alone does not notify.
    				TalkActivity.deleteTalk(groupJID);
    				TalkActivity.talkListAdapter.removeItem(item);
    				TalkActivity.talkListAdapter.notifyDataSetChanged();
    			}
    	    	
    	    });
    	}else{
    		deleteBtn.setVisibility(Button.GONE);
    	}
    }
    
    public void clickTalk(final String groupJID, final String groupName){
    	talkList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext,MessageActivity.class);
				intent.putExtra("groupJID", groupJID);
				intent.putExtra("groupName", groupName);
				// NEW_TASK lets the start work from a non-Activity context; SINGLE_TOP reuses a
				// MessageActivity already on top instead of stacking another.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContext.startActivity(intent);
			}
		});
    }
    
}
