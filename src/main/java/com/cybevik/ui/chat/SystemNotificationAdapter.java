/*
 * Lists push messages as rows that show each message's text and time. Depending on the message's
 * action code, a row can be tapped to open something. Messages are appended through addItems and
 * removed through clear. Action 1 fetches a feed from the API and opens it once the request
 * succeeds. Action 2 opens a tag list and action 3 opens a web page. getView recycles rows through
 * a ViewHolder, sizes a layout from the screen width, and resets every bound field so recycled
 * rows show no stale data.
 */
package com.cybevik.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Feed;
import com.cybevik.model.PushMessage;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.feed.FeedTagListUI;
import com.cybevik.ui.feed.FeedUI;
import com.cybevik.ui.setting.WebUI;
import com.cybevik.util.ScreenUtils;
import com.cybevik.util.SensitiveWords;
import com.cybevik.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SystemNotificationAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Public and mutable; code that changes it directly must call notifyDataSetChanged itself.
	 */
	public List<PushMessage> items;
	private Context context;

	public SystemNotificationAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<PushMessage>();
		this.context = context;

	}


	/**
	 * Runs asynchronously, and only onSuccess navigates; the other callbacks just log, so a failed
	 * load leaves the user where they are.
	 */
	private void loadFeed(int feedId){

		ApiClient.getInstance()
		.viewFeed(feedId, new ApiCallback(){

			@Override
			public void onNetworkError() {
				Log.d("User", "onNetworkFailre");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.d("User", "onFailure");

			}

			@Override
			public void onSuccess(ApiResponse response) {
				// The "feed" field is parsed with the shared Gson instance, and its like users,
				// tags and replies are nulled so those lists are not carried in the Intent extra
				// under "trend".
				String feedObj = response.getString("feed");
				Feed feed = BaseModel.gson().fromJson(feedObj, Feed.class);
				feed.likeUsers = null;
				feed.tags = null;
				feed.replies = null;

				Intent feedIntent = new Intent(context, FeedUI.class);
				feedIntent.putExtra("trend", feed);
				context.startActivity(feedIntent);

			}

			@Override
			public void onFinish() {
				Log.d("User", "onComplete");

			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("User", "onError");

			}
		});
	}

	/**
	 * Opens the web screen with the URL passed as the "url" extra.
	 */
	private void openStatistics(Context context, String url) {

		Intent intent = new Intent(context, WebUI.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}


	/**
	 * Caches the row's views and its screen-derived sizes, which are computed once per inflated
	 * row.
	 */
	class ViewHolder {

		TextView nameView;
		TextView dateView;
		TextView descriptionView;
		ImageView likeIcon;
		TextView likeCount;
		ImageView headPortraitReply;
		CircularImage avatar;
		LinearLayout root;
		WebImageView trendImages;
		public LinearLayout layout;
		LinearLayout content;
		int screenWidth;
		int itemHeight;
	}

	/**
	 * Empties the list without notifying, so the caller must refresh the list view, for example
	 * through addItems.
	 */
	public void clear() {
		items.clear();
	}

	/**
	 * Appends the messages in array order and then notifies once for the whole batch.
	 */
	public void addItems(PushMessage[] messages) {

		for (PushMessage message : messages) {
			items.add(message);
		}
		notifyDataSetChanged();
	}




	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		final PushMessage item = items.get(position);
		ViewHolder holder;


		if (convertView == null) {

			convertView = inflater.inflate(R.layout.sys_notification_list_item, null);
			holder = new ViewHolder();
			holder.screenWidth = ScreenUtils.getScreenWidth(this.context);
			// Uses integer division; a 1080-pixel-wide screen gives 154.
			holder.itemHeight = holder.screenWidth / 7;
			holder.avatar = new CircularImage(this.context);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.dateView = (TextView) convertView.findViewById(R.id.date);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description_tv);           
			holder.likeIcon = (ImageView) convertView.findViewById(R.id.like);
			holder.headPortraitReply = (ImageView) convertView.findViewById(R.id.head_portrait_reply);
			holder.root = (LinearLayout) convertView.findViewById(R.id.root);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.likeCount = (TextView) convertView.findViewById(R.id.likecount);
			LayoutParams layoutParams = (LayoutParams) holder.layout.getLayoutParams();
			holder.layout.measure(0, 0);    
			// The layout width is one eighth of the screen and its height is that width times 9/6;
			// a 1080 screen gives 135 by 202 with integer arithmetic.
			layoutParams.width = ScreenUtils.getScreenWidth(this.context) / 8;
			layoutParams.height = layoutParams.width * 9 / 6;
			holder.layout.setLayoutParams(layoutParams);  
			holder.trendImages = (WebImageView) convertView.findViewById(R.id.trend_images);
			holder.content = (LinearLayout) convertView.findViewById(R.id.content);   
			convertView.setTag(holder);		
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}


		// Text is shown only when SensitiveWords.isNotEmpty accepts it; otherwise it is cleared so
		// a recycled row does not keep old text.
		if (SensitiveWords.isNotEmpty(item.content)) {
			holder.descriptionView.setBackgroundResource(0);
			holder.descriptionView.setText(item.content);

		} else {
			holder.descriptionView.setText("");
		}
		// A time of 0 means no time, so the date is blanked.
		if (item.time != 0) {
			holder.dateView.setText(TimeUtils.formatTime(item.time));
		} else {
			holder.dateView.setText("");
		}

		// The previous listener is removed first, so a recycled row drops the old message's
		// action; action 0 or an unknown code leaves the row with no listener.
		holder.content.setOnClickListener(null);
		if(item.action != 0){
			switch (item.action) {
			case 1:
				holder.content.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						// actionParams must be a decimal feed id; Integer.valueOf throws
						// NumberFormatException on the tap if it is not.
						loadFeed(Integer.valueOf(item.actionParams));
					}
				});
				break;
			case 2:
				holder.content.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {						
						Intent intent = new Intent(context, FeedTagListUI.class);
						// The tag id is passed to the tag list as a string extra under "id".
						intent.putExtra("id", item.actionParams);
						context.startActivity(intent);
					}
				});
				break;
			case 3:
				holder.content.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {	
						// For action 3, actionParams is the URL to open.
						openStatistics(context, item.actionParams);
					}
				});
				break;
			}
		}
		return convertView;
	}


	/**
	 * Holds the 28 heart drawables in numeric order.
	 */
	private int[] heartColors = new int[] { 
			R.drawable.colorheart_1,
			R.drawable.colorheart_2,
			R.drawable.colorheart_3,
			R.drawable.colorheart_4,
			R.drawable.colorheart_5,
			R.drawable.colorheart_6,
			R.drawable.colorheart_7,
			R.drawable.colorheart_8,
			R.drawable.colorheart_9,
			R.drawable.colorheart_10,
			R.drawable.colorheart_11,
			R.drawable.colorheart_12,
			R.drawable.colorheart_13,
			R.drawable.colorheart_14,
			R.drawable.colorheart_15,
			R.drawable.colorheart_16,
			R.drawable.colorheart_17,
			R.drawable.colorheart_18,
			R.drawable.colorheart_19,
			R.drawable.colorheart_20,
			R.drawable.colorheart_21,
			R.drawable.colorheart_22,
			R.drawable.colorheart_23,
			R.drawable.colorheart_24,
			R.drawable.colorheart_25,
			R.drawable.colorheart_26,
			R.drawable.colorheart_27,
			R.drawable.colorheart_28,
	};

}
