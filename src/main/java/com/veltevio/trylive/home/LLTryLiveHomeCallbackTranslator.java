/*
 * The constructor registers two component messages against methods of this class by name. Each
 * handler parses the message's string array into typed values and passes them to the delegate,
 * cast to LLTryLiveHomeCallback. When there is no delegate, messages are dropped.
 */
package com.veltevio.trylive.home;

import com.veltevio.trylive.LLTryLiveCallback;
import com.veltevio.trylive.LLTryLiveCallbackTranslator;

import ti.dfusionmobile.tiComponent;

/**
 * Translates callbacks from the TryLiveHome component
 * to the LLTryLiveHomeCallback interface.
 * 
 */
class LLTryLiveHomeCallbackTranslator extends LLTryLiveCallbackTranslator{
    public LLTryLiveHomeCallbackTranslator(tiComponent component, LLTryLiveCallback cb) {
        super(component, cb);
        
        // The third argument names a method of this class and must stay in step with the handler
        // method names below.
        registerCommunicationCallback("OnAssetPoseChanged", this, "onAssetPoseChanged");
        registerCommunicationCallback("OnAssetSelectStatusChanged", this, "onAssetSelectStatusChanged");
    }
    
    public void onAssetPoseChanged(String[] params) {
        if (tryLiveCallbackDelegate != null) {
            // The cast throws ClassCastException if the delegate does not implement
            // LLTryLiveHomeCallback.
            LLTryLiveHomeCallback cbInterface = (LLTryLiveHomeCallback)tryLiveCallbackDelegate;
            String assetName = params[0];
            // The parameters arrive in the order name, x, y, rotation. Non-numeric text throws
            // NumberFormatException, while text like "12.5" becomes 12.5f.
            float x = Float.parseFloat(params[1]);
            float y = Float.parseFloat(params[2]);
            float zRotation = Float.parseFloat(params[3]);
            cbInterface.onAssetPoseChanged(assetName, x, y, zRotation);
        }
    }
    public void onAssetSelectStatusChanged(String[] params) {
        if (tryLiveCallbackDelegate != null) {
            LLTryLiveHomeCallback cbInterface = (LLTryLiveHomeCallback)tryLiveCallbackDelegate;
            String assetName = params[0];
            // parseBoolean returns true only for "true" in any letter case. Anything else,
            // including null, counts as deselected.
            boolean status = Boolean.parseBoolean(params[1]);
            cbInterface.onAssetSelectStatusChanged(assetName, status);
        }
    }
}
