/*
 * Started service that moves locally stored chat history into the Easemob chat SDK. Each start
 * fetches the contact list from the API, stores each contact locally, then for each contact with a
 * stored Talk converts its saved messages to EMMessages, imports them and deletes the local
 * copies. It then asks the SDK to load all conversations, and on success the handler refreshes
 * ChatUI's conversation list. Error responses, an empty list and a finished sync all end in
 * stopSelf.
 */
package com.cybevik.ui.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.db.MessageDao;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.Talk;
import com.cybevik.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MessageHistoryService extends Service {
	String tag = "ServiceActivity";
	private List<Contact> contacts;

	/**
	 * Created along with the service on the main thread, so the refresh for what 0 runs there even
	 * though the SDK callback may arrive on another thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ChatUI.newInstance().refreshConversations();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(tag, "ServiceonCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(tag, "ServiconDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(tag, "ServiceonStart");
		// Each start runs a new sync; startSync replaces the contacts list first.
		this.startSync();
	}

	/**
	 * Builds an incoming text message from the contact to the current user; the stored time is
	 * multiplied by 1000, so 12 becomes 12000 ms.
	 */
	private EMMessage buildReceivedMessage(com.cybevik.model.Message message, String contactName) {
		User user = User.current();
		EMMessage emMessage = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		TextMessageBody textBody = new TextMessageBody(message.content);
		emMessage.addBody(textBody);
		emMessage.setFrom(contactName);
		
		emMessage.setTo(user.emName);
		
		emMessage.setMsgTime(message.time * 1000L);
		return emMessage;
	}

	/**
	 * Mirrors buildReceivedMessage with sender and receiver swapped, for messages the current user
	 * wrote.
	 */
	private EMMessage buildSentMessage(com.cybevik.model.Message message, String contactName) {
		User user = User.current();
		EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
		TextMessageBody textBody = new TextMessageBody(message.content);
		emMessage.addBody(textBody);
		emMessage.setFrom(user.emName);
		emMessage.setTo(contactName);
		
		emMessage.setMsgTime(message.time * 1000L);
		return emMessage;
	}

	
	private void fetchContacts() {
		ApiClient.getInstance().getContactList(new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				String contactString = response.getString("contacts");
				Contact[] online = BaseModel.gson().fromJson(contactString, Contact[].class);

				// With an empty or unparseable list, syncConversations is never reached, so
				// stopSelf is called here instead.
				if( online == null || online.length<=0 ) {
					MessageHistoryService.this.stopSelf();
					return;
				}
				
				for (int i = 0; i < online.length; i++) {
					Contact contact = online[i];
					if (contact != null) {
						contact.insert();
					}
					contacts.add(contact);
				}
				// Runs only once the whole response has been copied into contacts.
				syncConversations(contacts);
			}

			@Override
			public void onNetworkError() {
				Log.d("", "networkfailre");
				MessageHistoryService.this.stopSelf();

			}

			@Override
			public void onError2(ApiResponse response) {
				Log.d("", response.toString());
				MessageHistoryService.this.stopSelf();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				Log.d("", e.toString());
				MessageHistoryService.this.stopSelf();

			}

			@Override
			public void onFinish() {
			}
		});
	}
	
	
	
	private void syncConversations(List<Contact> contacts){
		List<com.cybevik.model.Message> imported = new ArrayList<com.cybevik.model.Message>();

		List<EMMessage> emImported = new ArrayList<EMMessage>();

		// Talk storage is loaded before the fetchByToId lookups below.
		Talk.storage().load();
		for (Contact contact : contacts) {
			Talk talk = Talk.fetchByToId(contact.id);
			if (contact.id != 1523203 && contact.id != 486993 && contact.id != 9816656 && contact.id == 1) {
			}

			// Contacts without a stored Talk have nothing to import and are skipped.
			if (talk != null) {
				List<com.cybevik.model.Message> messageList = 
						MessageDao.findByDialog(talk.id);
				importMessages(messageList, contact);
			}
		}
		 EMChatManager.getInstance().loadAllConversations(new EMCallBack() {
	             @Override
	             public void onSuccess() {
	                 Message msgUI = handler.obtainMessage(0);    
	                 handler.sendMessage(msgUI); 
	             }
	             @Override
	             public void onError(int code, String message) {
	             }
	             @Override
	             public void onProgress(int progress, String status) {
	             }
        });
		 
		 // Called right after the conversation load is started, without waiting for its callback.
		 stopSelf();
	}

	private void importMessages(List<com.cybevik.model.Message> messageList , Contact contact ){
		
		// Messages whose type is neither OTHER nor SELF are neither imported nor deleted, so they
		// stay in local storage.
		if(messageList.size() > 0) {
			List<EMMessage> imported = new ArrayList<EMMessage>();
			for(com.cybevik.model.Message message : messageList) {
				if(message.type == com.cybevik.model.Message.MessageType.OTHER.ordinal()) {
					EMMessage emMessage = buildReceivedMessage(message, contact.emName);
					EMChatManager.getInstance().importMessage(emMessage, true);
					imported.add(emMessage);
					// Deleting after import keeps a later sync from importing the same message
					// again.
					com.cybevik.model.Message.storage().delete(message.id);
				} else if(message.type == com.cybevik.model.Message.MessageType.SELF.ordinal()) {
					EMMessage emMessage = buildSentMessage(message, contact.emName);
					EMChatManager.getInstance().importMessage(emMessage, true);
					imported.add(emMessage);
					com.cybevik.model.Message.storage().delete(message.id);
				}
			}
			// Runs only when this contact had at least one stored message.
			EMChatManager.getInstance().markAllConversationsAsRead();
		}
	}
	
	
	private void startSync() {
		// A fresh list, because fetchContacts appends to this field rather than replacing it.
		contacts = new ArrayList<Contact>();
		fetchContacts();
	}
}
