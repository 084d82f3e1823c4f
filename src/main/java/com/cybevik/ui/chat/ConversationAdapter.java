package com.cybevik.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.cybevik.R;
import com.cybevik.model.Contact;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.util.ImageUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists chat conversations. Each conversation's user name is resolved to a local Contact, and
 * conversations with no matching contact are removed.
 */
public class ConversationAdapter extends ArrayAdapter<EMConversation> {

	/**
	 * A copy of the backing list, rebuilt from it on every notifyDataSetChanged().
	 */
	public List<EMConversation> visibleConversations;

	private List<EMConversation> conversationList;
	private LayoutInflater inflater;
	private Context context;

	public ConversationAdapter(Context context, int resource,
			List<EMConversation> objects) {
		super(context, resource, objects);
		this.conversationList = objects;
		this.context = context;
		visibleConversations = new ArrayList<EMConversation>();
		visibleConversations.addAll(objects);
		this.inflater = LayoutInflater.from(context);
	}

	private static class ViewHolder {
		TextView nameView;
		TextView messageView;
		TextView timeView;
		CircularImage avatar;
		TextView unreadView;
		RelativeLayout root;
	}

	/**
	 * Builds the one-line preview of a message. An unknown message type gives an empty string.
	 */
	static String describeMessage(EMMessage message, Context context) {
		String styledText = "";
		switch (message.getType()) {
		case LOCATION: {
			if (message.direct == EMMessage.Direct.RECEIVE) {
				styledText = String.format(
						getResString(context, R.string.location_recv),
						message.getFrom());
			} else {
				styledText = getResString(context, R.string.location_prefix);
			}
			break;
		}
		case IMAGE: {
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			styledText = getResString(context, R.string.picture);
			break;
		}
		case VOICE: {
			styledText = getResString(context, R.string.voice);
			break;
		}
		case VIDEO: {
			styledText = getResString(context, R.string.video);
			break;
		}
		case TXT: {
			// A text flagged "is_voice_call" gets the voice_call label prefixed. Other empty text
			// shows the pairing prompt, matching the new-friend marker used on click.
			if (!message.getBooleanAttribute("is_voice_call", false)) {
				styledText = ((TextMessageBody) message.getBody()).getMessage();
				if (styledText.isEmpty()) {
					styledText = getResString(context, R.string.pair_success_and_talk);
				}
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				styledText = getResString(context, R.string.voice_call) + txtBody.getMessage();
			}
			break;
		}
		case FILE: {
			styledText = getResString(context, R.string.file);
			break;
		}
		default: {
			System.err.println("error, unknow type");
			return "";
		}
		}

		return styledText;
	}

	public int getUnreadCount() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	static String getResString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	/**
	 * The badge shows the unread total across all conversations and is hidden at zero.
	 */
	public void refreshUnreadBadge() {
		final int unreadCount = getUnreadCount();
		if (unreadCount > 0) {
			MainTabUI.setBadgeText(R.id.main_tab_chat_unread_tv, unreadCount);
		} else {
			MainTabUI.hideView(R.id.main_tab_chat_unread_tv);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EMConversation conversation = getItem(position);
		final String taId = conversation.getUserName();
		// Null when no local contact has this chat user name.
		final Contact ta = Contact.fetchByEmName(taId);
		
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_dialog_item, null);
		}

		// The holder is taken from the tag rather than tied to inflation, so a supplied view
		// without a tag still gets one.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.dialog_list_item_name);
			holder.messageView = (TextView) convertView.findViewById(R.id.dialog_list_item_msg);
			holder.timeView = (TextView) convertView.findViewById(R.id.dialog_list_item_time);
			holder.avatar = (CircularImage) convertView.findViewById(R.id.avatar);
			holder.unreadView = (TextView) convertView.findViewById(R.id.unread_num);
			holder.root = (RelativeLayout) convertView.findViewById(R.id.root);
			convertView.setTag(holder);
		}

		if (conversation != null) {
			
			if (ta != null) {
				holder.nameView.setText(ta.name);
			} else {
				// With no matching contact, the conversation and its messages are dropped while
				// the row is being bound. Conversations are then reloaded, and the badge and the
				// chat screen are refreshed.
				EMChatManager.getInstance().deleteConversation(taId, false, true);
				EMChatManager.getInstance().clearConversation(taId);
				EMChatManager.getInstance().loadAllConversations();
				refreshUnreadBadge();
				ChatUI.newInstance().refreshConversations();
			}
			
			if (conversation.getMsgCount() != 0) {
				EMMessage lastMessage = conversation.getLastMessage();
				holder.messageView.setText(describeMessage(lastMessage, context), TextView.BufferType.SPANNABLE);
				holder.timeView.setText(DateUtils
						.getTimestampString(new Date(lastMessage.getMsgTime())));
				// The failure icon appears only for outgoing messages whose send failed. Otherwise
				// it is cleared so a recycled row does not keep it.
				if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
					Drawable drawable = context.getResources().getDrawable(R.drawable.talk_list_msg_state_failed);
					// setCompoundDrawables uses the drawable's bounds as given, so they must be
					// set first or the icon draws at zero size.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					holder.messageView.setCompoundDrawables(drawable, null, null, null);
				} else {
					holder.messageView.setCompoundDrawables(null, null, null, null);
				}

				String imageUrl = ta!= null ? ta.avatar : null;
				
				if (imageUrl != null) {
					if (ta != null) {
						holder.avatar.setCachePreifx(String.valueOf(ta.id));
					}
					// The requested size is the view's current width, which is 0 until the view
					// has been laid out.
					holder.avatar.setImageUrl(
							ImageUtils2.getSizedImageUrl(ta.avatar, holder.avatar.getWidth()),
							R.drawable.default_avatar
					);
				} else {
					holder.avatar.setBackgroundResource(R.drawable.default_avatar);
				}

				int unreadMsgCount = conversation.getUnreadMsgCount();
				if (unreadMsgCount > 0) {
					holder.unreadView.setVisibility(View.VISIBLE);
					holder.unreadView.setText(String.valueOf(unreadMsgCount));
				} else {
					holder.unreadView.setVisibility(View.GONE);
				}
				
			}

			holder.root.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View view) {
					
					Intent intent = new Intent(context, TalkUI.class);

					if (conversation != null) {
						intent.putExtra("emName", conversation.getUserName());
						// an empty text as last message marks a freshly paired friend
						TextMessageBody body = null;
						// The last message may not be text. The cast failure then falls back to
						// null, which sends isNewFriend = -1.
						try{
							if(conversation.getLastMessage()!=null){
								body = (TextMessageBody) conversation.getLastMessage().getBody();
							}
						}catch(ClassCastException e){
							body = null;
						}
						if (body!=null&&body.getMessage().isEmpty()) {
							intent.putExtra("isNewFriend", 1);
						} else {
							intent.putExtra("isNewFriend", -1);
						}
					}
					// Request code 1. The context must be a MainTabUI or the cast throws.
					intent.putExtra("position", position);
					((MainTabUI) context).startActivityForResult(intent, 1);
				}
			});
			
			holder.root.setOnLongClickListener(new OnLongClickListener() {
			    @Override
				public boolean onLongClick(View view) {
					// A conversation with an empty user name consumes the long press with no
					// vibration and no menu.
					if (conversation.getUserName().isEmpty()) {
						return true;
					}
			    	Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			    	vibrator.vibrate(50); 
			    	
					Contact.fetchByEmName(conversation.getUserName());
					
					ChatUI.newInstance().showConversationMenu(context, position, conversation);
										
			        return true;
			    }
			});
			
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		visibleConversations.clear();
		visibleConversations.addAll(conversationList);
	}

}
