/*
 * Shows recommended users as a card stack on a fragment tab, fetching them only after a location
 * has arrived and covering the stack with a loading view until results or an error come in. A
 * successful fetch filters the reply into pairQueue and pairMap, the same collections
 * CardStackView holds, and the stack then fills its cards from them; startOver swaps in new
 * collections and hands them to the stack again. Errors, retry taps and a minimum loading time
 * after success are handled on the loading view, with loadingShown and retryFlag deciding what it
 * shows. A first-run alert lets the user choose all users or friends only; friends only goes
 * through an account bind whose LoginListener callbacks come back here. Event bus messages update
 * the tab badge and open a dialog when a match occurs.
 */
package com.cybevik.ui.pair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.app.DoNeverApplication;
import com.cybevik.util.ImageUtils2;
import com.cybevik.util.SensitiveWords;
import com.cybevik.stats.PrefsStore;
import com.cybevik.stats.analytics.AnalyticsUtil;
import com.cybevik.event.MatchedEvent;
import com.cybevik.event.UnreadEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Pair;
import com.cybevik.model.Talk;
import com.cybevik.model.User;
import com.cybevik.ui.LauncherUI;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.ProfileUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.chat.ChatUI;
import com.cybevik.ui.chat.ContactListUI;
import com.cybevik.ui.login.LoginListener;
import com.cybevik.ui.login.RennLogin;
import com.google.gson.JsonSyntaxException;
import com.tencent.d.a.c_2;
import com.tencent.d.a.d;
import com.tencent.d.a.e;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.Header;

/**
 * 配对页面
 */
public class PairUI extends Fragment implements LoginListener {
	private View rootView;
	private PairLoadingView loadingView;
	private CardStackView cardStack;
	/**
	 * Cards waiting to be shown. The same list object is handed to cardStack, so replacing it also
	 * requires calling setPairQueue, as startOver and onCreateView do.
	 */
	private LinkedList<Pair> pairQueue;
	/**
	 * Id-to-pair lookup kept alongside pairQueue and shared with cardStack in the same way.
	 */
	private HashMap<String, Pair> pairMap;
	public static final String TAG = PairUI.class.getSimpleName();
	/**
	 * Static, and stored by onCreateView before initViews runs; initViews inflates with it
	 * whenever rootView is null, including from onStart.
	 */
	private static LayoutInflater layoutInflater;
	private ImageView selectButton;
	/**
	 * Counts taps on the loading view within a 250 ms window; a delayed runnable resets it to
	 * zero.
	 */
	private int tapCount;
	/**
	 * Code from the last error response, set back to zero on a successful fetch; the value 10306
	 * turns the loading view into a double-tap retry.
	 */
	private int lastErrorCode;
	/**
	 * True while the loading view covers the card stack. showLoading sets it, and showError and
	 * stopLoading clear it; showError does nothing while it is false.
	 */
	private boolean loadingShown;
	private TextView titleView;
	private ImageView historyButton;
	/**
	 * A fetched user is queued only while its id has no entry here. Entries for cards still in the
	 * stack are removed when the view is destroyed or a positive unread event arrives, so those
	 * users can be queued again.
	 */
	private HashMap<String, Integer> recentlyShownIds;
	/**
	 * Server-supplied overrides written by parseConfig. Being static they outlive this fragment,
	 * and each getter falls back to a string resource while its field is null.
	 */
	private static String likeAlertTitle, nopeAlertTitle, likeAlertMessage;
	private static String nopeAlertMessage;
	private static String viewTipText;
	public static int unusedCounter = 0;
	public static int unusedFlag = 0;
	private e locationOption;
	private com.tencent.d.a.b currentLocation;
	/**
	 * Makes the first fetch after view creation wait 1000 ms instead of 500 ms.
	 */
	private boolean firstLoad = true;
	/**
	 * Becomes true on the first location callback. Until then, fetchRecommendUsers only sets
	 * locationPending and asks for a location, and onLocationReceived replays that fetch once.
	 */
	private boolean locationReady;
	private boolean locationPending;
	public static int PROFILE_REQUEST_CODE = 1001;
	/**
	 * Chooses between the two single-tap tips in showError and stops the exit animation from
	 * filling cards. showError sets it, and the delayed step after a fetch leaves it false.
	 */
	private boolean retryFlag = false;
	/**
	 * Static text shown on the loading view when an unread event with a positive count arrives.
	 */
	public static String pendingMessage;
	/**
	 * Static guard so the guide pager is started once; it is loaded from and written back to
	 * PrefsStore's banner flag.
	 */
	private static boolean guideShown;
	/**
	 * Start time of the last fetch. onResume refetches when loading is still shown more than 30
	 * seconds after it.
	 */
	private long lastResumeTime;

	/**
	 * Of the two a overloads, only the one that receives a location object does work: it forwards
	 * that object to onLocationReceived.
	 */
	public final c_2 locationCallback = new c_2() {
		@Override
		public void a(String s, int i, String s1) {
		}

		@Override
		public void a(com.tencent.d.a.b location, int code, String s) {
			onLocationReceived(location);
		}
	};

	// 获取“猜你喜欢”临时title，没有则取默认值
	public static String getLikeTitle(Context context) {
		if (likeAlertTitle != null)
			return likeAlertTitle;
		else
			return context.getString(R.string.pair_like_title);
	}

	/**
	 * Stores the location. If a fetch was waiting for it, clears the pending flag and runs that
	 * fetch once; later callbacks only replace currentLocation.
	 */
	private void onLocationReceived(com.tencent.d.a.b location) {
		locationReady = true;
		currentLocation = location;

		if (locationPending) {
			locationPending = false;
			fetchRecommendUsers();
		}

		d.a(getActivity()).a(locationCallback);
	}

	// 获取“猜你讨厌”临时title，没有则取默认值
	public static String getNopeTitle(Context context) {
		if (nopeAlertTitle != null)
			return nopeAlertTitle;
		else
			return context.getString(R.string.pair_nope_title);
	}

	/**
	 * Uses the same fallback as the titles: server text from parseConfig, otherwise the first-time
	 * like tip resource.
	 */
	public static String getLikeTip(Context context) {
		if (likeAlertMessage != null)
			return likeAlertMessage;
		else
			return context.getString(R.string.first_time_click_like_tip);
	}

	public static String getNopeTip(Context context) {
		if (nopeAlertMessage != null)
			return nopeAlertMessage;
		else
			return context.getString(R.string.first_time_click_nope_tip);
	}

	/**
	 * Copied from the user's firstAlertMessage in onHiddenChanged, and reused to show the
	 * first-run alert again when a bind is cancelled or fails.
	 */
	private String alertMessage;

	// 首次提示
	private void showFirstAlert(String message) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);
		// Show all clears the first-run message, saves showFriend as 0 and fetches again without
		// clearing the queue or the shown ids.
		builder.setPositiveButton(R.string.show_all,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						User user = User.current();
						user.firstAlertMessage = null;
						user.showFriend = 0;
						User.current(user);
						fetchRecommendUsers();
					}
				});

		builder.setNegativeButton(R.string.just_show_renren_friends,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Friends only needs an account id above zero. With one, the choice is
						// saved and everything restarts through startOver; otherwise the bind
						// dialog opens 200 ms later, after this dialog is dismissed.
						dialog.dismiss();
						User user = User.current();
						if (user != null && user.rennId > 0) {
							user.showFriend = 1;
							user.firstAlertMessage = null;
							User.current(user);
							startOver();
						} else {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									showBindDialog("显示人人好友需要绑定人人账号");
								}
							}, 200);
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Inflates and wires listeners only while rootView is null, so onStart and onHiddenChanged can
	 * call it repeatedly without doing the work twice.
	 */
	private void initViews() {
		if (rootView == null) {
			rootView = layoutInflater.inflate(R.layout.activity_pair, null);
			titleView = (TextView) rootView.findViewById(R.id.title);
			loadingView = (PairLoadingView) rootView
					.findViewById(R.id.pair_loading_view);
			cardStack = (CardStackView) rootView
					.findViewById(R.id.pair_card_stack);
			selectButton = (ImageView) rootView.findViewById(R.id.select);
			historyButton = (ImageView) rootView.findViewById(R.id.history);

			loadingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLoadingTap();
				}
			});
			selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							PairSettingUI.class);
					// Request code 2000 is matched in onActivityResult, which restarts the queue
					// under the new filter.
					startActivityForResult(intent, 2000);
					AnalyticsUtil.logPairFilterClicked(getActivity());
				}
			});

			historyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							PairHistoryUI.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * A first tap schedules the counter reset after 250 ms and, unless the last error was 10306,
	 * retries at once. After error 10306 only a second tap inside that window acts. Example: two
	 * taps 100 ms apart give tapCount 1 and then 2, so the second tap turns showFriend to 0 and
	 * refetches.
	 */
	private void onLoadingTap() {
		tapCount++;
		Handler handler = new Handler();
		Runnable resetTap = new Runnable() {
			@Override
			public void run() {
				tapCount = 0;
			}
		};

		if (tapCount == 1) {
			handler.postDelayed(resetTap, 250);
			if (lastErrorCode != 10306) {
				showLoading();
				fetchRecommendUsers();
			}

		} else if (tapCount == 2) {
			if (lastErrorCode == 10306) {
				tapCount = 0;
				if (lastErrorCode == 10306) {
					User user = User.current();
					user.showFriend = 0;
					User.current(user);
					showTitleRes(R.string.miss);
					showLoading();
					fetchRecommendUsers();
				}
			}
		}

	}

	/**
	 * While the loading view is up, the exit animation takes over and its start listener fills the
	 * stack; otherwise the cards are filled and the stack is shown directly.
	 */
	private void resumeCards() {
		if (loadingShown) {
			playExitAnimation();
			loadingShown = false;
		} else {
			if (cardStack != null) {
				cardStack.fillCardQueue();
				stopLoading();
			}
		}
	}

	private void stopLoading() {
		loadingShown = false;
		if (cardStack != null && loadingView != null) {
			loadingView.hide();
			cardStack.showStack();
		}
	}

	/**
	 * Starts the guide pager only while this fragment is attached, since it is reached from an
	 * animation listener.
	 */
	private void onGuideDone() {
		if (isAdded())
			MainTabUI.initGuidePager();
	}

	/**
	 * Resolves the string only while attached, because getString needs an attached context;
	 * messages that arrive after detach are dropped.
	 */
	public void showMessageRes(int messageId) {
		if (isAdded()) {
			final String message = getString(messageId);
			showError(message);
		}
	}

	/**
	 * 配置信息
	 * @param resp
	 */
	protected void parseConfig(ApiResponse resp) {
		// Each key overwrites its static field only when the key is present. A missing key keeps
		// the previous server value rather than going back to the resource default.
		String likeTitle = resp.getString("likeAlertTitle");
		if (likeTitle != null) {
			likeAlertTitle = likeTitle;
		}

		String likeMessage = resp.getString("likeAlertMessage");
		if (likeMessage != null)
			likeAlertMessage = likeMessage;

		String nopeTitle = resp.getString("nopeAlertTitle");
		if (nopeTitle != null)
			nopeAlertTitle = nopeTitle;

		String nopeMessage = resp.getString("nopeAlertMessage");
		if (nopeMessage != null)
			nopeAlertMessage = nopeMessage;

		String viewTip = resp.getString("viewTip");
		if (viewTip != null) {
			viewTipText = viewTip;
		}
	}

	/**
	 * The result returns under PROFILE_REQUEST_CODE, where like or pass extras act on the top
	 * card. The contact must also be Parcelable, or the cast throws.
	 */
	public void openProfile(ContactBase contact) {
		Intent intent = new Intent(getActivity(), ProfileUI.class);
		intent.putExtra("showAction", true);
		intent.putExtra("contact", (Parcelable) contact);
		intent.putExtra("type", "pmUser");
		intent.putExtra("showId", contact.showId);
		startActivityForResult(intent, PROFILE_REQUEST_CODE);
		AnalyticsUtil.logPairPictureClicked(getActivity());
	}

	@Override
	public void onLoginSucceeded(User user) {
		// A successful bind switches to friends-only and clears the first-run alert before
		// starting over.
		user.showFriend = 1;
		user.firstAlertMessage = null;
		User.current(user);
		Toast.makeText(getActivity(), "绑定成功", Toast.LENGTH_SHORT).show();
		// Views may not exist yet, and startOver needs cardStack.
		if (rootView != null) {
			startOver();
		}
	}

	@Override
	public void onLoginFailed(String error) {
		// A failed bind brings back the still-unanswered first-run alert, so the user can choose
		// again.
		if (SensitiveWords.isNotEmpty(User.current().firstAlertMessage)){
			showFirstAlert(alertMessage);
		}
		Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
	}

	public void showTitleRes(int res) {
		String title = getString(res);
		setTitle(title);
	}

	/**
	 * Records the id with value 1. Because of that entry, the get check in fetchRecommendUsers
	 * keeps the user out of the queue.
	 */
	public void markShown(String id) {

		if (recentlyShownIds != null) {

			recentlyShownIds.put(id, 1);
		}
	}

	/**
	 * Only acts while loading is shown. Error 10306 asks for a double tap. Otherwise the first
	 * error since retryFlag was last cleared says tap to view, and later ones say tap to retry,
	 * because this method sets retryFlag.
	 */
	public void showError(String message) {
		if (message != null && loadingShown && loadingView != null) {
			final String buttonTipRetry = "双击头像重试";
			final String buttonTipRetry2 = "点击头像重试";
			final String buttonTipRefresh = "点击头像查看";
			if (lastErrorCode == 10306) {
				loadingView.setRetryTipText(buttonTipRetry);
			} else {
				if (retryFlag == false)
					loadingView.setRetryTipText(buttonTipRefresh);
				else
					loadingView.setRetryTipText(buttonTipRetry2);
			}
			// Clearing loadingShown makes later errors no-ops until the next showLoading.
			loadingShown = false;
			loadingView.setLoadingText(message);
			loadingView.resetAnimation();
			retryFlag = true;
		}
	}

	@Override
	public void onLoginStarted() {

	}

	/**
	 * Shows the dialog only while attached. The positive button starts account binding, with this
	 * fragment receiving the LoginListener callbacks.
	 */
	public void showBindDialog(final String message1) {
		if (isAdded()) {
			CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
			builder.setTitle(R.string.tip);
			builder.setMessage(message1);
			builder.setPositiveButton(R.string.bind_renren,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							openBindRenren();
						}
					});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	@Override
	public void onLoginCancelled() {
		// Asks the first-run question again after a cancelled bind.
		showFirstAlert(alertMessage);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	@Override
	public void onLoginFinished() {

	}

	// 获取推荐的用户 接口
	public void fetchRecommendUsers() {
		// With no location yet, the fetch is deferred rather than dropped: locationPending makes
		// onLocationReceived call back here once.
		if (!locationReady) {
			locationPending = true;
			requestLocation();
		} else {
			// lastResumeTime feeds onResume's 30-second staleness check; startTime measures the
			// request time for the minimum loading delay below.
			lastResumeTime = System.currentTimeMillis();
			final long startTime = System.currentTimeMillis();
			ApiClient apiClient = new ApiClient(getActivity());
			User user = User.current();
			// Uses 0 when no user is signed in.
			int showFriend = 0;
			if (user != null)
				showFriend = user.showFriend;
			// A location callback that delivered null leaves this method returning without a
			// request or an error message.
			if (currentLocation == null)
				return;
			apiClient.getRecommendedUsers(currentLocation.b(),
					currentLocation.c(), showFriend, new ApiCallback() {

						@Override
						public void onNetworkError() {
							showMessageRes(R.string.network_error);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// Statuses below 500 are reported as a network error, and 500 and
							// above as a server error.
							if (statusCode < 500) {
								showMessageRes(R.string.network_error);
							} else
								showMessageRes(R.string.pair_server_error);
						}

						@Override
						public void onSuccess(ApiResponse resp) {
							// A reply that arrives after onDestroyView finds cardStack null and is
							// ignored.
							if (cardStack != null) {
								lastErrorCode = 0;
								final String usersJson = resp
										.getString("users");
								parseConfig(resp);
								int count = 0;
								// An empty or missing "users" field queues nobody, so with an empty
								// queue the "no more" message is shown after the delay.
								if (!TextUtils.isEmpty(usersJson)) {
									try {
										Pair[] pairs = BaseModel.gson()
												.fromJson(usersJson, Pair[].class);
										int now = (int) (System
												.currentTimeMillis() / 1000);
										// A user is queued only if it passes the one-hour check,
										// has at least one picture, and its id has no entry yet;
										// the id is then recorded. So if one reply holds the same
										// id twice, the first is queued and the second is skipped.
										for (Pair p : pairs) {
											Integer lastShown;
											if (recentlyShownIds == null
													|| (lastShown = recentlyShownIds
															.get(p.id)) == null
													|| now - lastShown >= 3600) { // 1个小时内未出现的才加入到卡片列表
												if (p.pictures != null
														&& p.pictures.size() > 0) { // 有图片才加上
													if (recentlyShownIds.get(p.id) == null) {
														pairQueue.add(p);
														pairMap.put(p.id, p);
														count++;
														if (recentlyShownIds != null)
															recentlyShownIds
																	.put(p.id,
																			1);
													}
												}
											}
										}
									} catch (JsonSyntaxException e) {
										showMessageRes(R.string.pair_server_error);
									}
								}
								long elapsed = System.currentTimeMillis()
										- startTime;
								// Keeps the loading view up at least 1500 ms: a reply after 400 ms
								// waits 1100 ms more, and one after 2000 ms waits 0.
								long delay = Math.max(1500 - elapsed, 0);

								// 清除未读数与 小点
								PrefsStore.setUnreadMeetCount(0);
								EventBus.getDefault().post(new UnreadEvent());
								Log.d(TAG, "oops - fetchRecommendUsers: "+ count);
								// With cards queued, the loading view animates away. Otherwise
								// retryFlag is set first so the empty message gets the
								// tap-to-retry tip. retryFlag ends false in both cases.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// pushed users wait in the queue too
										if (pairQueue != null && pairQueue.size() > 0) {
											resumeCards();
										} else {
											retryFlag = true;
											showMessageRes(R.string.pair_no_more);
										}
										retryFlag = false;
									}
								}, delay);
							}
						}

						@Override
						public void onFinish() {
						}

						@Override
						public void onError2(ApiResponse resp) {
							// Storing the code lets onLoadingTap and showError react to it.
							lastErrorCode = resp.getCode();
							String message = resp.getErrorDescription();

							if (resp.getCode() == 10305) {
							}

							// 10006 logs the user out, clears the static contact list and opens
							// the launcher, finishing this activity; the message handling below
							// still runs.
							if (resp.getCode() == 10006) {
								DoNeverApplication.getInstance().logoutUser();
								ContactListUI.contacts.clear();
								Intent intent1 = new Intent(getActivity(), LauncherUI.class);
								startActivity(intent1);
								getActivity().finish();
							}

							// 11106 opens the bind dialog with the server message, which is also
							// shown on the loading view below.
							if (resp.getCode() == 11106) {
								showBindDialog(message);
							}
							if (message == null) {
								showMessageRes(R.string.pair_server_error);
							} else {
								showError(message);
							}

							// Opens the launcher for login only when no user is stored and this
							// fragment is attached.
							if (resp.isLoginRequired()) {
								if (User.current() == null && isAdded()) {
									Intent intent = new Intent(getActivity(),
											LauncherUI.class);
									intent.putExtra("justlogin", true);
									startActivity(intent);
								}
							}
						}
					});
		}
	}

	/**
	 * The criteria changed, so the shown ids and queues start empty. The new collections must be
	 * handed to cardStack, because it keeps its own references.
	 */
	private void startOver() {
		recentlyShownIds = new HashMap<String, Integer>();
		pairQueue = new LinkedList<Pair>();
		pairMap = new HashMap<String, Pair>();
		cardStack.setPairQueue(pairQueue);
		cardStack.setPairMap(pairMap);
		cardStack.clearStack();
		refreshCards();
	}

	/**
	 * Covers the stack at once and fetches 300 ms later, so the loading view is already showing
	 * when a result or error arrives; showError ignores messages otherwise.
	 */
	public void refreshCards() {
		showLoading();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				fetchRecommendUsers();
			}
		}, 300);
	}

	/**
	 * 显示动画
	 */
	public void showLoading() {
		// Does nothing if loading is already shown or the views are gone, so repeated calls do not
		// restart the loading view.
		if (!loadingShown && cardStack != null && loadingView != null) {
			loadingShown = true;
			loadingView.show();
			cardStack.hideStack();
		}
	}

	/**
	 * 结束动画
	 */
	public void playExitAnimation() {

		// Falls back to MainTabUI's context when detached, because loading the animations needs a
		// Context.
		Context context = getActivity();
		if (context == null) {
			context = MainTabUI.getCurrentContext();
		}

		// Both animations last 1000 ms with an overshoot interpolator: the loading view pushes
		// down and out while the stack pushes down and in.
		AnimationSet animationSet = new AnimationSet(true);

		if (loadingView != null) {
			Animation anim1 = AnimationUtils.loadAnimation(context,
					R.anim.push_down_out);
			loadingView.setAnimation(anim1);
			anim1.setDuration(1000);
			animationSet.addAnimation(anim1);
			anim1.setInterpolator(new AnticipateOvershootInterpolator(2.5f));
		}

		if (cardStack != null) {
			cardStack.setVisibility(View.VISIBLE);
			Animation anim2 = AnimationUtils.loadAnimation(context,
					R.anim.push_down_in);
			anim2.setDuration(1000);
			cardStack.setAnimation(anim2);
			animationSet.addAnimation(anim2);

			anim2.setAnimationListener(new Animation.AnimationListener() { // 监听动画
				@Override
				public void onAnimationStart(Animation arg0) {
					// The stack is filled as it starts sliding in, unless retryFlag is set.
					if (retryFlag == false) {
						cardStack.fillCardQueue();
						stopLoading();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Runs the guide once across launches: the static flag is read from
					// PrefsStore, and written back true the first time.
					if (guideShown == false) {
						guideShown = PrefsStore.isShowBanner();
						if (!guideShown) {
							PrefsStore.setShowBanner(true);
							guideShown = true;
							onGuideDone();
						}
					}
				}
			});
			animationSet.setDuration(1000);
			anim2.setInterpolator(new AnticipateOvershootInterpolator(2.5f));
			animationSet.start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results act. The like and pass extras default to false, so a profile
		// result without them changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PROFILE_REQUEST_CODE) {
				if (data.getBooleanExtra("like", false)) {
					cardStack.swipeTopCard(false);
				}
				if (data.getBooleanExtra("pass", false)) {
					cardStack.dislikeTopCard();
				}
			}
			// The filter screen changed the criteria, so the queue is restarted and the title
			// reset.
			if (requestCode == 2000) {
				// The filter screen changed the criteria.
				startOver();
				showTitleRes(R.string.miss);
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created once per fragment instance, so it survives view recreation, unlike the queue and
		// map.
		super.onCreate(savedInstanceState);
		recentlyShownIds = new HashMap<String, Integer>();
	}

	/**
	 * 视图初始化
	 * 
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// A kept rootView is detached from its old parent so the new container can add it; the
		// views, queue and listeners are reused without a new fetch.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			layoutInflater = inflater;
			initViews();
			pairQueue = new LinkedList<Pair>();
			pairMap = new HashMap<String, Pair>();
			cardStack.setPairUI(this);
			cardStack.setPairQueue(pairQueue);
			cardStack.setPairMap(pairMap);
			this.getActivity().getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// cardStack itself is registered on the event bus here; this fragment registers in
			// onResume.
			EventBus.getDefault().register(cardStack);
			// Posted so that showLoading runs after the view has been returned and attached.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					showLoading();
				}
			});

			int delay = 500;	// 推荐列表显示出来的时间
			if (firstLoad == true) {
				delay = 1000;
				firstLoad = false;
			}

			User.current();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					fetchRecommendUsers();
				}
			}, delay);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		// After onDestroyView, cardStack is null, so this cleanup only runs when the view was not
		// destroyed first.
		super.onDestroy();
		if (cardStack != null) {
			EventBus.getDefault().unregister(cardStack);
			cardStack.clearCards();
		}
		d.a(getActivity()).a(locationCallback);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cardStack != null) {
			// Forgets the ids of cards still in the stack, so those unseen users can be queued
			// again once the view is rebuilt.
			for (Pair pair : cardStack.getPairs()) {
				recentlyShownIds.remove(pair.id);
			}
		}
		EventBus.getDefault().unregister(cardStack);
		// Dropping these references makes onCreateView build a fresh view and queue; callbacks
		// still pending then find null views and skip their work.
		rootView = null;
		loadingView = null;
		cardStack = null;
		pairMap = null;
		pairQueue = null;
	}

	/**
	 * 通知
	 * 
	 * @param event
	 */
	public void onEvent(final UnreadEvent event) {
		// Runs 1000 ms later on the main looper and updates the tab badge. For a positive count,
		// it frees the stacked ids for requeueing and shows pendingMessage on the loading view
		// when one is set.
		new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				MainTabUI.setPairBadge(PrefsStore.getUnreadMeetCount());
				final int count = event.count;

				if (count > 0) {
					if (cardStack != null) {
						for (Pair pair : cardStack.getPairs()) {
							recentlyShownIds.remove(pair.id);
						}
					}
					if (pendingMessage != null) {
						showLoading();
						showError(pendingMessage);
					}
				}

			}

		}, 1000);
	}

	/**
	 * 匹配成功
	 * 
	 * @param event
	 */
	public void onEvent(final MatchedEvent event) {// 匹配成功
		// Posts to the main looper and shows only the first talk of the event. Both avatars are
		// set only when the current user has one.
		new Handler(getActivity().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!isAdded())
					return;

				final Talk talk = event.talks.get(0);
				final AlertDialog builder = new AlertDialog.Builder(getActivity())
						.create();
				builder.show();
				Window window = builder.getWindow();
				window.setContentView(R.layout.view_matched);
				TextView ta_name = (TextView) window.findViewById(R.id.ta_name);

				CircularImage sefl_icon = (CircularImage) window
						.findViewById(R.id.avatar1);
				final String avatar = User.current().getAvatar();
				CircularImage ta_icon = (CircularImage) window
						.findViewById(R.id.avatar2);

				if (avatar != null) {
					sefl_icon
							.setImageUrl(ImageUtils2.getSizedImageUrl(avatar,
									100));
					ta_icon.setImageUrl(ImageUtils2.getSizedImageUrl(talk
							.getContact().getAvatar(), 100));
				}

				ta_name.setText(talk.getContact().getName());

				View find = window.findViewById(R.id.find_another);
				find.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});

				// Sends the user into a chat for the matched talk; find_another simply dismisses
				// the dialog.
				View send_tips = window.findViewById(R.id.send_msg);
				send_tips.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatUI.startTalk(getActivity(), talk);
						builder.dismiss();
					}
				});
			}
		});
	}

	/**
	 * 切换Fragments(点击匹配)
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Calling onStart here rebuilds the views through initViews when the tab becomes
			// visible.
			onStart();
			// Until the first-run alert is answered, it asks each time the pair tab opens.
			if (SensitiveWords.isNotEmpty(User.current().firstAlertMessage)) {
				alertMessage = User.current().firstAlertMessage;
				showFirstAlert(alertMessage);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so events reach this fragment only while it is
		// resumed.
		EventBus.getDefault().unregister(this);
		MobclickAgent.onPageEnd("Pair");
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);

		long now = System.currentTimeMillis();
		// Example: with loading still shown and the last fetch 45 s ago, it refetches. At 20 s, or
		// before any fetch when lastResumeTime is 0, nothing happens.
		if (loadingShown && lastResumeTime > 0
				&& now - lastResumeTime > 30 * 1000)
			fetchRecommendUsers();
		MobclickAgent.onPageStart("Pair");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Assumes the host is MainTabUI. Records the conflict or account-removed state, with
		// conflict taking precedence.
		if (((MainTabUI) getActivity()).conflictShown)
			outState.putBoolean("isConflict", true);
		else if (((MainTabUI) getActivity()).isRemovedHandled())
			outState.putBoolean("account_removed", true);
	}

	@Override
	public void onStart() {
		super.onStart();
		initViews();
	}

	/**
	 * Does nothing while detached. Each request schedules its own 30-second check that shows a
	 * location error if no location has arrived; any exception or throwable from the request shows
	 * the same error at once.
	 */
	public void requestLocation() {
		if (isAdded()) {
			try {
				if (locationOption == null) {
					locationOption = e.a();
				}
				final int timeout = d.a(getActivity())
						.a(locationOption, locationCallback);
				Log.d(TAG, "requestLocationUpdates:" + timeout);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (currentLocation == null) {
							showMessageRes(R.string.pair_location_exception);
						}
					}
				}, 30 * 1000);
			} catch (Exception e) {
				showMessageRes(R.string.pair_location_exception);
			} catch (Throwable t) {
				showMessageRes(R.string.pair_location_exception);
			}
		}

	}

	/**
	 * Starts device authorization, with this fragment receiving the LoginListener callbacks.
	 */
	public void openBindRenren() {
		RennLogin rennLogin = new RennLogin(getActivity());
		rennLogin.authorizeWithDevice(this);
	}

}
