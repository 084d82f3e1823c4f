/*
 * Holds one API call (a method code, a path and the callback for its outcome) and collects string
 * parameters for it. addParam stores them in order, toNameValuePairs turns them into NameValuePair
 * objects, and getRequestParams copies those into a loopj RequestParams.
 */
package com.cybevik.api;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiRequest {
	private final int method;
	private final String path;
	private final List<Param<?>> parameters;
	private boolean started;
	private final List<NameValuePair> nameValuePairs;
	private ApiCallback callback;
	/** 将要发送的保存数据的数组对象 **/
	private RequestParams params;


	/**
	 * Name/value pair; addParam only ever creates it with a String value.
	 */
	public class Param<T> {
		private String name;
		private T value;

		public Param(String name, T value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return this.name;
		}

		public T getValue() {
			return this.value;
		}

	}

	/**
	 * Rejects a path without a leading slash (for example "users") and any method code outside 1
	 * to 4, so every constructed request has both in range.
	 */
	public ApiRequest(int method, String path, ApiCallback callback) {
		if (!path.startsWith("/")) {
			throw new IllegalArgumentException(
					"Parameter 'path' must start with '/'.");
		}
		// 只接受 1~4 四种请求方法
		if (method != 1 && method != 2 &&
				method != 3 && method != 4) {
			throw new IllegalArgumentException(
					"Parameter 'requestMethod' must be either GET, POST, PUT or DELETE.");
		}
		this.method = method;
		this.path = path;
		this.parameters = new ArrayList<Param<?>>();
		this.nameValuePairs = new ArrayList<NameValuePair>();
		this.started = false;
		this.callback = callback;
	}

	public ApiCallback getCallback() {
		return this.callback;
	}

	public void addParam(String name, String value) {
		this.parameters.add(new Param<String>(name, value));
	}

	public String getPath() {
		return path;
	}

	public int getMethod() {
		return method;
	}

	/**
	 * Keeps insertion order and skips any parameter whose value is not a String; a null value also
	 * fails instanceof and is dropped.
	 */
	public List<NameValuePair> toNameValuePairs() {
		List<NameValuePair> result = new ArrayList<NameValuePair>(
				this.parameters.size());
		for (Param<?> param : this.parameters) {
			Object valueObject = param.getValue();
			if (valueObject instanceof String) {
				result.add(new BasicNameValuePair(param.getName(),
						(String) param.getValue()));
			}
		}

		return result;
	}

	/**
	 * The RequestParams object is created on first call and reused, so each later call puts the
	 * current parameters into that same instance again.
	 */
	public RequestParams getRequestParams() {
		if (this.params == null)
			this.params = new RequestParams();

		for (NameValuePair nvp : this.toNameValuePairs()) {
			this.params.put(nvp.getName(), nvp.getValue());

		}
		return this.params;
	}
}
