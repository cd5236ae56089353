/*
 * Subclasses receive the code and the parsed result of one service call.
 */
package com.nd.dianjin.webservice;

/**
 * 服务请求的回调：responseCode 为服务返回码（0 成功），response 为解析后的结果
 */
public abstract class WebServiceListener<T> {

	public abstract void onResponse(int responseCode, T response);
}
