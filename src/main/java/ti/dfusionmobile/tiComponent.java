/*
 * Wraps a native rendering SDK for one Android activity. It creates the GL surface inside a
 * caller-supplied FrameLayout and serves native requests for the camera, video playback, hardware
 * identifiers and cache-directory files. Options arrive first through postRequest and setters, and
 * initialize reads them once. initialize builds the surface, resolves FSAA and the EGL scheme
 * against the device exclusion checks, and registers the private handler methods by name with the
 * surface view. Native-triggered camera and identifier work is moved to the UI thread. terminate
 * waits for loading to finish, drops the camera and videos, clears each registered name, closes
 * the native instance and removes the views.
 */
package ti.dfusionmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.mediaplayer.tiMediaPlayerHandler;
import ti.dfusionmobile.render.tiEGLContext;
import ti.dfusionmobile.render.tiRenderer;
import ti.dfusionmobile.render.tiRendererType;
import ti.dfusionmobile.render.tiSurfaceView;
import ti.dfusionmobile.sound.tiSoundManager;

public class tiComponent
{
	private static final String LOGTAG = tiComponent.class.getName();
	
	/**
	 * Request keys that postRequest matches by exact string equality. The exclusion keys turn the
	 * device exclusion checks on or off for when initialize resolves FSAA and the EGL scheme.
	 */
	public static final String REQ__DISABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME = "DISABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME";
	public static final String REQ__DISABLE_EXCLUSIONS_ON_FSAA = "DISABLE_EXCLUSIONS_ON_FSAA";
	public static final String REQ__ENABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME = "ENABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME";
	public static final String REQ__ENABLE_EXCLUSIONS_ON_FSAA = "ENABLE_EXCLUSIONS_ON_FSAA";
	public static final String REQ__SET_CAMERA_FOCUS_MODE_CONTINUOUS = "SET_CAMERA_FOCUS_MODE_CONTINUOUS";
	public static final String REQ__SET_FSAA = "SET_FSAA";
	public static final String REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS = "B1B53B2655144C8E93E504CC55688B5B"; 
	public static final String REQ__SET_EGL_CONTEXT_SCHEME = "0C0A0FCCFC3049989F719D5CA92463B0";
	  
	/**
	 * The only renderer type defined here. It is the default that setRendererType can replace
	 * before initialize builds the tiRendererType.
	 */
	public static final String TI_RENDERER_GLES2	    	 		= "TI_RENDERER_GLES2";
	private static final String _rendererType__default_value 	    = TI_RENDERER_GLES2;

	private Activity 									    _currentActivity			   			= null;
	private Context										_ctx									= null; 				// shortcut for _currentActivity.getApplicationContext()
	private tiSurfaceView  								_surfaceView							= null;  
	/**
	 * Demanded FSAA level. postRequest clamps negatives to 0, and initialize may lower it further
	 * for the device.
	 */
	private int 											_fsaa                                   = 0;
	/**
	 * EGL context scheme passed to tiEGLContext in initialize, after exclusions. It stays
	 * "default" unless postRequest sets another one.
	 */
	private String 											_egl_context_scheme                     = "default";
	/**
	 * Handed to the camera handler when it attaches. It is only ever set to true, either by a
	 * request or by initialize on multi-core devices.
	 */
	private boolean									    	_video_in_full_push_mode				= false;
	/**
	 * When true, initialize adds a plain SurfaceView below the rendering surface.
	 */
	private boolean 										_use_separate_background_surface    	= false;
	
	/**
	 * When true, initialize sets the window's keep-screen-on flag and terminate clears it.
	 */
	private boolean 										_is_handling_keep_screen_on				= false; 
	
	
	/**
	 * Resets every option to its default, so any request posted afterwards is what initialize
	 * sees. It also reads device info and makes sure the native interface singleton exists. It
	 * installs showDefaultLicenseMessage as the license callback and sends the MAC address and
	 * Android id to the native side right away.
	 */
	public tiComponent(final Activity activity)
	{
		_currentActivity	= activity;
		_ctx				= _currentActivity.getApplicationContext(); 
		
		_fsaa                                   = 0;
		
		_egl_context_scheme                     = "default";
		
		_video_in_full_push_mode				= false;
		
		_use_separate_background_surface    	= false;
		
		_is_handling_keep_screen_on				= false; 
		
		_rendererType                           = _rendererType__default_value;
		_surfaceView    						= null;
		_surfaceViewBackground                  = null;
		
		tiHwSwInfo.Initialize(_ctx);
		
		tiInterface.getInstance();
		// The callback is stored as an object plus a method name. showDefaultLicenseMessage stays
		// the handler until registerNotificationLicense is called again.
		registerNotificationLicense(this, "showDefaultLicenseMessage");
		tiCameraHandler.resetCameraForcedRawValues();
		// Runs on the constructing thread, not through runOnUiThread as the native-triggered
		// requestHardwareIDs does.
		requestHardwareIDs_toBeRunOnUiThred();
	}
	
	/**
	 * These device queries delegate to tiHwSwInfo, which the constructor's Initialize call filled
	 * in.
	 */
	public int getAndroidAPIVersion()
	{
		return tiHwSwInfo.getEvaluatedValue_APIVersion();
	}
	
    public String getDeviceManufacturer()
    {
		return tiHwSwInfo.getEvaluatedValue_Manufacturer_String(); 
    }
    
    public String getDeviceModel()
    {
		return tiHwSwInfo.getEvaluatedValue_Model_String();	 
    }
    
    public boolean getHasFrontCamera()
    {
		return tiHwSwInfo.getHasFrontCamera();
    }

    public boolean getHasBackCamera()
    {
		return tiHwSwInfo.getHasBackCamera();	
    }
    
    public int getNumberOfCameras()
    {
    	return tiHwSwInfo.getNumberOfCameras();
    }
    
    public int getNumberOfProcessorCores()
    {
    	return tiHwSwInfo.getNumberOfProcessorCores();
    }
    
    
	/**
	 * False until the native side has attached a camera handler.
	 */
	public boolean isUsingFrontCamera()
	{
		return _cameraHandler!=null?_cameraHandler.isUsingFrontCamera() : false;
	}
	
	/**
	 * Static and delegating to static methods, so no component instance is needed to call these.
	 */
	public static void setCameraForcedOrientation(int orientation)
	{
		tiCameraHandler.setCameraForcedOrientation(orientation);
	}
	
	public static void setDisplayForcedOrientation(int orientation)
	{
		tiRenderer.setDisplayForcedOrientation(orientation);
	}
	
	/**
	 * initialize resets the forced raw values, so values set before initialize do not survive it.
	 */
	public void setCameraForcedRawValues(int in_camera_mode, int in_camera_externalresolution, int in_camera_viewfinderresolution, int in_camera_metadatahandler, int in_camera_focusingmode, int in_camera_spracptu, int in_camera_luminositymode, int in_camera_mirrorvertical, boolean in_camera_requiresflash)
	{
		tiCameraHandler.setCameraForcedRawValues(in_camera_mode, in_camera_externalresolution, in_camera_viewfinderresolution, in_camera_metadatahandler, in_camera_focusingmode, in_camera_spracptu, in_camera_luminositymode, in_camera_mirrorvertical, in_camera_requiresflash);
	}
	
	public void setCustom(final String string)
	{
		tiInterface.getInstance().SDK_instanceSetCustom(string);
	}
	
	/**
	 * Dispatches on exact equality of request, and unknown requests are ignored silently. Values
	 * kept in this object's fields are read only by initialize, so those requests must come first.
	 * The sound, focus and exclusion requests write state in other classes instead.
	 */
	public void postRequest(final String request, final String[] args)
	{
		if (request.compareTo(REQ__SET_FSAA) == 0)
		{
			try
			{
				// Integer.decode accepts "4", "0x4" or "04". A value of "-2" becomes 0 on the next
				// line. A missing or malformed argument throws, is caught below and leaves _fsaa
				// unchanged.
				int fsaa = Integer.decode(args[0]);
				_fsaa = fsaa < 0 ? 0 : fsaa;
				
				Log.i(LOGTAG, "Recevied request: REQ__SET_FSAA: " + _fsaa);
			}
			catch (Exception e)
			{
				Log.e(LOGTAG, "Recevied requested: REQ__SET_FSAA but could not decode argument correctly (won't be set)");
			}
		}
		else if (request.compareTo(REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS) == 0)
		{
			Log.i(LOGTAG, "Recevied request: REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS");
			// Sets a static field, so the setting is not tied to this component and nothing here
			// resets it.
			tiSoundManager._bIsWantedUsingFileDescriptors = true;
		}
		 
		else if(request.compareTo(REQ__SET_EGL_CONTEXT_SCHEME) == 0)
		{
			Log.i(LOGTAG, "Recevied request: REQ__SET_EGL_CONTEXT_SCHEME: " + args[0]);
			// Stored as given. initialize may replace it through the EGL exclusion check.
			_egl_context_scheme = args[0]; 
		}
		
		// Special request: forces the video in full push mode
		else if (request.compareTo("5189A60867B347DC88819CF62A23450F") == 0)
		{
			// No request sets this back to false.
			_video_in_full_push_mode = true;
		}
		
 		else if (request.compareTo(REQ__SET_CAMERA_FOCUS_MODE_CONTINUOUS) == 0)
		{
			Log.i(LOGTAG, "Recevied request: REQ__SET_CAMERA_FOCUS_MODE_CONTINUOUS");
			tiCameraHandler.setCameraForcedFocusModeContinuous();
		}

		
		// Special requests related to exclusions
		else if (request.compareTo(REQ__DISABLE_EXCLUSIONS_ON_FSAA) == 0)
		{
			Log.i(LOGTAG, "Recevied request: REQ__DISABLE_EXCLUSIONS_ON_FSAA");
			// The exclusion flags are kept in tiHwSwInfo and read when initialize resolves FSAA
			// and the EGL scheme.
			tiHwSwInfo.SetExclusionsAreUsed_FSAA(false);
		}
		else if (request.compareTo(REQ__DISABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME) == 0)
		{
			Log.i(LOGTAG, "Recevied request: REQ__DISABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME");
			tiHwSwInfo.SetExclusionsAreUsed_EGLContext(false);
		}
		else if (request.compareTo(REQ__ENABLE_EXCLUSIONS_ON_FSAA) == 0) 
		{
			Log.i(LOGTAG, "Recevied request: REQ__ENABLE_EXCLUSIONS_ON_FSAA");
			tiHwSwInfo.SetExclusionsAreUsed_FSAA(true);
		}
		else if (request.compareTo(REQ__ENABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME) == 0)
		{
			Log.i(LOGTAG, "Recevied request: REQ__ENABLE_EXCLUSIONS_ON_EGL_CONTEXT_SCHEME");
			tiHwSwInfo.SetExclusionsAreUsed_EGLContext(true);
		}
		
		
		// Special request: uses a separate background surface behind the rendering surface
		else if (request.compareTo("EFB61EB0446211E2A25F0800200C9A66") == 0)
		{
			_use_separate_background_surface = true; // rmq: must be called before calling component->initialize!!!
		}
		
		// String for notifying that the screen should stay ON while the component is running.
		else if (request.compareTo("E8A61D10451011E2BCFD0800200C9A66") == 0)
		{
			_is_handling_keep_screen_on = true; // rmq: must be called before calling component->initialize!!!
		}
		
		
	}
		
	/**
	 * The caller's container, set by initialize. The surfaces are added to it, and the camera
	 * handler is created inside it.
	 */
	private FrameLayout 																	_frameLayout							= null;
	/**
	 * Chosen in initialize. When false, attachCameraHandler makes the surface view the camera's
	 * render-request notifier.
	 */
	private boolean 																		_continuousRendering                    = false;
	
	
	/**
	 * Fixed view ids. The container gets one only when it has none, and the two surfaces always
	 * get theirs, so terminate can look the main surface up with findViewById.
	 */
	private static final int FRAMELAYOUT_ID=3;
	private static final int SURFACEVIEW_ID=2;
	private static final int SURFACEVIEWBACKGROUND_ID=4;
	private SurfaceView 																	_surfaceViewBackground          		= null;
	private tiCameraHandler								  							    	_cameraHandler							= null;
	/**
	 * Stays null below API 15 or if construction throws. In that case every video handler here
	 * does nothing.
	 */
	public tiMediaPlayerHandler  														    _mediaPlayerHandler						= null;
	
	/**
	 * Read only in initialize, so setRendererType must be called before it.
	 */
	private String 																			_rendererType                           = _rendererType__default_value;
	
	
	/**
	 * Overload that always renders continuously.
	 */
	public boolean initialize(FrameLayout frameLayout)
	{
		return initialize(frameLayout, true);
	}
	
	/**
	 * Returns false only for a null frameLayout, and by then the keep-screen-on flag, the camera
	 * reset and the multi-core check have already run. In every other case it returns true, even
	 * if the media player could not be built.
	 */
	public boolean initialize(FrameLayout frameLayout, boolean useContinuousRendering)
	{
		Log.i(LOGTAG, "Open the component");
		Log.i(LOGTAG, getVersion());
		
		if (_is_handling_keep_screen_on)
		{
			_currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		
		tiCameraHandler.resetCameraForcedRawValues(); // rmq: do the opposite of what setCameraForcedRawValues may have done before
		
		// Example: a quad-core device gets full push mode even if no request asked for it. A
		// single-core device keeps whatever postRequest set.
		if (tiHwSwInfo.getNumberOfProcessorCores() > 1)
			_video_in_full_push_mode = true; // we force the video "in full push mode" for multi-core devices...
		
		
		_frameLayout = frameLayout;
		_continuousRendering = useContinuousRendering;
		
		if(_frameLayout==null)
		{
			Log.e(LOGTAG, "Cannot open the component : frameLayout is not initialized");
			return Boolean.FALSE; 
		}
	
		// An id the caller already set is kept, so id 3 goes only to an unnamed container.
		if(_frameLayout.getId() == View.NO_ID)
			_frameLayout.setId(FRAMELAYOUT_ID);
		
		// Keeps the parent's own kind of layout params (the parent casts to it when measuring); only the size changes.
		ViewGroup.LayoutParams layoutParameters = _frameLayout.getLayoutParams() != null ? _frameLayout.getLayoutParams() : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParameters.width = layoutParameters.height = ViewGroup.LayoutParams.MATCH_PARENT;
		_frameLayout.setLayoutParams(layoutParameters);
		
		// evaluate the FSAA to set depending on both demanded FSAA for data-flow and exclusion database...
		int fsaa_retained = _fsaa; // by default the retained FSAA take value given by "demanded FSAA" (the data-flow)
		
		Log.i(LOGTAG, "When initializing : FSAA demanded : " + String.valueOf(fsaa_retained));
		
		if (!tiHwSwInfo.getFSAAIsSupported())
		{
			Log.w(LOGTAG, "When initializing : FSAA : this device does not have FSAA capability, forcing requested FSAA to 0.");
			fsaa_retained = 0;
		}
		
		if (tiHwSwInfo.GetExclusionsAreUsed_FSAA()) 
		{
			Log.i(LOGTAG, "When initializing : FSAA exclusions : enabled (are applied)");
			fsaa_retained = tiHwSwInfo.evaluateFSAAExclusionFor(fsaa_retained) ; // and then depending on device type, we allow or not a certain FSAA
		}
		else 
			Log.i(LOGTAG, "When initializing : FSAA exclusions : disabled (skipping exclusions decision)");
		
		
		Log.i(LOGTAG, "When initializing : FSAA retained : " + String.valueOf(fsaa_retained));
		
		// The same two-step resolution as for FSAA, but with no capability check.
		String eglcontextscheme_retained = _egl_context_scheme;
		
		Log.i(LOGTAG, "When initializing : EGL context scheme demanded : " + eglcontextscheme_retained);
		
		if (tiHwSwInfo.GetExclusionsAreUsed_EGLContext())
		{
			Log.i(LOGTAG, "When initializing : EGL context scheme exclusions : enabled (are applied)");
			eglcontextscheme_retained = tiHwSwInfo.evaluateEGLContextExclusionFor(eglcontextscheme_retained) ; // and then depending on device type, we allow or not a certain EGL context scheme
		}
		else 
			Log.i(LOGTAG, "When initializing : EGL context scheme exclusions : disabled (skipping exclusions decision)"); 
		
		Log.i(LOGTAG, "When initializing : EGL context scheme retained : " + eglcontextscheme_retained);
		
		
		// Added before the rendering surface, so it is the lower child in the FrameLayout.
		if (_use_separate_background_surface)
		{	
			_surfaceViewBackground = new SurfaceView(_ctx);
			_surfaceViewBackground.setId(SURFACEVIEWBACKGROUND_ID);
			_frameLayout.addView(_surfaceViewBackground);
		}	
				
		
		// The renderer type, EGL scheme and FSAA are read only here. Changing them later takes
		// effect only through terminate and a new initialize.
		_surfaceView = new tiSurfaceView(_ctx, _currentActivity,	this, _continuousRendering, new tiRendererType(_rendererType), new tiEGLContext(_ctx, eglcontextscheme_retained, fsaa_retained));

		_surfaceView.setId(SURFACEVIEW_ID);
		_frameLayout.addView(_surfaceView);
			
		// Media-overlay Z order keeps this surface drawn above the plain background surface.
		_surfaceView.setZOrderMediaOverlay(Boolean.TRUE);		
		
		// registerCommunicationCallback forwards only when _surfaceView exists, so these calls
		// must follow its creation. The handlers are named by string, so renaming a private method
		// below means updating its string here. terminate clears the same ten names.
		registerCommunicationCallback("INTERNAL_attachCameraHandler", this, "attachCameraHandler");
		registerCommunicationCallback("INTERNAL_detachCameraHandler", this, "detachCameraHandler");
		registerCommunicationCallback("INTERNAL_requestHardwareIDs", this, "requestHardwareIDs");
	
	    registerCommunicationCallback("INTERNAL_attachVideoToMediaPlayerHandler", this, "attachVideoToMediaPlayerHandler");
	    registerCommunicationCallback("INTERNAL_removeVideoFromMediaPlayerHandler", this, "removeVideoFromMediaPlayerHandler");
	    
	    registerCommunicationCallback("INTERNAL_playVideoInMediaPlayer", this, "playVideoInMediaPlayer");
	    registerCommunicationCallback("INTERNAL_pauseVideoInMediaPlayer", this, "pauseVideoInMediaPlayer");
	    registerCommunicationCallback("INTERNAL_loopVideoInMediaPlayer", this, "loopVideoInMediaPlayer");
	    
	    registerCommunicationCallback("INTERNAL_requestFileContentInCachedDir", this, "requestFileContentInCachedDir");
	    registerCommunicationCallback("INTERNAL_saveFileInCachedDir", this, "saveFileInCachedDir");
	    
        
        try
        {
        	// Built only from API 15 on. An exception leaves it null, so video requests become
        	// no-ops.
        	if (tiHwSwInfo.getEvaluatedValue_APIVersion() >= 15)
        		_mediaPlayerHandler = new tiMediaPlayerHandler(_surfaceView, _ctx);
        }
        catch(Exception e)
	    {
	      	_mediaPlayerHandler = null;
	      	e.printStackTrace();
	    }
		
	    
	    return Boolean.TRUE;	
	}
	
	
	public boolean setSaasAuthorization(final int licencingIdentifier, final String authorization)
	{
		return tiInterface.getInstance().SDK_instanceSetSaasAuthorization(licencingIdentifier, authorization );
	}
	
	/**
	 * Looks up this app's package name through the package manager and asks the native side for
	 * the signature that goes with it.
	 */
	public String getSaasSignature()
	{
		ApplicationInfo applicationInfo = null;
		
		try
		{
			applicationInfo = _ctx.getPackageManager( ).getApplicationInfo( _ctx.getPackageName( ), 0);
		}
		catch (final Exception e)
		{
			
		}
		
		return tiInterface.getInstance().SDK_instanceGetSaasSignature(applicationInfo.packageName);
	}
	
	/**
	 * Native request where args[0] is a name relative to the cache directory. The native side is
	 * notified every time, with an empty string when the file is missing, resolves outside the
	 * cache directory or cannot be read.
	 */
	private void requestFileContentInCachedDir(final String[] args)
	{
		String filename = (args!=null) ? args[0] : null;
		String cache_dir_path =  _ctx.getCacheDir()+"/";
		String filepath = cache_dir_path+filename;
		final File checked_file = new File(filepath);
		
		String file_content = "";
		
		// isInCacheDir rejects names such as "../x" that resolve outside the cache directory.
		if(checked_file.exists() && isInCacheDir(checked_file))
		{
			try (FileInputStream file = new FileInputStream(filepath))
			{
			    // available() sizes the buffer for this local file. The loop keeps calling read
			    // because a single read may return fewer bytes than asked.
			    byte[] buffer = new byte[file.available()];
			    int offset = 0;
			    int read;
			    // read until the buffer is full or the end of file is reached
			    while (offset < buffer.length && (read = file.read(buffer, offset, buffer.length - offset)) != -1)
			    {
			    	offset += read;
			    }
	        
			    // Decoded with the platform default charset.
			    file_content+= new String(buffer);
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	
		tiInterface.getInstance().SDK_instanceNotifyCachedFileContent(file_content);
	}
	
	/**
	 * Native request where args[0] is the relative name and args[1] the text to write. Nothing is
	 * reported back: paths outside the cache directory are refused with a warning, and write
	 * failures are only logged.
	 */
	private void saveFileInCachedDir(final String[] args)
	{
		String content	 = null;
		final String filename = (args!=null) ? args[0] : null;
						content = (args!=null) ? args[1] : null;
		
		final String cache_dir_path =  _ctx.getCacheDir()+"/"; 
		String filepath = cache_dir_path+filename;
		
		if (!isInCacheDir(new File(filepath)))
		{
			Log.w(LOGTAG, "saveFileInCachedDir: path is outside the cache directory: " + filename);
			return;
		}
		
		// filepath always contains the "/" appended to the cache path, so lastIndexOf is never -1.
		// Example: the name "sub/a.txt" gives the directory "<cache>/sub", which is created if
		// absent.
		final String filedir =	filepath.substring(0, filepath.lastIndexOf("/"));
		final File dir	= new File(filedir);
		if (!dir.isDirectory())
			dir.mkdirs(); 
		
		try (final FileOutputStream fos = new FileOutputStream(filepath))
		{
			// Encoded with the platform default charset. An existing file is overwritten.
			final byte[] bytes = content.getBytes();
			fos.write(bytes, 0, bytes.length);
		} 
		catch (final FileNotFoundException e) 
		{
			Log.i(LOGTAG, e.getMessage(), e);
		}
		catch (final IOException e) 
		{
			Log.i(LOGTAG, e.getMessage(), e);
		}
		
	}
	
	
	/**
	 * Compares canonical paths, which resolve ".", ".." and symlinks, against the cache path plus
	 * a separator. The separator stops a sibling such as "<cache>x/file" from matching by prefix,
	 * and the cache directory itself does not match. Any IOException counts as outside.
	 */
	private boolean isInCacheDir(final File file)
	{
		try
		{
			final String base = _ctx.getCacheDir().getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (final IOException e)
		{
			return false;
		}
	}
	
	public void updateSurfTexImage() 
	{
		if (_mediaPlayerHandler != null)
			_mediaPlayerHandler.updateSurfTexImage();
	}
    
	/**
	 * Sends the Wi-Fi MAC address together with the Android id to the native side. The address
	 * stays "" when Wi-Fi info is unavailable or its lookup throws.
	 */
	private void requestHardwareIDs_toBeRunOnUiThred() 
    {
		String hardwareMACAddress = "";
		
		try 
		{
			final WifiManager wifiManager = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);        
			final WifiInfo wifiInf = wifiManager.getConnectionInfo();
		
			// Getting MAC Address here...
			if(wifiInf!=null)
			{
				hardwareMACAddress = wifiInf.getMacAddress();
			}
		} 
		catch (final Exception e) 
		{
		}
		
	    final String hardwareAndroidIdentifier = Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	
		tiInterface.getInstance().SDK_instanceNotifyHardwareIDs(hardwareMACAddress, hardwareAndroidIdentifier); 
    }	
	
    /**
     * Defers the work to the UI thread, so the caller returns before the identifiers are sent.
     */
    private void requestHardwareIDs(final String[] args) // native-side request for the MAC address and the Android id
    {
    	_currentActivity.runOnUiThread(new Runnable() 
    	{
			public void run() 
			{
				requestHardwareIDs_toBeRunOnUiThred(); 
			}
		});
    }
	
    /**
     * The video handlers take the video name from args[0], which is null when args is null, and do
     * nothing without a media player handler.
     */
    private void attachVideoToMediaPlayerHandler(final String[] args) 
	{
        final String strFilename = (args != null) ? args[0] : null;
    		
    	if(_mediaPlayerHandler!=null)
    	   _mediaPlayerHandler.attachVideo(strFilename);
	}
    
    private void playVideoInMediaPlayer(final String[] args) 
	{
        final String strFilename = (args != null) ? args[0] : null;
        
        // An optional second argument is an integer offset applied before playback starts. For
        // example, {"clip.mp4","1500"} sets the offset and then plays.
        if(args != null && args.length>1)
        {
            int offset = Integer.parseInt(args[1]);

        	if(_mediaPlayerHandler!=null)
     	    _mediaPlayerHandler.offsetVideo(strFilename, offset);
        }
        
    	if(_mediaPlayerHandler!=null)
    	   _mediaPlayerHandler.playVideo(strFilename);
	}
    
    private void pauseVideoInMediaPlayer(final String[] args) 
	{
        final String strFilename = (args != null) ? args[0] : null;
    		
    	if(_mediaPlayerHandler!=null)
    	   _mediaPlayerHandler.pauseVideo(strFilename);
	}

    private void loopVideoInMediaPlayer(final String[] args) 
	{
        // Requires exactly two arguments. "true" in any letter case turns looping on, and anything
        // else turns it off.
        if(args!=null && args.length==2 && _mediaPlayerHandler!=null)
    	{
            final String file = args[0];
            final boolean loop = Boolean.parseBoolean(args[1]);
          
        	_mediaPlayerHandler.loopVideo(file, loop);	
    	}
    }

    private void removeVideoFromMediaPlayerHandler(final String[] args) 
	{
        final String strFilename = (args != null) ? args[0] : null;
    		
    	if(_mediaPlayerHandler!=null)
    	   _mediaPlayerHandler.removeVideo(strFilename);	
	}
    
	/**
	 * Creates the camera inside the container and, on success, links it with the surface view. On
	 * failure it unlinks whatever was linked and releases the camera. It runs on the UI thread
	 * when reached through attachCameraHandler.
	 */
	private void attachCameraHandler_toBeRunOnUiThread()
	{
		Log.i(LOGTAG, "Java-side attachCameraHandler");
		
		boolean createCamera_ok=true;
		
		_cameraHandler = new tiCameraHandler();
		
		if(_cameraHandler==null)
		   createCamera_ok=false;
		
		if(createCamera_ok)
		{
			_cameraHandler.initialize(_ctx);
			// initialize(_ctx) comes before createCamera. A false result from createCamera sends
			// control to the cleanup branch below.
			createCamera_ok = _cameraHandler.createCamera(_frameLayout);
		}
		
		if(createCamera_ok)
		{
			if(_surfaceView != null)
			{
				_surfaceView.setCameraHandler(_cameraHandler); 
			
				if (_continuousRendering == false)
					_cameraHandler.setNotificatorForRenderRequest(_surfaceView); // a java-side camera callback will notify the surface view thread to ask it to do a render process... 
			
				// The flag is copied now, so a later change to _video_in_full_push_mode reaches
				// only the next camera that attaches.
				_cameraHandler.setVideoInFullPushMode(_video_in_full_push_mode);
			}
		}
		
		if(!createCamera_ok)
		{
			if(_surfaceView != null)
			{
				if (_continuousRendering == false)
			   		_cameraHandler.setNotificatorForRenderRequest(null);
				
				_surfaceView.setCameraHandler(null);
			}
			
			if(_cameraHandler!=null)
			{
				_cameraHandler.destroyCamera();
				_cameraHandler.release();
				_cameraHandler=null;
			}
		}
		
	}
	
    /**
     * Native request that returns at once. The camera is created later on the UI thread.
     */
    private void attachCameraHandler(final String[] args)
	{
    	_currentActivity.runOnUiThread(new Runnable() 
    	{
			public void run() 
			{
				attachCameraHandler_toBeRunOnUiThread();
			}
		});
	}
	
    /**
     * Unlinks the camera from the surface view first, then destroys and releases it. When no
     * camera is attached it only clears the view's link.
     */
    private void detachCameraHandler_toBeRunOnUiThread()
    {
		Log.i(LOGTAG, "Java-side detachCameraHandler");
		
		if(_surfaceView != null)
		{
			_surfaceView.setCameraHandler(null);
		}
		
		if(_cameraHandler!=null)
		{
			_cameraHandler.destroyCamera();
			_cameraHandler.release();
			_cameraHandler=null;
		}
    	
    }
	
    private void detachCameraHandler(final String[] args)
	{
    	_currentActivity.runOnUiThread(new Runnable() 
    	{
			public void run() 
			{
				detachCameraHandler_toBeRunOnUiThread();
			}
		});
	}
	
	/**
	 * Both methods return true whether or not a surface exists.
	 */
	public boolean pauseScenario()
	{
		if(_surfaceView != null)
		{
			_surfaceView.pauseScenario();
		}
		
		
		return Boolean.TRUE;
	}
	
	public boolean playScenario()
	{
		if(_surfaceView != null)
		{
			_surfaceView.playScenario();
		}
		
  		return Boolean.TRUE;
	}
	
	/**
	 * False when no surface exists, that is, before initialize or after terminate.
	 */
	public boolean isScenarioPaused()
	{
		if(_surfaceView != null)
		{
			return _surfaceView.scenarioIsPaused();
		}
		
		return Boolean.FALSE;
	}
	
	
	/**
	 * Reports the native instance's open state, not whether this object's initialize ran.
	 */
	public boolean isInitialized()
	{
		return (tiInterface.getInstance().SDK_instanceIsOpened())?Boolean.TRUE.booleanValue():Boolean.FALSE.booleanValue();
	}
	
	/**
	 * Tears down in this order: waits for any scenario load or unload, removes the camera and
	 * videos, clears the native callbacks, closes the native instance, then detaches and releases
	 * the surfaces. It always returns true.
	 */
	public boolean terminate() 
	{
		Log.i(LOGTAG, "terminate : beg");
		
		if (_is_handling_keep_screen_on)
		{
			_currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		
		if(_surfaceView != null)
		{
			// Polls every 500 ms with no timeout. An interrupt is swallowed and the wait goes on.
			while(_surfaceView.isLoadingOrUnloading())
			{
				try 
		        {
					Log.i(LOGTAG, "Component still loading, waiting before terminating...");
					Thread.currentThread().sleep(500);
				}
		        catch (InterruptedException e) 
		        {
				}
			}
			
			Log.i(LOGTAG, "Component can be terminated (not in load phase)");
		}
		
		// Called directly rather than through runOnUiThread, so it runs on whichever thread calls
		// terminate.
		detachCameraHandler_toBeRunOnUiThread();
		
		if(_mediaPlayerHandler!=null)
		    _mediaPlayerHandler.cleanALL();
		
		// Clears each name initialize registered by passing a null object and an empty method
		// name.
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_attachCameraHandler", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_detachCameraHandler", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_requestHardwareIDs", null, "");
		
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_attachVideoToMediaPlayerHandler", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_removeVideoFromMediaPlayerHandler", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_playVideoInMediaPlayer", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_pauseVideoInMediaPlayer", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_loopVideoInMediaPlayer", null, "");
		
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_requestFileContentInCachedDir", null, "");
		tiInterface.getInstance().SDK_instanceRegisterAppFunction("INTERNAL_saveFileInCachedDir", null, "");
		
		
		if (tiInterface.getInstance().SDK_instanceIsOpened())
		{
			tiInterface.getInstance().SDK_instanceClose();
		}

		if(_surfaceView!=null)
		{
			// Remove the surface/id from frameLayout
			if(_frameLayout!=null && _frameLayout.findViewById(_surfaceView.getId()) != null)
				_frameLayout.removeView(_surfaceView);
			
			_surfaceView.release(); 
		}
		
		if(_surfaceViewBackground!=null && _frameLayout!=null)
			_frameLayout.removeView(_surfaceViewBackground);
		
		// Nulling both makes later calls such as playScenario, onResume or
		// registerCommunicationCallback no-ops until initialize runs again.
		_surfaceView = null;
		_surfaceViewBackground = null;
		
		Log.i(LOGTAG, "terminate : end");
		return Boolean.TRUE; 
	}
	
	/**
	 * The camera resumes before the surface, and onPause below reverses that order.
	 */
	public void onResume()
	{
		if(_cameraHandler!=null)
			_cameraHandler.onResume();
		
		if(_surfaceView!=null)
			_surfaceView.onResume(); 
	}
	
	public void onPause() 
	{
		if(_surfaceView!=null)
			_surfaceView.onPause();
		
		if(_cameraHandler!=null)
			_cameraHandler.onPause();
	}
	
	public void unloadScenario()
    {
		if(_surfaceView!=null)
			_surfaceView.unload();
    }

	/**
	 * Clearing the stored message lets showDefaultLicenseMessage show a dialog again for this
	 * scenario.
	 */
	public void loadScenario(final String filePathScenario)
	{ 
		_license_msg = "";
		
	    if(_surfaceView != null)
		{
			_surfaceView.load(filePathScenario); 
		}
	}
	
	/**
	 * Forwards the command only when path and every argument can be encoded as US-ASCII; otherwise
	 * it is dropped without a log. Example: path "/a" with args {"x","é"} is not sent.
	 */
	public void enqueueCommand(final String path, final String[] args)
	{
		boolean check_ok = Charset.forName("US-ASCII").newEncoder().canEncode(path);
		
		if(check_ok)
		{
			for(String arg:args)
			{
				check_ok = Charset.forName("US-ASCII").newEncoder().canEncode(arg);
				
				if(!check_ok)
					break;
			}
		}
		
		if(check_ok)
		  tiInterface.getInstance().SDK_instanceEnqueueCommand( path, args );
	}
    
    /**
     * Does nothing before initialize creates the surface view. The surface view receives the name,
     * object and method name to register.
     */
    public void registerCommunicationCallback(final String functionNameRequested,
		final Object functionObject,
		final String functionMethodName)
    {
		if(	_surfaceView != null )
		{
			_surfaceView.pushAppFunctionToRegister( functionNameRequested, functionObject, functionMethodName );
		}
    }
    
    public void activateAutoFocusOnDownEvent(boolean in_activate)
    {
		if(_surfaceView!=null)
			_surfaceView.activateAutoFocusOnDownEvent(in_activate);
    }
    
    public void doCameraFocusNow()
    {
		if(_cameraHandler!=null)
			_cameraHandler.doCameraFocusNow();
    }
    
    /**
     * When the native and Java version strings differ, a warning banner follows the two version
     * lines. initialize logs this text at startup.
     */
    public String getVersion()
    {
    	String versionNative=tiInterface.getInstance().SDK_instanceGetVersion();
    	String versionJava=tiVersion.getVersion();
    	
    	String versionComponent = new String();
    
    	 
        versionComponent+="Native library version : ";
        versionComponent+=versionNative;
        versionComponent+="\n";
        versionComponent+="Java   library version : ";
        versionComponent+=versionJava;
        
        
        if(!versionNative.equals(versionJava))
        {
        	versionComponent+="\n=========================================================================================";
            versionComponent+="\n=========================================================================================";
            versionComponent+="\n===== INTERNAL INCOHERENCY : Java and native library are not of same version number =====";
            versionComponent+="\n=========================================================================================";
            versionComponent+="\n=========================================================================================";
        }
        
        return versionComponent;
    }

    private Object _licenceNotificationCallBackObject;
    private String _licenceNotificationCallBackMethod;
    
    /**
     * Stores both values even when one is null, and returns true only when both are non-null.
     */
    public boolean registerNotificationLicense(final Object in_callbackObject, final String in_callbackMethod)
    {
    	_licenceNotificationCallBackObject = in_callbackObject;
    	_licenceNotificationCallBackMethod = in_callbackMethod;
    	
    	
        return ((_licenceNotificationCallBackObject!=null && _licenceNotificationCallBackMethod!=null)) ?Boolean.TRUE.booleanValue():Boolean.FALSE.booleanValue();
    }

    public void setCustomUserAppDataDirectory(String customAppDataDirectory)
    {
    	tiInterface.getInstance().SDK_globalSetCustomUserAppDataDirectory(customAppDataDirectory);
    }

	public Object getLicenceNotificationCallBackObject() 
	{
		return _licenceNotificationCallBackObject;
	}

	public String getLicenceNotificationCallBackMethod() 
	{
		return _licenceNotificationCallBackMethod;
	}	

	/**
	 * Message currently shown. It is emptied by loadScenario, and an empty value lets the next
	 * license message open a dialog.
	 */
	private String _license_msg;
	
	/**
	 * License callback installed by the constructor. Only the first message after loadScenario
	 * shows a dialog, and later ones are only logged. The dialog cannot be cancelled, and its OK
	 * button finishes the activity.
	 */
	public void showDefaultLicenseMessage(final String in_msg) 
	{
		Log.e(LOGTAG, "notifyLicenseMessage: " + in_msg);
		if (_license_msg.length() == 0)
		{
			_license_msg = in_msg;
			
			_currentActivity.runOnUiThread(new Runnable() 
	    	{
				public void run() 
				{
					AlertDialog.Builder  builder = new AlertDialog.Builder(_currentActivity);
					builder.setTitle("Invalid License issue (please see below for details)!")
						.setMessage("License problem: " + _license_msg)
						.setCancelable(false)
						.setNeutralButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
							// Close the current activity when license dialog is dismissed.
							_currentActivity.finish();
						}
					});
					
					
					AlertDialog icameraErrorAlert = builder.create(); 
					icameraErrorAlert.show();
					
					Log.i("LOGTAG", "some problem detected");
				}
			});
		}
	}

    
    
    /**
     * Takes effect only through the next initialize.
     */
    public void setRendererType(final String renderType) 
    {
		Log.i(LOGTAG, "setRendererType: " + renderType);
    	_rendererType = renderType;
    }
	
}
