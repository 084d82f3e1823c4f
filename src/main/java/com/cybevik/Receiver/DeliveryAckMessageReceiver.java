/*
 * Handles the delivery-receipt broadcast: it stops further delivery, finds the sender's
 * conversation and the message by the "from" and "msgid" extras, and sets the message's
 * isDelivered flag.
 */
package com.cybevik.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

public class DeliveryAckMessageReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		abortBroadcast();
		
		String msgid = intent.getStringExtra("msgid");
        String from = intent.getStringExtra("from");
        
        EMConversation conversation = EMChatManager.getInstance().getConversation(from);
		if(conversation != null){
			//把message设为已送达
			EMMessage msg = conversation.getMessage(msgid);
			// A message id missing from the conversation leaves every flag unchanged.
			if(msg != null){
				msg.isDelivered = true;
			}
		}
	}

}
