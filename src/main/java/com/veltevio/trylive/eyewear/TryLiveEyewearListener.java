/*
 * Its four methods have the same names as the strings TryLiveEyewear passes to invoke for tracking
 * statuses.
 */
package com.veltevio.trylive.eyewear;

import com.veltevio.trylive.TryLiveListener;

public interface TryLiveEyewearListener extends TryLiveListener
{
    void onUserTooFar();
    void onUserTooClose();
    void onUserNotCentered();
    void onUserMustWait();
}
