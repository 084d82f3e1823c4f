/*
 * An empty LinearLayout subclass whose one constructor passes a null context.
 */
package com.cybevik.ui;

import android.widget.LinearLayout;

public class ProfileSecondPersonal extends LinearLayout {

	protected ProfileSecondPersonal() {
		super(null);
	}

}
