/*
 * Applies pushed field changes for a contact, where "update" holds a JSON array of key/value items
 * parsed with Gson. For another contact, each item is written to contact storage and the contact
 * list is flagged for refresh. For the current user, only a "permission" item is used: it is
 * parsed into a Permission and saved with the user. Errors are logged, and the push is
 * acknowledged either way once "update" is non-empty.
 */
package com.cybevik.notification;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cybevik.event.ContactUpdateItem;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.User;
import com.cybevik.model.account.Permission;
import com.cybevik.ui.chat.ContactListUI;

import org.json.JSONObject;

public class ContactUpdatePushHandler extends PushHandler {

  @Override
  protected void handle(Context context, JSONObject json) {
    if(json != null) {
      String value = json.optString("update");
      if(!TextUtils.isEmpty(value)) {
        int contactId = json.optInt("contactId");
        User user = User.current();
        try {
          if(contactId != user.id) {
            ContactUpdateItem[] updates = BaseModel.gson().fromJson(value, ContactUpdateItem[].class);
            for(ContactUpdateItem item : updates) {
              String key = item.key;
              // value is reused here, because the raw array string is no longer needed after
              // parsing.
              value = item.value;
              Contact.storage().updateField(contactId, key, value);
              // ContactListUI reads this static flag, which is set as soon as one item has been
              // stored.
              ContactListUI.contactsDirty = true;
            }

          } else { // current user

            ContactUpdateItem[] updates = BaseModel.gson().fromJson(value, ContactUpdateItem[].class);
            if(updates != null) {
              for(ContactUpdateItem item : updates) {
                String key = item.key;
                value = item.value;
                if("permission".equals(key)) {
                  // The item's value is itself JSON, so it is parsed a second time into Permission
                  // before insert persists the user.
                  user.permission = BaseModel.gson().fromJson(value, Permission.class);
                  user.insert();
                }
              }
            }
          }

        } catch(Exception e) {
          Log.d("", e.toString());
        }
        // Reached after success and after a logged failure, so a malformed update is still
        // acknowledged.
        acknowledge(json.optInt("id"));
      }
    }
  }
}
