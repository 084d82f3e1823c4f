/*
 * Shows one user's profile: a header with avatar, ID, follower and like counts and a personal info
 * line, a paged list of pictures, a follow button and a report flow. onCreate reads the intent
 * extras and calls initViews. If a contact was passed, initViews fills the header from it and
 * starts loadPictures; if only a uid was passed, loadUserProfile fetches the user and fills the
 * header and first page. Both paths call loadFollowState, which stores the follow flags and
 * reaches updateFollowButton through uiHandler. Paging is shared through picturesPage, which each
 * successful page load advances and onLoadMore reuses.
 */
package com.cybevik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.db.ContactDao;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Contact;
import com.cybevik.model.ContactBase;
import com.cybevik.model.Pair;
import com.cybevik.model.User;
import com.cybevik.ui.base.image.WebImageView;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.base.widget.HeartLayout;
import com.cybevik.ui.chat.ContactListUI;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.cybevik.ui.setting.ProfilePicturesAdapter;
import com.cybevik.util.BitmapSampler;
import com.cybevik.util.SensitiveWords;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestHandle;

import org.apache.http.Header;

/**
 * The list calls onLoadMore when scrolled to its end, which requests the page held in
 * picturesPage.
 */
public class ProfileUI extends CommonUI implements PicturesListView.OnLoadMoreListener {

	/** 返回按钮 */
	private RelativeLayout titleBack;
	private ImageView titleReport;

	/**
	 * Copied from the "from" extra and returned unchanged in the back button's result.
	 */
	private String fromSource;

	public ImageView headerImage;

	/** 动态列表 */
	public PicturesListView picturesList;

	private ProfilePicturesAdapter picturesAdapter;

	/** 加载视图 */
	private LinearLayout loadingView;

	/** 当前联系人 */
	public ContactBase contact;

	private TextView followsCountText;

	/** 喜欢数 */
	private TextView likeCountText;

	/** ID号 */
	private TextView userIdText;

	/** 用户头像 */
	private WebImageView avatarView;

	/** 用户名称, 关于, 信息 */
	private TextView userNameText, userAboutText, userInfoText;

	/** 关注按钮 */
	private Button followButton;

	/**
	 * followStatus is 1 while the current user follows this profile and 0 otherwise. userId starts
	 * as the "uid" extra and is overwritten by loadFollowState with the id the server returns.
	 */
	private int followStatus, friendStatus, userId, fanStatus;

	/**
	 * From the "contactId" extra; when above 0 for a Contact, initViews sets the picture target
	 * type to "message".
	 */
	private int contactId;

	/** 当前页数 */
	private int picturesPage = 1, profilePage = 1;

	/** 关注或取消关注后的提示 */
	private String pendingToast;

	/** 加载照片用的目标id, 类型和showId */
	private String targetId, targetType, showId;

	/**
	 * Stays -1 unless the "acposition" extra is given; the back button returns result data only
	 * when this is 0 or more.
	 */
	private int acPosition = -1;

	/** 各网络请求 */
	private RequestHandle followRequest, profileRequest, friendRequest,
			extraRequest, followStateRequest, unfollowRequest, userRequest,
			reportRequest;

	private View headerView2;
	private String type;
	private String reportTargetId;
	/**
	 * Static, so these values outlive this instance; they hold the screen position of the last
	 * finger-down on heartLayout.
	 */
	public static float touchRawX;
	public static float touchRawY;
	/**
	 * Static as well; onDestroy clears it only when it still belongs to this activity, so a newer
	 * instance's layout is kept.
	 */
	public static HeartLayout heartLayout;
	private String reportMessage, reportResult;

	private boolean showAction;

	/**
	 * Built in onCreate before initViews, because the follow button's taps show it. The follow
	 * callbacks or restoreFollow dismiss it.
	 */
	private Dialog progressDialog;

	/**
	 * Shows its own progress dialog, sends the report with the reason index, and toasts result on
	 * success or an error text otherwise.
	 */
	private void sendReport(String type, String targetId, int index,
			final String result) {
		CustomProgressDialog progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_loading));
		progressDialog.show();
		reportRequest = ApiClient.getInstance().reportContent(type, targetId,
				index, new ApiCallback() {

					@Override
					public void onSuccess(ApiResponse response) {
						Toast.makeText(ProfileUI.this, result, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError2(ApiResponse result) {
						Toast.makeText(ProfileUI.this, result.getErrorDescription(), Toast.LENGTH_SHORT).show();
						
					}

					@Override
					public void onNetworkError() {
						Toast.makeText(ProfileUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int i, Header[] arg1, byte[] arg2,
							Throwable throwable) {
						Toast.makeText(ProfileUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						// onFinish runs for every outcome, so the progress dialog closes whether
						// the report succeeded or failed.
						progressDialog.dismiss();
					}

				});

	}

	/**
	 * Two steps: a confirm dialog, then a reason picker. A null message shows nothing.
	 */
	private void showReportDialog(final String message, final String type,
			final String targetId, final String result) {
		// 发封报告
		if (message != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(R.string.tip);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							final AlertDialog dialog = new AlertDialog.Builder(
									ProfileUI.this).create();
							// The dialog is shown before its window gets the custom layout,
							// because an AlertDialog installs its own content when first shown and
							// would replace a layout set earlier.
							dialog.show();
							final Window window = dialog.getWindow();
							window.setContentView(R.layout.opnion_view_selete_report_type);
							RadioGroup group = (RadioGroup) window
									.findViewById(R.id.radioGroup1);
							group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(RadioGroup group,
										int checkedId) {
									// Choosing any radio button closes the picker and sends the
									// report at once; there is no separate submit step.
									dialog.dismiss();
									RadioButton b = (RadioButton) window
											.findViewById(checkedId);
									String s = (String) b.getText();
									if (SensitiveWords.isNotEmpty(s)) {
										// The reason index is the first character of the button
										// label read as a number; a label starting with "3" sends
										// index 3. A label that does not start with a digit makes
										// Integer.valueOf throw.
										Object ob = s.subSequence(0, 1);
										int i = Integer.valueOf((String) ob);
										sendReport(type, targetId, i, result);
									}
								}
							});
						}
					});

			builder.setNegativeButton(R.string.give_up,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}

	}

	/**
	 * Requests the user by userId and profilePage and reads the "user" field as a Contact. The
	 * header views are filled only while their fields are still null, so later pages add pictures
	 * without rewriting the header.
	 */
	private void loadUserProfile() {
		userRequest = ApiClient.getInstance().getUserHome(userId, profilePage,
				new ApiCallback() {

					@Override
					public void onSuccess(ApiResponse result) {
						String userString = result.getString("user");// 获取字段
						boolean isEmpty = TextUtils.isEmpty(userString);
						try {
							// An empty "user" field changes nothing, and the loading view stays
							// visible.
							if (!isEmpty) {

								Contact user = BaseModel.gson().fromJson(userString,//解析用户信息
										Contact.class);
								if (loadingView != null) {//隐藏加载视图
									loadingView.setVisibility(View.GONE);
								}
								if (user != null) {//界面信息应根据user
									contact = user;
									picturesAdapter.setContact(contact);
									picturesAdapter.setShowId(user.showId);
									showId = user.showId;
									// Runs before the header is filled, so the follow button state
									// arrives on its own through uiHandler.
									loadFollowState(showId);//显示界面前，检查关注状态
									if (avatarView == null) {
										avatarView = (WebImageView) findViewById(R.id.avatar);//设置头像
										// The same suffix is added to the avatar URL in initViews.
										avatarView
												.setImageUrl(user.avatar+ "!200");
									}
									headerImage = null;
									if (userIdText == null) {//设置用户Id
										userIdText = (TextView) findViewById(R.id.user_id);
										userIdText.setText("ID号：" + showId);
									}
									// The count is shown in black and the label in grey, separated
									// by a non-breaking space.
									String s = "<font color=\"#000000\">"
											+ String.valueOf(contact.fanCount)
											+ "</font>&nbsp;<font color=\"#C2C2C2\">个关注者</font>";//设置关注者

									if (followsCountText == null) {
										followsCountText = (TextView) findViewById(R.id.follows_count);
										followsCountText.setText(Html
												.fromHtml(s));
									}
									String a = "<font color=\"#000000\">"
											+ String.valueOf(contact.feedLikeCount)
											+ "</font>&nbsp;<font color=\"#C2C2C2\">个赞</font>";//设置赞

									if (likeCountText == null) {
										likeCountText = (TextView) findViewById(R.id.feedLikeCount);
										likeCountText.setText(Html.fromHtml(a));
									}
									if (userInfoText == null) {//用户基本信息
										userInfoText = (TextView) findViewById(R.id.user_info);
										userNameText = (TextView) findViewById(R.id.user_name);
										userAboutText = (TextView) findViewById(R.id.user_about);
										String gender;
										// Gender code 1 shows ♂, 2 shows ♀, and any other value
										// shows nothing.
										if (contact.gender == 1) {
											gender = "♂";
										} else if (contact.gender == 2) {
											gender = "♀";
										} else {
											gender = "";
										}
										String about = null;
										if (contact.about == null
												|| contact.about.equals("")) {
											about = "主人很懒,没有留下什么签名^_^";
										} else {
											about = contact.about;
										}
										userNameText.setText(contact.name);
										// school text setting
										if (contact.birthday != null
												&& !contact.birthday.equals("")) {
											userInfoText
													.setText(contact.school
															+ "|"
															+ gender
															+ "|"
															+ contact.constellation(
																	contact.birthday,
																	ProfileUI.this)
															+ "|" + contact.age
															+ "岁");
										}else{
											userInfoText
											.setText(contact.school
													+ "|"
													+ gender
													+ "|" 
													+ contact.age
													+ "岁");
										}
										userAboutText.setText(about);
										userNameText
												.setGravity(Gravity.CENTER_HORIZONTAL
														| Gravity.CENTER_VERTICAL);
										userInfoText
												.setGravity(Gravity.CENTER_HORIZONTAL
														| Gravity.CENTER_VERTICAL);
										userAboutText
												.setGravity(Gravity.CENTER_HORIZONTAL
														| Gravity.CENTER_VERTICAL);
									}
									if (contact.pictures != null//显示照片
											&& contact.pictures.size() > 0) {

										// The first page replaces what the adapter holds, and
										// later pages are appended.
										if (picturesPage == 1) {
											picturesAdapter.clear();
										}
										picturesAdapter
												.addPictureList(contact.pictures);
										int pageCount = result
												.getInt("pageCount");
										picturesPage = ++profilePage;
										// Both pages, load-more's too, now name the next page.
										// With pageCount 3, after page 1 it becomes 2, and 3 >= 2
										// keeps load-more on; after page 3 it becomes 4, and
										// loading stops.
										if (pageCount >= profilePage) {
											picturesList.enableLoadMore();
										} else {
											picturesList.finishLoadMore();
											picturesList.disableLoadMore();
										}

										if (contact.pictures == null
												|| contact.pictures.size() == 0) {
											picturesList.finishLoadMore();

											picturesList.disableLoadMore();
										}
									}
								}
							}
						} catch (JsonSyntaxException e) {
							// Malformed user JSON shows the generic server error toast instead of
							// failing.
							showServerError();
						}
					}

					@Override
					public void onError2(ApiResponse result) {
						Toast.makeText(ProfileUI.this, result.getErrorDescription(), Toast.LENGTH_SHORT).show();
						
					}

					@Override
					public void onNetworkError() {
						Toast.makeText(ProfileUI.this, R.string.network_error,
								Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] responseBody,
							Throwable error) {
						Log.e("ProfileUI", new String(responseBody));
						// Logs the raw response body, then shows the server error toast.
						showServerError();
					}
					@Override
					public void onFinish() {
						// Stops the load-more indicator after every outcome, including errors.
						picturesList.finishLoadMore();
					}
				});
	}

	/**
	 * The menu has a single report entry. Unless initViews already set them, the report targets
	 * the user id with type "user".
	 */
	private void showReportMenu() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.option_report);
		TextView reportView = (TextView) window
				.findViewById(R.id.report_thread);
		reportView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				reportMessage = "你确定要 " + getString(R.string.report) + " 吗？";
				reportResult = getString(R.string.report)
						+ getString(R.string.success);
				if (reportTargetId == null) {
					reportTargetId = String.valueOf(userId);
				}
				if (type == null) {
					type = "user";
				}
				showReportDialog(reportMessage, type, reportTargetId,
						reportResult);

			}
		});
	}

	/**
	 * Appends the contact's pictures without clearing, so it adds to whatever the adapter already
	 * holds.
	 */
	private void refreshPictures() {
		if (contact.pictures != null && contact.pictures.size() > 0) {
			if (contact.pictures != null) {
				picturesAdapter.addPictureList(contact.pictures);
			}
		}
	}

	/**
	 * Handler built on the main thread when the activity is created, so message 0x101 runs
	 * updateFollowButton on the UI thread even when sent from the worker thread in
	 * loadFollowState.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x101:
				updateFollowButton();
				break;
			}
		}
	};

	/**
	 * Decodes the drawable through BitmapSampler with a w by h target size.
	 */
	public Bitmap loadBackground(int id, int w, int h) {
		return BitmapSampler.decodeSampledBitmap(getResources(), id, w, h);
	}

	/**
	 * Fetches the user by showId and copies its follow, friend and fan flags and id into fields.
	 * It then triggers updateFollowButton, which hides the button when that id is the current
	 * user's.
	 */
	public void loadFollowState(final String showId) {
		followStateRequest = ApiClient.getInstance().getUserHomeByShowId(
				showId, new ApiCallback() {

					@Override
					public void onSuccess(ApiResponse result) {
						String userJson = result.getString("user");
						User user = BaseModel.gson()
								.fromJson(userJson, User.class);
						followStatus = user.isFollow;
						friendStatus = user.isFriend;
						userId = user.id;
						fanStatus = user.isFan;
						// Sends the update from a new thread. Because uiHandler belongs to the
						// main looper, the button is still changed on the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								uiHandler.sendEmptyMessage(0x101);
							}
						}).start();

					}

					@Override
					public void onError2(ApiResponse result) {
						// Errors are only logged, so the follow button keeps its layout state and
						// gets no click listener.
						Log.d("ffcont", "onError");
						
					}

					@Override
					public void onNetworkError() {
						Log.d("ffcont", "onNetworkFailre");
					}
					@Override
					public void onFinish() {
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d("ffcont", "onFailure");
					}
				});
	}

	@Override
	public void onLoadMore() {
		loadPictures();
	}

	public void initViews() {
		heartLayout = (HeartLayout) findViewById(R.id.heart_layout);
		// Returns false so touches still reach the views underneath; it only records where the
		// finger went down.
		heartLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchRawX = event.getRawX();
					touchRawY = event.getRawY();
					break;
				}
				return false;
			}

		});
		loadingView = (LinearLayout) findViewById(R.id.loading_view);//隐藏的loadingView
		picturesList = (PicturesListView) findViewById(R.id.profile_list);//动态列表
		picturesAdapter = new ProfilePicturesAdapter(picturesList, this, contact);
		picturesList.setOnLoadMoreListener(this);
		if (showId != null) {
			picturesAdapter.setShowId(showId);
		}
		headerView2 = picturesList.getHeaderView2();
		Bitmap bitmap = null;
		// Math.random() times 10 gives 0 to 9, and modulo 6 gives 0 to 5. For example, 0.83
		// becomes 8, then 2, which picks background 2.
		int random = (int) (Math.random() * 10.0) % 6;
		switch (random) {
		case 0:
			bitmap = loadBackground(R.drawable.icon_background_0, 685, 370);
			break;
		case 1:
			bitmap = loadBackground(R.drawable.icon_background_1, 685, 370);
			break;
		case 2:
			bitmap = loadBackground(R.drawable.icon_background_2, 685, 370);
			break;
		case 3:
			bitmap = loadBackground(R.drawable.icon_background_3, 685, 370);
			break;
		case 4:
			bitmap = loadBackground(R.drawable.icon_background_4, 685, 370);
			break;
		case 5:
			bitmap = loadBackground(R.drawable.icon_background_5, 685, 370);
			break;
		case 6:
			bitmap = loadBackground(R.drawable.icon_background_6, 685, 370);
			break;

		default:
			break;
		}
		picturesList.getHeaderView().setImageBitmap(bitmap);
		picturesList.getHeaderView().setScaleType(ImageView.ScaleType.CENTER_CROP);
		picturesList.setAdapter(picturesAdapter);//设置列表
		// Tells the adapter the list carries a header row.
		picturesAdapter.setHasHeader(true);//用户列表上有header
		picturesList.enableLoadMore();//动态列表分页加载

		titleBack = (RelativeLayout) findViewById(R.id.title_back);//标题返回
		titleReport = (ImageView) findViewById(R.id.title_report);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 1122 carries the list position, the follow state and the source back
				// to the caller.
				if (acPosition >= 0) {
					Intent data = new Intent();
					data.putExtra("acposition", acPosition);
					data.putExtra("isfollow", followStatus);
					data.putExtra("from", fromSource);
					setResult(1122, data);
				}
				finish();
			}
		});
		titleReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReportMenu();
			}
		});
		
		// With neither a contact nor a uid there is nothing to show, so the screen closes.
		if (contact == null && (userId == 0)) {//没有用户信息时关闭界面
			finish();
		} else if (contact != null) {
			ContactBase user = contact;
			if (avatarView == null) {
				avatarView = (WebImageView) findViewById(R.id.avatar);
				avatarView.setImageUrl(user.avatar + "!200");
			}
			
			if (userIdText == null) {
				userIdText = (TextView) findViewById(R.id.user_id);
				userIdText.setText("ID号：" + showId);
			}

			String s = "<font color=\"#000000\">"
					+ String.valueOf(contact.fanCount)
					+ "</font>&nbsp;<font color=\"#C2C2C2\">个关注者</font>";

			if (followsCountText == null) {
				followsCountText = (TextView) findViewById(R.id.follows_count);
				followsCountText.setText(Html.fromHtml(s));
			}
			String a = "<font color=\"#000000\">"
					+ String.valueOf(contact.feedLikeCount)
					+ "</font>&nbsp;<font color=\"#C2C2C2\">个赞</font>";

			if (likeCountText == null) {
				likeCountText = (TextView) findViewById(R.id.feedLikeCount);
				likeCountText.setText(Html.fromHtml(a));
			}
			// Follow state is requested by the showId extra, which may differ from the passed
			// contact.
			loadFollowState(showId);
			if (userInfoText == null) {
				userInfoText = (TextView) findViewById(R.id.user_info);
				userNameText = (TextView) findViewById(R.id.user_name);
				userAboutText = (TextView) findViewById(R.id.user_about);
				String gender = "";
				if (user.gender == 1) {
					gender = "♂";
				} else if (user.gender == 2) {
					gender = "♀";
				}
				String about = null;
				if (user.about == null || user.about.equals("")) {
					about = "主人很懒,没有留下什么签名^_^";
				} else {
					about = user.about;
				}
				userNameText.setText(user.name);
				// school text setting
				String text = "";
				if (user.school != null && (!user.school.equals(""))) {
					text = text + user.school;
				}
				if (gender != null && (!gender.equals(""))) {
					text = text + "|" + gender;
				}
				if (user.birthday != null && (!user.birthday.equals(""))) {
					text = text + "|" + user.constellation(user.birthday,this);
				}
				if (user.age != null && (!user.age.equals(""))) {
					text = text + "|" + user.age + "岁";
				}
				userInfoText.setText(text);
				userAboutText.setText(about);
				userNameText.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				userInfoText.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				userAboutText.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
			}
			// Picks the picture and report targets. A Pair uses its id with type "pm". A Contact
			// with contactId above 0 reports the contact id and loads with contactId and type
			// "message". Any other Contact gets a null target with type "pm". loadPictures later
			// replaces the target with showId whenever showId is set.
			ContactBase c = contact;
			if (c instanceof Pair) {//判断user类型
				targetId = ((Pair) c).id;
				reportTargetId = targetId;
				targetType = "pm";
			} else if (c instanceof Contact) {
				if (contactId > 0) {
					reportTargetId = String.valueOf(((Contact) c).id);
					targetId = String.valueOf(contactId);
					targetType = "message";
				} else {
					targetId = null;
					targetType = "pm";
				}
			}
			// Shows the passed pictures at once; the first page from loadPictures then clears them
			// and adds the server's list.
			if (contact.pictures != null && contact.pictures.size() > 0) {//刷新照片列表
				refreshPictures();
			}
			loadPictures();
		} else if (userId != 0) {
			// With only a uid, the loading view stays up until loadUserProfile gets a user.
			loadingView.setVisibility(View.VISIBLE);
			loadUserProfile();
		}

	}

	/**
	 * By the time this runs, the click handler has already set followStatus to 1 and raised the
	 * follow count. On success the button, toast and RESULT_OK with "like" confirm it; on any
	 * failure restoreFollow(0) undoes it. onFinish only logs, so the dialog is closed by onSuccess
	 * or restoreFollow.
	 */
	public void followUser(String uid) {
		followRequest = ApiClient.getInstance().addFollowUser(uid,
				new ApiCallback() {

					@Override
					public void onSuccess(ApiResponse result) {
						progressDialog.dismiss();
						followButton.setText("已关注");
						followButton.setTextColor(Color.parseColor("#FFFFFF"));
						Toast.makeText(ProfileUI.this, pendingToast, Toast.LENGTH_SHORT).show();
						// Sets the shared ContactListUI.contactsDirty flag so the contact list
						// screen can tell the following set changed.
						ContactListUI.contactsDirty = true;
						Intent data = new Intent();
						data.putExtra("like", true);
						setResult(RESULT_OK, data);
					}

					@Override
					public void onError2(ApiResponse result) {
						Log.d("User", "onError");
						restoreFollow(0);
						
					}

					@Override
					public void onNetworkError() {
						Log.d("User", "onNetworkFailre");
						restoreFollow(0);
					}

					@Override
					public void onFinish() {
						Log.d("User", "onComplete");
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d("User", "onFailure");
						restoreFollow(0);
					}
				});
	}

	/**
	 * A non-null showId replaces the target with showId and type "showId" before each request, so
	 * showId always wins over the targets chosen in initViews.
	 */
	public void loadPictures() {
		ApiClient apiClient = ApiClient.getInstance();
		if (showId != null) {
			targetId = showId;
			picturesAdapter.setShowId(showId);
			targetType = "showId";
		}

		apiClient.listPictures(targetId, targetType, picturesPage,
				new ApiCallback() {

					@Override
					public void onSuccess(ApiResponse result) {
						String picturesJson = result.getString("pictures");
						ContactBase.Picture[] pictures = BaseModel
								.gson().fromJson(picturesJson,
										ContactBase.Picture[].class);
						if (pictures != null && pictures.length > 0) {

							// On page 1 the contact's own pictures are also replaced, so
							// refreshPictures shows the same list afterwards.
							if (picturesPage == 1) {
								picturesAdapter.clear();
								if (contact != null) {
									contact.updatePictures(pictures);
								}
							}
							picturesAdapter.addPictures(pictures);
							int pageCount = result.getInt("pageCount");

							// With pageCount 2, loading page 2 makes this 3, which exceeds 2, so
							// load-more is turned off. An empty result skips all of this and
							// leaves load-more as it was.
							++picturesPage;

							if (pageCount >= picturesPage) {
								picturesList.enableLoadMore();
							} else {
								picturesList.finishLoadMore();
								picturesList.disableLoadMore();
							}

							if (pictures == null || pictures.length == 0) {
								picturesList.finishLoadMore();

								picturesList.disableLoadMore();
							}
						}
					}

					@Override
					public void onNetworkError() {
						Toast.makeText(ProfileUI.this, R.string.network_error,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						picturesList.finishLoadMore();
					}
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] responseBody,
							Throwable error) {
						Log.e("ProfileUI", new String(responseBody));
						showServerError();
					}
					@Override
					public void onError2(ApiResponse result) {
						Toast.makeText(ProfileUI.this, result.getErrorDescription(), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Mirrors followUser: success sets the button to "关注" and returns RESULT_OK with "delete"
	 * true, and any failure calls restoreFollow(1).
	 */
	public void unfollowUser(String uid) {
		unfollowRequest = ApiClient.getInstance().removeFollowUser(uid,
				new ApiCallback() {

					@Override
					public void onSuccess(ApiResponse result) {
						progressDialog.dismiss();
						followButton.setText("关注");
						followButton.setTextColor(Color.parseColor("#FFFFFF"));
						Toast.makeText(ProfileUI.this, pendingToast, Toast.LENGTH_SHORT).show();
						ContactListUI.contactsDirty = true;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("delete", true);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
					}

					@Override
					public void onError2(ApiResponse result) {
						Log.d("User", "onError");
						restoreFollow(1);
						
					}

					@Override
					public void onNetworkError() {
						Log.d("User", "onNetworkFailre");
						restoreFollow(1);
					}

					@Override
					public void onFinish() {
						Log.d("User", "onComplete");
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						Log.d("User", "onFailure");
						restoreFollow(1);
					}
				});
	}

	/**
	 * Puts back the follow state (1 before an unfollow, 0 before a follow) and the own follow
	 * count that a tap changed at once, when the server did not take the change.
	 */
	private void restoreFollow(int status) {
		progressDialog.dismiss();
		followStatus = status;
		User user = User.current();
		if (user != null) {
			// Status 1 undoes an unfollow tap by adding one back, and 0 undoes a follow tap by
			// taking one away. A count that went from 10 to 9 on unfollow returns to 10.
			user.followCount += status == 1 ? 1 : -1;
		}
	}

	protected void showServerError() {
		Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Finds the button on first use and hides it on the user's own profile. Otherwise it sets the
	 * label from followStatus and installs a click handler. Both branches install the same handler
	 * logic, so a tap acts on whatever the label reads at that moment.
	 */
	public void updateFollowButton() {
		if (followButton == null) {
			followButton = (Button) findViewById(R.id.title_follow);
		}
		User user = User.current();
		if (user != null) {
			if (userId == user.id) {
				if (followButton != null) {
					followButton.setVisibility(View.GONE);
				}
			} else {
				if (followButton != null) {
					// 您的关注状态，1关注，0不关注
					if (followStatus == 1) {

						followButton.setText("已关注");
						followButton.setTextColor(Color.parseColor("#FFFFFF"));
						followButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										User user = User.current();
										if (user != null) {
											// An "已关注" label means the tap unfollows. It removes
											// the chat conversation and local contact record,
											// sends the request, and lowers the count before the
											// server answers.
											if (followButton.getText() == "已关注") {
												progressDialog.show();
												pendingToast = "已取消关注";
												if(contact.emName != null){
													// Deletes and clears the chat conversation for this
													// contact's chat name, then reloads all
													// conversations so the list no longer shows it.
													EMChatManager.getInstance().deleteConversation(contact.emName, false, true);
													EMChatManager.getInstance().clearConversation(contact.emName);	
													EMChatManager.getInstance().loadAllConversations();
												}
												
												User.storage();
												ContactDao.delete(userId);
												unfollowUser(showId);
												// State is changed right after the request starts.
												// If the request fails, restoreFollow puts it back.
												followStatus = 0;
												user.followCount -= 1;
											} else {
												progressDialog.show();
												pendingToast = "已关注";
												followUser(showId);
												followStatus = 1;
												// Following someone who already follows you makes
												// the pair friends locally.
												if (fanStatus == 1) {
													friendStatus = 1;
												}
												user.followCount += 1;
											}

										}
									}
								});
					} else {
						followButton.setText("关注");
						followButton.setTextColor(Color.parseColor("#FFFFFF"));
						followButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										User user = User.current();
										if (user != null) {
											if (followButton.getText() == "已关注") {
												progressDialog.show();
												pendingToast = "已取消关注";
												User.storage();
												ContactDao.delete(userId);
												if(contact.emName != null){
													EMChatManager.getInstance().deleteConversation(contact.emName, false, true);
													EMChatManager.getInstance().clearConversation(contact.emName);	
													EMChatManager.getInstance().loadAllConversations();
												}
												unfollowUser(showId);
												followStatus = 0;
												user.followCount -= 1;
											} else {
												progressDialog.show();
												pendingToast = "已关注";
												followUser(showId);
												followStatus = 1;
												if (fanStatus == 1) {
													friendStatus = 1;
												}
												user.followCount += 1;
											}

										}
									}
								});
					}
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// 获取传入的参数
		Intent args = getIntent();
		contact = args.getParcelableExtra("contact");//获得传递的contanct
		contactId = args.getIntExtra("contactId", 0);
		type = args.getStringExtra("type");
		userId = args.getIntExtra("uid", 0);
		showId = args.getStringExtra("showId");
		String acpos = args.getStringExtra("acposition");
		if (acpos != null) {
			// The position arrives as a String and is parsed here, so a non-numeric value throws.
			acPosition = Integer.valueOf(acpos);
		}
		showAction = args.getBooleanExtra("showAction", false);
		fromSource = args.getStringExtra("from");
		initViews();
	}

	@Override
	public void onDestroy() {
		cancelRequest(userRequest);
		cancelRequest(friendRequest);
		cancelRequest(extraRequest);
		cancelRequest(followStateRequest);
		cancelRequest(profileRequest);
		reportRequest = null;
		userRequest = null;
		friendRequest = null;
		extraRequest = null;
		followStateRequest = null;
		unfollowRequest = null;
		followRequest = null;
		profileRequest = null;
		if (heartLayout != null && heartLayout.getContext() == this) {
			heartLayout = null;
		}
		setContentView(R.layout.null_contant);
		super.onDestroy();
	}

	private void cancelRequest(RequestHandle request) {
		// A null handle is skipped. Passing true lets the cancel interrupt a request that is
		// already running.
		if (request != null) {
			request.cancel(true);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Ends the analytics session for this screen, paired with onResume below.
		com.umeng.analytics.MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		com.umeng.analytics.MobclickAgent.onResume(this);
	}
	
	
}
