package com.veltevio.trylive;

/**
 * Interface for listening to the lifecycle of TryLive and interactions.
 */
public interface TryLiveListener {

    /**
     * Called when the TryLive context has been successfully initialized.
     */
    void onInitialized();

    /**
     * Called when the error status changes.
     * @param error The new error status.
     * @param errorMessage Text explanation of the error.
     */
    void onErrorStatusChanged(TryLive.ErrorStatus error, String errorMessage);

    /**
     * To get more information on the initialization process.
     * @param initStatus The current initialization status.
     */
    void onInitializationStatusChanged(TryLive.InitStatus initStatus);

    /**
     * Called when a scenario has been tracked.
     */
    void onTracked();

    /**
     * Called whenever TryLive stops tracking a scenario.
     */
    void onNotTracked();

    /**
     * Called when TryLive has selected a viewport -- that is, a particular area of interest in the scenario.
     */
    void onSelectedViewportChanged(int viewportId, float x, float y, float w, float h);

    /**
     * The scenario resumes if it was previously paused.
     */
    void onScenarioResumed();

    /**
     * Called when the scenario is paused.
     */
    void onScenarioPaused();

    /**
     * Triggered when a screenshot has been performed.
     */
    void onScreenshotPerformed(String uri);

    /**
     * Triggered when a product is downloaded.
     * @param referentialName Referential name of the product.
     */
    void onProductDownloaded(String referentialName);
    
    /**
     * Signals to the UI that the loading of a product has started.
     * @param referentialName Referential name of the loaded product.
     */
    void onLoadProductStarted(String referentialName);
    
    /**
     * Signals to the UI that the loading of a product has finished.
     * @param referentialName Referential name of the loaded product.
     */
    void onProductLoaded(String referentialName);
    
    /**
     * Signals to the UI that loading a product has failed.
     * @param referentialName Referential name of the loaded product.
     */
    void onProductLoadingError(String referentialName);
    
    /**
     * Signals to the UI that the unloading of a product has started.
     * @param referentialName Referential name of the unloaded product.
     */
    void onUnloadProductStarted(String referentialName);
    
    /**
     * Signals to the UI that the unloading of a product has finished.
     * @param referentialName Referential name of the unloaded product.
     */
    void onProductUnloaded(String referentialName);
    
    /**
     * Signals to the UI that the downloading of a product has started.
     * @param referentialName Referential name of the product.
     */
    void onDownloadProductStarted(String referentialName);
}
