/*
 * Shows the welcome layout and then opens LauncherUI. On a launch where the application does not
 * yet flag the session active, it waits 2000 ms first; otherwise it switches at once. Either way
 * it then sets that flag, so later launches skip the wait. onDestroy cancels a jump that is still
 * pending.
 */
package com.cybevik.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cybevik.R;
import com.cybevik.app.DoNeverApplication;

public class WelcomeUI extends Activity {
	private final int splashDelay = 2000;
	private final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_welcome);
		
		
		if(!DoNeverApplication.isSessionActive()){
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					Intent i = new Intent(WelcomeUI.this, LauncherUI.class);
					WelcomeUI.this.startActivity(i);
					WelcomeUI.this.finish();
				}
			}, splashDelay);
			
		}else{
			startActivity(new Intent(this, LauncherUI.class));
			finish();
		}
		DoNeverApplication app = (DoNeverApplication) getApplication();  
		app.setSessionActive(true);  
	}
	
	@Override
	public void onDestroy(){
		// A null token removes every pending post, so the delayed runnable cannot start LauncherUI
		// after this activity is gone.
		handler.removeCallbacksAndMessages(null);
		setContentView(R.layout.null_contant);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onResume(this);
	}

}
