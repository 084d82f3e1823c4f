// Chat replacement (EaseMob's called members): notification and playback settings of the chat.
package com.easemob.chat;

public class EMChatOptions {
    boolean noticeBySound = true;
    boolean noticedByVibrate = true;
    boolean useSpeaker = true;
    OnMessageNotifyListener notifyListener;

    public void setNoticeBySound(boolean on) {
        noticeBySound = on;
    }

    public void setNoticedByVibrate(boolean on) {
        noticedByVibrate = on;
    }

    public void setNotifyText(OnMessageNotifyListener listener) {
        notifyListener = listener;
    }

    public boolean getUseSpeaker() {
        return useSpeaker;
    }
}
