package com.veltevio.trylive.eyewear;

import com.veltevio.trylive.LLTryLiveCallback;

/**
 * This interface may be implemented to receive notifications from the
 * androidViewController when useful tracking events occur. If your activity
 * does implement this interface, then you can register it with the component
 * to receive callbacks.
 * 
 */
interface LLTryLiveEyewearCallback extends LLTryLiveCallback {
    /**
     * Each method matches one tracking status string handled by
     * LLTryLiveEyewearCallbackTranslator.
     */
    public void onUserTooFar();
    public void onUserTooClose();
    public void onUserNotCentered();
    public void onUserMustWait();
}
