/*
 * Builds the profile screen: a cached root view holding a ViewPager of three child fragments
 * (pictures, follows, fans) kept in step with three radio buttons, plus avatar, name, ID and count
 * labels. Counts are first written from User.current() in onCreateView, then refreshed in onResume
 * through bindUserInfo and two ApiClient requests whose callbacks rewrite the button texts. Share
 * data is fetched once and cached in shareInfo and shareThumb, and shareProfile uses them when the
 * share button is clicked. EventBus registration is paired with onResume and onPause, so fan-count
 * events are only handled while the fragment is resumed.
 */
package com.cybevik.ui.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.event.FanCountEvent;
import com.cybevik.model.BaseModel;
import com.cybevik.model.ShareInfo;
import com.cybevik.model.User;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.CommonFragment;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.base.image.CircularImage;
import com.cybevik.util.ImageUtils2;
import com.google.gson.JsonParser;
import com.loopj.android.http.RequestHandle;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.k;
import com.umeng.socialize.controller.l;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;

import org.apache.http.Header;

public class SettingFragmentUI extends CommonFragment implements
		View.OnClickListener {
	/**
	 * Static reference set in onCreate and cleared in onDestroy.
	 */
	private static SettingFragmentUI instance;
	private CircularImage avatarView;
	private TextView nameView;
	private FragmentTabAdapter pagerAdapter;
	private TextView showIdView;
	public RadioButton picturesButton;
	public RadioButton followsButton;
	public RadioButton fansButton;
	private ViewPager viewPager;
	private TextView fansCountAddView;
	private l shareController;
	private com.umeng.socialize.weixin.a.a weixinSessionApi;
	private com.umeng.socialize.weixin.a.a weixinTimelineApi;
	private com.umeng.socialize.c.a qqApi;
	private com.umeng.socialize.c.b qzoneApi;
	private ShareInfo shareInfo;
	/**
	 * Filled asynchronously by loadShareImage; shareProfile falls back to the launcher icon while
	 * it is still null.
	 */
	private Bitmap shareThumb;
	/**
	 * A non-null handle marks a request already issued; both handles are cleared in onPause so the
	 * next resume can ask again.
	 */
	private RequestHandle shareInfoRequest;
	private RequestHandle followStatsRequest;
	private TextView clickToSetView;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private View rootView;
	private SegmentedRadioGroup segmentGroup;
	/**
	 * List order fixes the pager positions: 0 pictures, 1 follows, 2 fans, matching the page
	 * listener and the button click cases.
	 */
	ArrayList<Fragment> fragments = null;

	/**
	 * A count of 3 shows "+3"; zero or a negative count hides the label.
	 */
	private void showFansAddCount(int addCount) {
		if (addCount > 0) {
			fansCountAddView.setVisibility(View.VISIBLE);
			fansCountAddView.setText("+" + String.valueOf(addCount));
		} else {
			fansCountAddView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the image asynchronously and stores it only on success; failure or cancellation leaves
	 * shareThumb as it was.
	 */
	private void loadShareImage(ShareInfo shareInfo) {
		imageLoader.getInstance().loadImage(shareInfo.image,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						shareThumb = loadedImage;
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
								  FailReason failReason) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

				});
	}

	/**
	 * Three cases: with cached share info only the image is reloaded; with no info and no pending
	 * request a new request starts; otherwise nothing happens. The failure callbacks are empty, so
	 * a failed request keeps shareInfoRequest set and blocks retries until onPause clears it.
	 */
	private void loadShareInfo() {
		if (shareInfo != null) {
			loadShareImage(shareInfo);
		} else if (shareInfoRequest == null) {
			shareController = k.a("com.umeng.share");
			shareInfoRequest = ApiClient.getInstance().getCommonShareInfo(
					"18life", new ApiCallback() {
						@Override
						public void onNetworkError() {

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

						}

						@Override
						public void onSuccess(ApiResponse result) {
							// The "shareInfo" field arrives as a JSON string and is parsed with
							// the shared Gson into ShareInfo before the image is requested.
							final String raw = result.getString("shareInfo");
							shareInfo = BaseModel.gson().fromJson(raw,
									ShareInfo.class);
							loadShareImage(shareInfo);
						}

						@Override
						public void onError2(ApiResponse result) {

						}

						@Override
						public void onFinish() {

						}
					});
		}
	}

	/**
	 * Does nothing until share info has been loaded. Each call creates the platform handlers again
	 * and fills four share contents with the same description, title, URL and image before handing
	 * them to the controller.
	 */
	private void shareProfile() {
		if (shareInfo != null) {
			if (shareController == null) {
				shareController = k.a("com.umeng.share");
			}
			if (shareController != null) {
				shareController.a().a(SHARE_MEDIA.TENCENT,
						SHARE_MEDIA.RENREN, SHARE_MEDIA.SINA);
				weixinSessionApi = new com.umeng.socialize.weixin.a.a(getActivity(),
						"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
				weixinSessionApi.h();
				weixinTimelineApi = new com.umeng.socialize.weixin.a.a(
						getActivity(), "YOUR_WEIXIN_APP_ID",
						"YOUR_WEIXIN_APP_SECRET");
				weixinTimelineApi.b(true);
				weixinTimelineApi.h();
				qqApi = new com.umeng.socialize.c.a(
						getActivity(), "YOUR_QQ_APP_ID",
						"YOUR_QQ_APP_KEY");
				qqApi.h();
				qzoneApi = new com.umeng.socialize.c.b(
						getActivity(), "YOUR_QQ_APP_ID",
						"YOUR_QQ_APP_KEY");
				qzoneApi.h();

				// Covers a thumbnail that has not finished loading or failed to load.
				if (shareThumb == null) {
					shareThumb = BitmapFactory.decodeResource(getActivity()
							.getResources(), R.drawable.ic_launcher);
				}

				UMImage image = new UMImage(getActivity(), shareThumb);

				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.c(shareInfo.description);
				weixinContent.a(shareInfo.title);
				weixinContent.b(shareInfo.url);
				weixinContent.a(image);
				shareController.a(weixinContent);

				CircleShareContent circleContent = new CircleShareContent();
				circleContent.c(shareInfo.description);
				circleContent.a(shareInfo.title);
				circleContent.a(image);
				circleContent.b(shareInfo.url);
				shareController.a(circleContent);

				QZoneShareContent qzone = new QZoneShareContent();
				qzone.c(shareInfo.description);
				qzone.b(shareInfo.url);
				qzone.a(shareInfo.title);
				qzone.a(image);
				shareController.a(qzone);

				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.c(shareInfo.description);
				qqShareContent.a(shareInfo.title);
				qqShareContent.a(image);
				qqShareContent.b(shareInfo.url);
				shareController.a(qqShareContent);

				shareController.a(getActivity(), false);
			}
		}
	}

	/**
	 * Handles swipes so the checked button follows the page; onClick covers the opposite
	 * direction, from button to page.
	 */
	private void initPageListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int statue) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int selectedPage) {
				switch (selectedPage) {
				case 0:
					picturesButton.setChecked(true);
					break;
				case 1:
					followsButton.setChecked(true);
					break;
				case 2:
					fansButton.setChecked(true);
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Starts the picture count request, then writes fan and follow counts only when they are
	 * nonzero. A zero leaves the text set earlier, for example by onCreateView, which writes zeros
	 * too.
	 */
	private void bindUserInfo() {
		loadPictureCount();
		User currUser = User.current();
		if (currUser != null) {
			if (currUser.fanCount != 0) {
				String s1 = "<font color=\"#484848\">"
						+ String.valueOf(currUser.fanCount)
						+ "<br></font>&nbsp;<font color=\"#C5C5C5\">"
						+ "粉丝</font>";
				fansButton.setText(Html.fromHtml(s1));
			}

			if (currUser.followCount != 0) {
				String s = "<font color=\"#484848\">"
						+ String.valueOf(currUser.followCount)
						+ "<br></font>&nbsp;<font color=\"#C5C5C5\">" + "关注</font>";
				followsButton.setText(Html.fromHtml(s));
			}



			// Refreshes both counts from the server; its callback repeats the nonzero rule below.
			loadFollowStats();

			String avatar = currUser.getAvatar();
			 if (currUser.getAvatar() != null) {
			 avatarView.setImageUrl(
					ImageUtils2.getSizedImageUrl(avatar, avatarView.getWidth()),
					Integer.valueOf(R.drawable.default_avatar));
			 // The "click to set" hint is shown only when the user has no avatar.
			 clickToSetView.setVisibility(View.GONE);
			 } else {
			 clickToSetView.setVisibility(View.VISIBLE);
			 }

			nameView.setText(currUser.name);
			// Without a showId the ID label keeps its previous text.
			if (currUser.showId != null) {
				showIdView.setText("ID："
						+ currUser.showId);
			}
		}
	}

	/**
	 * Reads the "attributes" string, parses it as a JSON object and uses the pictureCount
	 * element's toString: a JSON number 12 yields "12", while a JSON string would keep its quotes.
	 * A missing key makes get return null, and the resulting exception takes the early return.
	 */
	public void loadPictureCount() {
		ApiClient.getInstance().getAttributes("pictureCount",
				new ApiCallback() {
					@Override
					public void onNetworkError() {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {

					}

					@Override
					public void onSuccess(ApiResponse result) {
						final String raw = result.getString("attributes");
						String pictureCount = null;
						JsonParser parser = new JsonParser();
						try {
							// The count comes from the JSON element's toString; if parsing throws,
							// the button text is left as it was.
							pictureCount = parser.parse(raw).getAsJsonObject().get("pictureCount").toString();
						} catch (Exception ex) {
							return;
						}

						String s = "<font color=\"#484848\">"
								+ pictureCount
								+ "<br></font>&nbsp;<font color=\"#C5C5C5\">"
								+ "照片</font>";
						picturesButton.setText(Html.fromHtml(s));

					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onError2(ApiResponse result) {

					}
				});
	}

	public void loadFollowStats() {
		followStatsRequest = ApiClient.getInstance().getFanAndFollowCounts(
				new ApiCallback() {
					@Override
					public void onNetworkError() {
						Log.d("ffcont", "onNetworkFailre");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						Log.d("ffcont", "onFailure");
					}

					@Override
					public void onSuccess(ApiResponse result) {
						// Only followCount and fanCount are copied from the parsed user, so the
						// rest of the current user is kept.
						final String raw = result.getString("attributes");
						User user = BaseModel.gson().fromJson(raw, User.class);

						User currUser = User.current();

						if (currUser != null) {
							// Writing into the current user lets the next bindUserInfo start from
							// these server values.
							currUser.followCount = user.followCount;
							currUser.fanCount = user.fanCount;

							if (currUser.fanCount != 0) {
								String s1 = "<font color=\"#484848\">"
										+ String.valueOf(currUser.fanCount)
										+ "<br></font>&nbsp;<font color=\"#C5C5C5\">"
										+ "粉丝</font>";
								fansButton.setText(Html.fromHtml(s1));
							}

							if (currUser.followCount != 0) {
								String s = "<font color=\"#484848\">"
										+ String.valueOf(currUser.followCount)
										+ "<br></font>&nbsp;<font color=\"#C5C5C5\">"
										+ "关注</font>";
								followsButton.setText(Html.fromHtml(s));
							}
						}
					}

					@Override
					public void onError2(ApiResponse result) {
						Log.d("ffcont", "onError");

					}

					@Override
					public void onFinish() {

					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 2014 is the request code used when the set button opens EditProfileUI; the avatar is
		// reloaded from the current user rather than from the returned intent.
		case 2014: {
			if (data != null) {
				User user = User.current();
				if (user != null && user.avatar != null) {
					avatarView.setImageUrl(user.avatar);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The three segment buttons move the pager to pages 0, 1 and 2; share and set are wired up
		// at the end of onCreateView.
		switch (v.getId()) {
		case R.id.button_one:
			viewPager.setCurrentItem(0);
			break;
		case R.id.button_two:
			viewPager.setCurrentItem(1);
			break;
		case R.id.button_three:
			viewPager.setCurrentItem(2);
			break;
		case R.id.share: {
			shareProfile();
			break;
		}
		case R.id.set: {
			Intent intent = new Intent(getActivity(),
					EditSettingUI.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		instance = this;
	}

	@Override
	@SuppressLint("WrongViewCast")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {

		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		// When a view already exists it is detached from its old parent so it can be returned and
		// attached again without inflating or rebinding.
		if (rootView != null) {
			// Reuse the cached view after detaching it from its old parent
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(
					R.layout.activity_setting_ui, null);
			
			fragments = new ArrayList<Fragment>();
			fragments.add(PicturesUI.newInstance(this.getActivity()));
			fragments.add(FollowsUI.newInstance(this
					.getActivity()));
			fragments.add(FansUI.newInstance(this
					.getActivity()));
			
			segmentGroup = (SegmentedRadioGroup)rootView.findViewById(R.id.segment_group);
			Button setButton = (Button)rootView.findViewById(R.id.set_btn);
			setButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					Intent mIntent = new Intent(getActivity(), EditProfileUI.class);
					// The result comes back through onActivityResult under this same request code.
					startActivityForResult(mIntent, 2014);
				}
				
			});

			picturesButton = (RadioButton) rootView.findViewById(R.id.button_one);
			followsButton = (RadioButton) rootView
					.findViewById(R.id.button_two);
			fansButton = (RadioButton) rootView
					.findViewById(R.id.button_three);
			fansCountAddView = (TextView) rootView
					.findViewById(R.id.fans_count_add);
			picturesButton.setOnClickListener(this);
			followsButton.setOnClickListener(this);
			fansButton.setOnClickListener(this);

			// The adapter survives onDestroyView, which does not clear it, while viewPager is
			// cleared there, so a rebuilt view looks up a new pager and reuses the old adapter.
			if (pagerAdapter == null) {
				pagerAdapter = new FragmentTabAdapter(getActivity(), getChildFragmentManager(), fragments);
			}
			if (viewPager == null) {
				viewPager = (ViewPager) rootView
						.findViewById(R.id.viewpager);
				// Keeps one page on each side alive; with three pages, selecting the middle page
				// keeps all of them.
				viewPager.setOffscreenPageLimit(1);
				viewPager.setAdapter(pagerAdapter);
				initPageListener();
			}



			avatarView = (CircularImage) rootView.findViewById(R.id.avatar);
			nameView = (TextView) rootView.findViewById(R.id.name);
			clickToSetView = (TextView) rootView.findViewById(R.id.click_to_set);
			showIdView = (TextView) rootView.findViewById(R.id.show_id);
			TextView likeCountTextView = (TextView) rootView
					.findViewById(R.id.like);

			User currUser = User.current();
			if (currUser != null) {
				// Unlike bindUserInfo, counts here are written even when zero, so the buttons
				// start with a number.
				String s1 = "<font color=\"#484848\">"
						+ String.valueOf(currUser.fanCount)
						+ "<br></font>&nbsp;<font color=\"#C5C5C5\">"
						+ "粉丝</font>";
				fansButton.setText(Html.fromHtml(s1));

				String s = "<font color=\"#484848\">"
						+ String.valueOf(currUser.followCount)
						+ "<br></font>&nbsp;<font color=\"#C5C5C5\">"
						+ "关注</font>";
				followsButton.setText(Html.fromHtml(s));
				
				// Only a local list with fewer than 11 pictures is shown: 10 pictures displays 10,
				// while 11 or more leaves the layout text until loadPictureCount replies.
				if (currUser.pictures.size() < 11) {
					String s2 = "<font color=\"#484848\">"
							+ String.valueOf(currUser.pictures.size())
							+ "<br></font>&nbsp;<font color=\"#C5C5C5\">"
							+ "照片</font>";
					picturesButton.setText(Html.fromHtml(s2));
				}
				likeCountTextView.setText("收获了" + currUser.feedLikeCount
						+ "个赞");
			}
			rootView.findViewById(R.id.share).setOnClickListener(this);
			rootView.findViewById(R.id.set).setOnClickListener(this);
		}
		// loadShareInfo runs on the main thread; a request already in flight is not repeated by
		// the call from onResume.
		loadShareInfo();

				// Runs on every view creation, and again through bindUserInfo when the fragment
				// resumes.
				loadPictureCount();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		shareController = null;
		weixinSessionApi = null;
		weixinTimelineApi = null;
		qqApi = null;
		qzoneApi = null;
		shareThumb = null;
		rootView = null;
		viewPager = null;
	}

	/**
	 * The view update is posted to the main looper so labels are touched on the UI thread, and the
	 * count is read from PrefsStore rather than from the event.
	 */
	public void onEvent(final FanCountEvent event) {
		new Handler(getActivity().getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				showFansAddCount(PrefsStore.getUnreadFanCount());
			}

		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears only the handles, without cancelling the requests, so a late reply still runs its
		// callback.
		shareInfoRequest = null;
		followStatsRequest = null;
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		com.umeng.analytics.MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Matches the unregister in onPause; events arrive only between these two calls.
		de.greenrobot.event.EventBus.getDefault().register(this);
		int unreadCount = PrefsStore.getUnreadFanCount();
		showFansAddCount(unreadCount);
		// The same unread count drives both the local label and the tab badge.
		MainTabUI.setSettingBadge(unreadCount);
		bindUserInfo();
		loadShareInfo();
		com.umeng.analytics.MobclickAgent.onPageStart("Setting");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Assumes the host activity is MainTabUI; a shown conflict takes precedence, so at most
		// one of the two flags is saved.
		if (((MainTabUI) getActivity()).conflictShown) {
			outState.putBoolean("isConflict", true);
		} else if (((MainTabUI) getActivity()).isRemovedHandled()) {
			outState.putBoolean("account_removed", true);
		}
	}
}
