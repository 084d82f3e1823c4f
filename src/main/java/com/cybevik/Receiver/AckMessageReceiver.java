/*
 * Handles the read-receipt broadcast: it stops further delivery, looks up the sender's
 * conversation and the message by the intent's "from" and "msgid" extras, and sets the message's
 * isAcked flag.
 */
package com.cybevik.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

/**
 * 处理已读回执的广播接收器
 */
public class AckMessageReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// abortBroadcast only stops ordered broadcasts, keeping lower-priority receivers from
		// getting this one.
		abortBroadcast();
		
		String msgid = intent.getStringExtra("msgid");
        String from = intent.getStringExtra("from");
        EMConversation conversation = EMChatManager.getInstance().getConversation(from);
		if(conversation != null){
			//把message设为已读
			EMMessage msg = conversation.getMessage(msgid);
			
			// An unknown id or sender changes nothing.
			if(msg != null){
				msg.isAcked = true;
			}
		}
	}

}
