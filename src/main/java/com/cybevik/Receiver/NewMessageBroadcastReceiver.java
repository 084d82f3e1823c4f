/*
 * Receives the new-message broadcast and stops its further delivery, then loads the message and
 * the sender's conversation from the chat library using the intent's "msgid" and "from" extras.
 */
package com.cybevik.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;

/**
 * 新消息广播接收者
 */
public class NewMessageBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		abortBroadcast();

		String msgid = intent.getStringExtra("msgid");
	
		String from = intent.getStringExtra("from");
		EMMessage message = EMChatManager.getInstance().getMessage(msgid);
		EMConversation conversation = EMChatManager.getInstance().getConversation(from);
		// For a group chat, from is replaced with the message's recipient rather than the sender
		// taken from the intent.
		if (message.getChatType() == ChatType.GroupChat) {
			from = message.getTo();
		}
		
		if (!from.equals(from)) {
		}
	
	}
}
