/*
 * Implemented by the host and registered through DianJinPlatform.setOfferWallStateListener to hear
 * the wall open and close.
 */
package com.nd.dianjin.listener;

/**
 * Offer Wall 状态的监听器：DIANJIN_OFFERWALL_START 或 DIANJIN_OFFERWALL_DESTROY
 */
public interface OfferWallStateListener {

	public void onOfferWallState(int code);
}
