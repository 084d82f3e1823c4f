package com.cybevik.api;

import com.cybevik.api.model.ApiResponse;

import org.apache.http.Header;

public abstract class ApiCallback {
	/**
	 * 服务器返回非 2xx 状态码, 或响应无法解析时的回调
	 */
	public abstract void onFailure(
			int statusCode,
			Header[] headers,
			byte[] responseBody,
			Throwable error);
	
	public abstract void onNetworkError();

	/**
	 * 状态码为 2xx 请求通信结果, 一般是操作成功的回调
	 * 
	 * @param res
	 *            服务器返回的结果
	 */
	public abstract void onSuccess(ApiResponse res);

	/**
	 * 状态码为 2xx 请求通信结果, 一般是操作失败的回调
	 * 
	 * @param res
	 *            服务器返回的结果, 含错误代码和错误信息
	 */
	public abstract void onError2(ApiResponse res);

	/**
	 * finish invoked after success or error
	 */
	public abstract void onFinish();
}
