package com.cybevik.ui.login;

/**
 * Holds a class-name log tag and a public LoginListener field.
 */
public class LoginController {
	@SuppressWarnings("unused")
	protected final static String TAG = LoginController.class.getSimpleName();
	
	@SuppressWarnings("unused")
	public LoginListener listener;
	
}
