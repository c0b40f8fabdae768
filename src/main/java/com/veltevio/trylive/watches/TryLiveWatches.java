package com.veltevio.trylive.watches;

import android.app.Activity;
import android.widget.FrameLayout;

import com.veltevio.trylive.TryLive;
import com.veltevio.trylive.TryLiveContext;

/**
 * Facade class of the Try Live for Watches API.
 * 
 */
public class TryLiveWatches extends TryLive implements LLTryLiveWatchesCallback {
	
	/**
	 * Returned by getScenario, which the TryLive base class asks for.
	 */
	private static final String SCENARIO = "watches";
	
	/**
	 * Instantiates a TryLiveWatches facade object.
	 * @param activity Activity hosting the Try Live preview.
	 * @param context Try Live context.
	 * @param frame FrameLayout where the Try Live preview will be added.
	 */
	public TryLiveWatches(Activity activity, TryLiveContext context, FrameLayout frame) {
		// The low-level manager is built here as an LLTryLiveWatches, which the casts of
		// scrManager in recalibrate and scaleAllProducts depend on.
		super(activity, context, new LLTryLiveWatches(activity, frame));
	}

	@Override
	protected String getScenario() {
		return SCENARIO;
	}
	
	/***																***/
	/** 						Public methods  	   				   **/
	/***																***/
	
	/**
	 * Recalibrates the current loaded watch.
	 */
	public void recalibrate() {
		// Works only because the constructor passed an LLTryLiveWatches to the base class.
		((LLTryLiveWatches) scrManager).recalibrate();
	}
	
	/**
	 * Scales all the products loaded in Try Live by the given scale factor.
	 * @param scaleFactor Float number by which to scale the watches displayed in Try Live. 
	 */
	public void scaleAllProducts(float scaleFactor) {
		((LLTryLiveWatches) scrManager).scaleAssets(scaleFactor);
	}

	
	/***																***/
	/** 						Interface's method  				   **/
	/***																***/
	
	/** 
	 * Implements LLTryLiveWatchesCallback.
	 * Forward the message to the invocation handler.
	 *
	 */
	public void onUserTooClose() {
		// The method is named as a string, so it must match the name declared in
		// TryLiveWatchesListener exactly.
		invoke("onUserTooClose");
	}
	
	/** 
	 * Implements LLTryLiveWatchesCallback.
	 * Forward the message to the invocation handler.
	 *
	 */
	public void onUserTooFar() {
		invoke("onUserTooFar");
	}

	/** 
	 * Implements LLTryLiveWatchesCallback.
	 * Forward the message to the invocation handler.
	 *
	 */
	public void onUserMustWait() {
		invoke("onUserMustWait");
	}
	
	/** 
	 * Implements LLTryLiveWatchesCallback.
	 * Forward the message to the invocation handler.
	 *
	 */
	public void onUserNotCentered() {
		invoke("onUserNotCentered");
	}
}
