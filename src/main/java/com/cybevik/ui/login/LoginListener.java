/*
 * Callbacks a login flow uses to report start, success with a User, failure text, cancellation and
 * finish.
 */
package com.cybevik.ui.login;

import com.cybevik.model.User;

public interface LoginListener {
	
	public void onLoginStarted();
	
	public void onLoginSucceeded(User user);
	
	public void onLoginFailed(String message);
	
	public void onLoginCancelled();
	
	public void onLoginFinished();
	
}
