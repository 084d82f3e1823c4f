/*
 * Checked exception for storage requests that carry an HTTP code and an error message in public
 * fields. The request URL, time and signing details can be filled in after construction.
 */
package com.upyun.exception;

public class UpYunException extends Exception {
	public String url;
	public long time;
	public String signString;
	public boolean isSigned;
	public int code;
	public String message;
	
	public UpYunException(int httpCode,String errorMessage) {
    	this.code=httpCode;
    	this.message=errorMessage;
	}
	@Override
	public String toString() {
		// Null message, url and signString are left out of the text.
		return "UpYunException [code=" + code + ", "
				+ (message != null ? "message=" + message + ", " : "")
				+ (url != null ? "url=" + url + ", " : "") + "time=" + time
				+ ", "
				+ (signString != null ? "signString=" + signString + ", " : "")
				+ "isSigned=" + isSigned + "]";
	}
	

}
