/*
 * Application object that starts the app's services when the process starts and owns login and
 * logout of the chat session. onCreate starts the video SDK asynchronously, stores the static
 * instance and context, and starts the push client. When chatSession.onInit succeeds, it logs in
 * to chat with stored or freshly fetched credentials, then sets the chat notification sound,
 * vibrate and text. Logout runs through logoutAndClear, which tears down chat, user, database,
 * talks, push and notifications before it broadcasts. State shared with other code lives in the
 * static fields instance, appContext, chatSession and sessionActive.
 */
package com.cybevik.app;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.exceptions.EaseMobException;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.app.update.UpdateCallback;
import com.cybevik.app.update.UpdateChecker;
import com.cybevik.app.update.UpdateOption;
import com.cybevik.app.update.UpdateRequest;
import com.cybevik.db.DatabaseManager;
import com.cybevik.model.Contact;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.model.db.ModelManager;
import com.cybevik.notification.PushManager2;
import com.cybevik.stats.AppConfig;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.base.NotificationHelper;
import com.igexin.sdk.PushManager;

import java.io.File;

import org.apache.http.Header;

public class DoNeverApplication extends MultiDexApplication {
    /**
     * Process-wide flag that starts false at each process start; it is written through the
     * instance method setSessionActive and read through the static isSessionActive.
     */
    private static boolean sessionActive = false;

    /**
     * Created when the class loads, before onCreate; onCreate calls onInit on it, and logoutChat
     * ends the chat session through it.
     */
    public static ModelManager chatSession = ModelManager.getInstance();

    /**
     * Checks the server for a new version silently (setSilent true), so no UI is shown. The URL
     * carries the installed version code, for example ending in versionCode=42 for version code
     * 42. The callback methods are empty, so nothing here reacts to start, finish or cancel.
     */
    public static void runDailyCheck(Context ctx) {
        // check for update
        final UpdateChecker checker = new UpdateChecker(ctx);
        final UpdateRequest request = new UpdateRequest.UpdateRequestBuilder(ctx)
                // 请求地址
                .setUrl(ApiClient.getBaseUrl() + "/common/get-new-version?from=auto&deviceType=android&versionCode=" + UpdateChecker.getVersionCode(ctx))
                .setOption(new UpdateOption(0))
                .setSilent(true)
                .build();
        checker.check(ctx, request, new UpdateCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {

            }
        });
    }


    //登陆环信的服务器
    private void loginChat(String emUsername, String emPassword) {
        // The result arrives on the callback. On success all stored conversations are loaded into
        // memory; on error only a log line is written and the login is not retried.
        EMChatManager.getInstance().login(emUsername, emPassword, new EMCallBack() {
            @Override
            public void onSuccess() {

                // 加载所有会话到内存
                EMChatManager.getInstance().loadAllConversations();
                Log.d("main","登陆聊天服务器成功！" );
            }
            @Override
            public void onProgress(int progress, String status) {

            }
            @Override
            public void onError(int code, final String message) {
                Log.d("main","登陆聊天服务器失败！" );
            }
        });
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Set in onCreate and null before then, so callers such as PrefsStore.getPrefs need onCreate
     * to have run.
     */
    private static DoNeverApplication instance;
    public static DoNeverApplication getInstance(){
        return  instance;
    }

    /**
     * Same object as instance, typed as Context, and assigned in onCreate.
     */
    public static Context appContext;

    /**
     * Does nothing without a current user. When both chat fields are null, the credentials are
     * requested from the server first; otherwise the stored values go straight to loginChat.
     */
    private void autoLogin() {
        User user = User.current();
        if (user == null)
            return;

        if (user.emName == null && user.emPassword == null) {
            fetchEmCredentials();
        } else {
            loginChat(user.emName, user.emPassword);
        }
    }

    /**
     * Stores the chat credentials on the current user and persists them through
     * User.current(user), then logs in to the chat server with them.
     */
    private void fetchEmCredentials() {
        // Every callback other than onSuccess is empty, so on failure the chat fields stay null
        // and a later autoLogin asks the server again.
        ApiClient.getInstance().bindEmChat(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse resp) {
                String emName = resp.getString("emName");
                String emPassword = resp.getString("emPassword");

                User user = User.current();
                // A logout before the response arrives makes User.current() return null here.
                if (user == null)
                    return;
                user.emName = emName;
                user.emPassword = emPassword;
                User.current(user);
                loginChat(emName, emPassword);
            }

            @Override
            public void onNetworkError() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // error occurs, do nothing
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError2(ApiResponse response) {

            }
        });

    }

    /**
     * The chat session ends, the user is logged out and the database helper reset before talks, push binding and
     * notifications are cleared. The logout broadcast goes last, so receivers see the cleared
     * state.
     */
    private void logoutAndClear() {
        // Passing null means nothing is notified when the chat logout completes.
        logoutChat(null);
        User.logout();
        DatabaseManager.openHelper(null, true);

        Talk.clearAll();

        // unbind push client service
        PushManager2.getInstance().unbind(this);
        NotificationHelper.cancelAllNotifications(this);

        Intent intent=new Intent();
        intent.setAction(NotificationHelper.logoutAction);
        sendBroadcast(intent);
    }

    /**
     * Delegates to chatSession, passing the callback on, which may be null.
     */
    public void logoutChat(EMCallBack emCallBack){
        chatSession.logout(emCallBack);
    }

    /**
     * Forwards the updated user to the push manager's onUserLogin.
     */
    public void onUserUpdated(User user) {
        PushManager2.getInstance().onUserLogin(user);
    }

    /**
     * Two broadcasts go out. This one comes first and carries the message as the force-logout
     * extra while the user's state still exists; logoutAndClear sends its own logout broadcast
     * after clearing.
     */
    public void onSessionExpired(String message) {
        sendBroadcast(new Intent("com.donever.ACTION_LOGOUT").putExtra("com.donever.forceLogout", message));
        logoutAndClear();
    }

    public void setSessionActive(boolean b) {
        sessionActive = b;
    }

    /**
     * Runs the same teardown as a session expiry but without the force-logout broadcast.
     */
    public void logoutUser() {
        logoutAndClear();
    }

    @Override
    public void onCreate() {
        // Video SDK init is asynchronous and starts before instance and appContext are assigned;
        // its callback builds the recorder settings from AppConfig.
        AlibabaSDK.turnOnDebug();
        AlibabaSDK.asyncInit(this, new InitResultCallback() {
            @Override
            public void onSuccess() {
                QupaiService service = AlibabaSDK.getService(QupaiService.class);

                final VideoSessionCreateInfo mVideoSessionCreateInfo = new VideoSessionCreateInfo.Builder()
                        .setOutputDurationLimit(AppConfig.outputDurationLimit)
                        .setOutputVideoBitrate(AppConfig.outputVideoBitrate)
                        .setHasImporter(false)
                        .setWaterMarkPath(AppConfig.waterMarkPath)
                        .setWaterMarkPosition(1)
                        .setHasEditorPage(true)
                        .build();

                if (service != null) {
                    service.hasMroeMusic(null);
                    service.addMusic(0, "Athena", "assets://Qupai/music/Athena");
                    service.addMusic(1, "Box Clever", "assets://Qupai/music/Box Clever");
                    service.addMusic(2, "Byebye love", "assets://Qupai/music/Byebye love");
                    service.addMusic(3, "chuangfeng", "assets://Qupai/music/chuangfeng");
                    service.addMusic(4, "Early days", "assets://Qupai/music/Early days");
                    service.addMusic(5, "Faraway", "assets://Qupai/music/Faraway");
                    service.addMusic(6, "Fly love", "assets://Qupai/music/Fly love");
                    service.addMusic(7, "Got it alone", "assets://Qupai/music/Got it alone");
                }
            }
            @Override
            public void onFailure(int i, String error) {
                // On failure only a short toast with the error text appears, and the rest of
                // onCreate runs regardless.
                Toast.makeText(DoNeverApplication.this,"初始化失败 "+error,Toast.LENGTH_SHORT).show();
            }
        });

        // Assigned before super.onCreate and before the code below, which may reach getInstance or
        // appContext.
        instance = this;
        appContext = this;

        super.onCreate();

        // initialize igexin push client
        PushManager.getInstance().initialize(getApplicationContext());

        File fileDir = new File(getCacheDir(), Environment.getExternalStorageDirectory().toString() + "/donever/cache/");
        // mkdirs creates each missing directory along the path, and its result is not checked.
        fileDir.mkdirs();

        // autoLogin runs only when onInit returns true; false skips chat login for this process
        // start.
        if (chatSession.onInit(appContext)) {
            // login chat server if previously logged in
            autoLogin();
        }
//友盟更新
        com.umeng.update.c_2.a(this);
//初始化环信的配置
        EMChatOptions chatOption = EMChatManager.getInstance().getChatOptions();
        // Sound and vibrate are copied from PrefsStore only at this point; a later change to those
        // flags reaches the chat library only through another applyChatNotice call.
        applyChatNotice(chatOption);
//递交消息的监听
        chatOption.setNotifyText(new OnMessageNotifyListener() {

            @Override
            public String onNewMessageNotify(EMMessage message) {
                int fromSystem = 0;
                try {
                    // A missing attribute leaves fromSystem at 0. Both branches below look the
                    // sender up by chat name, so the text is the same either way.
                    fromSystem = message.getIntAttribute("fromSystem");
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
                // A sender not stored as a contact gets the chat's default text.
                Contact contact = fromSystem == 1 ? Contact.fetchByEmName(message.getFrom()) :Contact.fetchByEmName(message.getFrom());
                // For a stored contact named A, the text reads 你的好基友A发来了一条消息哦.
                return contact == null ? null : "你的好基友" + contact.getName()+
                        "发来了一条消息哦";
            }

            // For 5 messages from 2 senders, this returns 2个基友，发来了5条消息.
            @Override
            public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
                // 提示最近发来的消息
                return fromUsersNum + "个基友，发来了" + messageNum + "条消息";
            }

            @Override
            public String onSetNotificationTitle(EMMessage message) {
                // 修改标题
                // 这里使用默认
                return null;
            }

            @Override
            public int onSetSmallIcon(EMMessage message) {
                // 设置小图标
                return 0;
            }
        });

    }

    /**
     * Sets the chat library's sound and vibrate from the stored flags; with notifications off both
     * are off.
     */
    public static void applyChatNotice(EMChatOptions options) {
        // Example: notify on, sound off and vibrate on give sound false and vibrate true; notify
        // off gives both false whatever the other flags hold.
        options.setNoticeBySound(PrefsStore.isNotifyEnabled() && PrefsStore.isSoundEnabled());
        options.setNoticedByVibrate(PrefsStore.isNotifyEnabled() && PrefsStore.isVibrateEnabled());
    }
}
