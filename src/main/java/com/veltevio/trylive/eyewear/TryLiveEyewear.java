/*
 * Public eyewear session. It builds TryLive with an LLTryLiveEyewear controller and forwards
 * recalibration and scaling to that controller through casts of scrManager. Those casts hold
 * because the constructor supplies this controller. Each of the four tracking callbacks becomes an
 * invoke call named after the method that received it.
 */
package com.veltevio.trylive.eyewear;

import android.app.Activity;
import android.widget.FrameLayout;

import com.veltevio.trylive.TryLive;
import com.veltevio.trylive.TryLiveContext;

public class TryLiveEyewear extends TryLive implements LLTryLiveEyewearCallback {    
    /**
     * Returned by getScenario to identify this session type.
     */
    private static final String SCENARIO = "eyewear";
    public TryLiveEyewear(Activity activity, TryLiveContext context, FrameLayout view){
    	super(activity, context, new LLTryLiveEyewear(activity, view));
    	
    }
    @Override
    protected String getScenario(){
    	return SCENARIO;
    }

    /**
     * Recalibrate the eyewear's tracking
     */
    public void recalibrate() 
    {
        ((LLTryLiveEyewear) scrManager).recalibrate();
    }

    /**
     * Scale all eyewear equipment to the specified factor
     */
    public void scaleAllProducts(float scaleFactor) 
    {
        ((LLTryLiveEyewear) scrManager).scaleAssets(scaleFactor);
    }

    // LLTryLiveEyewearCallback interface

    @Override
    public void onUserTooClose() {
        // The string passed here is the same as the matching TryLiveEyewearListener method name,
        // as in the three methods below.
        invoke("onUserTooClose");
    }

    @Override
    public void onUserTooFar() {
        invoke("onUserTooFar");
    }

    @Override
    public void onUserMustWait() {
        invoke("onUserMustWait");
    }

    @Override
    public void onUserNotCentered() {
        invoke("onUserNotCentered");
    }
}
