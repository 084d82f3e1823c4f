/*
 * Base activity shared by screens. It wires optional title-bar buttons and title text, posts
 * keyboard show and hide requests, reports resume and pause to MobclickAgent, and finishes itself
 * when the logout broadcast arrives. onCreate registers that receiver, and onDestroy unregisters
 * it under the same receiverEnabled check. The options menu depends on setMenuIcon being called
 * before the menu is built. The inflated item is kept in a static field so updateMenuIcon can
 * change the icon from any class.
 */
package com.cybevik.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevik.R;
import com.cybevik.ui.base.NotificationHelper;

public class CommonUI extends Activity {

    /**
     * This flag is read once in onCreate, so a subclass must change it before calling
     * super.onCreate to skip registering the logout receiver. The same flag decides whether
     * onDestroy unregisters it.
     */
    protected boolean receiverEnabled = true;
    private BroadcastReceiver finishReceiver;

    /**
     * Because the field is static, it holds the item from whichever instance built its options
     * menu most recently. It stays null until a menu with a nonzero menuIcon has been built.
     */
    public static MenuItem moreMenuItem;

    /**
     * Does nothing until onCreateOptionsMenu has set moreMenuItem.
     */
    public static void updateMenuIcon(int resId) {
        if (moreMenuItem != null) {
            moreMenuItem.setIcon(resId);
        }
    }

    /**
     * Returns null without error when the layout has no view with that id; otherwise the button is
     * made visible and given the listener.
     */
    protected Button bindButton(int resId, final View.OnClickListener listener) {
        Button button = (Button) findViewById(resId);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(listener);
        }
        return button;
    }

    /**
     * Makes the whole title_wrapper area act as back. The layout must contain R.id.title_wrapper,
     * or the setClickable call throws a NullPointerException.
     */
    public void bindTitleClick() {
        RelativeLayout title_wrapper = (RelativeLayout) findViewById(R.id.title_wrapper);
        title_wrapper.setClickable(true);
        title_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    /**
     * A value of 0 means no options menu is inflated, 1 means the menu is inflated with its icon
     * cleared, and any other value is used as the drawable resource id.
     */
    private int menuIcon = 0;

    public void setMenuIcon(int resId) {
        menuIcon = resId;
    }

    /**
     * Does the same as bindButton, then sets the label from the string resource titleResId.
     */
    protected void bindButtonWithText(int resId, final View.OnClickListener listener, int titleResId) {
        Button button = bindButton(resId, listener);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(listener);
            String title = getString(titleResId);
            if (title != null) {
                button.setText(title);
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the UI thread. Posting lets pending layout run first, and focus is
     * requested before showSoftInput, which acts on the focused view.
     */
    protected void showKeyboard(final EditText editText) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    InputMethodManager manager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    editText.requestFocus();
                    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Prefers the system ActionBar. Without one, it falls back to a TextView with id title and
     * makes it visible, and it does nothing if neither exists.
     */
    public void showTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            TextView textView = (TextView) findViewById(R.id.title);
            if (textView != null) {
                textView.setText(title);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Calls the base back handling directly and catches any Exception it throws, so an exception
     * there does not propagate to the title click handler.
     */
    protected void goBack() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
    }

    /**
     * Also posted to a Handler on the calling thread. It hides the keyboard through the edit
     * text's window token, and only when the input method manager reports it is active.
     */
    protected void hideKeyboard(final EditText editText) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    InputMethodManager manager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager.isActive()) {
                        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow. Its click arrives as android.R.id.home in onOptionsItemSelected,
        // which finishes the activity.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NotificationHelper.logoutAction);
        // The receiver finishes this activity on the logout action, so every open screen built on
        // this class with the flag left true closes when that broadcast is sent.
        if (receiverEnabled) {
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With menuIcon 0 no menu is inflated, and moreMenuItem keeps whatever value it had
        // before.
        if (menuIcon != 0) {
            getMenuInflater().inflate(R.menu.action_bar_menu, menu);
            moreMenuItem = menu.findItem(R.id.action_more);
            if (menuIcon == 1) {
                moreMenuItem.setIcon(0);
            } else {
                moreMenuItem.setIcon(menuIcon);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Overridden so that, when there is no ActionBar, a resource title still reaches the fallback
     * TextView through showTitle.
     */
    @Override
    public void setTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            String title = getString(resId);
            if (title != null) {
                showTitle(title);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only the receiver registered in onCreate, then nulls the field so a repeated
        // call does nothing.
        if (receiverEnabled && finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed here and returns true; every other item goes to the base
        // implementation.
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);

    }
    /**
     * The body is empty and the base implementation is not called, so nothing is written into
     * outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

}
