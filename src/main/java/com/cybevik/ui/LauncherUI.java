/*
 * Entry activity that either goes straight to the main tabs or shows a swipeable guide whose last
 * page holds the login buttons. onCreate first clears the stored user when a re-login is due, when
 * the just-login flag is set, or when a forced-logout message arrives. If a user remains, it
 * refreshes the profile, logs into the chat server and opens MainTabUI; otherwise showGuide builds
 * the pager. A LoginCallback drives the progress dialog and button states. On success it stores
 * the user, opens the main tabs and logs into the chat server.
 */
package com.cybevik.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.app.DoNeverApplication;
import com.cybevik.db.ContactDao;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.Message;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.chat.MessageHistoryService;
import com.cybevik.ui.login.LoginController;
import com.cybevik.ui.login.LoginListener;
import com.cybevik.ui.login.RennLogin;
import com.cybevik.ui.login.WeChatLogin;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.cybevik.util.ScreenUtils;

import java.lang.reflect.InvocationTargetException;

import org.apache.http.Header;

public class LauncherUI extends Activity {


    private static final String TAG = LauncherUI.class.getSimpleName();

    /**
     * Static flag that openMainTab sets to true just before finishing and that showGuide resets to
     * false.
     */
    public static boolean launched = false;

    protected LoginController loginPanel;
    protected WeChatLogin loginDialog;
    private CustomProgressDialog progressDialog;
    private RennLogin loginPopup = null;
    /**
     * Set from the "justlogin" extra. When true, onCreate logs the user out, and openMainTab
     * starts MainTabUI only if that activity is already active.
     */
    private boolean justLogin = false;
    /**
     * Holds the message from the com.donever.forceLogout extra; when it is non-null, onCreate logs
     * out and shows the message in an alert.
     */
    private String forceLogoutMessage = null;
    /**
     * Four drawables for guide pages 0 to 3 plus a layout id at index 4. The adapter reads index 4
     * only through the array length of 5 and builds page 4 from the login layout instead.
     */
    private int[] guideImages = new int[]{
            R.drawable.launcher_guide_feed,
            R.drawable.launcher_guide_chat,
            R.drawable.launcher_guide_profile,
            R.drawable.launcher_guide_pair,
            R.layout.launcher_guide_login
    };

    private ViewPager profilePager;
    private int screenHeight;
    private int pageHeight;
    private LinearLayout renrenLoginButton;
    private LinearLayout wxLoginButton;
    private String inviteCode;
    private LinearLayout loginLayout;

    /**
     * A new instance is created for each login attempt and handed to the login helper, which
     * reports back through these methods. onLoginStarted disables both buttons, and the failure,
     * cancel and finish paths each re-enable them.
     */
    private class LoginCallback implements LoginListener {
        @Override
        public void onLoginSucceeded(User user) {
            Log.d(TAG, "用户登录成功：" + user.toJSON());
            onLoggedIn(user);
            // onLoggedIn has already called finish through openMainTab, but this chat login still
            // starts, because finish only schedules the activity's end.
            loginWithStoredAccount();
        }

        @Override
        public void onLoginFailed(String message) {
            Log.d(TAG, "用户登录失败:" + message);
            Toast.makeText(LauncherUI.this, message, Toast.LENGTH_SHORT).show();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (renrenLoginButton != null) {
                renrenLoginButton.setEnabled(true);
            }
            if (wxLoginButton != null) {
                wxLoginButton.setEnabled(true);
            }
        }

        @Override
        public void onLoginStarted() {
            if (renrenLoginButton != null) {
                renrenLoginButton.setEnabled(false);
            }
            if (wxLoginButton != null) {
                wxLoginButton.setEnabled(false);
            }
        }

        @Override
        public void onLoginCancelled() {
            if (renrenLoginButton != null) {
                renrenLoginButton.setEnabled(true);
            }
            if (wxLoginButton != null) {
                wxLoginButton.setEnabled(true);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        }

        @Override
        public void onLoginFinished() {
            // cancelLogin calls this when the progress dialog is cancelled. It shows the
            // authorisation-cancelled message and restores the buttons.
            Log.d(TAG, "用户取消授权:");
            Toast.makeText(LauncherUI.this, R.string.renren_auth_cancel, Toast.LENGTH_SHORT).show();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (renrenLoginButton != null) {
                renrenLoginButton.setEnabled(true);
            }
            if (wxLoginButton != null) {
                wxLoginButton.setEnabled(true);
            }
        }
    }

    /**
     * Publishes the user to the application, then starts a contact sync on a separate thread only
     * when the local contact table is empty. Finally it opens the main tabs with the whether extra
     * set.
     */
    private void onLoggedIn(User user) {
        DoNeverApplication.getInstance().onUserUpdated(user);
        //同步联系人信息（首次）
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The DAO read happens off the UI thread; syncContacts itself only issues a
                // request whose reply arrives through its callback.
                if (ContactDao.getAllContacts().size() == 0) {
                    syncContacts();
                }
            }
        }).start();
        //引导界面没登陆走这个路子
        openMainTab(true);

    }


    /**
     * For an InvocationTargetException it reads the target exception's message; for any other
     * exception it reads the exception's own. In both cases, the stack trace of the passed
     * exception is what gets printed.
     */
    private static void logException(Exception e) {
        if (e instanceof InvocationTargetException) {
            InvocationTargetException ex = (InvocationTargetException) e;
            Throwable throwable = ex.getTargetException();
            if (throwable != null) {
                throwable.getMessage();
            }
        } else {
            e.getMessage();
        }
        e.printStackTrace();
    }

    /**
     * 登录到聊天服务器
     *
     * @param userName   用户名
     * @param userPasswd 密码
     */
    private void loginChatServer(final String userName, final String userPasswd) {
        // 调用sdk登陆方法登陆聊天服务器
        EMChatManager.getInstance().login(userName, userPasswd, new EMCallBack() {
            // Conversation loading is posted with runOnUiThread, and the stored-message check then
            // runs on a new thread before MessageHistoryService is started.
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        EMChatManager.getInstance().loadAllConversations();

                        Log.d("main", "登陆聊天服务器成功！");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // MessageHistoryService starts only when at least one message is
                                // stored.
                                if (Message.storage().getAll().size() != 0) {
                                    Intent intent = new Intent(LauncherUI.this, MessageHistoryService.class);
                                    startService(intent);
                                }
                            }
                        }).start();

                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            // A failed chat login is only logged; nothing here retries it.
            @Override
            public void onError(int code, String message) {
                Log.d("main", "登陆聊天服务器失败！");
            }
        });
    }

    /**
     * When justLogin is true and MainTabUI is not active, no activity is started, yet launched is
     * still set and this activity still finishes. Otherwise the launcher's extras are copied onto
     * the new intent so they reach MainTabUI. The whether extra is added only on the login path,
     * because onCreate's logged-in path passes false.
     */
    private void openMainTab(boolean whether) {
        if (!justLogin || MainTabUI.isActive()) {
            Bundle bundle = getIntent().getExtras();

            Intent intent = new Intent(this, MainTabUI.class);
            if(whether){
                intent.putExtra("whether",true);
            }
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
        launched = true;
        finish();
    }

    /**
     * Copies only emName, emPassword and permission from the server's updateProfiles JSON onto the
     * stored user and keeps its other fields. If no user is stored when the reply arrives, nothing
     * changes.
     */
    private void refreshProfile() {
        ApiClient client = ApiClient.getInstance();
        client.updateProfile(new ApiCallback() {

            @Override
            public void onNetworkError() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                Log.d("main", error.toString());
            }

            @Override
            public void onSuccess(ApiResponse response) {
                String s = response.getString("updateProfiles");
                User u = BaseModel.gson().fromJson(s, User.class);
                User user = User.current();
                if (user == null)
                    return;
                user.emName = u.emName;
                user.emPassword = u.emPassword;
                user.permission = u.permission;
                User.current(user);
            }

            @Override
            public void onError2(ApiResponse response) {
                Log.d("main", response.toString());
            }
        });
    }

    /**
     * Asks the server to bind a chat account, saves the returned emName and emPassword on the
     * current user, then logs into the chat server with them. The error, failure and network
     * callbacks are empty, so a failed bind leads to no chat login.
     */
    private void fetchEmCredentials() {
        ApiClient client = ApiClient.getInstance();
        client.bindEmChat(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                //更新本地贮存值
                String emName = response.getString("emName");
                String emPassword = response.getString("emPassword");
                User user = User.current();
                if (user == null)
                    return;
                user.emName = emName;
                user.emPassword = emPassword;
                User.current(user);
                loginChatServer(emName, emPassword);
            }

            @Override
            public void onError2(ApiResponse response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onNetworkError() {

            }
        });
    }

    /**
     * Builds the guide by stretching both the pager and the photo frame to the full screen height,
     * then prepares a WeChatLogin that the last page's button will use.
     */
    private void showGuide() {
        setContentView(R.layout.activity_lancher);
        profilePager = (ViewPager) findViewById(R.id.profile_image_pager);
        screenHeight = ScreenUtils.getScreenHeight(this);
        pageHeight = screenHeight;
        profilePager.getLayoutParams().height = pageHeight;
        View frameLayout = findViewById(R.id.photo_frame);
        frameLayout.getLayoutParams().height = screenHeight;
        GuidePagerAdapter pagerAdapter = new GuidePagerAdapter();
        profilePager.setAdapter(pagerAdapter);

        if (loginDialog == null) {
            loginDialog = new WeChatLogin(this);
        }
        // When onCreate found a code extra, the code is submitted through loginDialog with the
        // progress dialog shown, and a LoginCallback is attached to receive the result.
        if (loginDialog != null && inviteCode != null) {
            try {
                // A failure to inflate the progress dialog is logged and skipped, so the code is
                // still submitted.
                getProgressDialog().show();
            } catch (InflateException e) {
                Log.d("launcherUI", e.toString());
            }
            loginDialog.submitWxCode(inviteCode);
            LoginCallback loginCallback = new LoginCallback();
            loginDialog.setListener(loginCallback);
        }
        if (forceLogoutMessage != null) {
        }

        // Resets state for a logged-out start: auto download is turned off, launched is reset and
        // the cached dialog list is cleared.
        PrefsStore.setAutoDownload(false);
        launched = false;
        Talk.clearDialogList();
        // The first-run flag is cleared before the request is sent, so a failing app-start request
        // is not repeated on the next launch.
        if (PrefsStore.isFirstRun()) {
            PrefsStore.clearFirstRun();
            // 第一次启动，发送trace
            ApiClient.getInstance().sendAppStart();
        }
    }

    /**
     * 登录到环信服务器
     */
    private void loginWithStoredAccount() {
        User user = User.current();
        // Credentials are fetched only when both are missing. The fetch is asynchronous, so the
        // chat login then runs once the fetched values arrive.
        if (user.emName == null && user.emPassword == null) {
            fetchEmCredentials();
            return;
        }
        loginChatServer(user.emName, user.emPassword);
    }

    /**
     * Called from the adapter when the login page is built, so both button fields are already set.
     * The Renren button reuses one RennLogin and shows the progress dialog before authorising. The
     * WeChat button uses the loginDialog made in showGuide and shows no dialog here.
     */
    private void bindLoginButtons() {
        renrenLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginPopup == null) {
                    loginPopup = new RennLogin(LauncherUI.this);
                }
                try {
                    getProgressDialog().show();
                } catch (InflateException e) {
                    Log.d("launcherUI", e.toString());
                }
                loginPopup.authorize(new LoginCallback());
            }
        });

        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.authorize(new LoginCallback());
            }
        });
    }

    /**
     * Fetches the server contact list and inserts each non-null entry locally. An empty or null
     * list inserts nothing, and errors are only logged.
     */
    private void syncContacts() {
        ApiClient.getInstance().getContactList(new ApiCallback() {
            @Override
            public void onNetworkError() {
                Log.d("", "networkfailre");
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(ApiResponse response) {
                String s = response.getString("contacts");
                Contact[] contacts = BaseModel.gson().fromJson(s, Contact[].class);
                if (contacts != null && contacts.length > 0) {
                    for (int i = 0; i < contacts.length; i++) {
                        Contact contact = contacts[i];
                        if (contact != null) {
                            contact.insert();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("", error.toString());
            }

            @Override
            public void onError2(ApiResponse response) {
                Log.d("", response.toString());
            }


        });
    }

    /**
     * Created lazily and reused. Cancelling it dismisses it, reports the cancellation through
     * cancelLogin and drops the instance, so the next call builds a new dialog.
     */
    CustomProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setMessage(getString(R.string.login_progress));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    cancelLogin();
                    progressDialog = null;
                }
            });
        }
        return progressDialog;
    }

    /**
     * Notifies only the first helper that has a listener, checked in the order loginPanel,
     * loginDialog, loginPopup.
     */
    protected void cancelLogin() {
        if (loginPanel != null && loginPanel.listener != null) {
            loginPanel.listener.onLoginFinished();
        } else if (loginDialog != null && loginDialog.listener != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            loginDialog.listener.onLoginFinished();
        } else if (loginPopup != null && loginPopup.listener != null) {
            loginPopup.listener.onLoginFinished();
        }
    }

    /**
     * Pages 0 to 3 show guide images and page 4 shows the login layout, giving 5 pages in all.
     * Tapping page 3's image jumps to page 4.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(LauncherUI.this);

            View pageView = layoutInflater.inflate(R.layout.view_launcher_page, null);
            // Both layouts are inflated for every position, although only one is added to the
            // wrapper.
            View loginView = layoutInflater.inflate(R.layout.launcher_guide_login, null);

            LinearLayout layout = new LinearLayout(LauncherUI.this);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            if (position == 4) {
                layout.addView(loginView);
                // The button fields are reassigned each time page 4 is instantiated, so they
                // always point at the latest login view.
                loginLayout = (LinearLayout) loginView.findViewById(R.id.login);

                renrenLoginButton = (LinearLayout) loginView.findViewById(R.id.btn_renren_login);
                wxLoginButton = (LinearLayout) loginView.findViewById(R.id.btn_wx_login);
                bindLoginButtons();
            } else {
                layout.addView(pageView);
                ImageView image = (ImageView) pageView.findViewById(R.id.image);
                image.setImageResource(guideImages[position]);
                if (position == 3) {
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            profilePager.setCurrentItem(4);
                        }
                    });
                }
            }

            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();

            ((ViewPager) container).addView(layout, layoutParams);

            return layout;
        }


        /**
         * This View overload removes the page from the pager. The ViewGroup overload below defers
         * to the base PagerAdapter, which forwards to this one.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * instantiateItem returns the page view itself as the key, so an identity comparison
         * matches each page to its view.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = User.current();
        String wxappid = "YOUR_WECHAT_APP_ID";
        com.tencent.mm.sdk.f.c_2.a(this, null).a(wxappid);

        Intent intent = getIntent();
        // The code extra is kept in inviteCode for showGuide to submit.
        inviteCode = intent.getStringExtra("code");
        String result = intent.getStringExtra("result");
        if (result != null && result.equals(getString(R.string.errcode_cancel))) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        Bundle data = intent.getExtras();
        if (data != null) {
            justLogin = data.getBoolean("justlogin", false);
            forceLogoutMessage = data.getString("com.donever.forceLogout");
        }

        // Times are in seconds since the epoch. A re-login is due only when the stored sync time
        // is above 1393483960 and more than 2592000 seconds have passed. For example, a last sync
        // of 1400000000 and a current time of 1402600000 gives a gap of 2600000, which is over the
        // limit.
        int lastSyncTime = PrefsStore.getLastSyncTime();
        int time = (int) (System.currentTimeMillis() / 1000);
        boolean needLoginAgain =
                (lastSyncTime > 1393483960) && (time - lastSyncTime) > 2592000;
        // Either condition logs the user out and shows the re-login toast; the null user then
        // leads to the guide.
        if (needLoginAgain || justLogin) {
            Toast.makeText(LauncherUI.this, R.string.need_login_again,
                    Toast.LENGTH_LONG).show();
            User.logout();
            user = null;
        }
        // A forced logout also logs the user out, and its message appears in a dialog over the
        // guide.
        if (forceLogoutMessage != null) {
            User.logout();
            new AlertDialog.Builder(LauncherUI.this)
                    .setTitle(R.string.force_logout_warning)
                    .setMessage(forceLogoutMessage)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
            user = null;

        }
        // On the logged-in path, a trace is sent when the gap since the last sync exceeds 84600
        // seconds; a gap of 90000 sends it. The profile refresh and chat login are then started
        // before openMainTab finishes this activity.
        if (user != null) {
            Log.d(TAG, "用户已登录：" + user.toJSON());
            if (lastSyncTime > 1393483960
                    && (time - lastSyncTime) > 84600) {
                ApiClient.getInstance().sendTrace((ApiCallback) null);
            }
            refreshProfile();
            loginWithStoredAccount();
            openMainTab(false);
        } else {
            // An exception while building the guide is logged instead of ending the launch.
            try {
                showGuide();
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here so it is not left attached to a destroyed window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back first closes an open progress dialog without calling cancelLogin. With no dialog
        // open, it moves the task to the background instead of finishing, so this activity stays
        // alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            } else {
                moveTaskToBack(true);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        User user = User.current();
        int lastSyncTime = PrefsStore.getLastSyncTime();
        int time = (int) (System.currentTimeMillis() / 1000);
        // When a user is stored at resume time, the launcher runs the same trace check as onCreate
        // and then finishes itself.
        if (user != null) {
            Log.d(TAG, "用户已登录：" + user.toJSON());
            if (lastSyncTime > 1393483960
                    && (time - lastSyncTime) > 84600) {
                ApiClient.getInstance().sendTrace((ApiCallback) null);
            }
            finish();

        }
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);

    }

}
