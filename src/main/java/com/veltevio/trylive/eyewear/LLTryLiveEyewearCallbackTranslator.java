/*
 * Lets the base class handle a tracking status first, then maps the status string in the first
 * parameter to one of the four eyewear callbacks on the delegate.
 */
package com.veltevio.trylive.eyewear;

import com.veltevio.trylive.LLTryLiveCallback;
import com.veltevio.trylive.LLTryLiveCallbackTranslator;

import ti.dfusionmobile.tiComponent;

/**
 * Translates callbacks from the TryLiveEyewear component
 * to the TryLiveEyewearCallback interface.
 * 
 */
class LLTryLiveEyewearCallbackTranslator extends LLTryLiveCallbackTranslator {
    public LLTryLiveEyewearCallbackTranslator(tiComponent component,
                                              LLTryLiveCallback cb) {
        super(component, cb);
    }
    
    @Override
    public void onTrackingStatusChanged(String[] params) {
        // Runs before the mapping, so the base class sees every status, including ones this method
        // ignores.
        super.onTrackingStatusChanged(params);
        if (tryLiveCallbackDelegate != null) {
            // The cast throws ClassCastException if the delegate does not implement
            // LLTryLiveEyewearCallback.
            LLTryLiveEyewearCallback cbInterface = (LLTryLiveEyewearCallback)tryLiveCallbackDelegate;
            // params must have a first element. Any value other than the four listed produces no
            // eyewear callback.
            if (params[0].equals("too_close")) {
                cbInterface.onUserTooClose();
            } else if (params[0].equals("too_far")) {
                cbInterface.onUserTooFar();
            } else if (params[0].equals("wait")) {
                cbInterface.onUserMustWait();
            } else if (params[0].equals("not_centered")) {
            	cbInterface.onUserNotCentered();
            }
        }
    }
}
