package com.veltevio.trylive.home;

import com.veltevio.trylive.LLTryLiveCallback;

/**
 * This interface may be implemented to receive notifications from the
 * androidViewController when useful tracking events occur. If your activity
 * does implement this interface, then you can register it with the component
 * to receive callbacks.
 * 
 */
interface LLTryLiveHomeCallback extends LLTryLiveCallback {
	/**
	 * The specified asset was moved or rotated by the user.
	 * 
	 * @param assetName Name of the moved asset.
	 * @param x x position of the asset's center. Positive values point to the screen's right
	 * @param y y position of the asset's center. Positive values point to the screen's top
	 * @param zRotation Rotation of the asset about its z axis, in degrees. 0 means the asset's vertical points up;
	 * 						90 means the asset's vertical points to the screen's right
	 */
	public void onAssetPoseChanged(String assetName, float x, float y, float zRotation);
	
	/***
	 * The specified asset was selected or deselected
	 */
	public void onAssetSelectStatusChanged(String assetName, boolean status);
}
