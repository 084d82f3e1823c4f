/*
 * Turns pushed pair matches into new conversations. Each Talk parsed from "dialogs" that has a
 * contact gets a greeting as its last content, one unread message and the current time. If the
 * talk does not exist yet, it is stored with its contact and a SYSTEM greeting message. Newly
 * stored talks are posted in a ConversationChangedEvent, and while the main tab is not resumed a
 * notification links to the first one. The greeting text depends on User.isFemale. Insert failures
 * or JSON/Gson errors leave the push unacknowledged.
 */
package com.cybevik.notification;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cybevik.R;
import com.cybevik.event.ConversationChangedEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.Message;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PairSuccessPushHandler extends PushHandler {
  /**
   * getHandler caches this handler for type 4, so this field belongs to one shared instance used
   * by every pair push.
   */
  private String pairDialogId;

  private void showPairSuccessNotification(Context context, List<Talk> talks) {
    String title = context.getString(R.string.pair_success);
    String text = "匹配成功";
    Bundle bundle = new Bundle();
    bundle.putInt("action", 2);
    // Only the first completed talk is linked, even when several arrive together. Because the
    // bundle already sets "action" to 2, showNotification does not replace it with 11.
    int dialogId = talks.get(0).id;
    bundle.putInt("dialogId", dialogId);
    pairDialogId = String.valueOf(dialogId);
    super.showNotification(context, title, text, 11, bundle);
  }

  @Override
  protected void handle(Context context, JSONObject json) {
    if(User.isLoggedIn()) {
      boolean saved = true;
      try {
        String dialogJson = json.getString("dialogs");
        Talk[] talks = BaseModel.gson().fromJson(dialogJson, Talk[].class);
        List<Talk> completed = new ArrayList<Talk>();
        if(talks != null && talks.length > 0) {
          for(int i = 0; i < talks.length; i++) {
            Talk talk = talks[i];
            Contact contact = talk.getContact();
            // Talks without a contact are skipped and never stored.
            if(contact != null) {
              talk.toId = contact.getId();
              if (User.isFemale()) {
                talk.lastContent = context.getString(R.string.pair_success_and_talk_female);
              }else {
                talk.lastContent = context.getString(R.string.pair_success_and_talk);
              }
              talk.unreadCount = 1;
              // Seconds since the epoch, narrowed to int; lastActive copies the same value.
              talk.lastTime = (int) (System.currentTimeMillis() / 1000);
              talk.lastActive = talk.lastTime;
              talk.countIn = true;
              // Existing talks are neither stored nor announced, so a repeated push adds no second
              // conversation or greeting.
              if(!talk.exist()) {
                saved &= talk.insert();
                Contact c = talk.getContact();
                if(c != null) {
                  saved &= c.insert();
                }
                Message m = new Message();
                m.svrId = 0;
                if (User.isFemale()) {
                  m.content = context.getString(R.string.pair_success_and_talk_female);
                }else {
                  m.content = context.getString(R.string.pair_success_and_talk);
                }
                m.time = talk.lastTime;
                m.type = Message.MessageType.SYSTEM.ordinal();
                m.dialogId = talk.id;
                m.insert();
                completed.add(talk);
              }
            }
          }
          // The event and the notification cover only talks newly inserted by this push.
          if(completed.size() > 0) {
            de.greenrobot.event.EventBus.getDefault().post(new ConversationChangedEvent(completed));
            if(shouldNotifyUser()) {
              showPairSuccessNotification(context, completed);
              // Cleared right after notifying, so the shared handler holds no dialog id between
              // pushes.
              pairDialogId = null;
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
      if(saved) {
        acknowledge(json.optInt("id"));
      }
    }
  }
}
