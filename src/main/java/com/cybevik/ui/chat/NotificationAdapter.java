/*
 * Backs a list of feed notifications, binding each row to the sender's name, avatar, time and feed
 * thumbnail. What else a row shows and does depends on the notification type. Type 2 shows the
 * reply text, and tapping it starts a reply through the hosting activity. Type 1 shows a randomly
 * chosen heart with the like count, and tapping it opens the feed. Row views are looked up once,
 * kept in a ViewHolder stored as the convert view's tag, and reused when rows are recycled.
 */
package com.cybevik.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;
import com.cybevik.model.FeedNotification;
import com.cybevik.model.ForumReply;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.feed.FeedUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NotificationAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	public List<FeedNotification> notifications;
	/**
	 * Heart drawables from which a like row picks one at random on every bind, so a row's color
	 * can change as it scrolls back into view.
	 */
	private int[] heartIcons = {
    		R.drawable.colorheart_1, R.drawable.colorheart_2, R.drawable.colorheart_3, R.drawable.colorheart_4,
    		R.drawable.colorheart_5, R.drawable.colorheart_6, R.drawable.colorheart_7, R.drawable.colorheart_8,
    		R.drawable.colorheart_9, R.drawable.colorheart_10, R.drawable.colorheart_11, R.drawable.colorheart_12,
    		R.drawable.colorheart_13, R.drawable.colorheart_14, R.drawable.colorheart_15, R.drawable.colorheart_16,
    		R.drawable.colorheart_17, R.drawable.colorheart_18, R.drawable.colorheart_19, R.drawable.colorheart_20,
    		R.drawable.colorheart_21, R.drawable.colorheart_22, R.drawable.colorheart_23, R.drawable.colorheart_24,
    		R.drawable.colorheart_25, R.drawable.colorheart_26, R.drawable.colorheart_27, R.drawable.colorheart_28
    };
	private Context context;
	
	public NotificationAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		notifications = new ArrayList<FeedNotification>();
		this.context = context;
	}
	
	/**
	 * Does not call notifyDataSetChanged; callers must refresh the list themselves.
	 */
	public void clear() {
		notifications.clear();
	}
	
	/**
	 * The array must not be null, since the for-each would throw. The new items go after any
	 * existing ones, then the list is refreshed.
	 */
	public void addNotifications(FeedNotification[] items) {
		for (FeedNotification item : items) {
			notifications.add(item);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FeedNotification notification = notifications.get(position);
		ViewHolder holder;
		int screenWidth;
		// Only a freshly inflated row gets a holder and its sizing. On a 1080 px screen, itemUnit
		// is 1080/7 = 154. The layout box is 1080/8 = 135 wide and 135*9/6 = 202 high.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.trend_notification_list_item, null);
			holder = new ViewHolder();
			screenWidth = ScreenUtils.getScreenWidth(context);
			holder.screenWidth = screenWidth;
			holder.itemUnit = screenWidth / 7;
			holder.headPortrait = new CircularImage(context);
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.dateText = (TextView) convertView.findViewById(R.id.date);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.description_tv);
			holder.likeIcon = (ImageView) convertView.findViewById(R.id.like);
			holder.replyAvatar = (CircularImage) convertView.findViewById(R.id.head_portrait_reply);
			holder.root = (LinearLayout) convertView.findViewById(R.id.root);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.likeCount = (TextView) convertView.findViewById(R.id.likecount);
			LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) holder.layout.getLayoutParams();
			holder.layout.measure(0,0);
			parms.width = ScreenUtils.getScreenWidth(context)/8;
			parms.height = parms.width*9/6;
			holder.layout.setLayoutParams(parms);
			holder.images = (WebImageView) convertView.findViewById(R.id.trend_images);
			holder.content = (LinearLayout) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ForumReply reply=notification.reply;
		// The like views, description and content listener are cleared first, so a recycled row
		// keeps nothing from its earlier binding. Reply text is only set when non-empty, and the
		// text view's background is removed.
		if (notification.type==2) {
			holder.likeIcon.setVisibility(View.GONE);
			holder.likeCount.setVisibility(View.GONE);
			holder.descriptionText.setText(null);
			holder.content.setOnClickListener(null);
			if (reply!=null) {
				if (SensitiveWords.isNotEmpty(reply.content)) {
					holder.descriptionText.setBackgroundResource(0);
					holder.descriptionText.setText(reply.content);
				}
				final int replyId = reply.id;
				holder.content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((FeedNotificationUI)context).replyTo(replyId, notification.feed.id, notification.name);
					}
				});
			}
		} else if(notification.type==1) {
			holder.descriptionText.setText(null);
			holder.likeIcon.setImageResource(heartIcons[new Random().nextInt(27)]);
			holder.likeIcon.setVisibility(View.VISIBLE);
			holder.likeCount.setText(String.valueOf(notification.likeNum));
			holder.likeCount.setVisibility(View.VISIBLE);
			notification.feed.userLiked=1;
			holder.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, FeedUI.class);
					// The tags, likeUsers and replies of the shared feed object are nulled before
					// it goes into the intent under the key "trend".
					notification.feed.tags=null;
					notification.feed.likeUsers=null;
					notification.feed.replies=null;
					intent.putExtra("trend", notification.feed);
					context.startActivity(intent);
				}
			});
		}
		// A time of 0 leaves the date empty instead of formatting it.
		if (0 != notification.time) {
			holder.dateText.setText(TimeUtils.formatTime(notification.time));
		} else {
			holder.dateText.setText("");
		}
		
		// The suffix is appended to the avatar URL as it stands. Both the avatar and the name open
		// the sender's profile by uid.
		if (SensitiveWords.isNotEmpty(notification.avatar)) {
			holder.replyAvatar.setImageUrl(notification.avatar+"!160");
			holder.replyAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", notification.userId);
					context.startActivity(intent);
				}
			});
		}
		
		if (SensitiveWords.isNotEmpty(notification.name)) {
			holder.nameText.setText(notification.name);
			holder.nameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, ProfileUI.class);
					intent.putExtra("uid", notification.userId);
					context.startActivity(intent);
				}
			});
		}

		// With no feed or no URL, the image and its listener are cleared, so a recycled row shows
		// no earlier thumbnail.
		if (notification.feed!=null && SensitiveWords.isNotEmpty(notification.feed.url)) {
			holder.images.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.images.setImageUrl(notification.feed.url+"!200");
			holder.images.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, FeedUI.class);
					notification.feed.tags=null;
					notification.feed.likeUsers=null;
					notification.feed.replies=null;
					intent.putExtra("trend", notification.feed);
					context.startActivity(intent);
				}
			});
		} else {
			holder.images.setImageDrawable(null);
			holder.images.setOnClickListener(null);
		}
		return convertView;
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		CircularImage headPortrait;
		TextView nameText;
		TextView dateText;
		TextView descriptionText;
		WebImageView images;
		LinearLayout root;
		LinearLayout content;
		CircularImage replyAvatar;
		int itemUnit;
		int screenWidth;
		public LinearLayout layout;
		TextView likeCount;
		ImageView likeIcon;
	}
}
