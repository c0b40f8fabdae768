/*
 * Public home session. It forwards top-view and background requests to LLTryLiveHome, and it turns
 * asset-level callbacks into product-level listener notifications through productsAssetsMatcher.
 * productUIDSelected links the two directions: selection callbacks set and clear it, and
 * unsetSelectedProduct reads it to remove that product's assets from the player and the session.
 */
package com.veltevio.trylive.home;

import android.app.Activity;
import android.net.Uri;
import android.widget.FrameLayout;

import com.veltevio.trylive.TryLive;
import com.veltevio.trylive.TryLiveContext;

import java.util.Iterator;
import java.util.List;

public class TryLiveHome extends TryLive implements LLTryLiveHomeCallback
{

    private static final String SCENARIO = "home";
    
    public TryLiveHome(Activity activity, TryLiveContext context, FrameLayout view){
        super(activity, context, new LLTryLiveHome(activity, view));
    }
    
   
    @Override
    protected String getScenario(){
        return SCENARIO;
    }

    /*** Unselect the selected product, i.e the product that is currently highlighted by the user
     * @return true if a product was selected at the time the method was called, else return false 
     */
    public boolean unsetSelectedProduct(){
        boolean flag = false;
        if (productUIDSelected != null){
            String assetInstanceName;
            // Every asset instance of the product is recorded as one unset operation, and then
            // each one is unset in the player individually.
            List<String> assetsInstanceName = productsAssetsMatcher.getAssetInstancesFromProductInstance(productUIDSelected);
            operationManager.addOperationUnset(assetsInstanceName);
            // Drops the product from the session's product map before its assets are unset on
            // screen.
            session.products.remove(productUIDSelected);
            Iterator<String> itAssetsInstance = assetsInstanceName.iterator();
            while(itAssetsInstance.hasNext()){
                assetInstanceName = itAssetsInstance.next();
                scrManager.unsetAssets(assetInstanceName);
                
            }
            flag = true;
        }
        return flag;
    }


    public void showTopView(int viewport) {
        ((LLTryLiveHome) scrManager).showTopView(viewport);
    }
    public void showTopView() {
        ((LLTryLiveHome) scrManager).showTopView();
    }
    public void hideTopView() {
        ((LLTryLiveHome) scrManager).hideTopView();
    }
    public void setBackgroundTexture(String str) {
        ((LLTryLiveHome) scrManager).setBackgroundTexture(str);
    }
    public void setBackgroundTexture(Uri uri) {
        ((LLTryLiveHome) scrManager).setBackgroundTexture(uri);
    }


    @Override
    public void onAssetPoseChanged(String assetName, float x, float y,
            float zRotation) {
            // The session lookup is keyed by asset name. An unknown asset skips the session update
            // but can still notify below.
            Session.Product p = session.assets.get(assetName);
            if(p != null)
            {
                p.position.x = x;
                p.position.y = y;
                p.orientation.z = zRotation;
            }
            // The listener is called only when the asset maps to a product instance.
            String productName = productsAssetsMatcher.getProductInstanceFromAssetInstance(assetName);
            if (productName != null){
                invoke("onProductPoseChanged", productName, assetName, x, y, zRotation);
            }
            
    }
    /**
     * Holds the product instance of the last selected asset, and is null while nothing is
     * selected.
     */
    String productUIDSelected = null;
    @Override
    public void onAssetSelectStatusChanged(String assetName, boolean status) {
        // On selection, the ID is set before invoke, so the listener receives the new product. On
        // deselection, invoke still sees the held ID, which is cleared afterwards. For example,
        // selecting then deselecting an asset of product p1 gives (p1, true) and then (p1, false).
        // A selected asset with no product yields null.
        if (status == true) {
            productUIDSelected = productsAssetsMatcher.getProductInstanceFromAssetInstance(assetName);    
        }        
        invoke("onProductSelectionChanged",productUIDSelected, status);
        if (status == false) {
            productUIDSelected = null;
        }
        
    }

}
