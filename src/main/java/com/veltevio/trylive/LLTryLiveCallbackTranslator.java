/*
 * Turns string-array notifications from a tiComponent into typed calls on an LLTryLiveCallback
 * delegate. The constructor stores the component and delegate, then registers event names with the
 * component, each paired with the name of a handler method on this object. Each handler does
 * nothing when the delegate is null. Otherwise it reads fixed positions of params, converts the
 * text to numbers or enum values, and forwards the result to the matching delegate method. Status
 * words that match no branch are dropped without a call.
 */
package com.veltevio.trylive;

import ti.dfusionmobile.tiComponent;

public abstract class LLTryLiveCallbackTranslator {

	protected tiComponent component = null;
	protected LLTryLiveCallback tryLiveCallbackDelegate = null;

	public LLTryLiveCallbackTranslator(tiComponent component, LLTryLiveCallback tryLiveCallbackDelegate) {
		this.component = component;
		this.tryLiveCallbackDelegate = tryLiveCallbackDelegate;
		// Runs from the constructor after both fields are set, so a subclass override executes
		// before the subclass's own field initializers have run.
		registerCallbacks();
	}
	protected void registerCallbacks() {
		// The third argument is the handler's method name as a string, so it must stay in step
		// with the public method of that name that takes String[].
		registerCommunicationCallback("OnErrorStatusChanged", this, "onErrorStatusChanged");
		registerCommunicationCallback("OnInitializationFinished", this, "onInitializationFinished");
		registerCommunicationCallback("OnViewportSelectedChanged", this, "onViewportSelectedChanged");
		registerCommunicationCallback("OnAssetsLoadingStatusChanged", this, "onAssetsLoadingStatusChanged");
		registerCommunicationCallback("OnTrackingStatusChanged", this, "onTrackingStatusChanged");
		registerCommunicationCallback("OnPauseStatusChanged", this, "onPauseStatusChanged");
		registerCommunicationCallback("OnScreenshotPerformed", this, "onScreenshotPerformed");
		registerCommunicationCallback("OnFPSStatusChanged", this, "onFPSStatusChanged");
	}
	public void onErrorStatusChanged(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			// the error name sits between the first and the second ':'
			int offset1 = params[0].indexOf(':',0);
			// Example: "E:FILE_NOT_FOUND:missing.png" gives offset1 = 1 and offset2 = 16, so
			// errorName is "FILE_NOT_FOUND" and details is "missing.png". Without a second ':'
			// offset2 is -1 and substring throws StringIndexOutOfBoundsException.
			int offset2 = params[0].indexOf(':',offset1+1);
			String errorName = params[0].substring(offset1+1,offset2);
			String details = params[0].substring(offset2+1, params[0].length());
			// An unrecognised error name reaches the delegate as a null status, with the details
			// still passed.
			LLTryLive.ErrorStatus status = string2ErrorStatus(errorName);
			tryLiveCallbackDelegate.onErrorStatusChanged(status, details);
		}
	}
	public void onInitializationFinished(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			// Exact, case-sensitive comparison; any other word produces no delegate call.
			if(params[0].equals("command_ready"))
				tryLiveCallbackDelegate.onInitializationFinished(LLTryLive.InitStatus.COMMAND_READY);
			else if(params[0].equals("ready"))
				tryLiveCallbackDelegate.onInitializationFinished(LLTryLive.InitStatus.READY);
		}
	}
	public void onViewportSelectedChanged(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			// Expects five entries in order: viewport number, x, y, width, height. Non-numeric
			// text throws NumberFormatException, and fewer than five entries throw
			// ArrayIndexOutOfBoundsException.
			int numVP = Integer.parseInt(params[0]);
			float x = Float.parseFloat(params[1]);
			float y = Float.parseFloat(params[2]);
			float width = Float.parseFloat(params[3]);
			float height = Float.parseFloat(params[4]);
			tryLiveCallbackDelegate.onSelectedViewportChanged(numVP, x, y, width, height);
		}
	}
	public void onAssetsLoadingStatusChanged(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			// params[0] is the asset name and params[1] is the status word. A status outside these
			// seven is ignored.
			if(params[1].equals("loading"))
				tryLiveCallbackDelegate.onLoadAssetsStarted(params[0]);
			else if(params[1].equals("loaded")) 
				tryLiveCallbackDelegate.onAssetsLoaded(params[0]);
			else if(params[1].equals("downloading")) 
				tryLiveCallbackDelegate.onDownloadProductStarted(params[0]);
			else if(params[1].equals("downloaded")) 
				tryLiveCallbackDelegate.onAssetsDownloaded(params[0]);
			else if(params[1].equals("unloading"))
				tryLiveCallbackDelegate.onUnloadAssetsStarted(params[0]);
			else if(params[1].equals("unloaded")) 
				tryLiveCallbackDelegate.onAssetsUnloaded(params[0]);
			else if(params[1].equals("error"))
				tryLiveCallbackDelegate.onAssetsLoadingError(params[0]);
		}
	}
	public void onPhotoStatusChanged(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			if(params[0].equals("taking"))
				tryLiveCallbackDelegate.onTakingPhoto();
			else if(params[0].equals("taken")) 
				tryLiveCallbackDelegate.onTakenPhoto();
			else if(params[0].equals("uploading")) 
				tryLiveCallbackDelegate.onUploadingPhoto();
			else if(params[0].equals("uploaded")) 
				tryLiveCallbackDelegate.onUploadedPhoto();
			else if(params[0].equals("failed"))
				tryLiveCallbackDelegate.onPhotoFailed();
		}
	}
	public void onTrackingStatusChanged(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			if(params[0].equals("not_tracked"))
				tryLiveCallbackDelegate.onNotTracked();
			else if(params[0].equals("tracked")) 
				tryLiveCallbackDelegate.onTracked();
		}
	}
	public void onPauseStatusChanged(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			// Only the exact strings "true" and "false" are acted on; "TRUE" or "1" is ignored.
			if(params[0].equals("true"))
				tryLiveCallbackDelegate.onScenarioPaused();
			else if(params[0].equals("false")) 
				tryLiveCallbackDelegate.onScenarioResumed();
		}
	}
	public void onScreenshotPerformed(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			String path = params[0];
			tryLiveCallbackDelegate.onScreenshotPerformed(path);
		}
	}
	public void onFPSStatusChanged(String[] params) {
		if(tryLiveCallbackDelegate != null) {
			if(params[0].equals("too_low"))
				tryLiveCallbackDelegate.onLowFPS();
			else if(params[0].equals("regular")) 
				tryLiveCallbackDelegate.onRegularFPS();
		}
	}
	/**
	 * Exact, case-sensitive match against each enum constant's name; anything else returns null.
	 */
	private LLTryLive.ErrorStatus string2ErrorStatus(String errorName) {
		if(errorName.equals("UNABLE_TO_OPEN_VIDEO_CAPTURE"))
			return LLTryLive.ErrorStatus.UNABLE_TO_OPEN_VIDEO_CAPTURE;
		else if(errorName.equals("FILE_NOT_FOUND"))
			return LLTryLive.ErrorStatus.FILE_NOT_FOUND;
		else if(errorName.equals("IMAGE_NOT_FOUND"))
			return LLTryLive.ErrorStatus.IMAGE_NOT_FOUND;
		else if(errorName.equals("INCONSISTENT_FORMAT"))
			return LLTryLive.ErrorStatus.INCONSISTENT_FORMAT;
		else if(errorName.equals("INCONSISTENT_COMMAND"))
			return LLTryLive.ErrorStatus.INCONSISTENT_COMMAND;
		else if(errorName.equals("INCONSISTENT_PARAMETERS"))
			return LLTryLive.ErrorStatus.INCONSISTENT_PARAMETERS;
		else if(errorName.equals("NO_ASSETS"))
			return LLTryLive.ErrorStatus.NO_ASSETS;
		else if(errorName.equals("UPLOAD_FAILED"))
			return LLTryLive.ErrorStatus.UPLOAD_FAILED;
		else if(errorName.equals("INTERNAL_ERROR"))
			return LLTryLive.ErrorStatus.INTERNAL_ERROR;
		else
			return null;
	}
	public void registerCommunicationCallback(String name, Object callbackObject, String method) {
		// Because registerCallbacks runs inside the constructor, a null component throws
		// NullPointerException before construction completes.
		component.registerCommunicationCallback(name, this, method);
	}
}
