package com.veltevio.trylive;

/**
 * Callback interface to implement in the ui layer.
 */
public interface LLTryLiveCallback
{
    // Asset events
    /*!
     * Occurs when the asset has finished downloading
     */
    void onAssetsDownloaded( String assetId );

    /*!
     * Callback is triggered once the asset has been used for the scenario
     */
    void onAssetsLoaded( String assetId );

    /*!
     * Occurs when loading an asset failed
     */
    void onAssetsLoadingError( String assetId );

    /*!
     * Occurs when the asset has been unloaded
     */
    void onAssetsUnloaded( String assetId );

    /*!
     * Occurs when the asset has started to download
     */
    void onDownloadProductStarted( String assetId );

    /*!
     * Callback is triggered for different commands (take photo, reset, loadScenario).
     */
    void onErrorStatusChanged( LLTryLive.ErrorStatus error, String errorMessage );

    /*!
     * Gets called just after either the play() function or pause() function has finished
     */
    void onInitializationFinished( LLTryLive.InitStatus status );

    /*!
     * Occurs just before loading an asset is launched
     */
    void onLoadAssetsStarted( String assetId );

    /*!
     * Occurs when the frames per seconds are below 15
     */
    void onLowFPS();

    /*!
     * Occurs when the scenario has lost the tracking
     */
    void onNotTracked();

    /*!
     * Occurs when saving the photo has failed
     */
    void onPhotoFailed();

    /*!
     * Occurs when the frames per seconds are more than 15
     */
    void onRegularFPS();

    /*!
     * Occurs when the scenario is paused
     */
    void onScenarioPaused();

    /*!
     * Occurs when the scenario is running or playing
     */
    void onScenarioResumed();

    /*!
     * Callback is triggered while taking a photo for giving the path of the file
     */
    void onScreenshotPerformed( String screenshotFilePath );

    /**
     * Reports the newly selected viewport index with four floats whose meaning the component
     * defines.
     */
    void onSelectedViewportChanged( int nSelectedViewport, float xF, float yF, float wF, float hF );

    /*!
     * The photo has been successfully taken
     */
    void onTakenPhoto();

    /*!
     * Launched just before a photo starts to upload
     */
    void onTakingPhoto();

    /*!
     * Occurs when the scenario has tracking
     */
    void onTracked();

    /*!
     * Occurs just before unloading an asset is launched
     */
    void onUnloadAssetsStarted( String assetId );

    /*!
     * The photo has been successfully uploaded if the photo platform used is TryLive Link
     */
    void onUploadedPhoto();

    /*!
     * Launched just before the photo starts to upload.  Will not be launched if the platform used is TryLive Connect
     */
    void onUploadingPhoto();
}
