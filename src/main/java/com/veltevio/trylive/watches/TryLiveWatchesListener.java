package com.veltevio.trylive.watches;

import com.veltevio.trylive.TryLiveListener;

/**
 * Listener for the tracking status events of TryLiveWatches.
 */
public interface TryLiveWatchesListener extends TryLiveListener {
	
	/**
	 * Function called when the tracking checks determine the user is too close to the device.
	 */
	public void onUserTooClose();

	/**
	 * Function called when the tracking checks determine the user is too far from the device.
	 */
	public void onUserTooFar();

	/**
	 * Function called when the user must wait as checked by the tracking.
	 */
	public void onUserMustWait();
	
	/**
	 * Function called when the user isn't correctly centered in the camera view.
	 */
	public void onUserNotCentered();
}
