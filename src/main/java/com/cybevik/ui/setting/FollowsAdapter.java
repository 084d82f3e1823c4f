/*
 * Drives a list of users with a follow button on each row. getView binds each User's avatar, name,
 * school, age and gender, and wires taps on the avatar and info area to open a profile screen for
 * a result. A tap on the row's button stores the row index in clickedPosition, shows the host
 * screen's loading dialog, and calls follow or unfollow. Their callbacks read clickedPosition to
 * update that user's flags, restyle the button, adjust the current user's follow count and dismiss
 * the dialog. Unfollowing a friend asks for confirmation first and, on success, removes the chat
 * conversation and the contact record.
 */
package com.cybevik.ui.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.util.ImageUtils2;
import com.cybevik.db.ContactDao;
import com.cybevik.model.User;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.ui.chat.ContactListUI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.apache.http.Header;

public class FollowsAdapter extends BaseAdapter {
	private ArrayList<User> users;
	private LoadMoreListView listView;
	/**
	 * Row index that a button tap sets just before the request. The API callbacks read this field
	 * when the response arrives, rather than capturing the index themselves.
	 */
	private int clickedPosition;
	private FollowsUI followsUI;
	
	private Context context;
	private DisplayImageOptions displayOptions;
	/**
	 * Holder of the row that getView last bound. It is reassigned on each call, so it refers to
	 * the current row only while getView runs.
	 */
	ViewHolder viewHolder;
	
	public FollowsAdapter(LoadMoreListView listView, Context context,FollowsUI followsUI) {
		this.context = context;
		this.users = new ArrayList<User>();
		this.listView = listView;
		this.followsUI=followsUI;
	}
	
	/**
	 * Rounds to the nearest pixel, e.g. dp 65 at density 1.5 gives 97.5 + 0.5 = 98, and at density
	 * 2.0 gives 130.5, truncated to 130.
	 */
	public int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged; the next addUsers call is what
	 * notifies the view.
	 */
	public void clear() {
		users = new ArrayList<User>();
	}
	
	/**
	 * Finds the button by its Integer tag, which getView sets to the row position. If that row is
	 * not on screen, btn is null and only the user's flag changes.
	 */
	public void updateFollowButton(int index, int isFollow) {
		// With no list view nothing changes, not even the user's flag.
		if (listView != null) {
			// The int is autoboxed to an Integer, and findViewWithTag compares tags with equals,
			// so it matches the Integer position that getView set on the button.
			Button btn = (Button) listView.findViewWithTag(index);
			// The flag is set before the null check so that a row scrolled off screen shows the
			// new state when getView binds it again.
			users.get(index).isFollow = isFollow;
			if (btn == null) {
				return;
			}
			if (isFollow == 1) {
				btn.setText("取消关注");
				btn.setBackgroundResource(R.drawable.follow_shape);
				btn.setTextColor(Color.parseColor("#909090"));
			} else {
				btn.setText("关注");
				btn.setBackgroundResource(R.drawable.nofollow_shape);
				btn.setTextColor(Color.parseColor("#FFFFFF"));
			}
		}
	}
	
	/**
	 * On success the row at clickedPosition is marked followed, and a user who is already a fan
	 * becomes a friend. The loading dialog is dismissed when the request finishes; a network error
	 * also shows a message.
	 */
	public void follow(String showId) {
		ApiClient.getInstance().addFollowUser(showId, new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				User currentUser = User.current();
				if (currentUser != null) {
					// clickedPosition was set by the tap that started this request.
					updateFollowButton(clickedPosition, 1);
					// A user who already follows back (isFan 1) becomes a mutual friend once
					// followed.
					if(users.get(clickedPosition).isFan==1){
						users.get(clickedPosition).isFriend=1;
					}
					// The count is adjusted locally on success; it is not read from the response.
					currentUser.followCount += 1;
					notifyDataSetChanged();
					followsUI.loadingDialog.dismiss();
					Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("User", "onFailure");
			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("User", "onError");
			}

			@Override
			public void onFinish() {
				Log.d("User", "onComplete");
				// onSuccess or onNetworkError may already have dismissed the dialog, hence the
				// check.
				if(followsUI.loadingDialog.isShowing()){
					followsUI.loadingDialog.dismiss();
				}
			}

			@Override
			public void onNetworkError() {
				Log.d("User", "onNetworkFailre");
				Toast.makeText(context, R.string.the_current_network, Toast.LENGTH_SHORT).show();
				followsUI.loadingDialog.dismiss();
			}
		});
	}

	/**
	 * Appends in the given order and notifies once at the end; a null array throws
	 * NullPointerException in the for-each.
	 */
	public void addUsers(User[] users) {
		for (User user : users) {
			this.users.add(user);
		}
		notifyDataSetChanged();
	}

	/**
	 * Built lazily on first use and shared by every row: it caches in memory and on disk, samples
	 * by powers of 2, and fades each image in over 1500 ms.
	 */
	public DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(
							new FadeInBitmapDisplayer(1500))
					.build();
		}
		return displayOptions;
	}

	/**
	 * The profile screen receives the uid as an int, the position as a String and "follow" as its
	 * source. Its result comes back to followsUI under request code 2345.
	 */
	public void openProfile(int uid, int acposition) {
		Intent intent = new Intent(context, ProfileUI.class);
		intent.putExtra("uid", uid);
		intent.putExtra("acposition", String.valueOf(acposition));
		intent.putExtra("from", "follow");
		followsUI.startActivityForResult(intent,2345);
	}
	
	/**
	 * On success, if the row is a friend, its chat conversation is deleted and cleared,
	 * conversations are reloaded, User.storage runs, the contact row is deleted by id and isFriend
	 * is reset. The button is then restyled, the follow count is decremented and the dialog is
	 * dismissed.
	 */
	public void unfollow(String showId) {
		ApiClient.getInstance().removeFollowUser(showId, new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				User currentUser = User.current();
				if (currentUser != null) {
					if(users.get(clickedPosition).isFriend==1){
						User friend = users.get(clickedPosition);
						EMChatManager.getInstance().deleteConversation(friend.emName, false,true);
						EMChatManager.getInstance().clearConversation(friend.emName);
						EMChatManager.getInstance().loadAllConversations();
						User.storage();
						ContactDao.delete(users.get(clickedPosition).id);
						users.get(clickedPosition).isFriend=0;
					}
					updateFollowButton(clickedPosition, 0);
					currentUser.followCount -= 1;
					notifyDataSetChanged();
					followsUI.loadingDialog.dismiss();
					Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
					// Static flag set for the contact list screen to read.
					ContactListUI.contactsDirty = true;
				}
			}
			
			@Override
			public void onFinish() {
				if(followsUI.loadingDialog.isShowing()){
					followsUI.loadingDialog.dismiss();
				}
			};
			
			@Override
			public void onNetworkError() {
				Toast.makeText(context, R.string.the_current_network, Toast.LENGTH_SHORT).show();
				followsUI.loadingDialog.dismiss();
			};

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d("User", "onFailure");
			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("User", "onError");
			}
		});
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, not user ids.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only new rows inflate the layout and build a holder; recycled rows get their holder back
		// from the view tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.follows_listview_item, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);		
			viewHolder.simpleInfo = (LinearLayout) convertView
					.findViewById(R.id.simple_info);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.name);
			viewHolder.info = (TextView) convertView
					.findViewById(R.id.info);
			viewHolder.school = (TextView) convertView
					.findViewById(R.id.school);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String avatarUrl = users.get(position).avatar;
		viewHolder.avatar.setTag(avatarUrl);
		// Skips the load when this holder already shows the same URL, so binding the same row
		// again does not restart the 1500 ms fade-in.
		if (viewHolder.avatarUrl == null
				|| !viewHolder.avatarUrl.equals(avatarUrl)) {
			ImageUtils2.initImageLoader(context).displayImage(ImageUtils2.getSizedImageUrl(avatarUrl,
			 dpToPx(context, 65)),viewHolder.avatar,
			 getDisplayOptions());
			viewHolder.avatarUrl = avatarUrl;
		}
		// Listeners capture the final position, so a tap opens the profile of whichever user is at
		// that index when tapped.
		viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfile(users.get(position).id, position);
			}
		});

		String genderSymbol = "";
		// Gender 1 maps to ♂, 2 maps to ♀, and any other value leaves the symbol empty.
		if (users.get(position).gender == 1) {
			genderSymbol = "♂";
		} else if (users.get(position).gender == 2) {
			genderSymbol = "♀";
		}

		viewHolder.name.setText(users.get(position).name);
		viewHolder.school.setText(users.get(position).school);
		// For example, age 20 with gender 2 shows "20岁, \t♀".
		viewHolder.info.setText(users.get(position).age + "岁, \t"
				+ genderSymbol);
		
		viewHolder.simpleInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfile(users.get(position).id, position);
			}
		});
		
		final Button btn = (Button) convertView
				.findViewById(R.id.follows_state);
		// The position tag is what updateFollowButton later finds this button by.
		btn.setTag(position);
		if (users.get(position).isFollow == 1) {
			btn.setTag(position);
			btn.setText("取消关注");
			btn.setBackgroundResource(R.drawable.follow_shape);
			btn.setTextColor(Color.parseColor("#909090"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User currentUser = User.current();
					if (currentUser != null) {
						// The text is compared by value. Both branches carry the
						// same handler and the text decides the action.
						if ("取消关注".equals(btn.getText().toString())) { 
							// Friends need confirmation, because a successful unfollow also
							// deletes the contact and the conversation in unfollow's callback.
							if(users.get(position).isFriend==1){
								// The button's tag is stored before the request so that the
								// callbacks update this row.
								clickedPosition = (Integer) btn.getTag();
								CustomDialog.Builder builder = new CustomDialog.Builder(context);
					            builder.setMessage("取消关注会在联系人中删除！");
					            builder.setTitle("是否取消关注？");
					            builder.setPositiveButton(R.string.confirm,
					            		new DialogInterface.OnClickListener() {
					            	@Override
					            	public void onClick(DialogInterface dialog, int which) {
					            		dialog.dismiss();
					            		followsUI.loadingDialog.show();
					            		unfollow(users.get(position).showId);
					            }});
					            builder.setNegativeButton(R.string.cancel,
					            		new DialogInterface.OnClickListener() {
					            	@Override
					            	public void onClick(DialogInterface dialog, int which) {
					            		dialog.dismiss();
					            }});
					            builder.create().show();
							}else{
								clickedPosition = (Integer) btn.getTag();
								// Shown before the request; every callback path in unfollow
								// dismisses it.
								followsUI.loadingDialog.show();
								unfollow(users.get(position).showId);
							}	
						} else {
							clickedPosition = (Integer) btn.getTag();
							followsUI.loadingDialog.show();
							follow(users.get(position).showId);
						}
					}
				}
			});
		} else {
			// Unfollowed rows get the follow style. The handler is the same as above, and it
			// chooses follow because the label is not the unfollow text.
			btn.setTag(position);
			btn.setText("关注");
			btn.setBackgroundResource(R.drawable.nofollow_shape);
			btn.setTextColor(Color.parseColor("#FFFFFF"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					User currentUser = User.current();
					if (currentUser != null) {
						if ("取消关注".equals(btn.getText().toString())) { 
							if(users.get(position).isFriend==1){
								clickedPosition = (Integer) btn.getTag();
								CustomDialog.Builder builder = new CustomDialog.Builder(context);
					            builder.setMessage("取消关注会在联系人中删除！");
					            builder.setTitle("是否取消关注？");
					            builder.setPositiveButton(R.string.confirm,
					            		new DialogInterface.OnClickListener() {
					            	@Override
					            	public void onClick(DialogInterface dialog, int which) {
					            		dialog.dismiss();
					            		followsUI.loadingDialog.show();
					            		unfollow(users.get(position).showId);
					            }});
					            builder.setNegativeButton(R.string.cancel,
					            		new DialogInterface.OnClickListener() {
					            	@Override
					            	public void onClick(DialogInterface dialog, int which) {
					            		dialog.dismiss();
					            }});
					            builder.create().show();
							}else{
								clickedPosition = (Integer) btn.getTag();
								followsUI.loadingDialog.show();
								unfollow(users.get(position).showId);
							}
						} else {
							clickedPosition = (Integer) btn.getTag();
							followsUI.loadingDialog.show();
							follow(users.get(position).showId);
						}
					}
				}
			});
		}
		
		return convertView;
	}

	/**
	 * avatarUrl remembers the URL last loaded into this row's avatar so that getView can skip
	 * reloading it.
	 */
	static class ViewHolder {
		String avatarUrl;
		ImageView avatar;
		TextView name;
		TextView school;
		TextView info;
		LinearLayout simpleInfo;
	}
}
