/*
 * Implemented by the host and registered through DianJinPlatform.setAppActivatedListener to hear
 * activation results.
 */
package com.nd.dianjin.listener;

/**
 * 应用激活结果的监听器：code 为 APP_ACTIVATED_SUCESS 或 APP_ACTIVATED_ERROR，money 为奖励的金额
 */
public interface AppActivatedListener {

	public void onAppActivatedResponse(int code, float money);
}
