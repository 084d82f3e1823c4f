/*
 * Lets page script pass share data to loadShareData; the context must be a WebUI or the cast
 * throws.
 */
package com.cybevik.ui.setting;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JsShareBridge {

	private Context context;

	public JsShareBridge(Context context) {
		this.context = context;
	}

	@JavascriptInterface
	public void share(String data) {
		((WebUI) context).loadShareData(data);
	}
}
