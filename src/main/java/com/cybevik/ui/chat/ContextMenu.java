/*
 * Shows a context menu whose layout is picked from the message type in the launching intent, and
 * hands the caller back a distinct result code for each action together with the list position it
 * was given. Any touch that no view consumes closes the menu without setting a result.
 */
package com.cybevik.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.easemob.chat.EMMessage;
import com.cybevik.R;

public class ContextMenu extends BaseActivity {
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int textCode = EMMessage.Type.TXT.ordinal();
		int voiceCode = EMMessage.Type.VOICE.ordinal();
		int imageCode = EMMessage.Type.IMAGE.ordinal();
		
		// A missing extra (-1) or a type other than text, image or voice leaves no content view
		// set.
		int type = getIntent().getIntExtra("type", -1);
		if(type == textCode) {
			setContentView(R.layout.context_menu_for_text);
		} else if(type == imageCode) {
			setContentView(R.layout.context_menu_for_image);
		} else if(type == voiceCode) {
			setContentView(R.layout.context_menu_for_voice);
		}

		// Defaults to -1 when absent; it is returned unchanged with whichever action is chosen.
		position = getIntent().getIntExtra("position", -1);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * Each action method sets its own result code (open 4, download 5, toCloud 6, copy 1, delete
	 * 2) and closes the menu.
	 */
	public void open(View view) {
		setResult(4, new Intent().putExtra("position", position));
		finish();
	}
	
	public void toCloud(View view) {
		setResult(6, new Intent().putExtra("position", position));
		finish();
	}
	
	public void download(View view) {
		setResult(5, new Intent().putExtra("position", position));
		finish();
	}
	
	public void copy(View view) {
		setResult(1, new Intent().putExtra("position", position));
		finish();
	}
	
	public void delete(View view) {
		setResult(2, new Intent().putExtra("position", position));
		finish();
	}
}
