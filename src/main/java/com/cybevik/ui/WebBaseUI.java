/*
 * Base for screens that show a web page in a pull-to-refresh WebView. loadPage copies the API
 * client's cookies into the WebView cookie manager for the page URL and configures the view with
 * JavaScript on and zoom off. It then loads the URL while a chrome client drives the given
 * progress bar and shows the page title. Links clicked in the page keep loading in the same
 * WebView.
 */
package com.cybevik.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cybevik.R;
import com.cybevik.api.ApiClient;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Web页面父类
 * 
 */
public abstract class WebBaseUI extends CommonUI {
	protected WebView webView;//网页加载视图
	protected ProgressDialog progressDialog;//进度对话框
	protected String url;//需要访问的网址
	/**
	 * Found in loadPage under R.id.webview; webView is its inner refreshable view.
	 */
	protected PullToRefreshWebView pullToRefreshWebView;

	/**
	 * 加载页面
	 * @param url 页面地址
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void loadPage(String url, final ProgressBar progressBar) {
		// CookieSyncManager needs an instance before the getInstance().sync() calls below can run.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		List<Cookie> cookies = ApiClient.getCookieStore(this).getCookies();
		
		// With no stored cookies, the page loads without any cookie being set here.
		if (cookies != null && cookies.size() > 0) {
			String clientCookie = "";
			for (Cookie cookie: cookies) {
				// Each setCookie call sends one pair plus the domain attribute; with cookies a and b
				// the second call sends "b=2;domain=webapp.example;".
				clientCookie = cookie.getName() + "=" + cookie.getValue() + ";";
	            cookieManager.setCookie(url, clientCookie + "domain=webapp.example;");
	            CookieSyncManager.getInstance().sync();
	        }
		}
		
		// The subclass's layout must already be set and contain a PullToRefreshWebView with id
		// webview, or the next line fails.
		pullToRefreshWebView = (PullToRefreshWebView)findViewById(R.id.webview);
		webView = (WebView) pullToRefreshWebView.getRefreshableView();
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		// 禁用网页的缩放
		webView.getSettings().setBuiltInZoomControls(false);

		// 启用webview对JavaScript的支持，默认不启用
		webView.getSettings().setJavaScriptEnabled(true);
		// 不支持缩放
		webView.getSettings().setSupportZoom(false);

		//添加监听
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.d("WebBaseUI", "onProgressChanged begin - " + newProgress);
				// A new load reports values below 100, so a bar hidden by an earlier finished load
				// is shown again.
				if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				
				progressBar.setProgress(newProgress);
				// At 100 the bar is hidden and any running pull-to-refresh indicator is stopped.
				if (newProgress == 100) {	
					//URL被滚动到顶部
					progressBar.setVisibility(View.GONE);
					pullToRefreshWebView.onRefreshComplete();
					webView.scrollTo(0, 1);
				}
				
				Log.d("WebBaseUI", "onProgressChanged finish - " + newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.d("WebBaseUI", "onReceivedTitle begin");
				WebBaseUI.this.showTitle(title);
				Log.d("WebBaseUI", "onReceivedTitle finish");
			}
		});

		webView.loadUrl(url);
		// Starts the bar at 0; onProgressChanged moves it from there.
		progressBar.setProgress(0);
	}

	/**
	 * 页面监听器
	 * 
	 */
	private class PageClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Sets the title again when loading ends, from the view's final title.
			WebBaseUI.this.showTitle(view.getTitle());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//在当前WebView中打开链接
			view.loadUrl(url);
			// Returning true marks the URL as handled by this view, so the system does not pass it
			// to another app.
			return true;
		}
	}
}
