package com.cybevik.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.ui.LauncherUI;

/**
 * WeChat's sign-in answer comes back here: the code on success, or the result message when the
 * user cancelled or refused; LauncherUI carries on from either.
 */
public class WXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, LauncherUI.class);
		int errCode = getIntent().getIntExtra("errCode", 0);
		if (errCode == 0) {
			intent.putExtra("code", getIntent().getStringExtra("code"));
		} else {
			String result = getString(errCode == -2 ? R.string.errcode_cancel : R.string.errcode_deny);
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			intent.putExtra("result", result);
		}
		startActivity(intent);
		finish();
	}
}
