/*
 * Backs a list of users with rows showing avatar, name, age, gender and school, plus a button that
 * follows or unfollows that user through ApiClient. A click stores the row position in
 * clickedPosition, shows the parent screen's loading dialog and sends the request. The callback
 * then reads clickedPosition to update that user's flags, the owner's follow count and the button,
 * and it dismisses the dialog. Unfollowing a friend first asks for confirmation and, on success,
 * also drops the chat conversation and the stored contact. Tapping the avatar or the info area
 * opens the profile screen for a result.
 */
package com.cybevik.ui;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.db.ContactDao;
import com.cybevik.model.User;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.chat.ContactListUI;
import com.cybevik.util.ImageUtils2;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.apache.http.Header;

public class FollowListAdapter  extends BaseAdapter  {
	
	/**
	 * Starts empty; getCount, getItem and every row binding read from it.
	 */
	private ArrayList<User> users;
	private Context context;
	private ListView listView;
	private SearchUserUI parentUI;
	/**
	 * Row of the last follow or unfollow click. The API callbacks read it when the response
	 * arrives, so it must still refer to that row then.
	 */
	private int clickedPosition;
	/**
	 * Built once on first use by getImageOptions and reused for every avatar.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
	
	public FollowListAdapter(ListView listView, Context context, SearchUserUI parent) {
		this.context = context;
		this.users = new ArrayList<User>();
		this.listView = listView;
		this.parentUI = parent;
	}
	
	public int dpToPx(Context context, float dp){
		// Rounds to the nearest pixel by adding 0.5 before truncating: 65 dp at density 1.5 gives
		// 97.5 + 0.5 = 98.
		final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
	
	public com.nostra13.universalimageloader.core.DisplayImageOptions getImageOptions() {
		if (imageOptions == null) {
			// Images are cached in memory and on disk, downsampled by powers of two and faded in
			// over 1500 ms. resetViewBeforeLoading clears the old bitmap, so a reused row does not
			// briefly show the previous avatar.
			imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
			    .cacheOnDisk(true).considerExifParams(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(1500))
			    .build();
		}
		
		return imageOptions;
	}
	
	//更新关注按钮
	public void updateFollowButton(int who, int values) {
		// getView tags each button with its row position, so this finds the visible button for row
		// who. It is null when that row is off screen; then only the model flag changes, and the
		// next getView draws it.
		Button btnFollow = (Button)listView.findViewWithTag(who);
		users.get(who).isFollow = values;
		
		if (btnFollow != null) {
			// A value of 1 means followed, so the button offers unfollow in grey; any other value
			// shows the white follow label.
			if (values == 1) {
				btnFollow.setText("取消关注");
				btnFollow.setBackgroundResource(R.drawable.follow_shape);
				btnFollow.setTextColor(Color.parseColor("#909090"));
			} else {
				btnFollow.setText("关注");
				btnFollow.setBackgroundResource(R.drawable.nofollow_shape);
				btnFollow.setTextColor(Color.parseColor("#FFFFFF"));
			}
		}
	}
	
	
	//关注好友
	public void follow(String id) {
		// clickedPosition must be set before this call, because onSuccess uses it to find the row.
		ApiClient.getInstance().addFollowUser(id, new ApiCallback() {
			@Override
	    	public void onNetworkError() {
				Log.d("User", "onNetworkFailre");
				Toast.makeText(parentUI, R.string.the_current_network, Toast.LENGTH_SHORT).show();
	    	}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.d("User", "onFailure");
			}
			
			@Override
			public void onSuccess(ApiResponse response) {
				// The UI is only updated while a user is logged in.
				User owner = User.current();
				if (owner != null) {
					
					updateFollowButton(clickedPosition, 1);
					// Following someone who already follows the owner (isFan 1) makes the two
					// mutual, so isFriend becomes 1.
					if(users.get(clickedPosition).isFan ==1){
						users.get(clickedPosition).isFriend = 1;
					}
					owner.followCount++;
					
					notifyDataSetChanged();
					parentUI.loadingDialog.dismiss();
					Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFinish() {
				Log.d("User", "onComplete");
				// The isShowing check skips a second dismiss when onSuccess has already closed the
				// dialog.
				if(parentUI.loadingDialog.isShowing()){
				parentUI.loadingDialog.dismiss();
				}
			}
			
			@Override
			public void onError2(ApiResponse response) {
				Log.d("User", "onError");
			}
		});
	}
	//进入到“个人信息”界面
	public void openProfile(int id, int position) {
		// ProfileUI receives the user id as an int and the row position as a string under
		// acposition. Request code 1 routes the result back to parentUI.
		Intent intent = new Intent(context, ProfileUI.class);
		intent.putExtra("uid", id);
		intent.putExtra("acposition", String.valueOf(position));
		parentUI.startActivityForResult(intent, 1);
	}
	
	//取消关注
	public void unfollow(String id) {
		ApiClient.getInstance().removeFollowUser(id, new ApiCallback() {
			@Override
	    	public void onNetworkError() {
				Toast.makeText(parentUI, R.string.the_current_network, Toast.LENGTH_SHORT).show();
				parentUI.loadingDialog.dismiss();
	    	}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Log.d("User", "onFailure");
			}
			
			@Override
			public void onSuccess(ApiResponse response) {
				User owner = User.current();
				if (owner != null) {
					// For a friend, unfollowing also ends the contact. The chat conversation is
					// deleted and cleared, conversations are reloaded, User.storage runs, the
					// contact row is deleted by id, and isFriend is reset.
					if(users.get(clickedPosition).isFriend==1){
						User user = users.get(clickedPosition);
						EMChatManager.getInstance().deleteConversation(user.emName, false, true); //删除会话
						EMChatManager.getInstance().clearConversation(user.emName);  //清除聊天记录
						EMChatManager.getInstance().loadAllConversations();
						User.storage();
						ContactDao.delete(users.get(clickedPosition).id);
						users.get(clickedPosition).isFriend  =0;
					}
					updateFollowButton(clickedPosition, 0);
					// Keeps the logged-in user's follow count in step with the unfollow, as
					// onSuccess of follow does with an increment.
					owner.followCount--;
					
					notifyDataSetChanged();
					parentUI.loadingDialog.dismiss();
					Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show();
					//标记联系人列表需要刷新
					ContactListUI.contactsDirty = true;
				}
			}
			
			@Override
			public void onFinish() {
				if(parentUI.loadingDialog.isShowing()){
				parentUI.loadingDialog.dismiss();
				}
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
		return position;
	}

	/**
	 * Reassigned on every getView call, so it holds the holder of whichever row was bound last.
	 */
	FollowViewHolder holder;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A recycled row keeps its holder in its tag, so the findViewById lookups run only when a
		// row is first inflated.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.follows_listview_item, null);
			holder = new FollowViewHolder();
			
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			holder.simpleInfo = (LinearLayout)convertView.findViewById(R.id.simple_info);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.info = (TextView)convertView.findViewById(R.id.info);
			holder.school= (TextView)convertView.findViewById(R.id.school);
			
			convertView.setTag(holder);
		} else {
			holder = (FollowViewHolder) convertView.getTag();
		}
		
		String iconUrl = users.get(position).avatar;
		holder.avatar.setTag(iconUrl);
		// The avatar reloads only when the URL differs from the one this holder last requested.
		// Rebinding a row to the same user therefore skips the image loader. The image is
		// requested at the pixel size of 65 dp.
		if (holder.avatarUrl == null || !holder.avatarUrl.equals(iconUrl)) {
			ImageUtils2.initImageLoader(context).displayImage(
					ImageUtils2.getSizedImageUrl(iconUrl, dpToPx(context, 65)),
					holder.avatar, getImageOptions());
			holder.avatarUrl = iconUrl;
		}
		
		// Listeners are set on each bind and capture this call's position, so a recycled row opens
		// the profile of the user it now shows.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openProfile(users.get(position).id,position);
			}
		});

		// Gender 1 shows ♂, 2 shows ♀ and anything else shows nothing; age 20 with gender 2 gives
		// "20岁, \t♀".
		String genderChinese = "";
		if (users.get(position).gender == 1) {
			genderChinese = "♂";
		} else if (users.get(position).gender == 2) {
			genderChinese = "♀";
		}
		
		holder.name.setText(users.get(position).name);
		holder.school.setText(users.get(position).school);
		holder.info.setText(users.get(position).age + "岁, \t" + genderChinese);
		
		holder.simpleInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openProfile(users.get(position).id,position);
			}
		});
		
		final Button btnFollow = (Button)convertView.findViewById(R.id.follows_state);
		// The position tag lets updateFollowButton find this button, and the click handlers read
		// clickedPosition from it.
		btnFollow.setTag(position);
		
		// Both branches install the same listener. It picks the action from the button's current
		// label rather than from isFollow. After updateFollowButton relabels the button, the next
		// tap therefore does the opposite action without rebinding.
		if (users.get(position).isFollow == 1) {
			btnFollow.setTag(position);
			btnFollow.setText("取消关注");
			btnFollow.setBackgroundResource(R.drawable.follow_shape);
			btnFollow.setTextColor(Color.parseColor("#909090"));
			btnFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing happens while no user is logged in.
					if (User.current() == null) {
						return;
					}
					
					if ("取消关注".equals(btnFollow.getText().toString())) {
						// Unfollowing a friend also deletes them from contacts, so a confirmation
						// dialog comes first. The loading dialog and the request start only on
						// confirm.
						if(users.get(position).isFriend ==1){
							clickedPosition =(Integer) btnFollow.getTag();
							CustomDialog.Builder builder = new CustomDialog.Builder(context);
							builder.setMessage("取消关注会在联系人中删除！");
							builder.setTitle("是否取消关注？");
							builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
					    			parentUI.loadingDialog.show();
					    			unfollow(users.get(position).showId);
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
							
							
						}else{
							// Users who are not friends are unfollowed at once, with no dialog.
							clickedPosition =(Integer) btnFollow.getTag();
	    	    			parentUI.loadingDialog.show();
							unfollow(users.get(position).showId);
						}
					} else {
						clickedPosition =(Integer) btnFollow.getTag();
		    			parentUI.loadingDialog.show();
						follow(users.get(position).showId);
					}
				}
			});
		} else {
			btnFollow.setTag(position);
			btnFollow.setText("关注");
			btnFollow.setBackgroundResource(R.drawable.nofollow_shape);
			btnFollow.setTextColor(Color.parseColor("#FFFFFF"));
			btnFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (User.current() == null) {
						return;
					}
					
					if ("取消关注".equals(btnFollow.getText().toString())) {
						if(users.get(position).isFriend ==1){
							clickedPosition =(Integer) btnFollow.getTag();
							CustomDialog.Builder builder = new CustomDialog.Builder(context);
							builder.setMessage("取消关注会在联系人中删除！");
							builder.setTitle("是否取消关注？");
							builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
					    			parentUI.loadingDialog.show();
					    			unfollow(users.get(position).showId);
								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
							
							
						}else{
							clickedPosition =(Integer) btnFollow.getTag();
		    				parentUI.loadingDialog.show();
							unfollow(users.get(position).showId);
						}
					} else {
						clickedPosition =(Integer) btnFollow.getTag();
	    				parentUI.loadingDialog.show();
						follow(users.get(position).showId);
					}
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * Caches a row's child views. avatarUrl remembers the URL last sent to the image loader for
	 * that row's avatar.
	 */
	static class FollowViewHolder {
		ImageView avatar;
		String avatarUrl;
		LinearLayout simpleInfo;
		TextView name;
		TextView info;
		TextView school;
	}

}
