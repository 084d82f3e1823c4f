/*
 * Sends the app's API requests through the loopj AsyncHttpClient and turns each reply into calls
 * on the request's ApiCallback. Every execute overload ends in the four-argument one. It builds a
 * fresh client around the static cookie store and user agent, sends GET or POST, and wraps the
 * callback in a response handler. A JSON envelope with code 1 is success and stamps the last sync
 * time, while other codes, unreadable bodies and HTTP failures reach separate callback methods.
 */
package com.cybevik.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cybevik.api.model.ApiResponse;
import com.cybevik.stats.PrefsStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BaseApiClient {
	public static final String TAG = BaseApiClient.class.getSimpleName();
	private Context context;
	private static String baseUrl = "http://app.api.example";
	
	private static String baseUrlV2 = "http://v2app.api.example";

	private int maxConnections = 8;
	public static int DEFAULT_TIMEOUT = 30 * 1000;// 30秒超时
	private int maxRetries = 3;// 出错的话,自动重试次数

	private static PersistentCookieStore cookieStore;
	// loopj 1.4.4 reaches a response handler only through a weak reference: handlers stay here until onFinish
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
	private static String userAgent;

	public BaseApiClient(Context context) {
		this.context = context;
	}

	/**
	 * Created on the first call with that call's context and reused afterwards. Every client made
	 * by execute shares this one persisted cookie jar, and clearSession empties it for all of
	 * them.
	 */
	public static PersistentCookieStore getCookieStore(Context context) {
		if (cookieStore == null) {
			cookieStore = new PersistentCookieStore(context);
		}
		return cookieStore;
	}

	/**
	 * A system property under this key overrides the static default; getBaseUrlV2 does the same
	 * with its own key.
	 */
	public static String getBaseUrl() {
		return System.getProperty("cybevik.api.base", baseUrl);
	}
	
	public static String getBaseUrlV2(){
		return System.getProperty("cybevik.api.baseV2", baseUrlV2);
	}

	/**
	 * 执行一个API,从默认的入口地址
	 */
	public RequestHandle execute(final ApiRequest request) {
		return execute(request, null);
	}

	/**
	 * 执行一个API,路径不含 /service/ 时使用 V2 入口地址,否则使用默认入口地址
	 */
	public RequestHandle execute(final ApiRequest request,
			ProgressEntity.ProgressListener progressListener) {
		String path = request.getPath();

		// Example: /service/user/info contains the marker and goes to getBaseUrl, while /feed/list
		// goes to the V2 address.
		if (path.indexOf("/service/") == -1) {
			return execute(request, getBaseUrlV2(), progressListener);
		} else {
			return execute(request, getBaseUrl(), progressListener);
		}
	}

	/**
	 * 执行一个API,从指定的入口地址,使用默认超时时间
	 */
	public RequestHandle execute(final ApiRequest request,
			final String baseUrl,
			final ProgressEntity.ProgressListener progressListener) {
		return this.execute(request, baseUrl, progressListener, DEFAULT_TIMEOUT);
	}

	public RequestHandle execute(final ApiRequest request,
			final String baseUrl,
			final ProgressEntity.ProgressListener progressListener,
			final int timeout) {
		try {
			RequestParams params = request.getRequestParams();

			// A new client per call, so retries, timeout, user agent and connection limit are set
			// each time; cookies carry over through the shared store.
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.setCookieStore(getCookieStore(context));
			httpClient.setMaxRetriesAndTimeout(maxRetries, timeout);
			httpClient.setUserAgent(getUserAgent(context));
			httpClient.setMaxConnections(maxConnections);
			String url = baseUrl + request.getPath();

			final ApiCallback callback = request.getCallback();
			final AsyncHttpResponseHandler responseHandler;
			if (callback != null)
				responseHandler = new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
					}

					@Override
					public void onRetry() {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						if (statusCode >= 100) {
							// A failure may come without a body; the log and the callback get an
							// empty one.
							if (response == null)
								response = new byte[0];
							Log.e(TAG, new String(response), error);
							callback.onFailure(statusCode, headers, response,

									error);
						} else { // 当statusCode<100的时候，这里网络错误
							callback.onNetworkError();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// A body that is not JSON, or one ApiResponse cannot read, lands in the
						// catch and is reported through onFailure with the real status and raw
						// bytes.
						try {// 解析JSON
							JSONObject json = new JSONObject(new String(
									response));
							ApiResponse res = new ApiResponse(json);

							int code = res.getCode();
							// The sync time is stamped only after onSuccess returns. If onSuccess
							// throws, the catch reports a failure and the time stays unstamped.
							if (code == 1) {
								callback.onSuccess(res);
								PrefsStore.setLastSyncTime();
							} else {
								callback.onError2(res);
							}
						} catch (Exception e) {
							callback.onFailure(statusCode, headers, response, e);
						}
					}

					@Override
					public void onFinish() {
						// Removal comes before callback.onFinish, so a throwing callback cannot
						// leave the handler held in pending.
						pending.remove(this);
						callback.onFinish();
					}
				};
			else
				responseHandler = new AsyncHttpResponseHandler() {
				};

			if (callback != null)
				pending.add(responseHandler);
			// 1 为 GET,其余都按 POST 发送
			return (request.getMethod() == 1 ? httpClient.get(url,
					params, responseHandler) : httpClient.post(url, params,
					responseHandler));

		} catch (Exception e) {
			// Any exception while building or sending is only logged, and callers get null instead
			// of a handle.
			Log.e(TAG, "ApiBase.execute", e);
			try {
				return null;
			} catch (Exception e2) {
			}
		}
		return null;
	}

	/**
	 * Built once and cached statically from the package's version name and version code. If the
	 * package lookup fails, the system http.agent property is used instead.
	 */
	public String getUserAgent(Context context) {
		if (BaseApiClient.userAgent == null) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				BaseApiClient.userAgent = packageInfo.versionName;
				BaseApiClient.userAgent = "chaojizan" + userAgent + " "
						+ packageInfo.versionCode + " Android";
			} catch (PackageManager.NameNotFoundException ex) {
			}
		}
		if (BaseApiClient.userAgent == null) {
			BaseApiClient.userAgent = System.getProperty("http.agent");
		}

		return BaseApiClient.userAgent;
	}

	public void clearSession() {
		getCookieStore(context).clear();
	}
}
