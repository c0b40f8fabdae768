package com.veltevio.trylive.home;

import com.veltevio.trylive.TryLiveListener;

/**
 * The method names must match the strings passed to invoke in TryLiveHome.
 */
public interface TryLiveHomeListener extends TryLiveListener
{
	/**
	 * Notification that the product specified by productUID was moved or rotated by the user.
	 * 
	 * @param productUID  Identifier for the moved product.
	 * @param assetUID  Identifier for the specific asset that was moved.
	 * @param x x position of the asset's center. Positive values point to the screen's right.
	 * @param y y position of the asset's center. Positive values point to the screen's top.
	 * @param zRotation  Rotation of the asset about its z-axis, in degrees. 0 means the asset's vertical points up;
	 *                   90 means the asset's vertical points to the screen's right.
     */
    void onProductPoseChanged(String productUID, String assetUID, float x, float y, float zRotation);

	/**
	 * Notification that a product was selected or deselected by the user.
     * Only one product can be selected at a time.
	 * 
	 * @param productUID  Identifier for the product that was selected.
	 * @param didSelect   True indicates the product was selected, false indicates it was deselected.
     */
    void onProductSelectionChanged(String productUID, boolean didSelect);
}
