package com.veltevio.trylive.eyewear;

import android.app.Activity;
import android.widget.FrameLayout;

import com.veltevio.trylive.LLTryLive;
import com.veltevio.trylive.LLTryLiveCallback;
import com.veltevio.trylive.LLTryLiveCallbackTranslator;

import ti.dfusionmobile.tiComponent;

/**
 * Low-level Try Live eyewear controller.
 * 
 * This class defines commands that are specific to the eyewear player and
 * overrides callback creation so callbacks like TrackingStatusCallback
 * are hooked up in the eyewear player.
 * 
 */
class LLTryLiveEyewear extends LLTryLive {

    private static final String PLAYER_TYPE = "eyewear";
    
    public LLTryLiveEyewear(Activity activity, FrameLayout view) {
        super(activity, view);
    }
    
    @Override
    public LLTryLiveCallbackTranslator createComponentCallback(tiComponent c, LLTryLiveCallback cb) {
        // The parameter c is ignored; the translator is built from the inherited component field.
        return new LLTryLiveEyewearCallbackTranslator(component, cb);
    }
    
    @Override
    public String getPlayerType() {
        // Used alongside the scenario name, which TryLiveEyewear also sets to "eyewear".
        return PLAYER_TYPE;
    }
    
    public void recalibrate() {
        // The command is sent with an empty parameter array, not with null.
        String[] params = {};
        enqueueCommand("ti_recalibrate", params);
    }
    
    public void scaleAssets(float scaleFactor) {
        // The factor travels as text, so 1.5f is sent as "1.5".
        String[] params = {Float.toString(scaleFactor)};
        enqueueCommand("ti_scaleAssets", params);
    }
}
