package com.cybevik.ui.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.DateUtils;
import com.cybevik.R;
import com.cybevik.model.Contact;
import com.cybevik.model.User;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.util.ImageUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of one chat, received on the left and sent on the right: time line, avatar, and the
 * body by type (text, picture, voice; others show their digest). TalkUI only adds a message to
 * the conversation; a sent message still in CREATE state is sent from here (refresh), and its
 * row shows the progress, the failure (tap to resend) and the delivered/read receipts.
 */
public class MessageAdapter extends BaseAdapter {
	/**
	 * A time line heads a row that follows the previous one by more than five minutes.
	 */
	private static final long TIME_GAP = 5 * 60 * 1000;

	private final TalkUI activity;
	private final String emName;
	private final Contact contact;
	private final LayoutInflater inflater;
	private List<EMMessage> messages = new ArrayList<EMMessage>();

	/**
	 * chatType 1 is a one-to-one chat, the only kind the app opens.
	 */
	public MessageAdapter(TalkUI activity, String emName, Contact contact, int chatType) {
		this.activity = activity;
		this.emName = emName;
		this.contact = contact;
		this.inflater = LayoutInflater.from(activity);
		refresh();
	}

	/**
	 * Takes the conversation's messages as they stand now, sends those TalkUI added (in the
	 * order they were added) and redraws.
	 */
	public void refresh() {
		EMConversation conversation = EMChatManager.getInstance().getConversation(emName);
		messages = new ArrayList<EMMessage>(conversation.getAllMessages());
		for (EMMessage message : messages) {
			if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.CREATE) {
				send(message);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Older messages were put in front; keeps the row at position in view.
	 */
	public void notifyPrepended(int position) {
		refresh();
		activity.getMessageList().setSelection(position);
	}

	public EMMessage getMessage(int position) {
		return messages.get(position);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getMessage(position).direct == EMMessage.Direct.RECEIVE ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EMMessage message = getMessage(position);
		final boolean received = message.direct == EMMessage.Direct.RECEIVE;
		if (convertView == null) {
			convertView = inflater.inflate(received ? R.layout.row_received_message : R.layout.row_sent_message, parent, false);
		}

		TextView timeView = (TextView) convertView.findViewById(R.id.timestamp);
		if (position == 0 || message.getMsgTime() - getMessage(position - 1).getMsgTime() > TIME_GAP) {
			timeView.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
			timeView.setVisibility(View.VISIBLE);
		} else {
			timeView.setVisibility(View.GONE);
		}

		String avatar = received ? contact.avatar : User.current().getAvatar();
		CircularImage avatarView = (CircularImage) convertView.findViewById(R.id.avatar);
		if (avatar != null) {
			avatarView.setImageUrl(ImageUtils2.getSizedImageUrl(avatar, 100), R.drawable.default_avatar);
		} else {
			avatarView.setImageResource(R.drawable.default_avatar);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.text);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		View voiceView = convertView.findViewById(R.id.voice);
		textView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		voiceView.setVisibility(View.GONE);
		View bubble;
		switch (message.getType()) {
		case IMAGE: {
			ImageMessageBody body = (ImageMessageBody) message.getBody();
			bubble = imageView;
			imageView.setImageResource(R.drawable.chat_pic_loading);
			new ChatImageLoadTask().execute(body.getLocalUrl(), body.getLocalUrl(), body.getRemoteUrl(),
					message.getChatType(), imageView, activity, message);
			break;
		}
		case VOICE: {
			VoiceMessageBody body = (VoiceMessageBody) message.getBody();
			bubble = voiceView;
			ImageView icon = (ImageView) convertView.findViewById(R.id.voice_icon);
			icon.setImageResource(received ? R.drawable.chatfrom_voice_playing : R.drawable.chatto_voice_playing);
			((TextView) convertView.findViewById(R.id.voice_length)).setText(body.getLength() + "\"");
			ImageView unreadDot = (ImageView) convertView.findViewById(R.id.voice_unread);
			if (unreadDot != null) {
				unreadDot.setVisibility(message.isListened() ? View.INVISIBLE : View.VISIBLE);
			}
			voiceView.setOnClickListener(new VoiceMessagePlayer(message, icon, unreadDot, this, activity, emName));
			break;
		}
		case TXT: {
			bubble = textView;
			String text = ((TextMessageBody) message.getBody()).getMessage();
			// an empty text is the greeting of a new pair, as in the conversation list
			textView.setText(text.isEmpty() ? activity.getString(R.string.pair_success_and_talk) : text);
			ackRead(message);
			break;
		}
		default:
			bubble = textView;
			textView.setText(ConversationAdapter.describeMessage(message, activity));
			ackRead(message);
		}
		bubble.setVisibility(View.VISIBLE);
		bubble.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				activity.startActivityForResult(new Intent(activity, ContextMenu.class)
						.putExtra("position", position)
						.putExtra("type", message.getType().ordinal()), 3);
				return true;
			}
		});

		if (!received) {
			bindSendState(convertView, message, position);
		}
		return convertView;
	}

	/**
	 * A received message counts as read once its row is shown; pictures and voice count when
	 * opened or played.
	 */
	private void ackRead(EMMessage message) {
		if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
			message.isAcked = true;
			try {
				EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
			} catch (Exception e) {
				message.isAcked = false;
			}
		}
	}

	private void bindSendState(View row, final EMMessage message, final int position) {
		row.findViewById(R.id.progress).setVisibility(
				message.status == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.GONE);
		View failed = row.findViewById(R.id.msg_status);
		failed.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
		failed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmResend(message, position);
			}
		});
		TextView receipt = (TextView) row.findViewById(R.id.receipt);
		if (message.status == EMMessage.Status.SUCCESS && (message.isAcked || message.isDelivered)) {
			receipt.setText(message.isAcked ? R.string.text_ack_msg : R.string.text_delivered_msg);
			receipt.setVisibility(View.VISIBLE);
		} else {
			receipt.setVisibility(View.GONE);
		}
	}

	private void send(EMMessage message) {
		message.status = EMMessage.Status.INPROGRESS;
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				refreshOnUiThread();
			}

			@Override
			public void onError(int code, String error) {
				refreshOnUiThread();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	private void refreshOnUiThread() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Confirmed, the message goes back through TalkUI's resend result (request 5 text, 6 voice,
	 * 7 picture), which puts it in CREATE state and refreshes, so that it is sent again.
	 */
	private void confirmResend(final EMMessage message, final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(R.string.tip);
		builder.setMessage(activity.getString(R.string.confirm_resend));
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				TalkUI.selectedPosition = position;
				int requestCode = message.getType() == EMMessage.Type.VOICE ? 6
						: message.getType() == EMMessage.Type.IMAGE ? 7 : 5;
				activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
