/*
 * Adds watch-specific tracking events: after the base handling, the first status parameter selects
 * one of four delegate callbacks.
 */
package com.veltevio.trylive.watches;

import com.veltevio.trylive.LLTryLiveCallback;
import com.veltevio.trylive.LLTryLiveCallbackTranslator;

import ti.dfusionmobile.tiComponent;

class LLTryLiveWatchesCallbackTranslator extends LLTryLiveCallbackTranslator {
	public LLTryLiveWatchesCallbackTranslator(tiComponent component, LLTryLiveCallback callback) {
		super(component, callback);
	}
	
	public void onTrackingStatusChanged(String[] params) {
		super.onTrackingStatusChanged(params);
		if(this.tryLiveCallbackDelegate != null) {
			// The delegate must implement LLTryLiveWatchesCallback, otherwise this cast throws
			// ClassCastException. params needs at least one element. Any other status value
			// triggers none of the four callbacks.
			LLTryLiveWatchesCallback cbInterface = (LLTryLiveWatchesCallback) this.tryLiveCallbackDelegate;
			if(params[0].equals("too_close")) cbInterface.onUserTooClose();
			else if(params[0].equals("too_far")) cbInterface.onUserTooFar();
			else if(params[0].equals("wait")) cbInterface.onUserMustWait();
			else if(params[0].equals("not_centered")) cbInterface.onUserNotCentered();
		}
	}
}
