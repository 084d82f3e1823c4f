/*
 * Shows one forum floor as a row: the constructor inflates trend_floor_item into this layout and
 * caches its child views. The caller stores the data with setFeedFloor and then calls bindFeed,
 * which reads the feed field, so bindFeed needs setFeedFloor first.
 */
package com.cybevik.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.model.ForumFloor;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;

public class FeedListOfView extends LinearLayout {
	public LinearLayout contentLayout;
	public ForumFloor feed;
	private int feedId;
	private CircularImage headPortrait;
	private TextView descriptionView;
	private TextView dateView;
	private TextView floorView;
	private TextView replyCountView;
	
	public FeedListOfView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.trend_floor_item, this, true);
		contentLayout=(LinearLayout) findViewById(R.id.content_layout);
		descriptionView = (TextView) findViewById(R.id.description_tv);
		floorView=(TextView) findViewById(R.id.floor);
		dateView = (TextView) findViewById(R.id.date);
		replyCountView=(TextView) findViewById(R.id.reply_count);
		headPortrait=(CircularImage) findViewById(R.id.head_portrait_reply);
	}
	
	
	/**
	 * Only the reply count is always rewritten. Date, text and floor change only when the new
	 * value is present, so a reused row keeps the old values when they are 0 or null. The avatar
	 * listener opens ProfileUI with this floor's userId.
	 */
	public void bindFeed(){
		if(SensitiveWords.isNotEmpty(feed.avatar)){
			// The suffix is appended to the stored avatar URL before loading.
			headPortrait.setImageUrl(feed.avatar+"!160");
			headPortrait.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(getContext(),ProfileUI.class);
					intent.putExtra("uid", feed.userId);
					getContext().startActivity(intent);
				}
			});
		}
		if(feed.time!=0)
			dateView.setText(TimeUtils.formatTime(feed.time));
		if(feed.content!=null){
			descriptionView.setText(feed.content);
		}
		if(feed.floorNum!=0)
			floorView.setText("["+feed.floorNum+"楼]");
		if(feed.replyCount>0){
			// Example: replyCount 5 shows "5回复"; zero or less clears the text.
			replyCountView.setText(feed.replyCount+"回复");
		}else{
			replyCountView.setText("");
		}
	}
	
	public void setFeedFloor(ForumFloor feed){
		// Only stores the floor and its id; nothing is redrawn until bindFeed runs.
		this.feed=feed;
		if(feedId!=feed.id){
			feedId=feed.id;
		}
	}
}
