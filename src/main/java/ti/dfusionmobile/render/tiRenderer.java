/*
 * Drives a GL surface for the native SDK reached through tiInterface. onSurfaceCreated opens an
 * SDK instance and builds the input, sound and download managers, and onSurfaceChanged marks the
 * renderer initialized. After that, each onDrawFrame registers queued app functions, loads the
 * pending scenario once, applies a sound pause or play, reports orientation changes, pushes camera
 * frames and renders. Scenario names move from _scenarioToLoad to _scenarioLoaded on load, and
 * back again when the surface is paused or destroyed, so the scene reloads on the next surface.
 * Pause and play are queued onto the GL thread, while unload and surface destruction run elsewhere
 * and poll _isLoadingOrUnloading until a load or unload ends.
 */
package ti.dfusionmobile.render;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import java.util.Map;
import java.util.Stack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.download.tiDownloadManager;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.sound.tiSoundManager;
import ti.dfusionmobile.tiComponent;
import ti.dfusionmobile.tiInterface;

/**
 * Renderer for OpenGL ES rendering
 */
public class tiRenderer implements GLSurfaceView.Renderer
{
	private static final String LOGTAG = tiRenderer.class.getName();
	private tiCameraHandler _cam;
	private Context _ctx;
	private Activity _activity;
	private tiComponent _component;
	private tiSurfaceView _dfSurfaceView;
	/**
	 * Set by onSurfaceChanged and cleared on pause, destroy and release; onDrawFrame does its
	 * per-frame work only while this is true and _isFinishing is false.
	 */
	private boolean _isInitialized;
	private boolean _isPaused;
	private boolean _isFinishing;
	private boolean _switchSoundsState;
	/**
	 * Volatile because it is written around the SDK load and unload calls on one thread and polled
	 * from others by unload(), onSurfaceDestroyed() and the view's release(), which sleep 500 ms
	 * per check while it is true.
	 */
	private volatile boolean _isLoadingOrUnloading;
	private tiDownloadManager _downloadManager;
	/**
	 * Load request consumed by the next initialized frame; load() sets it, unload() and a failed
	 * GPU check clear it, and onSurfacePause sets it again so the scenario reloads when the
	 * surface returns.
	 */
	private boolean _loadNow;
	private tiInputManager _inputManager;
	private tiRendererType _rendererType;
	/**
	 * Set in onSurfaceCreated so the first onDrawFrame only clears the buffers and registers the
	 * licence callback; real rendering starts on the following frame.
	 */
	private boolean _firstFrame;

	/**
	 * Created on the GL thread in onSurfaceCreated; pauseScenario and playScenario check it for
	 * null before asking onDrawFrame to switch the sound state.
	 */
	public tiSoundManager _sm;

	// Forced display rotation (Surface.ROTATION_* value), -1 when not forced
	private static int _forcedOrientation_value = -1;
	/**
	 * Static, so a forced orientation set by setDisplayForcedOrientation applies to every renderer
	 * instance and survives surface recreation.
	 */
	private static boolean _forcedOrientation_isActive = false;

	/**
	 * Last raw values reported to the SDK; onSurfaceCreated resets them to -1 so any valid
	 * orientation is reported again on the next rendered frame.
	 */
	private int _currentScreenOrientation;
	private int _currentCameraOrientation;

	// stack of function to register
	private Stack<FunctionToRegister> _functionsToRegister = new Stack<FunctionToRegister>();
	/**
	 * Functions already sent to the SDK instance; onSurfacePause moves them back to
	 * _functionsToRegister so they are sent again once the instance is closed and reopened.
	 */
	private Stack<FunctionToRegister> _functionsRegistered = new Stack<FunctionToRegister>();

	/**
	 * An empty string means no pending scenario; load() fills _scenarioToLoad and loadNow() moves
	 * it into _scenarioLoaded.
	 */
	private String _scenarioToLoad = "";
	private String _scenarioLoaded = "";
	
	/**
	 * Constructor
	 */
	public tiRenderer(Context ctxParam, tiSurfaceView dfSurfParam, Activity activityParam, tiComponent componentParam, tiRendererType rendererTypeParam)
	{
		// The renderer starts paused with a load requested, so the first initialized frame loads
		// _scenarioToLoad (empty unless load() was called) and no camera frames are pushed until
		// playScenario runs.
		_isInitialized = Boolean.FALSE;
		_rendererType = rendererTypeParam;
		_cam = null;
		_ctx = ctxParam;
		_activity = activityParam;
		_component = componentParam;
		_dfSurfaceView = dfSurfParam;
		_functionsToRegister.clear();
		_functionsRegistered.clear();
		_isPaused = Boolean.TRUE;
		_isFinishing = Boolean.FALSE;
		_switchSoundsState = Boolean.FALSE;
		_isLoadingOrUnloading = false;
		_loadNow = Boolean.TRUE;
		_firstFrame = Boolean.FALSE;
	}


	/**
	 * Attach a tiCameraHandler to the renderer
	 * @param camParam
	 */
	public void setCameraHandler(tiCameraHandler camParam)
	{
		Log.i(LOGTAG, "setCameraHandler");
		_cam = camParam;
	}


	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		Log.i(LOGTAG, "ON SURFACE CREATED");
		// Runs on the GL thread for every new surface, so the managers and SDK instance are
		// rebuilt on each one.
		_firstFrame = Boolean.TRUE;
		
		// Before continuing, check the GPU is available
		boolean check_gpu = tiHwSwInfo.check_gpu(gl);
		// The error dialog has to be built on the UI thread, so it is posted with runOnUiThread;
		// its OK button finishes the activity.
		if (!check_gpu) 
		{
			_activity.runOnUiThread(new Runnable() {
		        public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					builder
					.setTitle("HW is not compatible : no GPU detected.")
					.setMessage("Your device does not have a dedicated Graphics Processor Unit (GPU), but it's required by this application to ensure the 3D rendering. Can not continue.")
					.setCancelable(false)
					.setNeutralButton("OK",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int id) 
						{
							// if this button is clicked, close
							// current activity
							dialog.cancel();
							_activity.finish();
						}
					});
	
					AlertDialog alert = builder.create();
					alert.show();
		        }
		    });
				
			// No instance or managers exist on this path, so marking the renderer finishing and
			// cancelling the load keeps onDrawFrame away from every SDK call after the first
			// frame.
			_isFinishing = true;
			_loadNow = false;
			_isLoadingOrUnloading = false;
		} 
		else 
		{
			_isFinishing = Boolean.FALSE;
			_currentScreenOrientation = -1;
			_currentCameraOrientation = -1;

			// instantiate input manager
			Log.i(LOGTAG, "Going to instantiate InputManager");
			_inputManager = new tiInputManager(_ctx);
			_inputManager.register(_dfSurfaceView);
                        
			// Open instance on D'Fusion
			int rendererType = _rendererType.getCode();
			String rendererTypeAsString =  _rendererType.getString();
			Log.i(LOGTAG, "SDK_instanceOpen with renderer type : " + rendererType + "(" + rendererTypeAsString + ")");
			// The instance is opened before the other managers are built; later resize, load and
			// render calls all go to this instance.
			tiInterface.getInstance().SDK_instanceOpen(rendererType);
						
			// Instantiate sound manager
			Log.i(LOGTAG, "Going to instantiate SoundManager");
			_sm = new tiSoundManager(_ctx);
			_sm.init(); // Must be called once sm is not null

			// Instantiate download manager
			Log.i(LOGTAG, "Going to instantiate DownloadManager");
			_downloadManager = new tiDownloadManager();
			_downloadManager.register(_dfSurfaceView);
		}
	}
	
   
	/**
	 * Unload. It runs on the caller's thread and excludes loadNow() on the GL thread.
	 */
	public synchronized void unload() 
	{
	    // Wait until lock is free then continue
	    while (isLoadingOrUnloading()) {
		    // Polls every 500 ms; an interrupt is swallowed and the loop just checks again.
		    try {
		    	Log.i(LOGTAG, "Component still loading, waiting before unloading...");
		    	Thread.currentThread();
		    	Thread.sleep(500);
		    } catch (InterruptedException e) {	
		    }
		}
	    Log.i(LOGTAG, "Scenario can be unloaded (not in a load phase)");

		// Cleared before the SDK unload so that a frame which has not yet entered loadNow()
		// returns early once it gets the lock, since both methods are synchronized.
		_loadNow = Boolean.FALSE;

		// Raised around the unload call so release() and onSurfaceDestroyed() on other threads
		// wait for it.
		_isLoadingOrUnloading = true;
		if( tiInterface.getInstance().SDK_instanceIsOpened() )
		{
			tiInterface.getInstance().SDK_instanceUnload();
		}
		_isLoadingOrUnloading = false;
		
		// Both names are cleared, so unlike a surface pause nothing is reloaded afterwards until
		// load() is called again.
		_scenarioToLoad = "";
		_scenarioLoaded = "";

		_isPaused = Boolean.TRUE;
		_switchSoundsState = Boolean.FALSE;
	}
	

	/**
	 * Called when the GL surface is destroyed
	 */
	public void onSurfaceDestroyed() 
	{
	    // Wait until lock is free then continue
	    while (isLoadingOrUnloading()) {
		    // Same 500 ms poll as unload(); this runs on the thread that destroys the surface,
		    // through tiSurfaceView.surfaceDestroyed.
		    try {
		    	Log.i(LOGTAG, "Component still loading, waiting before terminating...");
				Thread.currentThread();
				Thread.sleep(500);
		    } catch (InterruptedException e) {		    	
		    }
		}
	    Log.i(LOGTAG, "Component can be terminated (not in load phase)");
		// Set before the instance is closed so any later frame skips all SDK work.
		_isFinishing = Boolean.TRUE;
		
		// Close instance on D'Fusion
		if( tiInterface.getInstance().SDK_instanceIsOpened() )
		{
			tiInterface.getInstance().SDK_instanceClose();
		}
		// Keep the loaded scenario so it is reloaded on the next surface
		if( _scenarioToLoad.equals("") ) { _scenarioToLoad = _scenarioLoaded; }
		
		// Per-frame work stays off until onSurfaceChanged runs on a new surface.
		_isInitialized = Boolean.FALSE;
		_isPaused = Boolean.TRUE;
		_switchSoundsState = Boolean.FALSE;
	}


	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		// Notify D'Fusion of the new rendering size
        int widthDisplay = _ctx.getResources().getDisplayMetrics().widthPixels;
        int heightDisplay = _ctx.getResources().getDisplayMetrics().heightPixels;

        Log.i(LOGTAG, "ON SURFACE CHANGED " + width + " " + height +" (Display = "+widthDisplay+" "+heightDisplay+" )");		
		// Sends both the surface size and the full display size; for example a 1080x1920 display
		// with a 1080x1794 surface sends (1080, 1794, 1080, 1920).
		tiInterface.getInstance().SDK_instanceRenderingResize(width, height, widthDisplay, heightDisplay);
		// The first resize after creation or pause is what enables the per-frame work in
		// onDrawFrame.
		if( !_isInitialized ) 
		{
			_isInitialized = Boolean.TRUE;
		}
	}
	
	
	/**
	 * Load scenario asap, unless unload() has cancelled the load since the frame checked _loadNow.
	 */	
	public synchronized void loadNow()
	{
		if( !_loadNow ) return;

		// Load component
		PackageManager packageManager = _ctx.getPackageManager();
		ApplicationInfo applInf;
		try {
			// If the running app's own package info cannot be found, an unchecked exception is
			// thrown, which leaves onDrawFrame on the GL thread.
			applInf = packageManager.getApplicationInfo(_ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Can not get package info: ..." + e);
		}
		
		String packageName = applInf.packageName;
		
		// Set System info to D'Fusion
		Map<String, String> systemInfoMap = tiHwSwInfo.getSystemInfoMap();
		// Every system info pair is sent to the instance before the load starts.
		for (Map.Entry<String, String> entry : systemInfoMap.entrySet()) 
		{
			tiInterface.getInstance().SDK_instanceRegisterSystemInfo(entry.getKey(), entry.getValue());
		}
		// Raised only around the load call itself, so waiters do not block during the system info
		// registration above.
		_isLoadingOrUnloading = true;
		tiInterface.getInstance().SDK_instanceLoad(packageName, _scenarioToLoad);
		_isLoadingOrUnloading = false;
		
		// The pending name becomes the loaded one and the pending slot is emptied; an empty name
		// is passed to the SDK as it is.
		_scenarioLoaded = _scenarioToLoad;
		_scenarioToLoad = "";
	}

	
	
	/**
	 * Returns a Surface.ROTATION_* value: the forced one when setDisplayForcedOrientation was
	 * given 0, 90, 180 or 270, otherwise the default display's rotation, or -1 when there is no
	 * activity.
	 */
	public int getDisplayOrientation() 
	{
		int  res;
		
		if (_forcedOrientation_isActive) {
			res = _forcedOrientation_value;
		}
		else if(_activity != null){
			res = _activity.getWindowManager().getDefaultDisplay().getOrientation();
		}
		else {
			res = -1;
		}
		return res;
	}
	
	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		int camera_orientation;
		int orientation;
		int screenOrientationCode;
		int cameraOrientationCode;
		
		// Initialize the rendering. Called once here, just after surface is created
		if( _firstFrame )
		{
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			_firstFrame = Boolean.FALSE;

			// The licence callback is registered once per new surface, using the component's
			// callback object and method name and the class path of tiComponent.
			tiInterface.getInstance().SDK_instanceRegisterLicenseNotification( _component.getLicenceNotificationCallBackObject(),
																               "ti/dfusionmobile/tiComponent", 
																			   _component.getLicenceNotificationCallBackMethod() );
			// Multisampling is enabled only when the EGL setup reports a nonzero FSAA value
			// through the view.
			if( _dfSurfaceView.getFsaaUsed()!=0 )
			{	
				gl.glEnable( GL10.GL_MULTISAMPLE );
			}
		}
		else 
		{
			// Update surfaceTexture
			_component.updateSurfTexImage();

			// Reached on every frame after the first, even before initialization; everything below
			// waits for onSurfaceChanged and stops once the renderer is finishing.
			if( _isInitialized && !_isFinishing ) 
			{
						
				// Register all the function that need to be...
				while( !_functionsToRegister.empty() ) 
				{
					// Popping means functions register in the reverse of their push order; each
					// one moves to _functionsRegistered after its register() call.
					FunctionToRegister fTemp = _functionsToRegister.pop();
					fTemp.register();
					_functionsRegistered.push(fTemp);
				}
		
				// Load now...
				if( _loadNow ) 
				{
					// One frame is rendered before the load starts, then loadNow() blocks this GL
					// thread until SDK_instanceLoad returns; clearing the flag afterwards makes
					// the load happen once per request.
					tiInterface.getInstance().SDK_instanceRenderingRender();
					loadNow();
					_loadNow = Boolean.FALSE;
				}
		
				// Resume/Pause sounds depending _isPaused value..
				if( _switchSoundsState ) 
				{
					// _isPaused already holds the state set by pauseScenario or playScenario, so
					// this block only applies it to the sound manager, once.
					if( _isPaused ) 
					{
						_sm.onScenePause();
					} 
					else 
					{
						_sm.onScenePlay();
					}
					_switchSoundsState = Boolean.FALSE;
				}
				
				// Get display orientation and notify D'Fusion when it has changed
				orientation = getDisplayOrientation();
				// Compared with the last reported raw value; for example turning to landscape
				// changes ROTATION_0 (0) to ROTATION_90 (1), which sends SCREEN_ORIENTATION_90_DEG
				// once.
				if (orientation != _currentScreenOrientation) 
				{
					_currentScreenOrientation = orientation;
					// Map the display rotation to the D'Fusion screen orientation code
					switch (_currentScreenOrientation) 
					{
					case Surface.ROTATION_0:
						screenOrientationCode = tiInterface.SCREEN_ORIENTATION_0_DEG;
						break;
					case Surface.ROTATION_90:
						screenOrientationCode = tiInterface.SCREEN_ORIENTATION_90_DEG;
						break;
					case Surface.ROTATION_180:
						screenOrientationCode = tiInterface.SCREEN_ORIENTATION_180_DEG;
						break;
					case Surface.ROTATION_270:
						screenOrientationCode = tiInterface.SCREEN_ORIENTATION_270_DEG;
						break;
					default: 
						screenOrientationCode = tiInterface.SCREEN_ORIENTATION_UNDEFINED;
						break;
					}
					Log.i("D'Fusion orientation", "Detected new screen orientation : " + tiInterface.getScreenOrientationAsString(screenOrientationCode) + " (raw value = "+orientation+")");
					tiInterface.getInstance().SDK_instanceNotifyScreenOrientation(screenOrientationCode);
				}
		
				// Get camera capture orientation and notify D'Fusion when it has changed
				if( _cam != null )
				{
					// Unlike the display value, the camera value is in degrees: 90 maps to
					// CAMERA_ORIENTATION_90_DEG, and any value outside 0, 90, 180 and 270 maps to
					// UNDEFINED.
					camera_orientation = _cam.getCameraOrientation();
					if (camera_orientation != _currentCameraOrientation) 
					{
						_currentCameraOrientation = camera_orientation;
						// Map the camera rotation in degrees to the D'Fusion camera orientation code
						switch (_currentCameraOrientation) 
						{
						case 0:
							cameraOrientationCode = tiInterface.CAMERA_ORIENTATION_0_DEG;
							break;
						case 90:
							cameraOrientationCode = tiInterface.CAMERA_ORIENTATION_90_DEG;
							break;
						case 180:
							cameraOrientationCode = tiInterface.CAMERA_ORIENTATION_180_DEG;
							break;
						case 270:
							cameraOrientationCode = tiInterface.CAMERA_ORIENTATION_270_DEG;
							break;
						default: 
							cameraOrientationCode = tiInterface.CAMERA_ORIENTATION_UNDEFINED;
							break;
						}
						Log.i("D'Fusion orientation", "Detected new camera orientation : " + tiInterface.getCameraOrientationAsString(cameraOrientationCode) +" (raw value = "+camera_orientation+")");
						tiInterface.getInstance().SDK_instanceNotifyCameraOrientation(cameraOrientationCode);
					}
				}
				
				// Set new frame to D'Fusion if auto push mode
				if( (_cam != null) && !_isPaused && !_cam.getIsVideoInfullPushMode() ) 
				{
					// Skipped while paused or when the camera reports full push mode.
					_cam.pushNewFrameToDFusion();
				}
		
				// Invoke the actual rendering
				tiInterface.getInstance().SDK_instanceRenderingRender();
			}
		}
	}

	/**
	 * Only records the request; the GL thread picks it up on the next initialized frame, which in
	 * RENDERMODE_WHEN_DIRTY needs a render request to happen.
	 */
	public void load(String scenario)
	{
		_scenarioToLoad = scenario;
		_loadNow = Boolean.TRUE;
	}	

	/**
	 * Queues a function for registration on the GL thread at the next initialized frame; it is
	 * kept afterwards so it is registered again after a surface pause.
	 */
	public void pushAppFunctionToRegister(String nameSpaceParam, Object objectOnWhichToExecuteTheFunctionParam, String functionToExecuteParam)
	{
		FunctionToRegister functionToRegister = new FunctionToRegister(nameSpaceParam, objectOnWhichToExecuteTheFunctionParam, functionToExecuteParam);
		_functionsToRegister.push(functionToRegister);
	}

	
	/**
	 * Runs on the GL thread through queueEvent; it stops the camera and asks the next frame to
	 * pause the sounds, and repeated calls while already paused do nothing.
	 */
	public void pauseScenario() 
	{
		_dfSurfaceView.queueEvent(new Runnable() {
			public void run()
			{
				// Put here everything which needs the _isPaused state and should be executed in the render thread to avoid conflicts
				if (!_isPaused) 
				{
					_isPaused = true;
					if (_sm != null) 
					{
						_switchSoundsState = true;
					}
					if (_cam != null) 
					{
						_cam.stopCamera();
					}
				}
			}
	    });
	}
	
	/**
	 * Sets _isFinishing first so later frames skip their work, then shuts down and drops the
	 * camera link and the managers; the SDK instance is closed by onSurfaceDestroyed or
	 * onSurfacePause, not here.
	 */
	public void release_internal()
	{
		Log.i(LOGTAG, "release : beg");
		_isFinishing = true;
		
		_cam = null;

		if (_sm != null) 
		{
			_sm.onSceneClose();
		}
		_sm = null;
		
		if( _downloadManager != null )
		{
			_downloadManager.stopAllTasks();
		}
		_downloadManager = null;
		
		if( _inputManager != null )
		{
			_inputManager.unacquireAllDevices();
		}
		_inputManager = null;
		
		_isInitialized = Boolean.FALSE;
		
		Log.i(LOGTAG, "release : end");
	}
	
	
	/**
	 * Mirrors pauseScenario on the GL thread: starts the camera and flags a sound switch only when
	 * currently paused.
	 */
	public void playScenario() 
	{		
		_dfSurfaceView.queueEvent(new Runnable() {
			public void run()
			{
				// Put here everything which needs the _isPaused state and should be executed in the render thread to avoid conflicts
				if (_isPaused)
				{
					if (_sm != null) { _switchSoundsState = true; }
					if (_cam != null) { _cam.startCamera(); };
					_isPaused = false;
				}
			}
	    });
	}


	/**
	 * Returns true if the renderer is paused
	 * @return
	 */
	public boolean scenarioIsPaused() 
	{
		// May lag a pauseScenario or playScenario call until the GL thread runs the queued event.
		return _isPaused;
	}
 
	/**
	 * Called by dfSurfaceView.onPause() 
	 */
	public void onSurfacePause() 
	{
		// Queued so the instance is closed on the GL thread before GLSurfaceView pauses; the
		// loaded scenario becomes pending, registered functions are queued again and a load is
		// requested, so the next surface restores the scene.
		_dfSurfaceView.queueEvent(new Runnable() {
			public void run()
			{
				_isInitialized = false;
				if( tiInterface.getInstance().SDK_instanceIsOpened() )
				{
					tiInterface.getInstance().SDK_instanceClose();
				}
				_scenarioToLoad = _scenarioLoaded;
				_scenarioLoaded = "";
				
				while( !_functionsRegistered.empty() ) 
				{
					_functionsToRegister.push(_functionsRegistered.pop());
				}
				_loadNow=true;
			}
	    });
	}

	/**
	 * Null before the first onSurfaceCreated and after release_internal.
	 */
	public tiInputManager getInputManager() { return _inputManager; }

	public boolean isLoadingOrUnloading() 
	{
		return _isLoadingOrUnloading;
	}


	/**
	 * One pending registration of a method of an object under an id; register() can be called
	 * again for each new SDK instance.
	 */
	private class FunctionToRegister
	{
		private String _functionId;
		private Object _object;
		private String _methodName;

		FunctionToRegister(String functionIdParam, Object objectParam, String methodNameParam)
		{
			_functionId = functionIdParam;
			_object = objectParam;
			_methodName = methodNameParam;
		}

		public void register()
		{
			// Nothing is sent unless tiInterface reports that it is ready.
			if( tiInterface.isReady() )
			{
				tiInterface.getInstance().SDK_instanceRegisterAppFunction(_functionId, _object, _methodName);
			}
		}
	}

        /**
         * Set forced screen orientation
         * @param degreesParam
         */
        public static void setDisplayForcedOrientation(int degreesParam)
        {                
        	// Degrees map to Surface.ROTATION_* values; any other input, for example -1 or 45,
        	// turns forcing off so getDisplayOrientation falls back to the real display rotation.
        	switch (degreesParam)
        	{
	        	case 0:
	        		_forcedOrientation_value = Surface.ROTATION_0;
	        		_forcedOrientation_isActive = true;
	        		break;
	        	case 90:
	        		_forcedOrientation_value = Surface.ROTATION_90;
	        		_forcedOrientation_isActive = true;
	        		break;
	        	case 180:
	        		_forcedOrientation_value = Surface.ROTATION_180;
	        		_forcedOrientation_isActive = true;
	        		break;
	        	case 270:
	        		_forcedOrientation_value = Surface.ROTATION_270;
	        		_forcedOrientation_isActive = true;
	        		break;
	        	default: 
	        		_forcedOrientation_value = -1;
	        		_forcedOrientation_isActive=false;
	        	break;
        	}

        	if (_forcedOrientation_isActive) { Log.i("D'Fusion orientation", "Enabled  forced screen orientation, set to "+degreesParam+" deg (raw value = "+_forcedOrientation_value+")"); }
        	else                             { Log.i("D'Fusion orientation", "Disabled forced screen orientation"); }
        }
}
