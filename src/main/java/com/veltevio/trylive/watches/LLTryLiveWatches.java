/*
 * Watch layer of the player: reports "watches" as its player type, wraps callbacks in the watch
 * translator, and turns recalibration and scaling requests into queued engine commands whose
 * parameters are strings.
 */
package com.veltevio.trylive.watches;

import android.app.Activity;
import android.widget.FrameLayout;

import com.veltevio.trylive.LLTryLive;
import com.veltevio.trylive.LLTryLiveCallback;
import com.veltevio.trylive.LLTryLiveCallbackTranslator;

import ti.dfusionmobile.tiComponent;

class LLTryLiveWatches extends LLTryLive {

	private static final String PLAYER_TYPE = "watches";
	
	public LLTryLiveWatches(Activity activity, FrameLayout frame) {
		super(activity, frame);
	}

	@Override
	public LLTryLiveCallbackTranslator createComponentCallback(tiComponent comp, LLTryLiveCallback callback) {
		return new LLTryLiveWatchesCallbackTranslator(component, callback);
	}

	@Override
	public String getPlayerType() {
		return PLAYER_TYPE;
	}
	
	public void recalibrate() {
		// The recalibration command takes no arguments, so an empty array is queued.
		String[] params = {};
		enqueueCommand("ti_recalibrate", params);
	}
	
	public void scaleAssets(float scaleFactor) {
		String[] params = new String[1];
		// The factor travels as its Float.toString text, e.g. 1.5f becomes "1.5".
		params[0] = Float.toString(scaleFactor);
		enqueueCommand("ti_scaleAssets", params);
	}
}
