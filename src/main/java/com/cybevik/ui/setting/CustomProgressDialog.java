/*
 * A progress dialog with its own style and layout, whose message is shown in one TextView that is
 * filled once, when the dialog is created.
 */
package com.cybevik.ui.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.widget.TextView;

import com.cybevik.R;

public class CustomProgressDialog extends ProgressDialog {
	private CharSequence message;
	public CustomProgressDialog(Context context) {
		super(context, R.style.ProgressDialog);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.view_progress_dialog);
			TextView messageView = (TextView) findViewById(R.id.text);
			messageView.setText(message);
		} catch (InflateException e) {
			Log.d("CustomProgressDialog", e.toString());
		}
	}

	/**
	 * Only stores the text. Because onCreate copies it into the view, call this before the first
	 * show; later calls leave the visible text unchanged.
	 */
	@Override
	public void setMessage(CharSequence message) {
		this.message = message;
	}
}
