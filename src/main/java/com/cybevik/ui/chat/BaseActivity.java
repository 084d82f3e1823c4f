package com.cybevik.ui.chat;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that hold support fragments (the main tabs, the contact list, the chat
 * context menu).
 */
public class BaseActivity extends FragmentActivity {
}
