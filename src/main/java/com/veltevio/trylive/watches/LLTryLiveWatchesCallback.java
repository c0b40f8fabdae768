package com.veltevio.trylive.watches;

import com.veltevio.trylive.LLTryLiveCallback;

/**
 * Adds the four watch tracking-status events; the translator casts its delegate to this type.
 */
interface LLTryLiveWatchesCallback extends LLTryLiveCallback {
	/**
	 * Called when the tracking checks determine the user is too close to the device.
	 */
	public void onUserTooClose();
	
	/**
	 * Called when the tracking checks determine the user is too far from the device.
	 */
	public void onUserTooFar();

	/**
	 * Called when the tracking checks determine that the user must wait.
	 */
	public void onUserMustWait();
	
	/**
	 * Called when the tracking checks determine that the user isn't correctly centered in the camera view.
	 */
	public void onUserNotCentered();
}
