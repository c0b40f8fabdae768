package com.veltevio.trylive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltevio.trylive.saas.SaasUrlGenerator;
import com.veltevio.trylive.utils.FileLocalManager;
import com.veltevio.trylive.utils.Logger;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import ti.dfusionmobile.tiComponent;

/**
 * Base wrapper around the D'Fusion tiComponent: sets up the configuration, SaaS authorization and
 * view, and forwards Lua commands.
 */
public abstract class LLTryLive
{
    /**
     * Enum used for error codes with the callback method: onErrorStatusChanged
     */
    public static enum ErrorStatus
    {
        /**
         * Occurs when the video capture has been opened or has failed to open
         */
        UNABLE_TO_OPEN_VIDEO_CAPTURE,
        /**
         * The file was not found
         */
        FILE_NOT_FOUND,
        /**
         * The image was not found
         */
        IMAGE_NOT_FOUND,
        /**
         * Inconsistent format
         */
        INCONSISTENT_FORMAT,
        /**
         * Inconsistent command
         */
        INCONSISTENT_COMMAND,
        /**
         * Inconsistent parameters
         */
        INCONSISTENT_PARAMETERS,
        /**
         * There are no assets loaded
         */
        NO_ASSETS,
        /**
         * The photo has failed to upload
         */
        UPLOAD_FAILED,
        /**
         * Internal error
         */
        INTERNAL_ERROR
    }

    /**
     * Enum of initialization status for the method onInitializationFinished in LLTryLiveCallback
     */
    public static enum InitStatus
    {
        NOT_INITIATED,
        READY,
        COMMAND_READY
    }

    protected static final String ID_FIRST_VIEWPORT = "1";

    protected static final String BOOLEAN_FOR_LUA_FALSE = "false";
    protected static final String BOOLEAN_FOR_LUA_TRUE = "true";
    protected static final String SELECTED_VIEWPORT = "selected";

    protected static final String TOUCHSCREEN = "Touchscreen";

    protected static final String ACTION_MOVE = "Move";
    protected static final String ACTION_ROTATE = "Rotate";
    protected static final String ACTION_ACTIVATE = "Activate";

    protected static final String OPTION_TAKE_PHOTO_ALL = "all";
    protected static final String TRY_MODE_CONNECTED = "connected";

    protected Activity activity = null;
    protected FrameLayout frame = null;
    protected FrameLayout view = null;
    protected tiComponent component = null;
    protected LLTryLiveCallbackTranslator callbackTranslator = null;
    protected TryLiveContext context = null;
    protected String id = null;
    private LLTryLiveCallback cb = null;

    static private final String PREFS_CACHE_VERSION = "ti.cache.version";
    /**
     * Used by the retrying download, which is never called here; that method sleeps on the fixed
     * constant and ignores its own delay parameter.
     */
    static private final int REQUEST_RETRY_COUNT = 40;
    static private final int REQUEST_RETRY_DELAY = 250;
    /**
     * Read timeout only; no connect timeout is set.
     */
    static private final int REQUEST_TIMEOUT = 30000;

    static private final String PREFS_AUTHORIZATION = "ti.saas.authorization";

    /**
     * SaaS licence: session is an even number that is sent zero padded, key is the server's
     * answer.
     */
    static class Authorization {
        String key = null;
        int session = -1;
    } private Authorization authorization = null;

    /**
     * LLTryLive constructor, creates the D'Fusion component.
     * @param activity The activity
     * @param ff FrameLayout of the full Application (usually the FrameLayout specified in the 
     * main.xml file)
     */
    public LLTryLive(Activity activity, FrameLayout ff)
    {
        this.activity = activity;
        this.frame = ff;

        this.component = new tiComponent( this.activity );
    }

    public tiComponent getComponent() { return this.component; }

    public boolean isInitialized()
    {
        return this.component.isInitialized();
    }

    /**
     * Register TryLiveCallback which listens for events that the component sends.
     * @param tryLiveCallbackDelegate The object the implements the interface
     */
    public void registerTryLiveCallbackInterface( LLTryLiveCallback tryLiveCallbackDelegate )
    {
        this.cb = tryLiveCallbackDelegate;
    }

    /**
     * Change the current connection mode (using the webservice)
     * @param connectionModeOn Enable/disable connections
     */
    public void setConnectionMode(boolean connectionModeOn)
    {
        String[] params = { TRY_MODE_CONNECTED, connectionModeOn ? BOOLEAN_FOR_LUA_TRUE : BOOLEAN_FOR_LUA_FALSE };
        this.enqueueCommand( "ti_setTryMode", params );
    }

    /**
     * Reads the whole response as UTF-8 text; any failure, timeouts included, gives null.
     */
    private String download(String req) {
        String result = null;
        try {
            StringBuilder buf = new StringBuilder(512);

            URL url = new URL(req);
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(REQUEST_TIMEOUT);

            Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
            char[] cbuf = new char[512];
            int n = 0;
            do {
                n = reader.read(cbuf);
                if(n != -1) {
                    buf.append(cbuf, 0, n);
                }
            } while(n != -1);

            result = buf.toString();
        } catch(Exception e) {
        }

        return result;
    }

    /**
     * Tries up to retryCount times in all: with 40, one first try and at most 39 more.
     */
    private String download(String req, int retryCount, int retryDelay) {
        String result = this.download(req);
        int n = 1;
        while (result == null && n < retryCount) {
            try {
                Thread.sleep(REQUEST_RETRY_DELAY);
            } catch(Exception e) {
            }
            result = this.download(req);
            n++;
        }
        return result;
    }

    /**
     * Always drops the old authorization first, so a failed request leaves none.
     */
    private void updateAuthorization() {
        this.authorization = null;
        if (this.authorization == null && this.context.getSaasUrl() != null && this.id != null) {
            this.authorization = new Authorization();
            // An even value from 0 to 47532; "%05d" pads it to five digits, so 42 is sent as
            // "00042".
            this.authorization.session = new SecureRandom().nextInt(23767)*2;

            String url = SaasUrlGenerator.getAuthorizationUrl(this.context.getSaasUrl(), this.id,
                                                              String.format("%05d", this.authorization.session),
                                                              this.context.getAccessToken());
            String result = this.download(url);

            // When the download fails the object stays with a null key and configure still passes
            // it on. A reply that is not a JSON object throws out of this method.
            if (result != null) {
                JsonObject json = (new JsonParser()).parse(result).getAsJsonObject();
                JsonElement k = json.get( "authorization");
                if (k != null) {
                    this.authorization.key = k.getAsString();
                    Logger.LogInfo("Using onlinee license");
                } else {
                    this.authorization = null;
                    Logger.LogError("Online SaaS license failure");
                }
            }
        }
    }

    /**
     * setConfiguration is used to set up the connection with the backend and configure (create) the LLTryLive object for the play method
     * @param trylive_context The TryLiveContext object containing the parameters for configuring the player
     * @param id The application id
     * @param bInitializeView Not used
     */
    public void setConfiguration(TryLiveContext trylive_context, String id, final boolean bInitializeView )
    {
        this.context = trylive_context;
        this.id = id;

        // Runs a blocking network request, so this method should not be called on the UI thread.
        updateAuthorization();

        String appDataPath = this.context.getApplicationDataPath();
        if (appDataPath == null) {
            appDataPath = this.activity.getCacheDir().getPath();
        }
        appDataPath += "/";

        String configPath = FileLocalManager.getDirectoryPathFromCompletePath(this.context.getPlayerConfigurationFilePath());
        String configFile = FileLocalManager.getFileNameFromCompletePath(this.context.getPlayerConfigurationFilePath());

        String configFilePath = appDataPath + configPath + "/" + configFile;
        File configFileRef = new File(configFilePath);
        SharedPreferences preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
        // -1 when nothing is stored yet, which always differs from a real version code, so the
        // first run clears the cache.
        int lastVersionCode = preferences.getInt(PREFS_CACHE_VERSION, -1);
        int versionCode = lastVersionCode;
        try {
            PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            // If the package lookup fails, versionCode stays equal to the stored one and the cache
            // is kept.
            versionCode = packageInfo.versionCode;
        } catch(Exception e) {
        }
        // drop the cached player configuration when the application version changed
        if (versionCode != lastVersionCode) {
            preferences.edit().putInt(PREFS_CACHE_VERSION, versionCode).apply();
            if (configFileRef.exists()) {
                // Deletes the whole folder of the config file, not only the file.
                FileLocalManager.deleteFile(configFileRef.getParentFile());
            }
        }

        if (!configFileRef.exists() && this.activity != null) {
            // Copies the bundled configuration folder from the assets when no local copy exists.
            FileLocalManager.copyDirectoryFromAssetsToLocalStorage(this.activity.getAssets(), configPath, appDataPath + configPath);
        }
    }

    /**
     * Queues the data path, SaaS, player and customer commands; it is called from play after the
     * component is initialized.
     */
    private void configure() {
        String appDataPath = this.context.getApplicationDataPath();
        if (appDataPath == null) {
            appDataPath = this.activity.getCacheDir().getPath();
        }
        appDataPath += "/";

        String params[] = new String[] { appDataPath };
        this.enqueueCommand( "ti_setAppDataPath", params );

        if (this.authorization != null) {
            // The component checks the session and key pair; only on success is SaaS turned on.
            boolean success = this.component.setSaasAuthorization(this.authorization.session, this.authorization.key);

            if (success) {
                params = new String[] {};
                this.enqueueCommand( "ti_enableSaas", params );
                Logger.LogInfo("Authorization success - SaaS enabled");
            } else {
                SharedPreferences prefs = this.activity.getPreferences(Context.MODE_PRIVATE);
                if (prefs.contains(PREFS_AUTHORIZATION)) {
                    // Clears a stored authorization so it is not used again.
                    prefs.edit().remove(PREFS_AUTHORIZATION).commit();
                }

                Logger.LogError("Authorization failure");
            }
        }

        String configPath = FileLocalManager.getDirectoryPathFromCompletePath(this.context.getPlayerConfigurationFilePath());
        String configFile = FileLocalManager.getFileNameFromCompletePath(this.context.getPlayerConfigurationFilePath());
        params = new String[] { appDataPath + configPath + "/" + configFile };
        this.enqueueCommand( "ti_setPlayerConfig", params );

        // Needs setConfiguration to have run first; context and id come from there.
        params = new String[] { SaasUrlGenerator.getCustomerUrl(this.context.getSaasUrl(),  this.id,
                                                                getPlayerType()) };
        this.enqueueCommand( "ti_setCustomerConfig", params );
    }

    /**
     * play is used to start displaying the video canvas and playing the loaded 3D model automatically
     * @param sceneFile Complete path to the scene
     */
    public boolean play( String sceneFile )
    {
        // A new view is made on every play, since pause removes the old one and terminates the
        // component.
        this.view = new FrameLayout( this.activity );
        this.component.setRendererType( "TI_RENDERER_GLES2" );
        boolean initialized = this.component.initialize( this.view );
        if ( initialized )
            Logger.LogInfo("D'Fusion component initialized");
        else
            Logger.LogError("Unable to initialize D'Fusion component");
        this.frame.addView( this.view );
        // The translator must exist before commands are queued, so their callbacks reach the UI.
        this.callbackTranslator = this.createComponentCallback( this.component, this.cb );

        // Commands are queued after initialize and before the scenario loads, so they apply to it.
        this.configure();

        this.component.loadScenario( sceneFile );

        if ( this.component.playScenario() )
        {
            this.component.onResume();
            return true;
        }

        Logger.LogError("Unable to play the scenario");
        return false;
    }

    /**
     * Tears the component down and removes the view; it always returns true.
     */
    public boolean pause()
    {
        if ( this.component != null )
        {
            if ( this.component.pauseScenario() )
            {
                this.component.onPause();
            }
            this.frame.removeView( this.view );
            this.view = null;
            this.component.terminate();
        }
        return true;
    }

    public boolean terminate()
    {
        return true;
    }

    /**
     * downloadAssets is used to download assets from TrylIve (the asset is a chosen id too)
     * @param id 
     */
    public void downloadAssets( String id )
    {
        String params[] = { id };
        this.enqueueCommand( "ti_downloadAssets", params );
    }

    /**
     * downloadAssets is used to download assets from TrylIve and gives an chosen "name" for the asset in the scenario (not unique)
     * @param id
     * @param name 
     */
    public void downloadAssets( String id, String name )
    {
        String params[] = { id, name };
        this.enqueueCommand( "ti_downloadAssets", params );
    }

    /**
     * setAssets is used to activate assets on a particular face or in the selected face (the asset is a chosen id too)
     * If an asset was already defined with this instanceName, the new asset is loaded over the current one
     * @param id
     * @param instanceName Name of the instance of the asset in the scenario
     * @param viewport 0, 1, or "selected"
     * @param optional If false, hide asset options
     * @param xTranslation
     * @param yTranslation
     * @param zTranslation
     * @param xRotation
     * @param yRotation
     * @param zRotation 
     */
    public void setAssets( String id, String instanceName, int viewport, boolean optional, float xTranslation, float yTranslation, float zTranslation, float xRotation, float yRotation, float zRotation )
    {
        String params[] = { id, instanceName, String.valueOf( viewport ), Boolean.toString( optional ), String.valueOf( xTranslation ), String.valueOf( yTranslation ), String.valueOf( zTranslation ), String.valueOf( xRotation ), String.valueOf( yRotation ), String.valueOf( zRotation ) };
        this.enqueueCommand( "ti_setAssets", params );
    }

    /**
     * setAssets is used to activate assets on a particular face or in the selected face (the asset is a chosen id too)
     * If an asset was already defined with this instanceName, the new asset is loaded over the current one
     * @param id
     * @param instanceName Name of the instance of the asset in the scenario
     * @param viewport 0, 1, or "selected"
     * @param optional If false, hide asset options
     */
    public void setAssets( String id, String instanceName, int viewport, boolean optional )
    {
        String params[] = { id, instanceName, String.valueOf( viewport ), Boolean.toString( optional ) };
        this.enqueueCommand( "ti_setAssets", params );
    }

    /**
     * setAssets is used to activate assets on a particular face or in the selected face (the asset is a chosen id too)
     * If an asset was already defined with this instanceName, the new asset is loaded over the current one
     * @param id
     * @param instanceName Name of the instance of the asset in the scenario
     * @param optional If false, hide asset options
     * @param xTranslation
     * @param yTranslation
     * @param zTranslation
     * @param xRotation
     * @param yRotation
     * @param zRotation 
     */
    public void setAssets( String id, String instanceName, boolean optional, float xTranslation, float yTranslation, float zTranslation, float xRotation, float yRotation, float zRotation )
    {
        String params[] = { id, instanceName, SELECTED_VIEWPORT, Boolean.toString( optional ), String.valueOf( xTranslation ), String.valueOf( yTranslation ), String.valueOf( zTranslation ), String.valueOf( xRotation ), String.valueOf( yRotation ), String.valueOf( zRotation ) };
        this.enqueueCommand( "ti_setAssets", params );
    }

    /**
     * unsetAssets is used to remove one asset (downloaded or displayed) or all of the assets (if the parameter is an empty string)
     * @param instanceName Name of the instance of the asset in the scenario
     */
    public void unsetAssets( String instanceName )
    {
        String params[] = { instanceName };
        this.enqueueCommand( "ti_unsetAssets", params );
    }

    /**
     * showAssets is used to display either all assets in the scenario or none (true or false parameters)
     * The default value is true, assets can only be hidden with this method
     */
    public void showAssets()
    {
        String params[] = { Boolean.toString( true ) };
        this.enqueueCommand( "ti_showAssets", params );
    }

    /**
     * hideAssets is used to display either all assets in the scenario or none (true or false parameters)
     * The default value is true, assets can only be hidden with this method
     */

    public void hideAssets()
    {
        String params[] = { Boolean.toString( false ) };
        this.enqueueCommand( "ti_showAssets", params );
    }

    /**
     * takePhoto is used to take a photo of the current scenario
     * Before a call to this function, the pauseTrackingAndVideo() function must be called
     * And after a call to this function, the resumeTrackingAndVideo() function must be called
     */
    public void takePhoto()
    {
        String params[] = { OPTION_TAKE_PHOTO_ALL, Boolean.toString( false ), Boolean.toString( false ) };
        this.enqueueCommand( "ti_takePhoto", params );
    }

    /**
     * setNumViewports is used to switch between different number of faces
     * @param numberOfViewports 1 or 2
     */
    public void setNumViewports( int numberOfViewports )
    {
        String params[] = { Integer.toString( numberOfViewports ) };
        this.enqueueCommand( "ti_setNumViewports", params );
    }

    /**
     * setViewportMode is used to switch between different Viewport modes (2 modes linked to the tracking target)
     * @param mode 0 for print ad, 1 for tabletop
     */
    public void setViewportMode( int mode )
    {
        String params[] = { Integer.toString( mode ) };
        this.enqueueCommand( "ti_setViewportMode", params );
    }

    /**
     * enableFullscreen is used to active the full screen mode on a viewport
     * @param viewport Can be "selected" or 1 or 2 or ... (Nbr of viewports is 2 for some target)
     */
    public void enableFullscreen( int viewport )
    {
        // One viewport as first argument turns on full screen for the viewport given second.
        String params[] = { Integer.toString( 1 ), Integer.toString( viewport ) };
        this.enqueueCommand( "ti_setNumViewports", params );
    }

    /**
     * enableFullscreen is used to active the full screen mode on the selected viewport
     */
    public void enableFullscreen()
    {
        String params[] = { Integer.toString( 1 ), SELECTED_VIEWPORT };
        this.enqueueCommand( "ti_setNumViewports", params );
    }

    /**
     * pauseTrackingAndVideo is used to pause tracking and the video.  
     * This function should be called before a call to the function: takePhoto() or must be called before switching to a image and audio only scenario (example: intro/outro scenario)
     */
    public void pauseTrackingAndVideo()
    {
        String params[] = { BOOLEAN_FOR_LUA_TRUE };
        this.enqueueCommand( "ti_pause", params );
    }

    /**
     * resumeTrackingAndVideo is used to resume tracking and the video
     * This function should be called after a call to the function: takePhoto()
     */
    public void resumeTrackingAndVideo()
    {
        String params[] = { BOOLEAN_FOR_LUA_FALSE };
        this.enqueueCommand( "ti_pause", params );
    }

    /**
     * setAssetsDefaultOrientation is used to change the default orientation for all the assets
     * @param xRotation
     * @param yRotation
     * @param zRotation 
     */
    public void setAssetsDefaultOrientation(float xRotation, float yRotation, float zRotation)
    {
        String params[] = { Float.toString( xRotation ), Float.toString( yRotation ), Float.toString( zRotation ) };
        this.enqueueCommand( "ti_setAssetsDefaultOrientation", params );
    }

    /**
     * setAssetsDefaultPosition is used to change the default position for all the 3D assets
     * @param xTranslation
     * @param yTranslation
     * @param zTranslation
     */
    public void setAssetsDefaultPosition( float xTranslation, float yTranslation, float zTranslation )
    {
        String params[] = { Float.toString( xTranslation ), Float.toString( yTranslation ), Float.toString( zTranslation ) };
        this.enqueueCommand( "ti_set3DAssetsDefaultPosition", params );
    }

    /**
     * setAssetsLiteDefaultPosition is used to change the default position for all the 3D assets
     * @param xTranslation
     * @param yTranslation
     * @param zTranslation 
     */
    public void setAssetsLiteDefaultPosition(float xTranslation,float yTranslation, float zTranslation)
    {
        String params[] = { Float.toString( xTranslation ), Float.toString( yTranslation ), Float.toString( zTranslation ) };
        this.enqueueCommand( "ti_set3DLiteAssetsDefaultPosition", params );
    }

    /**
     * Player type, put into the customer configuration URL.
     */
    public abstract String getPlayerType();

    /**
     *! Helper function to enqueue a Lua command.
     * @param command Lua command
     * @param paramTable arguments
     */
    protected void enqueueCommand( String command, String[] paramTable )
    {
        this.component.enqueueCommand( command, paramTable );
    }

    /**
     *! Factory method to allow proper callback instanciation.
     * @param compo
     * @param TryLiveCallbackDelegate
     * @return ITryLiveCallbackTranslator
     */
    public abstract LLTryLiveCallbackTranslator createComponentCallback( tiComponent compo, LLTryLiveCallback TryLiveCallbackDelegate );

}
