package com.cybevik.notification;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cybevik.event.MessageListEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.R;
import com.cybevik.model.Contact;
import com.cybevik.model.Message;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.chat.TalkUI;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePushHandler extends PushHandler {

  /**
   * Builds the unread summary from stored counts, not from the list passed in; the list only
   * supplies its first message, so it must not be empty.
   */
  private void notifyNewMessages(Context context, List<Message> messages) {
    long now = System.currentTimeMillis();
    Bundle bundle = new Bundle();
    int talkerCount = Talk.storage().countUnreadTalks();
    int newMessages = Talk.storage().countUnreadMessages();
    Message message = messages.get(0);
    Talk talk = Talk.storage().find(message.dialogId);
    String ticker = null;
    if(talkerCount > 1) {
      ticker = talkerCount + "个联系人发来" + newMessages + "消息";
      bundle.putInt("dialogId", talk.id);
      showNotification(context, context.getString(R.string.app_name), ticker, 2, bundle);
    } else if(talk != null) {
      Contact contact = Contact.storage().findById(talk.toId);
      if(contact != null) {
        String title = contact.name;
        if(newMessages > 1) {
          ticker = "发来" + newMessages + "条消息";
        } else if(message.format == Message.MessageFormat.STICKER.ordinal()) {
          ticker = "发来一个表情";
        } else if(message.format == Message.MessageFormat.IMAGE.ordinal()) {
          ticker = "发来一张照片";
        } else if(message.format == Message.MessageFormat.VOICE.ordinal()) {
          ticker = "发来一段语音";
        } else if(message.format == Message.MessageFormat.VIDEO.ordinal()) {
          ticker = "发来一段视频";
        } else {
          ticker = message.content;
        }
        bundle.putInt("action", 2);
        showNotification(context, title, ticker, 2, bundle);
      }
    }
  }

  @Override
  protected void handle(Context context, JSONObject json) {
    if(User.isLoggedIn()) {
      boolean saved = true;
      try {
        String messageJson = json.getString("messages");
        if(messageJson != null) {
          Message[] messages = BaseModel.gson().fromJson(messageJson, Message[].class);
          List<Message> dbMessages = new ArrayList<Message>();
          if(messages != null && messages.length > 0) {
            boolean unread = false;
            int dialogId = TalkUI.currentContactId();
            for(int i = 0; i < messages.length; i++) {
              Message message = messages[i];
              // The server id moves to svrId and id is reset to 0 so that the insert assigns a
              // local id.
              message.svrId = message.id;
              message.id = 0;
              // Invalid messages and already-stored duplicates are skipped and count as saved.
              if(!message.isValid() || message.exist()) {
                continue;
              }
              message.type = Message.MessageType.OTHER.ordinal();
              // Seconds since the epoch, cast to int.
              message.time = (int) (System.currentTimeMillis() / 1000);
              saved &= message.insert();
              dbMessages.add(message);
              Talk talk = Talk.get(message.dialogId);
              if(talk != null) {
                // Messages for the dialog that is open on screen are not counted as unread.
                if(message.dialogId > 0) {
                  if(message.dialogId != dialogId) {
                    if(talk != null) {
                      talk.incrementUnread();
                      unread = true;
                    }
                  }
                }
                saved &= talk.saveLastInfo(message);
                talk.moveToFirst();
              }
            }
            if(dbMessages.size() > 0) {
              de.greenrobot.event.EventBus.getDefault().post(new MessageListEvent(dbMessages));
              // A notification is raised only when at least one message arrived outside the open
              // dialog.
              if(unread && PrefsStore.isNotifyEnabled()) {
                notifyNewMessages(context, dbMessages);
              }
            }
          }
        }
      } catch(JSONException e) {
        Log.e(TAG, e.toString());
        saved = false;
      } catch(JsonSyntaxException gsonException) {
        Log.e(TAG, gsonException.toString());
        saved = false;
      }
      // A failed parse or save leaves the id unacknowledged.
      if(saved) {
        acknowledge(json.optInt("id"));
      }
    }
  }
}
