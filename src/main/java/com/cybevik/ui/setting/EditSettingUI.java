/*
 * Settings screen that binds four notification and display check boxes to PrefsStore, and offers
 * cache clearing, an update check, an FAQ page and logout. On create, initSettings wires every row
 * and starts an asynchronous cache-size query whose result reaches the label on the UI thread.
 * Clearing empties the WebView cache, the app cache directory and the image disk cache, then
 * queries the size again; every clear click also deletes a video folder on external storage.
 * Logout shows a progress dialog and calls the server. Only on success does it wipe local user
 * data, open the launcher screen, and close both the main screen and this one.
 */
package com.cybevik.ui.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiClient;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.app.DoNeverApplication;
import com.cybevik.app.update.UpdateCallback;
import com.cybevik.app.update.UpdateChecker;
import com.cybevik.app.update.UpdateOption;
import com.cybevik.app.update.UpdateRequest;
import com.cybevik.util.AppUtils;
import com.cybevik.util.FileUtils;
import com.cybevik.util.ImageUtils2;
import com.cybevik.stats.PrefsStore;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.LauncherUI;
import com.cybevik.ui.MainTabUI;
import com.cybevik.ui.base.widget.CustomDialog;
import com.cybevik.ui.chat.ContactListUI;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.http.Header;

/**
 * 设置页
 *
 */
public class EditSettingUI extends CommonUI {

	/**
	 * Cache-size label, filled asynchronously by refreshCacheSize; the clear handler also compares
	 * its text.
	 */
	private TextView cacheText;
	/**
	 * Kept in a field so the logout callback's onFinish can dismiss it.
	 */
	private CustomProgressDialog logoutDialog;
	
	/**
	 * 删除所有application下的缓存数据
	 */
	public static void clearAppCache(Context context) {
		try {
			File dir = context.getApplicationContext().getCacheDir();
			// deleteRecursively ends by deleting the directory it is given, so the cache directory
			// itself goes along with its contents; any exception is swallowed.
			if (dir != null && dir.isDirectory()) {
				deleteRecursively(dir);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * 递归删除目录下的文件及目录
	 */
	public static boolean deleteRecursively(File dir) {
		// Stops at the first child that cannot be deleted and returns false, leaving the remaining
		// children and the directory in place; for a plain file it just returns the result of
		// delete().
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	public static  void delete(File file)    
    {    
        // Unlike deleteRecursively, results are ignored and every child is attempted; a path that
        // is neither a file nor a directory, such as a missing one, is left alone.
        if(file.isFile())    
        {    
            file.delete();    
            return;    
        }    
            
        if(file.isDirectory()){    
            File[] childFiles = file.listFiles();    
            if(childFiles == null || childFiles.length == 0){    
                file.delete();    
                return;    
            }    
                
            for(int i = 0; i < childFiles.length; i++)    
            {    
                delete(childFiles[i]);    
            }    
            file.delete();    
        }    
    }   
	
	private void initSettings() {
		final CheckBox sendNotificationBox = (CheckBox) findViewById(R.id.checkbox_should_send_notification);
		// The box cannot be clicked itself, so the row is the only toggle; the row handler flips
		// the stored flag and the box together, keeping them in step. The three boxes below follow
		// the same pattern.
		sendNotificationBox.setClickable(false);
		sendNotificationBox.setEnabled(false);
		if (PrefsStore.isNotifyEnabled()) {
			sendNotificationBox.setChecked(true);
		} else {
			sendNotificationBox.setChecked(false);
		}
		findViewById(R.id.settting_should_send_notification)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isChecked = sendNotificationBox.isChecked();
						PrefsStore.setNotifyEnabled(!isChecked);
						sendNotificationBox.setChecked(!isChecked);
					}
				});

		final CheckBox soundBox = (CheckBox) findViewById(R.id.checkbox_notification_with_sound);
		soundBox.setClickable(false);
		soundBox.setEnabled(false);
		if (PrefsStore.isSoundEnabled()) {
			soundBox.setChecked(true);
		} else {
			soundBox.setChecked(false);
		}
		findViewById(R.id.settting_notification_with_sound)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isChecked = soundBox.isChecked();
						PrefsStore.setSoundEnabled(!isChecked);
						soundBox.setChecked(!isChecked);
					}
				});

		final CheckBox vibrateBox = (CheckBox) findViewById(R.id.checkbox_notification_with_vibrate);
		vibrateBox.setClickable(false);
		vibrateBox.setEnabled(false);
		if (PrefsStore.isVibrateEnabled()) {
			vibrateBox.setChecked(true);
		} else {
			vibrateBox.setChecked(false);
		}
		findViewById(R.id.settting_notification_with_vibrate)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isChecked = vibrateBox.isChecked();
						PrefsStore.setVibrateEnabled(!isChecked);
						vibrateBox.setChecked(!isChecked);
					}
				});
		
		final CheckBox mShowSmallImage = (CheckBox) findViewById(R.id.checkbox_show_small_image_when_not_wifi);
		mShowSmallImage.setClickable(false);
		mShowSmallImage.setEnabled(false);
		if (PrefsStore.isShowTips()) {
			mShowSmallImage.setChecked(true);
		} else {
			mShowSmallImage.setChecked(false);
		}
		findViewById(R.id.settting_show_small_image_when_not_wifi)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean isChecked = mShowSmallImage.isChecked();
						PrefsStore.setShowTips(!isChecked);
						mShowSmallImage.setChecked(!isChecked);
					}
				});
		
		findViewById(R.id.check_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});
		
		cacheText=(TextView) findViewById(R.id.clear_cache_text);
		findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the label already shows the zero-size text (0.00M), it only shows the success
				// toast and clears nothing; in both branches the external video folder is deleted
				// afterwards.
				if (cacheText.getText().toString().equals("清除缓存(0.00M)")) {
					Toast.makeText(EditSettingUI.this, R.string.clear_cache_success, Toast.LENGTH_SHORT).show();
				}else {
					clearCache();
				}
				delete(new File(Environment.getExternalStorageDirectory()+File.separator+FileUtils.videoDirName));
			}
		});
		
		findViewById(R.id.setting_faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditSettingUI.this, WebUI.class);
				intent.putExtra("url", "http://help.example/faq");
				startActivity(intent);
			}
		});
		
		// Starts the first size query; the label is set only when the observer calls back.
		refreshCacheSize();
		
		findViewById(R.id.settting_exit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CustomDialog.Builder builder = new CustomDialog.Builder(
								EditSettingUI.this);
						builder.setTitle(R.string.tip);
						builder.setMessage(getString(R.string.edit_load));
						// Logout starts only from the positive button; the negative button just
						// closes the dialog.
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										logout();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				});
	}

	/**
	 * 刷新缓存大小
	 */
	private void refreshCacheSize() {
		PackageManager pm = getApplicationContext().getPackageManager(); //获取包管理器
		try {
		 //通过反射机制获得该隐藏的方法
		Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", new Class[] { String.class, IPackageStatsObserver.class });
		//调用该方法，并且传入相应的参数 
		PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
		// Hidden method reached through reflection, and any failure is logged below with the label
		// left as it was. The observer is called back later on a binder thread, hence
		// runOnUiThread before touching the label.
		getPackageSizeInfo.invoke(pm, packageInfo.packageName, new IPackageStatsObserver.Stub() {
			@Override
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
					throws RemoteException {
				// Bytes to megabytes, e.g. 5,242,880 / 1024 / 1024 = 5.0, which is then formatted
				// into the clear_cache_with_size text.
				final float cacheSize = pStats.cacheSize / 1024f / 1024f;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						cacheText.setText(String.format(getString(R.string.clear_cache_with_size), cacheSize));
					}
				});
			}
		});
	  } catch (Exception e) {
		 Log.e("EditSettingUI", "getPackageSizeInfo exception", e);
	   }
	}
	
	private void checkUpdate() {
		// Off Wi-Fi the button does nothing, and onNoUpdate is empty, so nothing is done here when
		// no update exists. The installed version code is sent as a query parameter.
		if (AppUtils.isWifiConnected(this)) {
			UpdateChecker checker = new UpdateChecker(this);
			checker.check(this, new UpdateRequest.UpdateRequestBuilder(this)
					.url(ApiClient.getBaseUrl() + "/common/get-new-version?from=user&deviceType=android&versionCode="
									+  UpdateChecker.getVersionCode(this))
					.option(new UpdateOption(0))
					.setAutoCheck(true)
					.build(),
					new UpdateCallback() {
						@Override
						public void onNoUpdate() {
						}
					});
		}
	}

	protected void clearCache() {
		// Any Throwable ends the sequence silently, so a failure in an early step skips the later
		// ones, including the toast and the image cache clear.
		try {
			// A throwaway WebView exists only to clear the app's WebView cache; true also removes
			// the disk files.
			WebView view =new WebView(this);
			view.clearCache(true);
			clearAppCache(this);
			// Only requests a new size; the label changes when the callback arrives, which can be
			// after the toast.
			refreshCacheSize();
			Toast.makeText(EditSettingUI.this, R.string.clear_cache_success, Toast.LENGTH_SHORT).show();
			ImageUtils2.getInstance(this).clearDiskCache();
		} catch (Exception e) {
			// ignore
		} catch (Throwable e) {
			// ignore
		}
	}

	public void logout() {
		// A new dialog is made for each logout. Its message is set before show because
		// CustomProgressDialog copies the text into its view only on creation.
		logoutDialog = new CustomProgressDialog(this);
		String st11 = getString(R.string.logout_progress);
		logoutDialog.setMessage(st11);
		logoutDialog.show();
		ApiClient client = ApiClient.getInstance();
		client.logout(new ApiCallback() {

			@Override
			public void onNetworkError() {
				Toast.makeText(EditSettingUI.this, R.string.network_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(EditSettingUI.this, getString(R.string.logout_fail)+"(" + statusCode + ")", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(EditSettingUI.this, response.getErrorMessage(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinish() {
				// Runs after every outcome, so the dialog closes whether or not logout worked.
				logoutDialog.dismiss();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				// Local data is wiped only after the server confirms; on any error the user stays
				// logged in on this device.
				clearLocalData();
				// Also empties the static contact list held by ContactListUI.
				ContactListUI.contacts.clear();
				Intent intent = new Intent(EditSettingUI.this,
						LauncherUI.class);
				startActivity(intent);
				// The running main screen, not a new unattached object, is the one to close.
				if (MainTabUI.instance != null) {
					MainTabUI.instance.finish();
				}
				finish();
			}
		});
	}

	public void clearLocalData() {
		DoNeverApplication.getInstance().logoutUser();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so any check of it in the base class's onCreate already sees
		// false.
		receiverEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_setting);
		setTitle(R.string.setting);
		initSettings();
	}
}
