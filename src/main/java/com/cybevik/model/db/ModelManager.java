package com.cybevik.model.db;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * The app's chat session: starts the chat library once, logs the chat account out, and keeps the
 * chat settings model.
 */
public class ModelManager {
    private static ModelManager instance;
    private final Model model = new Model();
    private boolean inited;

    public static synchronized ModelManager getInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    /**
     * Starts the chat library on the application context; true once it is ready.
     */
    public synchronized boolean onInit(Context context) {
        if (!inited) {
            EMChat.getInstance().init(context);
            inited = true;
        }
        return inited;
    }

    public void logout(EMCallBack callback) {
        EMChatManager.getInstance().logout(callback);
    }

    public Model getModel() {
        return model;
    }

    /**
     * Chat settings: whether new chat messages are announced.
     */
    public static class Model {
        private boolean settingMsgNotification = true;

        public void setSettingMsgNotification(boolean enabled) {
            settingMsgNotification = enabled;
        }

        public boolean getSettingMsgNotification() {
            return settingMsgNotification;
        }
    }
}
