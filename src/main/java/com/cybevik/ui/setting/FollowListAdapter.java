/*
 * Binds a list of users to rows showing avatar, name, age with gender sign and school, plus a
 * button that follows or unfollows that user. Tapping the avatar or the info area opens the user's
 * profile through the owning FansUI. A button click records its row in pendingPosition, shows
 * FansUI's loading dialog and calls followUser or unfollowUser. Their success callbacks read
 * pendingPosition back to update that row's flags, the current user's follow count and the button.
 * Rows are found later by their button's Integer position tag, which getView sets on each bind.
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
import com.cybevik.db.ContactDao;
import com.cybevik.model.User;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.base.widget.LoadMoreListView;
import com.cybevik.ui.chat.ContactListUI;
import com.cybevik.util.ImageUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.apache.http.Header;

public class FollowListAdapter extends BaseAdapter {
	/**
	 * Backing rows in display order; getCount, getItem and getItemId all index into it.
	 */
	private ArrayList<User> users;
	private Context context;
	/**
	 * Row whose follow request is in flight: set by each button click before the request and read
	 * in the success callbacks, so a click made while a request is pending replaces it.
	 */
	private int pendingPosition;
	private LoadMoreListView listView;
	/**
	 * Holder of the row most recently bound by getView; reassigned on every call.
	 */
	ViewHolder viewHolder;
	private FansUI fansUi;
	public FollowListAdapter(LoadMoreListView listView, Context context,FansUI fansUi) {
		this.context = context;
		this.users = new ArrayList<User>();
		this.listView = listView;
		this.fansUi = fansUi;
	}

	/**
	 * Converts dp to whole pixels, rounding to nearest: 65 dp at density 1.5 gives (int)(97.5 +
	 * 0.5) = 98.
	 */
	public int dpToPx(Context context, float f) {

		float density = context.getResources().getDisplayMetrics().density;
		return (int) (f * density + 0.5f);
	}

	/**
	 * Swaps in an empty list without calling notifyDataSetChanged, so the list view keeps its old
	 * rows until addUsers or another notify runs.
	 */
	public void clearUsers() {
		this.users = new ArrayList<User>();
	}

	/**
	 * Stores the new isFollow (1 followed, anything else not) even when the row is off screen; the
	 * button exists only while its row is shown, and it is found by matching the Integer position
	 * tag set in getView.
	 */
	public void updateFollowButton(int position, int status) {
		Button followButton = (Button) listView.findViewWithTag(position);
		users.get(position).isFollow = status;

		if (followButton != null) {
			if (status == 1) {
				followButton.setText("取消关注");
				followButton.setBackgroundResource(R.drawable.follow_shape);
				followButton.setTextColor(Color.parseColor("#909090"));
			} else {
				followButton.setText("关注");
				followButton.setBackgroundResource(R.drawable.nofollow_shape);
				followButton.setTextColor(Color.parseColor("#FFFFFF"));
			}
		}
	}

	/**
	 * 关注
	 * 
	 * @param uid
	 */
	public void followUser(final String uid) {

		// Only onSuccess changes state: network errors show a toast, other failures only log, and
		// onFinish hides the loading dialog if it is still showing.
		ApiClient.getInstance().addFollowUser(uid, new ApiCallback() {

			@Override
			public void onNetworkError() {
				Log.d("User", "onNetworkFailre");
				Toast.makeText(context, R.string.the_current_network, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int errorCode, Header[] headers, byte[] rawJsonData, Throwable e) {
				Log.d("User", "onFailure");
			}

			@Override
			public void onSuccess(ApiResponse response) {
				User user = User.current();
				 
				if (user != null) {
					updateFollowButton(pendingPosition, 1);

					// Following someone who already follows back (isFan 1) makes the pair friends.
					if(users.get(pendingPosition).isFan == 1){
						users.get(pendingPosition).isFriend = 1;
					}
					user.followCount ++;
					// Rebinds the visible rows so labels and listeners match the new flags.
					FollowListAdapter.this.notifyDataSetChanged();
					fansUi.loadingDialog.dismiss();
					Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show();
				}
			}


		@Override
			public void onFinish() {
				if(fansUi.loadingDialog.isShowing()){
					fansUi.loadingDialog.dismiss();
				}
				Log.d("User", "onComplete");
			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("User", "onError");
			}
		});
	}

	/**
	 * Appends in the given order and notifies once; an empty array still triggers a refresh.
	 */
	public void addUsers(User[] moreUsers) {
		for (User user : moreUsers) {
			users.add(user);
		}
		FollowListAdapter.this.notifyDataSetChanged();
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
		// Ids are positions, so they change when the list is cleared and reloaded.
		return position;
	}

	private DisplayImageOptions imageOptions;

	/**
	 * Built once on first use and shared by all rows: it clears a recycled ImageView before
	 * loading, caches in memory and on disk, downsamples by powers of two and fades in over 1500
	 * ms.
	 */
	public DisplayImageOptions getImageOptions() {
		if (imageOptions == null) {
			imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(1500))
					.build();
		}
		return imageOptions;
	}

	/**
	 * Started through fansUi with request code 1, so the result returns to that activity; the
	 * position travels as a string under "acposition", alongside "from" set to "fan".
	 */
	public void openProfile(int userId, int acPosition) {
		Intent profileIntent = new Intent(context, ProfileUI.class);
		profileIntent.putExtra("uid", userId);
		profileIntent.putExtra("acposition", String.valueOf(acPosition));
		profileIntent.putExtra("from", "fan");
		fansUi.startActivityForResult(profileIntent, 1);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Child views are looked up only for new rows; recycled rows reuse the holder stored in
		// their tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.follows_listview_item, null);

			viewHolder = new ViewHolder();
			viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.simpleInfoLayout  = (LinearLayout) convertView.findViewById(R.id.simple_info);
			viewHolder.nameView  = (TextView) convertView.findViewById(R.id.name);
			viewHolder.infoView  = (TextView) convertView.findViewById(R.id.info);
			viewHolder.schoolView  = (TextView) convertView.findViewById(R.id.school);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String avatar = users.get(position).avatar;
		viewHolder.avatarView.setTag(avatar);
		// Skips the image request when this holder last loaded the same URL; the request asks for
		// a 65 dp sized image, for example 130 px at density 2.
		if (viewHolder.avatarUrl == null || !viewHolder.avatarUrl.equals(avatar)) {
			ImageUtils2.initImageLoader(
					context).displayImage(
					ImageUtils2.getSizedImageUrl(avatar, dpToPx(context, 65)),
					viewHolder.avatarView,
					getImageOptions());
			viewHolder.avatarUrl = avatar;
		}
		
		// Listeners capture this call's position, so they are replaced on every bind to follow row
		// recycling.
		viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openProfile(users.get(position).id, position);
			}
		});
		// Gender 1 gives ♂, 2 gives ♀ and anything else nothing; age 20 with gender 2 shows "20岁,
		// \t♀".
		String gender = "";
		if (users.get(position).gender == 1) {
			gender = "♂";
		} else if (users.get(position).gender == 2) {
			gender = "♀";
		}
		viewHolder.nameView.setText(users.get(position).name);
		viewHolder.schoolView.setText(users.get(position).school);
		viewHolder.infoView.setText(users.get(position).age+"岁, \t"+gender);
		viewHolder.simpleInfoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openProfile(users.get(position).id, position);
			}
		});

		
		
		// updateFollowButton searches for this tag, so it must equal the adapter position on every
		// bind.
		final Button followState = (Button) convertView.findViewById(R.id.follows_state);
		followState.setTag(position);
		// Both branches install the same click logic. It decides from the button's current text
		// rather than from isFollow, because updateFollowButton can change the text without
		// rebinding the listener.
		if (users.get(position).isFollow == 1) {

			followState.setTag(position);
			followState.setText("取消关注");
			followState.setBackgroundResource(R.drawable.follow_shape);
			followState.setTextColor(Color.parseColor("#909090"));
			followState.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (User.current() != null) {
						if ("取消关注".equals(followState.getText().toString())) {
							// Unfollowing a friend asks for confirmation first, since success also
							// removes the chat contact; a non-friend is unfollowed at once.
							if (users.get(position).isFriend == 1) {
								pendingPosition = (Integer) followState.getTag();
								CustomDialog.Builder dialog = new CustomDialog.Builder(context);
								dialog.setMessage("取消关注会在联系人中删除！");
								dialog.setTitle("是否取消关注？");
								dialog.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// The loading dialog appears only once the user
												// confirms; cancelling leaves everything unchanged.
												dialog.dismiss();	
												fansUi.loadingDialog.show();
												unfollowUser(users.get(position).showId);
											}
										});

								dialog.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								dialog.create().show();
							} else {
								pendingPosition = (Integer) followState.getTag();
								fansUi.loadingDialog.show();
								unfollowUser(users.get(position).showId);
							}
						}
						else {
							// The button shows the not-followed label, so this click follows.
							pendingPosition = (Integer) followState.getTag();
							fansUi.loadingDialog.show();
							followUser(users.get(position).showId);
						}

					}
				}
			});

		} else {

			followState.setTag(position);
			followState.setText("关注");
			followState.setBackgroundResource(R.drawable.nofollow_shape);
			followState.setTextColor(Color.parseColor("#FFFFFF"));
			followState.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (User.current() != null) {
						// Same decision as in the followed branch; after a successful follow this
						// listener stays until the next rebind and then sees the followed label.
						if ("取消关注".equals(followState.getText().toString())) {
							if (users.get(position).isFriend == 1) {
								pendingPosition = (Integer) followState.getTag();
								CustomDialog.Builder dialog = new CustomDialog.Builder(context);
								dialog.setMessage("取消关注会在联系人中删除！");
								dialog.setTitle("是否取消关注？");
								dialog.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												fansUi.loadingDialog.show();
												unfollowUser(users.get(position).showId);
											}
										});

								dialog.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								dialog.create().show();
							} else {
								pendingPosition = (Integer) followState.getTag();
								fansUi.loadingDialog.show();
								unfollowUser(users.get(position).showId);
							}
						}
						else {
							pendingPosition = (Integer) followState.getTag();
							fansUi.loadingDialog.show();
							followUser(users.get(position).showId);
						}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * 取消关注
	 * 
	 * @param uid
	 */
	public void unfollowUser(final String uid) {
		// On success for a friend, it deletes that chat conversation by emName, reloads
		// conversations, saves the user state, removes the contact row by id and clears isFriend
		// before resetting the button.
		ApiClient.getInstance().removeFollowUser(uid, new ApiCallback() {
			@Override
			public void onNetworkError() {
				Toast.makeText(context, R.string.the_current_network, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int errorCode, Header[] headers, byte[] rawJsonData, Throwable e) {
				Log.d("User", "onFailure");
			}

			@Override
			public void onSuccess(ApiResponse response) {

				User user = User.current();
				if (user != null) {
					
					if (users.get(pendingPosition).isFriend == 1) {
						User currentUser = users.get(pendingPosition);
						EMChatManager.getInstance().deleteConversation(
								currentUser.emName, false, true);
						EMChatManager.getInstance().clearConversation(currentUser.emName);
						EMChatManager.getInstance().loadAllConversations();
						User.storage();
						ContactDao.delete(users.get(pendingPosition).id);
						users.get(pendingPosition).isFriend = 0;
					}

					updateFollowButton(pendingPosition, 0);
					user.followCount--;
					FollowListAdapter.this.notifyDataSetChanged();
					fansUi.loadingDialog.dismiss();
					Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
					// Raises ContactListUI's static dirty flag after every successful unfollow,
					// friend or not.
					ContactListUI.contactsDirty=true;
				}
			}

			@Override
			public void onFinish() {
				if(fansUi.loadingDialog.isShowing()){
					fansUi.loadingDialog.dismiss();
				}
				Log.d("User", "onComplete");
			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("User", "onError");
			}

		});
	}
	/**
	 * avatarUrl remembers the last URL requested for this row's ImageView, so rebinding the same
	 * user does not reload the image.
	 */
	static class ViewHolder {
		ImageView avatarView;
		String avatarUrl;
		LinearLayout simpleInfoLayout;
		TextView nameView;
		TextView infoView ;
		TextView schoolView ;
	}
}
