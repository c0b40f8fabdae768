/*
 * GLSurfaceView that owns one tiRenderer and forwards load, unload, pause, play and function
 * registration to it, returning defaults when the renderer is null. It sets the EGL client version
 * and EGL setup before setRenderer and picks continuous or on-demand rendering; postRenderRequest
 * lets the SDK ask for a frame. Touches reach the SDK only once the renderer's input manager has
 * acquired the touch screen, with multitouch pointers read through reflection, and non-system keys
 * are forwarded. Surface destruction and finalization both tear down through release(), which
 * first waits for any load or unload to finish.
 */
package ti.dfusionmobile.render;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;

import ti.dfusionmobile.camera.tiCameraHandler;
import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.input.tiInputManager;
import ti.dfusionmobile.tiComponent;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

/**
 * @class tiSurfaceView
 * @brief View for OpenGL ES Rendering
 */
public class tiSurfaceView extends GLSurfaceView implements tiIntfNotificatorForRenderRequest
{
	private static final String LOGTAG = tiSurfaceView.class.getName();
	private tiCameraHandler _cam = null;
	private Context _ctx;
	/**
	 * When true, each ACTION_DOWN touch asks the camera to focus, whether or not touch input is
	 * acquired.
	 */
	private boolean _activateAutoFocusOnDownEvent = false;
	private tiEGLContext _tiEGLContext;
	private tiRendererType _rendererType;
	private tiRenderer _renderer;
	
	// ----------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------
   	public tiSurfaceView(Context ctxParam, Activity activityParam, tiComponent componentParam, boolean isContinuousMode, tiRendererType rendererTypeParam, tiEGLContext eglContParam)
	{
		super(ctxParam);
		_ctx = ctxParam;
		_rendererType = rendererTypeParam;
		_tiEGLContext = eglContParam;

		// Set EGL version and initialize EGL context.
		int eglVersion = _rendererType.getCorrespondingEGLVersion();
		Log.i(LOGTAG, "Set EGL version : " + eglVersion);

		// Called before setRenderer, which GLSurfaceView requires for setting the client version.
		tiCrossAPIInvoke.invoke_method_GLSurfaceView_setEGLContextClientVersion(this, eglVersion);

		// Lets tiEGLContext install its EGL setup on this view before the renderer is attached;
		// getFsaaUsed later reads its result.
		_tiEGLContext.makeEGLContextInitialization(this,_rendererType);


		_renderer = new tiRenderer(_ctx, this, activityParam, componentParam, _rendererType);
		if (_renderer!= null)
		{
			setRenderer(_renderer);
		}

		// Continuous mode draws every frame; otherwise frames are drawn only on requestRender, for
		// example from postRenderRequest.
		if (isContinuousMode) 
		{
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		} 
		else 
		{
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	// ----------------------------------------------------------------------------
	// Attach a tiCameraHandler to the view 
	// ----------------------------------------------------------------------------
	public void setCameraHandler(tiCameraHandler camParam)
	{
		_cam = camParam;
		if (_renderer != null) 
		{
			_renderer.setCameraHandler(_cam);
		}
	}

	// ----------------------------------------------------------------------------
	// D'Fusion need to render a new frame
	// ----------------------------------------------------------------------------
	@Override
	public void postRenderRequest() 
	{
		requestRender();
	}

	// ----------------------------------------------------------------------------
	// Called by the OS before the surface destruction
	// ----------------------------------------------------------------------------
	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder surfHolderParam) 
	{
		// After the parent handles destruction, the renderer closes the SDK instance and keeps the
		// scenario pending, then release() shuts down the camera link and the managers.
		super.surfaceDestroyed(surfHolderParam);	
		
		if( _renderer != null)
		{
			_renderer.onSurfaceDestroyed();
		}
		release();
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder surfHolderParam) 
	{
		super.surfaceCreated(surfHolderParam);
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		release();
	    super.finalize();
	}

	// ----------------------------------------------------------------------------
	// Invoke a method by reflection; methods with parameters take a single int
	// ----------------------------------------------------------------------------
	private Object invokeMethod(Object obj,Object[] params,String methodName) throws Exception
	{
		// Any non-null params means a one-int overload is looked up, for example getX(int); null
		// finds the no-argument method. Lookup and invocation failures reach the catch in
		// onTouchEvent.
		Method method;
		if (params != null)
		{
			method = obj.getClass().getMethod(methodName, int.class);
		}
		else
		{
			method = obj.getClass().getMethod(methodName, (Class[]) null);
		}
		return method.invoke(obj, params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent eventParam) 
	{			  
		// The event is always reported as consumed, whether or not it reached the SDK.
		boolean   ret = true;
		int       action = eventParam.getAction();
		tiInputManager inputManager = null;
		
		if( _renderer != null )
		{
			inputManager = _renderer.getInputManager();
		}

		if( inputManager != null && inputManager.isAcquiredTouchScreen() )
		{
			// At API level 5 or higher the multitouch methods are called through reflection; below
			// that, one pointer is sent with id 0.
			if (tiHwSwInfo.getEvaluatedValue_APIVersion() >= 5)	//added actionIndex API level >= 5 
	    	{
	            try 
	            {
	            	Object[] pointerIndexArg = new Object[1];
	            	pointerIndexArg[0] = Integer.valueOf(1);
	            	int pointerCount = ((Integer)invokeMethod(eventParam,null,"getPointerCount")).intValue();
	            	
	            	if (pointerCount >= 1)
	            	{
	                	int    ACTION_POINTER_ID_MASK = 0;
	                	int    ACTION_POINTER_ID_SHIFT = 0;
	                	int    ACTION_MASK = 0;
	                	int    eventId = 0;
	                	int    action_eventId = 0;
	                	int    eventAction = 0;
	                	String motionEventFieldName = null;
	                	
                		motionEventFieldName = new String("ACTION_POINTER_ID_MASK");
                		// Mask constants are read from the event's class at runtime.
                		ACTION_POINTER_ID_MASK = ((Integer)eventParam.getClass().getField(motionEventFieldName).get(eventParam)).intValue();
                		motionEventFieldName = new String("ACTION_POINTER_ID_SHIFT");
                		ACTION_POINTER_ID_SHIFT = ((Integer)eventParam.getClass().getField(motionEventFieldName).get(eventParam)).intValue();
	                	motionEventFieldName = new String("ACTION_MASK");
	                	ACTION_MASK = ((Integer)eventParam.getClass().getField(motionEventFieldName).get(eventParam)).intValue();
	            		
	                	// Pointer index of the finger that went down or up; for example action
	                	// 0x0106 with mask 0xff00 and shift 8 gives index 1 and masked action 6,
	                	// pointer up.
	                	eventId = (action & ACTION_POINTER_ID_MASK) >> ACTION_POINTER_ID_SHIFT;
	                	action_eventId = action & ACTION_MASK;	                	

	                	int ACTION_POINTER_UP = ((Integer)eventParam.getClass().getField("ACTION_POINTER_UP").get(eventParam)).intValue();
	                	int ACTION_POINTER_DOWN = ((Integer)eventParam.getClass().getField("ACTION_POINTER_DOWN").get(eventParam)).intValue();
	                	
	                	int evIndex = 0;
		            	for (evIndex = 0; evIndex < pointerCount; evIndex++)
		            	{		            		
		            		int   _index = evIndex;
		            		int   _id = 0;
		            		float _x = 0.0F;
		            		float _y = 0.0F;

	                		// Each pointer is sent to the SDK as its own event with its id and
	                		// coordinates.
	                		pointerIndexArg[0] = new Integer(evIndex);
		            		_id = ((Integer)invokeMethod(eventParam, pointerIndexArg,"getPointerId")).intValue();
		            		_x = ((Float)invokeMethod(eventParam,pointerIndexArg,"getX")).floatValue();
		            		_y = ((Float)invokeMethod(eventParam,pointerIndexArg,"getY")).floatValue();

		            		// With several pointers, only the pointer at eventId gets DOWN or UP
		            		// and the rest get MOVE; for example a second finger lifting sends UP
		            		// for index 1 and MOVE for index 0.
		            		if( pointerCount > 1 ) 
		            		{
		            			if( action_eventId == ACTION_POINTER_UP && _index == eventId )
		            			{
		            				eventAction = MotionEvent.ACTION_UP;
		            			}
		            			else if( action_eventId == ACTION_POINTER_DOWN && _index == eventId )
		            			{
		            				eventAction = MotionEvent.ACTION_DOWN;
		            			}
		            			else
		            			{
		            				eventAction = MotionEvent.ACTION_MOVE;
		            			}
		            		}
		            		else
		            		{
		            			if( action_eventId > 4 && action_eventId < 7  )
		            			{
		            				// Map pointer down/up (5/6) to down/up (0/1)
		            				eventAction = action_eventId - 5; 
		            			}
		            			else
		            			{
		            				eventAction = action_eventId;
		            			}
		            		}
		            		
		        			tiInterface.getInstance().SDK_instanceInputTouchAddEvent(eventAction, _id, _x, _y);
		            	}
	            	}
				}
	            catch (Exception e) 
	            {
	              // A reflection failure drops the rest of this event's pointers; only a message
	              // is printed.
	              System.err.println("OnTouchEvent: exception caught: " + e);
	            }
    		}
	    	else
	    	{
	    		// The raw action and the primary pointer position are sent as they are.
	    		tiInterface.getInstance().SDK_instanceInputTouchAddEvent(action, 0, eventParam.getX(), eventParam.getY());
	    	}
		}	

		if( _activateAutoFocusOnDownEvent )
		{
			switch( eventParam.getAction() )
			{
			case MotionEvent.ACTION_DOWN:
				if( _cam != null )
					_cam.doCameraFocusNow();
				break;
				
			default : break; // do nothing
			}		      
		}
		
		return ret;
	}


	// ----------------------------------------------------------------------------
	// Keyboard event management
	// ----------------------------------------------------------------------------
  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent msg) 
  	{
    	return onKey(keyCode, msg);
  	}

  	@Override
  	public boolean onKeyUp(int keyCode, KeyEvent msg) 
  	{
  		return onKey(keyCode, msg);
  	}

  	public boolean onKey(int keyCode, KeyEvent msg) 
  	{
  		boolean consumeEvent = true;
  	
		// System keys return false so Android still handles them; all other keys are sent to the
		// SDK with the event's down or up action and are consumed.
		switch(keyCode)
		{
	  		case KeyEvent.KEYCODE_HOME:       // 3 
	  		case KeyEvent.KEYCODE_BACK:       // 4
	  		case KeyEvent.KEYCODE_VOLUME_UP:  // 24
	  		case KeyEvent.KEYCODE_VOLUME_DOWN:// 25
	  		case KeyEvent.KEYCODE_POWER:      // 26
	  		case KeyEvent.KEYCODE_MENU:       // 82
	  		case KeyEvent.KEYCODE_SEARCH:     // 84
	  			consumeEvent=false;
	  			break;
	  		default:
	  			tiInterface.getInstance().SDK_instanceInputKeyboardAddEvent(keyCode, msg.getAction());
			break;
		}
		return consumeEvent;
	}

	/**
	 * Unload
	 */
	public void unload() 
	{
		if( _renderer != null)
		{
			_renderer.unload();
		}	
	}

	/**
	 * Load scenario asap
	 */	
	public void load(String scenario)
	{
		if( _renderer != null) 
		{
			_renderer.load(scenario);
		}
	}
	
	/**
	 * Returns if rendering is loading or unloading
	 */	
	public boolean isLoadingOrUnloading() 
	{
		boolean returnValue = false;
		if( _renderer != null) 
		{
			returnValue = _renderer.isLoadingOrUnloading();
		}
		return returnValue;

	}

	/**
	 * Waits for any running load or unload, then clears the camera link and autofocus and releases
	 * the renderer's managers; the SDK instance itself is closed in onSurfaceDestroyed.
	 */
	public void release()
	{
	    // Wait until unload() lock is free
	    while (isLoadingOrUnloading()) 
	    {
		    try {
				Log.i(LOGTAG, "Component still loading, waiting before terminating...");
		    	Thread.currentThread();
		    	Thread.sleep(500);
		    } catch (InterruptedException e) {		    
		    }
		}
	    Log.i(LOGTAG, "Component can be terminated (not in load phase)");

		_cam = null;

		if (_renderer != null) 
		{
			// Clearing the renderer's camera too stops onDrawFrame from reading the camera
			// orientation and pushing frames.
			_renderer.setCameraHandler(null);
		}

		_activateAutoFocusOnDownEvent = false;
	
		_ctx = null;

		if (_renderer != null) 
		{
			_renderer.release_internal();
		}	
	}
	
	
	public void activateAutoFocusOnDownEvent(boolean enable) 
	{
		_activateAutoFocusOnDownEvent = enable;
	}
	
	public void pushAppFunctionToRegister(String nameSpaceParam, Object objectOnWhichToExecuteTheFunctionParam, String functionToExecuteParam)
	{
		if( _renderer != null ) 
		{
			_renderer.pushAppFunctionToRegister(nameSpaceParam, objectOnWhichToExecuteTheFunctionParam, functionToExecuteParam);
		}
	}	

	public void pauseScenario() 
	{
		Log.i(LOGTAG, "pause");
		if( _renderer != null ) 
		{
			_renderer.pauseScenario();
		}
	}
	
	public void playScenario() 
	{
		Log.i(LOGTAG, "resume");
		if( _renderer != null ) 
		{
			_renderer.playScenario();
		}
	}

	public boolean scenarioIsPaused() 
	{
		boolean returnValue = false;
		if( _renderer != null )
		{
			returnValue = _renderer.scenarioIsPaused() ;
		}
		return returnValue;
	}

	// Notify the renderer before pausing the view
	@Override
	public void onPause()
	{
		// Called before super.onPause() so the renderer's close event is already in the GL queue
		// when the GL thread pauses.
		if( _renderer != null ) 
		{
			_renderer.onSurfacePause();
		}
		super.onPause();
	}


	/**
	 * A nonzero value means multisampling was set up; tiRenderer then enables GL_MULTISAMPLE on
	 * the first frame.
	 */
	public int getFsaaUsed() {
		
		return _tiEGLContext.getFsaaUsed();
	}
}
