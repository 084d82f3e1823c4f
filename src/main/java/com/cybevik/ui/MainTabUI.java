/*
 * Runs the app's main screen: four tab fragments (discovery, chat, pair, setting) live in one
 * activity, and the bottom bar switches between them by showing one and hiding the rest. Static
 * helpers update badges on the bottom bar, so other screens can call them once onCreate has stored
 * navView. A chat-SDK broadcast receiver and a connection listener decide what to do with each
 * incoming message and each disconnect. They keep the badges and the conversation list up to date.
 * A publish menu starts picture or video capture. onActivityResult then sends each returned result
 * to the screen it belongs to. Event-bus badge updates are registered in onResume and unregistered
 * in onPause, so they only arrive while the activity is in the foreground.
 */
package com.cybevik.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.sdk.utils.AppGlobalSetting;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.NetUtils;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.stats.analytics.EditResult;
import com.cybevik.stats.analytics.RequestCodes;
import com.cybevik.app.DoNeverApplication;
import com.cybevik.event.ConversationChangedEvent;
import com.cybevik.event.FanCountEvent;
import com.cybevik.event.UnreadCountEvent;
import com.cybevik.model.Contact;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.model.db.ModelManager;
import com.cybevik.model.BaseModel;
import com.cybevik.notification.PushHandler;
import com.cybevik.stats.AppConfig;
import com.cybevik.stats.PrefsStore;
import com.cybevik.util.SensitiveWords;
import com.cybevik.ui.base.NotificationHelper;
import com.cybevik.ui.chat.BaseActivity;
import com.cybevik.ui.chat.ChatUI;
import com.cybevik.ui.chat.ContactListUI;
import com.cybevik.ui.chat.FeedNotificationUI;
import com.cybevik.ui.chat.SystemNotificationUI;
import com.cybevik.ui.chat.TalkUI;
import com.cybevik.ui.feed.DiscoveryListUI;
import com.cybevik.ui.feed.FeedDiscoveryUI;
import com.cybevik.ui.feed.FeedListUI;
import com.cybevik.ui.feed.FeedUI;
import com.cybevik.ui.pair.PairSettingUI;
import com.cybevik.ui.setting.AddPictureUI;
import com.cybevik.ui.setting.AddVideoUI;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.cybevik.ui.setting.FansUI;
import com.cybevik.ui.setting.FollowsUI;
import com.cybevik.ui.setting.PicturesUI;
import com.cybevik.ui.setting.SettingFragmentUI;
import com.google.common.io.Files;
import com.umeng.analytics.MobclickAgent;
import com.ywqc.libview.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MainTabUI extends BaseActivity implements View.OnClickListener {
	public static final String TAG = MainTabUI.class.getSimpleName();
	/**
	 * Points to the running activity from onCreate until onDestroy, where it is set back to null.
	 */
	public static MainTabUI instance;
	/**
	 * Root of the bottom bar, set in onCreate. setBadgeText and showView need it to be non-null,
	 * while hideView also accepts null.
	 */
	public static View navView = null;
	private static int selectedTab = -1;
	/**
	 * True between onResume and onPause; other classes read it through isTabResumed.
	 */
	private static boolean resumed = false;
	/**
	 * Set to false in onCreate and onResume and to true in onDestroy; other classes read it
	 * through isActive.
	 */
	private static boolean active = true;
	/**
	 * Stored in seconds by checkNotifications. lastDailyCheck below is stored in milliseconds.
	 * Both are static, so they outlive a recreated activity within the same process.
	 */
	private static long lastNotifyCheck = 0;
	private static long lastDailyCheck = 0;
	private int screenHeight,contentHeight;
	private ChatUI chatUI;
	private ContactListUI contactListUI;
	private android.app.AlertDialog.Builder conflictDialog;
	private android.app.AlertDialog.Builder removedDialog;
	private boolean conflictHandling = false;
	private boolean removedHandling = false;
	private MessageReceiver newMessageReceiver;
	private ConnectionListener connectionListener;

	private FragmentManager fragmentManager;
	private Fragment pairFragment;
	private Fragment chatFragment;
	private Fragment discoveryFragment;
	private Fragment settingFragment;
	private FragmentTransaction fragmentTransaction;

	private static RelativeLayout publishOverlay;
	private ImageButton addPublishButton;
	private ImageButton takePhotoButton;
	private ImageButton takePictureButton;
	private ImageButton takeVideoButton;
	private View publishView;
	private static LinearLayout navGroup;
	private static RelativeLayout publishContainer;

	private static ViewPager guidePager;
	private static CirclePageIndicator pageIndicator;
	private static View pairFirstGuide;
	private static View pairRightGuide;
	private static View matchSuccessGuide;
	private static List<View> guideViews;

	private ImageButton closePublishButton;

	private FrameLayout feedTab;
	private FrameLayout chatTab;
	private FrameLayout pairTab;
	private FrameLayout settingTab;

	private CustomProgressDialog progressDialog;

	private BroadcastReceiver forceLogoutReceiver;
	public boolean conflictShown = false;
	private boolean removedShown = false;
	private int pendingCount = 0;
	/**
	 * When true, the take-video button only shows the uploading toast instead of recording. Any
	 * RESULT_CANCELED in onActivityResult sets it back to false.
	 */
	public static boolean videoReady = false;

	/**
	 * Returned by getCurrentContext; set in onCreate and in onDestroy.
	 */
	private static MainTabUI currentInstance = null;

    /**
     * Bound to the main looper, so background threads can post to it. What 0 sets the feed
     * progress to 0 and what 1 sets it to 100; any other code is ignored.
     */
    public static Handler feedHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    FeedListUI.sendProgressMessage(0);
                    break;
                case 1:
                    FeedListUI.sendProgressMessage(100);
                    break;
            }
        }
    };

	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * the activity. What 0 shows the long uploading toast.
	 */
	public Handler toastHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Toast.makeText(
                            MainTabUI.this,getString(R.string.upoading),Toast.LENGTH_LONG).show();
                    break;
            }
        }

    };

	/**
	 * Registered at priority 3 for the SDK's command-message broadcast. abortBroadcast stops
	 * lower-priority receivers of the ordered broadcast from getting it; after that the action and
	 * message are only logged.
	 */
	private BroadcastReceiver cmdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			EMLog.d(TAG, "收到透传消息");
			String action = intent.getStringExtra("msgid");
			EMMessage message = intent.getParcelableExtra("message");
			// Expects the "message" extra to be present and to carry a CmdMessageBody.
			String cmd_action = ((CmdMessageBody) message.getBody()).action;
			EMLog.d(TAG, String.format("透传消息：action:%s,message:%s", cmd_action, message.toString()));
		}
	};

	/**
	 * If the badge is a TextView it shows the count as text, so 3 shows "3". A badge of any other
	 * view type is only made visible.
	 */
	public static void setBadgeText(int id, int unread) {
		View badge = navView.findViewById(id);
		if (badge != null) {
			if (badge instanceof TextView) {
				((TextView) badge).setText(String.valueOf(unread));
			}
			badge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null bundle is ignored. A bundle without an "action" key gives 0, which performAction
	 * treats as a no-op.
	 */
	private void handleIntentAction(Bundle bundle) {
		if (bundle == null) return;
		int type = bundle.getInt("action");
		performAction(type, bundle);
	}

	/**
	 * Maps push actions to tabs: 1, 2, 8 and 15 open chat, and 8 and 15 first start their
	 * notification screen. 3, 9 and 10 open discovery, 13 opens pair and 14 opens setting. 7 runs
	 * the daily check; any other value does nothing.
	 */
	private void performAction(int type, Bundle bundle) {
		switch (type) {
		case 1:
			selectTab(1);
			break;
		case 2:
			selectTab(1);
			break;
		case 3:
       		selectTab(0);
       		String link = bundle.getString("url");
       		if (!TextUtils.isEmpty(link)) {
       		}
       		break;
		case 7:
			// The variable holds the current time, not an interval. Two action-7 intents 500 ms
			// apart run the check once. The timestamp is shared with onResume's 24-hour check, so
			// running it here also restarts that window.
			long interval = System.currentTimeMillis();
			if (interval - lastDailyCheck > 1000) {
				DoNeverApplication.runDailyCheck(this);
				lastDailyCheck = interval;
			}
			break;
        case 8:
            // The notification screen is started first, so the chat tab is already selected when
            // the user comes back.
            startActivity(new Intent(this, FeedNotificationUI.class));
            selectTab(1);
            break;
		case 15:
			startActivity(new Intent(this, SystemNotificationUI.class));
			selectTab(1);
			break;
		case 9:
			selectTab(0);
			break;
		case 10:
			selectTab(0);
			break;
		case 13:
			selectTab(2);
			break;
		case 14:
			selectTab(3);
			break;
		default:
		}
	}

	/**
	 * Asks the server for the contact behind a chat user name. On success the "contact" JSON is
	 * parsed, stored locally and the contact list is marked dirty so it reloads. onError2 deletes
	 * that conversation instead.
	 */
	private void fetchContact(final String emName, final String from) {
		ApiClient.getInstance().getContact(0, emName, new ApiCallback() {
			@Override
			public void onNetworkError() {
				Toast.makeText(MainTabUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				Log.d("", e.toString());
			}

			@Override
			public void onSuccess(ApiResponse response) {
				String json = response.getString("contact");
				Contact contact = BaseModel.gson().fromJson(json, Contact.class);

				// A null parse result stores nothing and leaves the contact list untouched.
				if (contact != null) {
					contact.insert();
					ContactListUI.contactsDirty = true;
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError2(ApiResponse errorResponse) {
				deleteConversation(emName);
			}
		});
	}

	/**
	 * Shows only a "new" marker with no count.
	 */
	public static void setSettingBadge(int unread) {
		if (unread > 0) {
			showView(R.id.main_tab_setting_new_tv);
		} else {
			hideView(R.id.main_tab_setting_new_tv);
		}
	}
	
	/**
	 * Deletes and clears the conversation, then reloads all conversations so the unread totals
	 * match. The badge and list are refreshed on the UI thread because callers include the message
	 * receiver and network callbacks. The chatUI field only serves as a null check; the refresh
	 * goes through ChatUI.getInstance().
	 */
	private void deleteConversation(String username) {
		EMChatManager.getInstance().deleteConversation(username, false, true);
		EMChatManager.getInstance().clearConversation(username);
		EMChatManager.getInstance().loadAllConversations();
 
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setChatBadge(0);
				if (chatUI != null) {
					ChatUI.getInstance().refresh();
				}
			}
		});
	}
	
	/**
	 * Shows the count when positive, otherwise hides the badge.
	 */
	public static void setPairBadge(int unread) {
		if (unread > 0) {
			setBadgeText(R.id.main_tab_pair_unread_tv, unread);
		} else {
			hideView(R.id.main_tab_pair_unread_tv);
		}
	}

	/**
	 * Needs onCreate to have found guidePager and pageIndicator. The pager gets its adapter before
	 * the indicator is attached to it.
	 */
	public static void initGuidePager()
	{
		guidePager.setAdapter(new GuidePagerAdapter());

		pageIndicator.setViewPager(guidePager);
	}

	/**
	 * Unlike hideView, this requires navView to be set.
	 */
	public static void showView(int id) {
		View view = navView.findViewById(id);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void hideView(int id) {
		View view = navView != null ? navView.findViewById(id) : null;
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	// 0 = discovery, 1 = chat, 2 = pair, 3 = setting
	@SuppressLint("NewApi")
	private void selectTab(int index) {
		// Resets all four icons first, so only the chosen tab ends up with its pressed icon.
		resetTabIcons();
		// Every case adds its own show and hide calls after this prefix. A transaction runs its
		// operations in order, so the last show or hide of each fragment wins. For an index
		// outside 0 to 3 nothing is committed, but the icons have already been reset.
		fragmentTransaction = fragmentManager.beginTransaction().show(discoveryFragment).hide(chatFragment).hide(pairFragment).hide(settingFragment);
		switch (index) {
		case 0:
			((ImageView)feedTab.findViewById(R.id.tab_icon_forum)).setImageResource(R.drawable.tab_forum_pressed);
			// commitAllowingStateLoss lets a tab switch go through even after the state has been
			// saved, for example when it comes from onNewIntent or onActivityResult.
			fragmentTransaction.show(discoveryFragment).hide(chatFragment).hide(pairFragment).hide(settingFragment).commitAllowingStateLoss();
			break;
		case 1:
			((ImageView)chatTab.findViewById(R.id.tab_icon_chat)).setImageResource(R.drawable.tab_chat_pressed);
			fragmentTransaction.show(chatFragment).hide(pairFragment).hide(discoveryFragment).hide(settingFragment).commitAllowingStateLoss();
			break;
		case 2:
			((ImageView)pairTab.findViewById(R.id.tab_icon_pair)).setImageResource(R.drawable.tab_pair_pressed);
			fragmentTransaction.show(pairFragment).hide(discoveryFragment).hide(chatFragment).hide(settingFragment).commitAllowingStateLoss();
			break;
		case 3:
			((ImageView)settingTab.findViewById(R.id.tab_icon_settings)).setImageResource(R.drawable.tab_setting_pressed);
			fragmentTransaction.show(settingFragment).hide(pairFragment).hide(chatFragment).hide(discoveryFragment).commitAllowingStateLoss();
			break;
		default:
		}
		
	}

	public static boolean isTabResumed()
	{
		return resumed;
	}

	public static boolean isActive()
	{
		return active;
	}

	/**
	 * Returns the last instance stored by onCreate or onDestroy, typed as a Context.
	 */
	public static Context getCurrentContext()
	{
		return currentInstance;
	}

	/**
	 * Builds the object directly instead of through the system, so no lifecycle method has run and
	 * none of its views or fragments are set.
	 */
	public static MainTabUI newInstance()
	{
		return new MainTabUI();
	}
	
	/**
	 * navView must already be set; each tab routes its clicks to onClick.
	 */
	private void initTabs() {
		feedTab = (FrameLayout) navView.findViewById(R.id.id_tab_bottom_feed);
		chatTab = (FrameLayout) navView.findViewById(R.id.id_tab_bottom_chat);
		pairTab = (FrameLayout) navView.findViewById(R.id.id_tab_bottom_pair);
		settingTab = (FrameLayout) navView.findViewById(R.id.id_tab_bottom_setting);
		feedTab.setOnClickListener(this);
		chatTab.setOnClickListener(this);
		pairTab.setOnClickListener(this);
		settingTab.setOnClickListener(this);
	}

	private void resetTabIcons() {
		((ImageView)feedTab.findViewById(R.id.tab_icon_forum)).setImageResource(R.drawable.tab_forum_normal);
		((ImageView)chatTab.findViewById(R.id.tab_icon_chat)).setImageResource(R.drawable.tab_chat_normal);
		((ImageView)pairTab.findViewById(R.id.tab_icon_pair)).setImageResource(R.drawable.tab_pair_normal);
		((ImageView)settingTab.findViewById(R.id.tab_icon_settings)).setImageResource(R.drawable.tab_setting_normal);
	}

	/**
	 * Both receivers use priority 3 so they come ahead of lower-priority receivers and can abort
	 * the ordered broadcast. The app is marked as initialised in the chat SDK only after both
	 * receivers and the connection listener are in place.
	 */
	private void registerReceivers() {
		// Cmd message
		IntentFilter cmdFilter = new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction());
		cmdFilter.setPriority(3);
		registerReceiver(cmdReceiver, cmdFilter);

		// New message
		newMessageReceiver = new MessageReceiver();
		IntentFilter msgFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		msgFilter.setPriority(3);
		registerReceiver(newMessageReceiver, msgFilter);

		// Connection
		connectionListener = new ConnectionListener();
		EMChatManager.getInstance().addConnectionListener(connectionListener);

		EMChat.getInstance().setAppInited();
	}

	/**
	 * The menu view is inflated once and then reused. Clearing the container first means repeated
	 * calls never add the same view twice.
	 */
	private void showPublishMenu() {
		if (publishView == null) {
			publishView = getLayoutInflater().inflate(R.layout.view_publish, null);
			publishOverlay = (RelativeLayout) publishView.findViewById(R.id.over);
			takePhotoButton = (ImageButton) publishView.findViewById(R.id.take_photo);
			takePictureButton = (ImageButton) publishView.findViewById(R.id.take_picture);
			takeVideoButton = (ImageButton) publishView.findViewById(R.id.take_video);
			closePublishButton = (ImageButton) publishView.findViewById(R.id.close);

			takePhotoButton.setOnClickListener(this);
			takePictureButton.setOnClickListener(this);
			takeVideoButton.setOnClickListener(this);

			closePublishButton.setOnClickListener(this);
		}

		publishContainer.removeAllViews();
		publishContainer.addView(publishView);
	}

	private void hidePublishMenu() {
		publishContainer.removeView(publishView);
	}

	/**
	 * Logs out of chat before building the dialog, even if the activity is finishing. The dialog
	 * cannot be cancelled, so the user has to press relogin, which runs the full logout. The
	 * builder is set to null on that click so the next conflict builds a fresh one. Exceptions
	 * from showing it are only logged.
	 */
	private void showConflictDialog() {
		conflictHandling = true;

		DoNeverApplication.getInstance().logoutChat((EMCallBack) null);

		String st = getResources().getString(R.string.Logoff_notification);
		if (!MainTabUI.this.isFinishing()) {
			try {
				if (conflictDialog == null) {
					conflictDialog = new android.app.AlertDialog.Builder(MainTabUI.this);
				}
				conflictDialog.setTitle(st);
				conflictDialog.setMessage(R.string.connect_conflict);
				conflictDialog.setNegativeButton(R.string.relogin, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						conflictDialog = null;
						logout();
					}
				});
				conflictDialog.setCancelable(false);
				conflictDialog.create().show();
				conflictShown = true;
			} catch (Exception e) {
				EMLog.e(TAG, "---------color conflictBuilder error" + e.getMessage());
			}
		}
	}

	/**
	 * Same pattern as the conflict dialog: the chat logout happens first. Confirming clears the
	 * cached contacts and opens LauncherUI; this activity itself is not finished here.
	 */
	private void showRemovedDialog() {
		removedHandling = true;
		
		DoNeverApplication.getInstance().logoutChat((EMCallBack) null);
		String st5 = getResources().getString(R.string.Remove_the_notification);
		if (!MainTabUI.this.isFinishing()) {
			try {
				if (removedDialog == null) {
					removedDialog = new AlertDialog.Builder(MainTabUI.this);
				}
				removedDialog.setTitle(st5);
				removedDialog.setMessage(R.string.em_user_remove);
				removedDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						removedDialog = null;
						
						ContactListUI.contacts.clear();
						startActivity(new Intent(MainTabUI.this, LauncherUI.class));
					}
				});
				removedDialog.setCancelable(false);
				removedDialog.create().show();
				removedShown = true;
			} catch (Exception e) {
				EMLog.e(TAG, "---------color userRemovedBuilder error" + e.getMessage());
			}
		}
	}

	// Polls unread notifications at most once every 30 seconds
	private void checkNotifications() {
		// Time is taken in seconds. With a last check at 1000, a call at 1020 returns early and a
		// call at 1030 goes ahead. The timestamp is updated before the request, so a failed
		// request still blocks polling for 30 seconds.
		long now = System.currentTimeMillis() / 1000; 
		if ((now - lastNotifyCheck) >= 30) {
			lastNotifyCheck = now;
		} else {
			return;
		}

		ApiClient.getInstance().getUnreadNotifications(new ApiCallback() {
			@Override
			public void onNetworkError() {
				Toast.makeText(MainTabUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
			}

			@Override
			public void onSuccess(ApiResponse response) {
				String json = response.getString("notifications");
				// A missing or empty "notifications" string is skipped; anything else goes to
				// PushHandler.
				if (!TextUtils.isEmpty(json)) {
					PushHandler.consumeMessages(json);
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError2(ApiResponse errorResponse) {
			}
		});
	}

	/**
	 * Adds the chat SDK's unread count to the count passed in. With 2 SDK unread and unread 3 the
	 * badge shows "5"; when both are 0 it is hidden. Callers pass 0 or the like counts from prefs.
	 */
	public void setChatBadge(int unread) {
		int count = getUnreadCount();
		if (count > 0 || unread > 0) {
			setBadgeText(R.id.main_tab_chat_unread_tv, count + unread);
		} else {
			hideView(R.id.main_tab_chat_unread_tv);
		}
	}


	public boolean isRemovedHandled() {
		return removedShown;
	}

	/**
	 * 开始视频录制操作
	 */
	protected void startVideoRecord() {
		// The lookup can return null when the plugin is not initialised; in that case a toast is
		// shown and nothing is recorded.
		QupaiService mQupaiService = AlibabaSDK.getService(QupaiService.class);
		if (mQupaiService == null) {
			Toast.makeText(this, "插件没有初始化，无法获取 QupaiService", Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Duration, bitrate and watermark come from AppConfig. The importer is off and the editor
		// page is on. The finished video comes back in onActivityResult under
		// RequestCodes.editRequestCode.
		VideoSessionCreateInfo createInfo = new VideoSessionCreateInfo.Builder()
				                .setOutputDurationLimit(
				                        AppConfig.outputDurationLimit)
								  .setOutputVideoBitrate(AppConfig.outputVideoBitrate)
						.setHasImporter(false)
						.setWaterMarkPath(AppConfig.waterMarkPath)
						.setWaterMarkPosition(1)
                            .setHasEditorPage(true)

				.build();
		mQupaiService.initRecord(createInfo);

		mQupaiService.hasMroeMusic(null);

		AppGlobalSetting config = new AppGlobalSetting(
				getApplicationContext());
		// The flag defaults to true and is passed to the record page. It is then stored as false,
		// so later launches pass false.
		Boolean hasExist = config.getBooleanGlobalItem(
				"Qupai_has_video_exist_in_user_list_pref", true);
		mQupaiService
				.showRecordPage(
						MainTabUI.this,
						RequestCodes.editRequestCode,
						hasExist,
						new FailureCallback() {
							public void onFailure(int failureCode, String name) {
								Toast.makeText(
										MainTabUI.this,
										"onFailure:" + name + "CODE"
												+ failureCode, Toast.LENGTH_LONG)
										.show();
							}
						});
		config.saveGlobalConfigItem(
				"Qupai_has_video_exist_in_user_list_pref", false);
	}

	/**
	 * Shows a progress dialog and calls the server logout. Every result path (success, failure,
	 * network error, onError2) ends in finishLogout, and onFinish dismisses the dialog.
	 */
	public void logout() {
		progressDialog = new CustomProgressDialog(this);
		String strLogout = getString(R.string.logout_progress);
		progressDialog.setMessage(strLogout);
		progressDialog.show();

		ApiClient.getInstance().logout(new ApiCallback() {
			@Override
			public void onNetworkError() {
				finishLogout();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				finishLogout();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				finishLogout();
			}

			@Override
			public void onFinish() {
				progressDialog.dismiss();
			}

			@Override
			public void onError2(ApiResponse errorResponse) {
				finishLogout();
			}
		});
	}

	/**
	 * Clears the stored user session, drops the shared contact list and opens LauncherUI. This
	 * activity is not finished here.
	 */
	private void finishLogout() {
		clearSession();
		ContactListUI.contacts = null;
		startActivity(new Intent(MainTabUI.this, LauncherUI.class));
	}

	public void clearSession() {
		DoNeverApplication.getInstance().logoutUser();
	}

	public int getUnreadCount() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * The checks below are separate ifs, so one result can match more than one branch. super is
	 * called only by the final else, that is, unless the request is 3001 with data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{		
		// Video recorded
		if (resultCode == Activity.RESULT_OK && RequestCodes.editRequestCode == requestCode)
		{
			// The video and its first thumbnail are copied to new app paths. If a copy throws,
			// both fall back to the recorder's own paths, and AddVideoUI receives those instead.
			// At least one thumbnail must be present.
			EditResult result = new EditResult(intent);
			String videoPath = result.getPath();
			String[] imagePath = result.getThumbnails();
			String videoCopyPath = AppConfig.newVideoFilePath();
			String imageCopyPath = AppConfig.newImageFilePath();
			try {
				Files.copy(new File(videoPath), new File(videoCopyPath));
				Files.copy(new File(imagePath[0]), new File(imageCopyPath));
			} catch (IOException e) {
				Toast.makeText(this,"拷贝失败",Toast.LENGTH_LONG).show();
				e.printStackTrace();
				videoCopyPath = videoPath;
				imageCopyPath = imagePath[0];
			}
			videoPath = videoCopyPath;
			imagePath[0] = imageCopyPath;
			
			Intent intent2 = new Intent(this,AddVideoUI.class);
			Bundle bundle = new Bundle();
	        bundle.putString("imagepath", imagePath[0]);
	        bundle.putString("videopath", videoPath);
	        intent2.putExtras(bundle);
	        startActivity(intent2);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			videoReady = false;
		}


		// A positive talkId moves that talk to the front; 0 or a missing id is ignored.
		if (requestCode == 1 && resultCode == 1 && intent != null) {
			int id = intent.getIntExtra("talkId", 0);
			if (id > 0) {
				Talk e = Talk.get(id);
				if (e != null) {
					e.moveToFirst();
				}
			}
		}

		if(resultCode == 1122 && null != intent)
		{
			final Bundle extras = intent.getExtras();
			final int acPosition=extras.getInt("acposition");
			final int isFollow=extras.getInt("isfollow");
			final String from=extras.getString("from");
			// Posting with zero delay runs the refresh after onActivityResult returns. A "from" of
			// "follow" updates the follows list; any other value updates the fans list.
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	if("follow".equals(from))
			    	{
			    		FollowsUI.refreshItem(acPosition,isFollow);
			    	}
			    	else
			    	{
			    		FansUI.refreshItem(acPosition,isFollow);
			    	}
			    }
			}, 0);
			
		}
		
		if(resultCode == FeedUI.RESULT_DELETED && intent!=null)
		{
			((PicturesUI) PicturesUI.newInstance(this)).deletePicture(intent, this);
		}
		
		// "dis" marks the discovery list's first page as loaded; any other source updates the feed
		// list. Both require FeedDiscoveryUI.instance to be set.
		if(resultCode == FeedUI.RESULT_UPDATED && intent!=null)
		{
			int position=intent.getIntExtra("position", -1);
			String from=intent.getStringExtra("from");
			if("dis".equals(from))
			{
				((DiscoveryListUI) FeedDiscoveryUI.instance.discoveryListFragment).markFirstPageLoaded();
			}
			else
			{
				((FeedListUI) FeedDiscoveryUI.instance.feedListFragment).updateNewMessageState();				
			}
		}

		// This is the result of the AddPictureUI launches in onClick. The picture goes into the
		// shared adapter if one exists; otherwise a reload is flagged. The setting fragment then
		// reloads its picture count.
		if(requestCode == 1002 && resultCode == 333 && null != intent)
		{
				hidePublishMenu();
				ContactBase.Picture picture = intent.getParcelableExtra("picture");
				PicturesUI picturesUi = (PicturesUI) PicturesUI.newInstance(this);
				if (picture != null) {
					if(PicturesUI.adapter!=null)
					{
						PicturesUI.adapter.addPicture(picture);
					}
					else
					{
						PicturesUI.needReload=true;
					}					
					((SettingFragmentUI)settingFragment).loadPictureCount();
				}
		}
		
		// A non-empty name is written into the second row of the second filter section and saved
		// as the current user. It is also shown on the pair settings screen. The school is saved
		// to the server only when the first row's default is "true". Requires User.current() to be
		// non-null.
		if (requestCode == 3001 && null != intent) {
			
			Bundle bundle = intent.getExtras();
			int id = bundle.getInt("id");
			String name = bundle.getString("name");
			User model = User.current();
			if (!SensitiveWords.isNullOrEmpty(name) && model.filterDescription != null) {
				model.filterDescription[1].rows.get(1).setDefaultValue(name);
				User.current(model);
				PairSettingUI.pairSchoolView.setText(name);
				if ("true".equals(model.filterDescription[1].getRows().get(0).defaultValue)) {
					PairSettingUI.saveSchool(false, 1, this);
	    		}

			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing, so the activity and its receivers
		// stay alive.
		moveTaskToBack(true);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_tab_bottom_feed:
			selectTab(0);
			break;
		case R.id.id_tab_bottom_chat:
			selectTab(1);
			break;
		case R.id.id_tab_bottom_pair:
			selectTab(2);
			break;
		case R.id.id_tab_bottom_setting:
			selectTab(3);
			break;
		case R.id.add_publish:
			showPublishMenu();
			break;
		case R.id.close:
			hidePublishMenu();
			break;
		case R.id.take_photo:
			selectTab(0);
			Intent intentPhoto = new Intent(MainTabUI.this, AddPictureUI.class);
			Bundle bundlePic = new Bundle();
			bundlePic.putInt("isFrom", 2);
			intentPhoto.putExtras(bundlePic);
			startActivityForResult(intentPhoto, 1002);
			FeedListUI.loadFinished = true;
			hidePublishMenu();
			break;
		case R.id.take_picture:
			selectTab(0);
			Intent intentPicture = new Intent(MainTabUI.this, AddPictureUI.class);
			Bundle bundleVideo = new Bundle();
			bundleVideo.putInt("isFrom", 1);
			intentPicture.putExtras(bundleVideo);
			startActivityForResult(intentPicture, 1002);
			FeedListUI.loadFinished = true;
			hidePublishMenu();
			break;
		case R.id.take_video:
			// While a video is still marked ready, a new recording is refused: the user gets the
			// uploading toast and the menu closes.
			if (videoReady) {
				toastHandler.sendEmptyMessage(0);
				hidePublishMenu();
				break;
			}
			
			selectTab(0);
			startVideoRecord();
			hidePublishMenu();
			break;
			
		default:
		}

	}

	/**
	 * Without a logged-in user the activity finishes right away and no fields, views or receivers
	 * are set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (User.current() == null) {
			finish();
		} else {
			currentInstance = this;
			active = false;
			setContentView(R.layout.activity_main);
			instance = this;

			// navView has to be set before initTabs, selectTab and any badge helper use it.
			navView = findViewById(R.id.main_tab_nav);
			publishContainer = (RelativeLayout) findViewById(R.id.publish);
			navGroup = (LinearLayout) navView.findViewById(R.id.group);
			addPublishButton = (ImageButton) navView.findViewById(R.id.add_publish);
			addPublishButton.setOnClickListener(this);

			fragmentManager = getSupportFragmentManager();

			pairFragment = fragmentManager.findFragmentById(R.id.pair_fragment);
			chatFragment = fragmentManager.findFragmentById(R.id.chat_fragment);
			discoveryFragment = fragmentManager.findFragmentById(R.id.discovery_fragment);
			settingFragment = fragmentManager.findFragmentById(R.id.setting_fragment);

			// The first transaction hides all four fragments and shows discovery. A plain commit
			// is used here because state has not been saved yet during onCreate.
			fragmentTransaction = fragmentManager.beginTransaction()
					.hide(discoveryFragment).hide(chatFragment).hide(pairFragment).hide(settingFragment);
			fragmentTransaction.show(discoveryFragment).commit();

			initTabs();
			
			// Sets the discovery icon to pressed; the fragment is already showing.
			selectTab(0);

			// These are built directly; later code uses chatUI only as a null check.
			chatUI = new ChatUI();
			contactListUI = new ContactListUI();

			LayoutInflater inflater = getLayoutInflater();
			inflater = LayoutInflater.from(this);
			// The three guide pages are added in display order. The last page has the start button
			// that hides the pager.
			pairFirstGuide = inflater.inflate(R.layout.view_maintab_guide_pair_first, null);
			pairRightGuide = inflater.inflate(R.layout.view_maintab_guide_pair_right, null);
			matchSuccessGuide = inflater.inflate(R.layout.view_maintab_guide_match_success, null);
			guideViews = new ArrayList<>(); 
			guideViews.add(pairFirstGuide);
			guideViews.add(pairRightGuide);
			guideViews.add(matchSuccessGuide);

			guidePager = (ViewPager)findViewById(R.id.profile_image_pager);
			pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
	        // The screen height in pixels is applied to the guide pager and the photo frame, so
	        // both fill the screen vertically.
	        Display dis = getWindowManager().getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
	        dis.getMetrics(dm);
	        screenHeight = dm.heightPixels;	
	        
			contentHeight=screenHeight;
	        
	        guidePager.getLayoutParams().height = contentHeight;
	        findViewById(R.id.photo_frame).getLayoutParams().height = screenHeight;

			// An intent with chatType 1 goes straight to chat; otherwise its extras are treated as
			// a push action.
			if (getIntent().getIntExtra("chatType", -1) == 1) {
				selectTab(1);
			} else {
				handleIntentAction(this.getIntent().getExtras());
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.donever.ACTION_LOGOUT");
			filter.addAction(NotificationHelper.logoutAction);
			// Listens for both logout actions. If the intent carries an error message it is passed
			// on to LauncherUI; in every case this activity finishes.
			forceLogoutReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String errorMsg = intent.getStringExtra("com.donever.forceLogout");
					if (errorMsg != null) {
						Intent i = new Intent(MainTabUI.this, LauncherUI.class);
						i.putExtra("com.donever.forceLogout", errorMsg);
						startActivity(i);
					}
					finish();
				}
			};

			registerReceiver(forceLogoutReceiver, filter);

			registerReceivers();
		}

	}

	/**
	 * The three receivers are only unregistered when forceLogoutReceiver is set, because onCreate
	 * registers all three together after the user check. The event bus and the connection listener
	 * are released separately.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (forceLogoutReceiver != null) {
			unregisterReceiver(forceLogoutReceiver);
			forceLogoutReceiver = null;

			unregisterReceiver(newMessageReceiver);
			newMessageReceiver = null;

			unregisterReceiver(cmdReceiver);
			cmdReceiver = null;
		}

		EventBus.getDefault().unregister(this);
		active = true;
		if (connectionListener != null) {
			EMChatManager.getInstance().removeConnectionListener(connectionListener);
			connectionListener = null;
		}
		currentInstance = this;
		
		instance = null;
	}

	/**
	 * The event bus may deliver on the posting thread, so each handler posts to the main looper
	 * before it touches views.
	 */
	public void onEvent(FanCountEvent event) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setSettingBadge(PrefsStore.getUnreadFanCount());
			}
		});

	}


	/**
	 * Passes the like count from prefs; setChatBadge adds the SDK's unread messages to it.
	 */
	public void onEvent(UnreadCountEvent event) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setChatBadge(PrefsStore.getUnreadLikeCount());
			}
		});
	}


	public void onEvent(ConversationChangedEvent event) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setChatBadge(0);
				if (chatUI != null) {
					ChatUI.getInstance().refresh();
				}
			}
		});
	}

	/**
	 * Back is consumed and sends the task to the background; every other key goes to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			moveTaskToBack(true);
			consume = true;
			break;
		default:
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	/**
	 * Handling is posted so it runs after the current callback. setIntent is not called, so
	 * getIntent in onResume still returns the original launch intent.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				handleIntentAction(intent.getExtras());
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;

		// Paired with the register call in onResume, so badge events are only handled while the
		// activity is in the foreground.
		EventBus.getDefault().unregister(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		active = false;

		// Badges are rebuilt from stored counts on every resume; the chat badge also adds the
		// SDK's unread count.
		setChatBadge(PrefsStore.getUnreadLikeCount() + PrefsStore.getUnreadCount());
		setPairBadge(PrefsStore.getUnreadMeetCount());

		EventBus.getDefault().register(this);

		checkNotifications();

		long interval = System.currentTimeMillis();
		// 24 * 3600 * 1000 is 86,400,000 ms. Because lastDailyCheck starts at 0, the first resume
		// in a process always runs the check.
		if (interval - lastDailyCheck > 24 * 3600 * 1000) {
			DoNeverApplication.runDailyCheck(this);
			lastDailyCheck = interval;
		}
			// A "fragid" of 1 in the launch intent opens the setting tab; any other positive value
			// is ignored.
			int fragid = getIntent().getIntExtra("fragid", -1);
			if (fragid>0) {
				switch (fragid) {
				case 1:
					selectTab(3);
					break;
				default:
					break;
				}
			}
		MobclickAgent.onResume(this);
		
	}

	/**
	 * super is not called, so no fragment or view state is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Handles new chat messages depending on the sender. A system message from an unknown contact
	 * triggers a contact fetch. A known contact with type 1 or more turns notifications on. Any
	 * other sender has its conversation deleted, notification 1 cancelled, and sound and vibration
	 * turned off.
	 */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();

			String from = intent.getStringExtra("from");
			String messageId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(messageId);
			EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
			
			if (message != null) {
				Contact contact = Contact.fetchByEmName(message.getFrom());
				
				// Stays -1 if the attribute is missing and the lookup throws, so the message is
				// not treated as a system message.
				int fromSystem = -1;
				try {
					fromSystem = message.getIntAttribute("fromSystem");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				if (fromSystem == 1 && contact == null)
				{	
					 fetchContact(message.getFrom(), from);
				}
				else if (contact != null && contact.type >= 1) {
					DoNeverApplication.applyChatNotice(chatOptions);

					ModelManager.getInstance().getModel().setSettingMsgNotification(true);
				}
				else {
					deleteConversation(from);
					ModelManager.getInstance().getModel().setSettingMsgNotification(false);
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(1);

					chatOptions.setNoticeBySound(false);
					chatOptions.setNoticedByVibrate(false);
				}
				
			}

			abortBroadcast();
			// Reloads conversations so the unread count read by setChatBadge includes this
			// message.
			EMChatManager.getInstance().loadAllConversations();
			

			// Only refresh the badge when the message is not for the open talk
			if (TalkUI.currentInstance == null || !from.equals(TalkUI.currentInstance.getEmName()))
			{
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setChatBadge(0);
						if (chatUI != null) {
							ChatUI.getInstance().refresh();
						}
						
					}
				});
			}
		}
	}
	
	/**
	 * The SDK calls these methods off the UI thread, so every view change goes through
	 * runOnUiThread.
	 */
	private class ConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
			MainTabUI.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ChatUI.getInstance().errorItem != null)
						ChatUI.getInstance().errorItem.setVisibility(View.GONE);
				}
			});

		}

		@Override
		public void onDisconnected(final int errorCode) {
			// The strings are looked up before posting so the runnable only picks one.
			final String st1 = getResources().getString(R.string.Less_than_chat_server_connection);
			final String st2 = getResources().getString(R.string.the_current_network);
			MainTabUI.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// -1023 leads to the removed-user dialog and -1014 to the conflict dialog. Any
					// other code shows the chat error banner, with its text chosen by whether a
					// network is available.
					if (errorCode == -1023) {
						showRemovedDialog();
					}
					else if (errorCode == -1014) {
						showConflictDialog();
						
					}
					else if (ChatUI.getInstance().errorItem != null) {
						ChatUI.getInstance().errorItem.setVisibility(View.VISIBLE);
		                if (NetUtils.hasNetwork(MainTabUI.this))
		                	ChatUI.getInstance().errorText.setText(st1);
		                else
		                	ChatUI.getInstance().errorText.setText(st2);
		            }
				}
			});
		}
	}
	
	/**
	 * Static adapter over the static guideViews list, which holds three pages after onCreate.
	 */
	public static class GuidePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return guideViews.size();
		}

		@SuppressLint("ResourceAsColor") @Override
		public Object instantiateItem(final View container,int position) {
			((ViewPager) container).addView(guideViews.get(position));
			// The start button's listener is set again on every instantiation. Pressing it hides
			// both the pager and its indicator.
			if(null != matchSuccessGuide){
				((ImageView)matchSuccessGuide.findViewById(R.id.start)).setOnClickListener(new View.OnClickListener(){
				   @Override
				   public void onClick(View v) {
					pageIndicator.setVisibility(View.GONE);
					guidePager.setVisibility(View.GONE);
				   }
				});
			}
			return guideViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page object returned by instantiateItem is the view itself, so identity is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The base class passes this call on to the View overload above, which removes the
			// page.
			super.destroyItem(container, position, object);
		}

	}
	

}
