/*
 * Activity that loads a page from the intent's "url" extra into the inherited web view and titles
 * it from an optional "forum" extra. It registers JsShareBridge as AppInterface so page script can
 * open the share panel. toggleReplyBar sets the thread id and position that the reply button
 * sends, and it sets up the button's handler on the first show. A reply goes through
 * ApiClient.replyThread with a ReplyCallback; on success that callback passes the returned html to
 * the page's onReplySuccess and clears the input. Back presses pop a page section while
 * sectionDepth exceeds 1 and otherwise use the base behaviour.
 */
package com.cybevik.ui.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.Forum;
import com.cybevik.model.ShareInfo;
import com.cybevik.model.User;
import com.cybevik.ui.WebBaseUI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.k;
import com.umeng.socialize.controller.l;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;

public class WebUI extends WebBaseUI {

	private RelativeLayout replyBar;
	private EditText replyInput;
	private Button replyButton;
	private ProgressBar progressBar;
	private int replyThreadId;
	private int replyPosition;
	private Bundle extras;
	protected int pageState = 0;
	/**
	 * Count of sections the page has open; onCreate creates it at 0, so goBack uses the base
	 * behaviour until it exceeds 1.
	 */
	private AtomicInteger sectionDepth;
	
	/**
	 * Passed as the first argument of every replyThread call.
	 */
	private String nicknameKey = "nickname";

	/**
	 * Builds a javascript: URL that calls the page's onReplySuccess; thread 12, position 3 and
	 * json {"a":1} load javascript:onReplySuccess(12,3,{"a":1}). The json goes in unquoted, so it
	 * must be a valid script expression.
	 */
	private void notifyReplySuccess(int threadId, int position, String json) {
		StringBuilder sb = new StringBuilder();
		sb.append("javascript:onReplySuccess(");
		sb.append(threadId);
		sb.append(",");
		sb.append(position);
		sb.append(",");
		sb.append(json);
		sb.append(")");
		webView.loadUrl(sb.toString());
	}

	private void hideReplyBar() {
		// Slides from its place to 15 of its own heights down over 300 ms, starting 200 ms late.
		TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 15);
		translate.setDuration(300);
		translate.setStartOffset(200);
		replyBar.startAnimation(translate);
	}

	private void showReplyBar() {
		AnimationSet animation = new AnimationSet(true);
		// Slides in from 5 of its own heights below to its place in 100 ms.
		TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 5,
				Animation.RELATIVE_TO_SELF, 0);
		translate.setDuration(100);
		animation.addAnimation(translate);
		replyBar.startAnimation(animation);
	}

	private void focusReplyInputWithKeyboard() {
		// The Handler binds to the calling thread's looper, so a call from the click handler
		// focuses the input and forces the keyboard on the UI thread 100 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) WebUI.this
						.getSystemService(INPUT_METHOD_SERVICE);
				replyInput.requestFocus();
				inputManager.showSoftInput(replyInput, InputMethodManager.SHOW_FORCED);
			}
		}, 100);
	}

	public void resetReplyInput(ApiResponse response) {
		// Posted to the input view so the work runs on the UI thread, whichever thread delivers
		// the callback.
		replyInput.post(new Runnable() {
			@Override
			public void run() {
				replyInput.setText("");
				replyInput.setHint("");
				InputMethodManager inputManager = (InputMethodManager) WebUI.this
						.getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
				replyInput.clearFocus();
			}
		});
	}

	/**
	 * hid and num are stored even when hiding; goBack passes 0, 0 to reset the reply target.
	 */
	public void toggleReplyBar(boolean hide, int hid, int num) {
		// The bar and the reply button's handler are set up only on the first show.
		if (replyBar == null && !hide) {
			initReplyBar();
		}
		replyThreadId = hid;
		replyPosition = num;

		if (hide) {
			if (replyBar != null) {
				replyBar.setVisibility(View.GONE);
			}
			replyInput.setText("");
			if (replyBar != null) {
				hideReplyBar();
			}
		} else {
			if (replyBar != null) {
				replyBar.setVisibility(View.VISIBLE);
			}
			replyInput.setHint("");
			showReplyBar();
		}
	}

	@Override
	protected void goBack() {
		if (sectionDepth.get() > 1) {
			toggleReplyBar(true, 0, 0);
			// Calls popSection only if the page defines it, so nothing happens on pages without
			// one.
			webView.loadUrl("javascript:window.popSection && popSection()");
		} else {
			super.goBack();
		}
	}

	/**
	 * Network errors, HTTP failures and API errors each show a different toast; onFinish drops the
	 * progress dialog shown by the reply button.
	 */
	public class ReplyCallback extends ApiCallback {

		@Override
		public void onNetworkError() {
			Toast.makeText(WebUI.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] rawJsonData, Throwable e) {
			Toast.makeText(WebUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(ApiResponse response) {
			Toast.makeText(WebUI.this, getString(R.string.reply_success), Toast.LENGTH_SHORT)
					.show();
			notifyReplySuccess(replyThreadId, replyPosition, response.getString("html"));
			resetReplyInput(response);
		}

		@Override
		public void onFinish() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		public void onError2(ApiResponse response) {
			Toast.makeText(WebUI.this, response.getErrorDescription(), Toast.LENGTH_SHORT).show();
		}
	}

	/** 初始化回复栏 */
	public void initReplyBar() {
		replyBar = (RelativeLayout) findViewById(R.id.reply_bar);
		
		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only text counts as empty: it shows a hint toast and refocuses the
				// input instead of sending.
				String reply = replyInput.getEditableText().toString().trim();
				if (reply.length() == 0 || replyInput == null) {
					Toast.makeText(WebUI.this, R.string.publish_content_length_hint, Toast.LENGTH_SHORT)
							.show();
					focusReplyInputWithKeyboard();
					return;
				}

				// Indeterminate dialog kept in the inherited field so ReplyCallback.onFinish can
				// dismiss it.
				progressDialog = ProgressDialog.show(WebUI.this, "", getString(R.string.replying),
						true);
				ApiClient.getInstance().replyThread(nicknameKey, replyThreadId, replyPosition, reply,
						new ReplyCallback());
			}
		});
	}

	/**
	 * Called by the page's script (AppInterface.share) with the share content as JSON; opens the
	 * share panel with it.
	 */
	public void loadShareData(String data) {
		// Parsing runs on the calling thread; only the share panel work moves to the UI thread,
		// since bridge calls from page script do not arrive on it.
		final ShareInfo shareInfo = BaseModel.gson().fromJson(data, ShareInfo.class);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				l shareController = k.a("com.umeng.share");
				WeiXinShareContent content = new WeiXinShareContent();
				content.c(shareInfo.description);
				content.a(shareInfo.title);
				content.b(shareInfo.url);
				shareController.a(content);
				shareController.a(WebUI.this, false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		replyButton = (Button) findViewById(R.id.btn_reply);
		replyInput = (EditText) findViewById(R.id.edit);
		progressBar = (ProgressBar) findViewById(R.id.load_progress);

		// Without mounted external storage the activity closes before reading extras or loading
		// anything.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.web_external_storage_unavailable, Toast.LENGTH_SHORT)
					.show();
			this.finish();
			return;
		}

		extras = getIntent().getExtras();
		// Extras are required; if "url" is absent from them, getString returns null and that null
		// goes to loadPage.
		if (extras == null) {
			this.finish();
			return;
		}
		url = extras.getString("url");
		loadPage(url, progressBar);
		webView.addJavascriptInterface(new JsShareBridge(this), "AppInterface");
		Forum forum = (Forum) extras.getParcelable("forum");
		User user = User.current();
		if (forum != null) {
			showTitle(forum.name);
		} else {
			setTitle(R.string.app_name);
		}
		sectionDepth = new AtomicInteger();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// false clears only the in-memory cache and keeps the disk files.
			webView.clearCache(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// These Umeng analytics calls pair with the ones in onResume so the screen's session time
		// is recorded.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
