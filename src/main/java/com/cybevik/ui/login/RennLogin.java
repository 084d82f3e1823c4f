/*
 * Logs in, or links an account, through the com.renn.rennsdk client and reports the outcome to a
 * LoginListener. authorize and authorizeWithDevice each build a client from the stored Activity,
 * apply the same scope list and register a callback. That callback's b() packs the AccessToken and
 * user id into JSON and sends it to ApiClient. RennDeviceAuthCallback calls loginWithToken with
 * device details, while RennAuthCallback calls bindRenren. Either callback validates the returned
 * user, passes it to User.current and notifies the listener.
 */
package com.cybevik.ui.login;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.app.update.UpdateChecker;
import com.cybevik.util.AppUtils;
import com.cybevik.model.User;
import com.renn.rennsdk.AccessToken;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RennLogin{
	@SuppressWarnings("unused")
	private Activity activity;
	
	/**
	 * Login path registered by authorize. It has no listener field of its own: the constructor
	 * writes the outer RennLogin.listener, so the callbacks below use whatever that field holds
	 * when they run.
	 */
	private class RennDeviceAuthCallback implements com.renn.rennsdk.a.a_2{
		private com.renn.rennsdk.a client;
		
		public RennDeviceAuthCallback(com.renn.rennsdk.a client,LoginListener loginListener) {
			listener = loginListener;
			this.client = client;
		}
		
		@Override
		public void a() {
			Log.d("RennAuth", "用户取消人人登录");
			if (listener!=null) {
				listener.onLoginCancelled();
			}
		}

		@Override
		public void b() {
			if(listener!=null){
				listener.onLoginStarted();
			}
			AccessToken token = client.a();
			final Long rennId = client.b();
			JSONObject jsonObject = new JSONObject();
			JSONObject userJson = new JSONObject();
			// Builds the token payload, with token_type fixed to "mac". On a JSONException the
			// stack trace is printed and the partly filled object is still sent.
			try {
				jsonObject.put("access_token", token.b);
				jsonObject.put("scope", token.f);
				jsonObject.put("expires_in", token.g);
				jsonObject.put("refresh_token", token.c);
				jsonObject.put("token_type", "mac");
				jsonObject.put("mac_key", token.d);
				jsonObject.put("mac_algorithm", token.e);
				userJson.put("", rennId);
				jsonObject.put("user", userJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ApiClient apiClient = ApiClient.getInstance();
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	       
			// Device description sent with the login. Model, brand and SDK level run together on
			// the first line, then the app version and each telephony field follow on lines of
			// their own.
			StringBuilder build = new StringBuilder();
	        build.append(Build.MODEL+Build.BRAND+Build.VERSION.SDK);
	        build.append("\nSystemVersion = "+AppUtils.getAppVersionName(activity));
	        build.append("\nDeviceSoftwareVersion = " + telephonyManager.getDeviceSoftwareVersion());
	        build.append("\nNetworkType = " + telephonyManager.getNetworkType());
	        build.append("\nSubscriberId(IMSI) = " + telephonyManager.getSubscriberId());
	        build.append("\nVoiceMailNumber = "+ telephonyManager.getVoiceMailNumber());
	        
	        String device= telephonyManager.getDeviceId();
	        
	        // Falls back to Settings.Secure.ANDROID_ID when getDeviceId returns null or an empty
	        // string.
	        if (device==null || device.length()==0) {
	        	device = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	        }
	        // Sends platform "renren", the device id, the description, the token JSON and the app
	        // version code. Results reach the listener only through onSuccess, onNetworkError,
	        // onError2 and onFailure; onFinish is empty.
	        apiClient.loginWithToken("renren", device, build.toString(), jsonObject, UpdateChecker.getVersionCode(activity), new ApiCallback() {
				
				@Override
				public void onSuccess(ApiResponse response) {
					JSONObject result = response.getResult();
					if (result!=null) {
						JSONObject userObj = result.optJSONObject("user");
						// Accepts the reply only when result.user exists with an id above zero and
						// a non-empty name. For example, {"id":0,"name":"a"} fails here and falls
						// through to onError2. So does a null result or a null return from
						// User.fromJSON.
						if (userObj!=null && userObj.optInt("id")>0 && userObj.optString("name").length()!=0) {
							User currentUser = User.fromJSON(userObj.toString());
							if (currentUser!=null) {
								currentUser.rennId = rennId;
								
								// firstAlertMsg from the response is copied only when it is not
								// null; otherwise the user keeps the value User.fromJSON gave it.
								String firstAlertMsg = response.getString("firstAlertMsg");
								if (firstAlertMsg!=null) {
									currentUser.firstAlertMessage = firstAlertMsg;
								}
								
								// User.current is called before onLoginSucceeded. This path calls
								// the listener without a null check.
								User.current(currentUser);
								listener.onLoginSucceeded(currentUser);
								
								return;
							}
						}
					}
					
					onError2(response);
				}

				@Override
				public void onNetworkError() {
					listener.onLoginFailed(activity.getString(R.string.network_error));
				}
				
				@Override
				public void onFinish() {
					
				}
				
				@Override
				public void onError2(ApiResponse response) {
					listener.onLoginFailed(response.getErrorDescription());
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// HTTP failures report only the server_error string; the status code and the
					// error are not passed on.
					listener.onLoginFailed(activity.getString(R.string.server_error));
				}
				
			});
		}
		
	}
	
	/**
	 * Binding path registered by authorizeWithDevice. Unlike RennDeviceAuthCallback, it keeps its
	 * own listener field and checks it for null before every call.
	 */
	private class RennAuthCallback implements com.renn.rennsdk.a.a_2{
		private LoginListener listener;
		private com.renn.rennsdk.a client;
		
		public RennAuthCallback(com.renn.rennsdk.a client,LoginListener loginListener) {
			listener = loginListener;
			this.client = client;
		}
		
		@Override
		public void a() {
			Log.d("RennAuth", "用户取消人人登录");
			if (listener!=null) {
				listener.onLoginCancelled();
			}
		}

		@Override
		public void b() {
			if(listener!=null){
				listener.onLoginStarted();
			}
			AccessToken token = client.a();
			final Long rennId = client.b();
			JSONObject jsonObject = new JSONObject();
			JSONObject userJson = new JSONObject();
			try {
				jsonObject.put("access_token", token.b);
				jsonObject.put("scope", token.f);
				jsonObject.put("expires_in", token.g);
				jsonObject.put("refresh_token", token.c);
				jsonObject.put("token_type", "mac");
				jsonObject.put("mac_key", token.d);
				jsonObject.put("mac_algorithm", token.e);
				userJson.put("", rennId);
				jsonObject.put("user", userJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Sends only the token JSON to bindRenren, without device details or the version code.
			ApiClient.getInstance().bindRenren(jsonObject, new ApiCallback() {
				
				@Override
				public void onSuccess(ApiResponse response) {
					JSONObject result = response.getResult();
					if (result!=null) {
						JSONObject userObj = result.optJSONObject("user");
						if (userObj!=null && userObj.optInt("id")>0 && userObj.optString("name").length()!=0) {
							User currentUser = User.fromJSON(userObj.toString());
							if (currentUser!=null) {
								currentUser.rennId = rennId;
								// firstAlertMessage is cleared on this path, whereas the login
								// path copies it from the response.
								currentUser.firstAlertMessage = null;
								User.current(currentUser);
								if (listener!=null) {
									listener.onLoginSucceeded(currentUser);
								}
								return;
							}
						}
						
					}
					onError2(response);
				}

				@Override
				public void onNetworkError() {
					if (listener!=null) {
						listener.onLoginFailed(activity.getString(R.string.network_error));
					}
				}
				
				@Override
				public void onFinish() {
					
				}
				
				@Override
				public void onError2(ApiResponse response) {
					if (listener!=null) {
						listener.onLoginFailed(response.getErrorDescription());
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					if (listener!=null) {
						// The failure message here appends error.toString() to the server_error
						// string.
						listener.onLoginFailed(activity.getString(R.string.server_error)+error.toString());
					}
				}
			});
		}
		
	}
	
	/**
	 * Leaves activity null. authorize, authorizeWithDevice and both callbacks read activity, so
	 * the Activity constructor must be used before calling them.
	 */
	public RennLogin() {
	
	}
	
	public RennLogin(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Written by RennDeviceAuthCallback's constructor each time authorize runs; RennAuthCallback
	 * does not touch it.
	 */
	public LoginListener listener;
	
	/**
	 * Starts the login flow. It builds a client from activity, applies the space-separated scope
	 * list and the "mac" setting, and registers RennDeviceAuthCallback with loginListener. It then
	 * passes the activity to the client as the last step.
	 */
	public void authorize(LoginListener loginListener){
		com.renn.rennsdk.a client = com.renn.rennsdk.a.a((Context) activity);
		client.a("", "", "");
		String scope = "read_user_blog operate_like publish_comment create_album "
	                + "status_update photo_upload send_notification "
	                + "send_message send_request send_invitation read_user_checkin "
	                + "read_user_feed read_user_guestbook read_user_like_history read_user_message "
	                + "read_user_notification read_user_photo read_user_album read_user_comment "
	                + "read_user_share read_user_request publish_blog publish_checkin publish_feed "
	                + "publish_share write_guestbook";
		client.a(scope);
		client.c("mac");
		client.a(new RennDeviceAuthCallback(client,loginListener));
		client.a(activity);
	}
	
	/**
	 * Same client setup as authorize, but it registers RennAuthCallback, so a successful result
	 * goes through bindRenren instead of a device-detail login.
	 */
	public void authorizeWithDevice(LoginListener loginListener){
		com.renn.rennsdk.a client = com.renn.rennsdk.a.a((Context) activity);
		client.a("", "", "");
		String scope = "read_user_blog operate_like publish_comment create_album "
	                + "status_update photo_upload send_notification "
	                + "send_message send_request send_invitation read_user_checkin "
	                + "read_user_feed read_user_guestbook read_user_like_history read_user_message "
	                + "read_user_notification read_user_photo read_user_album read_user_comment "
	                + "read_user_share read_user_request publish_blog publish_checkin publish_feed "
	                + "publish_share write_guestbook";
		client.a(scope);
		client.c("mac");
		client.a(new RennAuthCallback(client,loginListener));
		client.a(activity);
	}
}
