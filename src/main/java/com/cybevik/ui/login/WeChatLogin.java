/*
 * Starts an authorization request through the com.tencent.mm SDK and, once a code is passed to
 * submitWxCode, logs in to the server with it. The constructor builds wxApi from the context.
 * authorize stores the listener and runs two wxApi checks before sending the request. submitWxCode
 * posts the code with device details to loginWithOAuth. A valid reply gets wxId and avatar filled
 * in, is passed to User.current and goes to onLoginSucceeded.
 */
package com.cybevik.ui.login;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.app.update.UpdateChecker;
import com.cybevik.util.AppUtils;
import com.cybevik.model.User;

import org.apache.http.Header;
import org.json.JSONObject;

public class WeChatLogin{
	private com.tencent.mm.sdk.f.a wxApi;
	public LoginListener listener;
	@SuppressWarnings("unused")
	private Context context;
	
	public WeChatLogin(Context context) {
		super();
		this.context = context;
		// The context is cast to Activity, so it must be an Activity or this line throws a
		// ClassCastException.
		wxApi = com.tencent.mm.sdk.f.c_2.a((Activity)this.context, "", true);
	}
	
	public void authorize(LoginListener loginListener){
		listener = loginListener;
		// If the first wxApi check fails, shows the please_install_weixin toast and returns; if
		// the second fails, shows please_update_weixin and returns. In both cases no request is
		// sent.
		if (!wxApi.a()) {
			System.out.println("!isWXAppInstalled");
			Toast.makeText(this.context, R.string.please_install_weixin, Toast.LENGTH_LONG).show();
			return;
		}else if (!wxApi.b()) {
			Toast.makeText(this.context, R.string.please_update_weixin, Toast.LENGTH_LONG).show();
			System.out.println("!isWXAppSupportAPI");
			return;
		}else {
			// Fills the request with "snsapi_userinfo" and the current time in milliseconds as
			// text, sends it through wxApi and prints the returned flag.
			com.tencent.mm.sdk.modelmsg.c_2.a req = new  com.tencent.mm.sdk.modelmsg.c_2.a();
			req.c = "snsapi_userinfo";
			req.a_4 = String.valueOf(System.currentTimeMillis());
			boolean flag = wxApi.a(req);
			System.out.println(flag);
		}
		
	}
	
	/**
	 * Builds the same device description and ANDROID_ID fallback as RennLogin, then calls
	 * loginWithOAuth with platform "weixin", the given code and the app version code.
	 */
	public void submitWxCode(String code){
		ApiClient apiClient = ApiClient.getInstance();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		StringBuilder build = new StringBuilder();
		build.append(Build.MODEL+Build.BRAND+Build.VERSION.SDK);
		build.append("\nSystemVersion = "+AppUtils.getAppVersionName(context));
		build.append("\nDeviceSoftwareVersion = " + telephonyManager.getDeviceSoftwareVersion());
		build.append("\nNetworkType = " + telephonyManager.getNetworkType());
		build.append("\nSubscriberId(IMSI) = " + telephonyManager.getSubscriberId());
		build.append("\nVoiceMailNumber = "+ telephonyManager.getVoiceMailNumber());
		
		String device= telephonyManager.getDeviceId();
		
		if (device==null || device.length()==0) {
			device = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		apiClient.loginWithOAuth("weixin", device, build.toString(), code, "", UpdateChecker.getVersionCode(context), new ApiCallback() {
			
			@Override
			public void onSuccess(ApiResponse response) {
				JSONObject result = response.getResult();
				if (result!=null) {
					JSONObject userObj = result.optJSONObject("user");
					// Same acceptance rule as the other logins: the user needs an id above zero
					// and a non-empty name, or the reply falls through to onError2.
					if (userObj!=null && userObj.optInt("id")>0 && userObj.optString("name").length()!=0) {
						User currentUser = User.fromJSON(userObj.toString());
						if (currentUser!=null) {
							// wxId takes the server's id as text. avatar defaults to null, rather
							// than an empty string, when the field is absent.
							currentUser.wxId = userObj.optString("id");
							currentUser.avatar = userObj.optString("avatar", null);
							
							String firstAlertMsg = response.getString("firstAlertMsg");
							if (firstAlertMsg!=null) {
								currentUser.firstAlertMessage = firstAlertMsg;
							}
							
							User.current(currentUser);
							// The listener is called without a null check here and in the error
							// callbacks, so authorize or setListener must have set it before the
							// server replies.
							listener.onLoginSucceeded(currentUser);
							
							return;
						}
					}
				}
				
				onError2(response);
			}

			@Override
			public void onNetworkError() {
				listener.onLoginFailed(context.getString(R.string.network_error));
			}
			
			@Override
			public void onFinish() {
				
			}
			
			@Override
			public void onError2(ApiResponse response) {
				listener.onLoginFailed(response.getErrorDescription());
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				listener.onLoginFailed(context.getString(R.string.server_error));
			}
			
		});
	}

	public void setListener(LoginListener loginListener){
		this.listener = loginListener;
	}
}
