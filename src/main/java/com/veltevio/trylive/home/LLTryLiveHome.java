/*
 * Home-player controller that turns each request into a named command with string parameters,
 * queued through enqueueCommand. It also supplies a home callback translator, so pose and
 * selection messages are registered. Showing and hiding the top view both send ti_showTopView and
 * differ in the boolean flag sent first. Methods that take a viewport have overloads that send
 * SELECTED_VIEWPORT instead of a number.
 */
package com.veltevio.trylive.home;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import com.veltevio.trylive.LLTryLive;
import com.veltevio.trylive.LLTryLiveCallback;
import com.veltevio.trylive.LLTryLiveCallbackTranslator;

import ti.dfusionmobile.tiComponent;

/**
 * Low-level Try Live home controller.
 * 
 * This class defines commands that are specific to the home player and
 * overrides callback creation so callbacks like AssetPoseChanged
 * are hooked up in the home player.
 * 
 */

class LLTryLiveHome extends LLTryLive{
    /**
     * Returned by getPlayerType.
     */
    private static final String PLAYER_TYPE = "home";
    
    public LLTryLiveHome(Activity activity, FrameLayout view){
        super(activity, view);
    }
    
    @Override
    public LLTryLiveCallbackTranslator createComponentCallback(tiComponent c, LLTryLiveCallback cb) {
        return new LLTryLiveHomeCallbackTranslator(component, cb);
    }
    
    @Override
    public String getPlayerType() {
        return PLAYER_TYPE;
    }
    
    public void setStepMoveInTopView(int moveStep) {
        //TODO: needs implementation..
    }
    
    public void setStepRotateInTopView(int rotateStep) {
        //TODO: needs implementation..
    }
    
    public void showTopView(int viewport) {
        // The viewport is sent as decimal text, for example 2 becomes "2".
        String[] params = {BOOLEAN_FOR_LUA_TRUE, Integer.toString(viewport)};
        enqueueCommand("ti_showTopView", params);
    }
    
    public void showTopView() {
        String[] params = {BOOLEAN_FOR_LUA_TRUE, SELECTED_VIEWPORT};
        enqueueCommand("ti_showTopView", params);
    }
    
    public void hideTopView() {
        // Only the false flag is sent, with no viewport argument.
        String[] params = {BOOLEAN_FOR_LUA_FALSE};
        enqueueCommand("ti_showTopView", params);
    }
    
    public void setBackgroundTexture(String imagePath) {
        String[] params = {imagePath};
        enqueueCommand("ti_setBackground", params);
    }
    
    public void setBackgroundTexture(Uri imagePath) {
        // A null Uri throws NullPointerException here, before anything is queued.
        String[] params = {imagePath.toString()};
        enqueueCommand("ti_setBackground", params);
    }
    public void unsetSelectedAssets(int viewport){
        // The literal "selected" comes first, followed by the viewport, for example {"selected",
        // "1"} for viewport 1.
        String[] params = {"selected", Integer.toString(viewport)};
        enqueueCommand("ti_unsetAssets", params);
    }
    public void unsetSelectedAssets(){
        // Same command, with the selected-viewport constant in place of a number.
        String[] params = {"selected", SELECTED_VIEWPORT};
        enqueueCommand("ti_unsetAssets", params);
    }

}
