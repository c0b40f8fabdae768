/*
 * Wraps an android.hardware.Camera that the caller has already opened. initialize records the
 * driver's default settings, applies the requested sizes, formats, frame rate, antibanding and
 * optional continuous focus, and then reads back the values the driver actually kept. Preview is
 * started with startCameraPreview after an optional setPreviewDisplay, and stopped with
 * stopCameraPreview; release stops the preview and frees the camera. Each preview frame arrives in
 * onPreviewFrame, where it is stored in a FramePointer. The frame is pushed to tiInterface right
 * away in full push mode, or later through pushNewFrameToDFusion; its buffer is then queued back
 * to the camera on API 7+, and a render request is posted. Static helpers pick supported sizes and
 * frame rates, count the cameras and choose a camera ID by API level and device.
 */
package ti.dfusionmobile.camera;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;

import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;
import ti.dfusionmobile.hwswinfo.tiHwSwInfo;
import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

// ------------------------------------------------------------------------------
// Class implementing camera
// ------------------------------------------------------------------------------
public class tiCamera implements Camera.PreviewCallback {

	/**
	 * Tag used by every Log call in this class; it is the fully qualified class name.
	 */
	private static final String LOGTAG = tiCamera.class.getName();
	// Camera
	private Camera 															_camera;

	// Protock to install and communicate with 'rendering thread'
	// needed for video capture
	private tiIntfNotificatorForRenderRequest 	_ntfForRenderRequest;

	// Global storage of camera parameters
	private int 																_camera_internal_picture_width;
	/**
	 * Each setting has a __default twin. The twin holds what the driver reported before initialize
	 * applied the request, and the plain field holds what it reported after setParameters. Both
	 * stay 0 when initialize stops before reaching that step.
	 */
	private int 																_camera_internal_picture_width__default;
	private int 																_camera_internal_picture_height;
	private int 																_camera_internal_picture_height__default;
	private int 																_camera_preview_width;
	private int 																_camera_preview_width__default;
	private int 																_camera_preview_height;
	private int 																_camera_preview_height__default;
	private int 																_camera_internal_picture_format;
	private int 																_camera_internal_picture_format__default;
	private int 																_camera_preview_format;
	private int 																_camera_preview_format__default;
	private int 																_camera_preview_framerate;
	private int 																_camera_preview_framerate__default;

	// Region of interest of camera preview
	private int 																_camera_preview_ROI_x;
	/**
	 * The four ROI values are passed to the SDK as they are, except that all four at 0 means the
	 * full preview frame (see pushNewFrameToDFusion).
	 */
	private int 																_camera_preview_ROI_y;
	private int 																_camera_preview_ROI_width;
	private int 																_camera_preview_ROI_height;

	// Camera ID (of system given cameras) @ API9plus
	private int 																_camera_id_for_API9plus;

	// Camera auto focus
	private boolean 														_bIsAutoFocused;
	/**
	 * Set by doAutoFocus before calling the camera, and cleared by AutoFocusCallBackImpl or by the
	 * catch block in doAutoFocus.
	 */
	private boolean 														_bIsAutoFocusInProgress;
	/**
	 * Set true by startCameraPreview and false by stopCameraPreview, each only when no exception
	 * was thrown first.
	 */
	private boolean 														_started;


	// Whether or not the front camera is being used
	private boolean 														_bIsUsingFrontCamera;

	// Whether or not the layered DFusionSDK mode is enabled or not
	private boolean 														_videoLayer;
	
	// Constants for front and back camera ids
	private final static int 												_CAMERA_FACING_BACK = 0;
	/**
	 * Compared with the facing value reported per camera in hasFrontOrBackCamera, and used as
	 * switch labels for the branches below API 9.
	 */
	private final static int 												_CAMERA_FACING_FRONT = 1;
	
	// Whether or not the camera camera is requested to de autofocused contiuously
	private boolean															_bIsForcedCameraFocusContinuous;
	
	// Whether or not the camera camera is effectively de autofocused contiuously
	private boolean															_bIsForcedCameraFocusContinuous_isEffectivelyUsed;
	
	// Field to deal with the 'frames' coming the cemere
	// Needed for tiVideocapture operation
	private FramePointer 												_fp;
	// Internal helper inner class for FramePointer
	private class FramePointer {
		
		/**
		 * Holds the last buffer handed in by onPreviewFrame. On API 7+ the same array is queued
		 * back to the camera with addCallbackBuffer, so a later frame can write into it.
		 */
		public byte[] 	_data;
		/**
		 * Starts true, so the first pushNewFrameToDFusion pushes even before any frame has
		 * arrived; it then pushes the cleared frame that getFrame builds.
		 */
		public boolean _data_is_new;
		
		FramePointer(){
			_data = null;
			_data_is_new = true;
		}

		/**
		 * Synchronized together with isFrameNew and getFrame, so the array and the flag always
		 * change as a pair.
		 */
		private synchronized void setFrame(byte[] data) {
			_data = data;
			_data_is_new = true;
		}
		
		public synchronized boolean isFrameNew() {
			return _data_is_new;
		}
		/**
		 * When no frame has arrived yet, builds a cleared frame of width*height*bpp/8 bytes, with
		 * the division truncating. For example, a 640x480 preview at 12 bpp gives 460800 bytes.
		 * This needs initialize to have set the preview size and format first.
		 */
		public synchronized byte[] getFrame() {
			if ( _data == null ) {
				PixelFormat pixelFormatInfo = new PixelFormat();
				PixelFormat.getPixelFormatInfo(getCameraPreviewFormat(), pixelFormatInfo);
				int bpp = pixelFormatInfo.bitsPerPixel;
				int width = getCameraPreviewWidth();
				int height = getCameraPreviewHeight();
				_data = new byte[width * height * bpp / 8];
				_data = cleanFrameContents( _data, getCameraPreviewFormat(), width, height, bpp);
			}
			
			// Clearing the flag means every frame is handed out as new only once; it becomes new
			// again on the next setFrame.
			_data_is_new = false;
			return _data;
		}
	}

	
	public int getCameraInternalPictureWidth() {
		return _camera_internal_picture_width;
	}
	public int getCameraInternalPictureWidth_Default() {
		return _camera_internal_picture_width__default;
	}
	public int getCameraInternalPictureHeight() {
		return _camera_internal_picture_height;
	}
	public int getCameraInternalPictureHeight_Default() {
		return _camera_internal_picture_height__default;
	}
	public int getCameraPreviewWidth() {
		return _camera_preview_width;
	}
	public int getCameraPreviewWidth__Default() {
		return _camera_preview_width__default;
	}
	public int getCameraPreviewHeight() {
		return _camera_preview_height;
	}
	public int getCameraPreviewHeight__Default() {
		return _camera_preview_height__default;
	}
	public int getCameraInternalPictureFormat() {
		return _camera_internal_picture_format;
	}
	public int getCameraInternalPictureFormat_Default() {
		return _camera_internal_picture_format__default;
	}
	public int getCameraPreviewFormat() {
		return _camera_preview_format;
	}
	public int getCameraPreviewFormat_Default() {
		return _camera_preview_format__default;
	}
	public int getCameraPreviewFramerate() {
		return _camera_preview_framerate;
	}
	public int getCameraPreviewFramerate__Default() {
		return _camera_preview_framerate__default;
	}
	public int getCameraROIx() {
		return _camera_preview_ROI_x;
	}
	public int getCameraROIy() {
		return _camera_preview_ROI_y;
	}
	public int getCameraROIwidth() {
		return _camera_preview_ROI_width;
	}
	public int getCameraROIheight() {
		return _camera_preview_ROI_height;
	}
	public int getCameraIDforAPI9plus() {
		return _camera_id_for_API9plus;
	}
	
	/**
	 * Replaces the FramePointer so a frame from an earlier session is dropped. It does not touch
	 * _videoLayer, _video_in_full_push_mode, _surfaceHolder or the reflection fields used for
	 * callback buffers, so those keep their values across re-initialization.
	 */
	private void reset_members() {
		
		_fp                                   = new FramePointer();
		_camera                               = null;
	  _ntfForRenderRequest                  = null;
	  _camera_internal_picture_width        = 0;
	  _camera_internal_picture_width__default = 0;
	  _camera_internal_picture_height       = 0;
	  _camera_internal_picture_height__default = 0;
	  _camera_preview_width                 = 0;
	  _camera_preview_width__default          = 0;
	  _camera_preview_height                = 0;
	  _camera_preview_height__default         = 0;
	  _camera_internal_picture_format       = 0;
	  _camera_internal_picture_format__default = 0;
	  _camera_preview_format                = 0;
	  _camera_preview_format__default         = 0;
	  _camera_preview_framerate             = 0;
	  _camera_preview_framerate__default      = 0;
		_camera_preview_ROI_x                 = 0;
		_camera_preview_ROI_y                 = 0;
		_camera_preview_ROI_width             = 0;
		_camera_preview_ROI_height            = 0;	
		
		// -1 marks that no camera ID has been given yet.
		_camera_id_for_API9plus 							= (-1);
		_bIsAutoFocused                       = false;
		_bIsAutoFocusInProgress               = false;
		_started                              = false;
		_bIsUsingFrontCamera                  = false;
		_bIsForcedCameraFocusContinuous       = false;
		_bIsForcedCameraFocusContinuous_isEffectivelyUsed = false;
	}
	
	public boolean isUsingFrontCamera() {
		return _bIsUsingFrontCamera;
	}
	// tiCamera object creation
	public tiCamera() {
		
		// The instance holds no camera until initialize is called.
		reset_members();
	}
	
	// 
	// Camera initialization
	// 
	// tCamera instancoe is a wrapper for camera. This method
	// deals with camera setup and preview size setup
	// It calls the corresponding camera interfaces with the 
	// desired default camera parameters
	public boolean initialize(Camera camera, 
														int    cameraID,
														int    requested_camera_internal_picture_width,
														int    requested_camera_internal_picture_height, 
														int    requested_camera_preview_width, 
														int    requested_camera_preview_height,
														int    requested_camera_preview_framerate,
														int    requested_camera_picture_format,
														int    requested_camera_preview_format,
														boolean useFrontCamera,
														int    roix,
														int    roiy,
														int    roiwidth,
														int    roiheight,
														boolean forceContinuousFocus) {
		// Each stage below runs only while every earlier stage succeeded. The first failure skips
		// the rest and makes the method return false, but fields already set stay as they are. A
		// camera held from an earlier call is not released here, because reset_members only drops
		// the reference.
		boolean successful;

		//
		// Reset and set values 
		//
		reset_members();
		// These values are stored before the camera is checked, so they are kept even when
		// initialize returns false.
		_camera_id_for_API9plus = cameraID;
		_camera_preview_ROI_x = roix;
	  _camera_preview_ROI_y = roiy;
	  _camera_preview_ROI_width = roiwidth;
	  _camera_preview_ROI_height = roiheight;
	  _bIsForcedCameraFocusContinuous = forceContinuousFocus;
		_camera = camera;
			
		//
		// camera get parameters
		//
		successful = (_camera != null);
		// getParameters returns a copy. Changes made to it reach the driver only through the
		// setParameters call further down.
		Camera.Parameters list_camera_params = null;
		if ( successful ) {
			try {
				list_camera_params = _camera.getParameters();
				successful = (list_camera_params != null);
			} catch ( Exception e ) {
				Log.i(LOGTAG,"Got exception on camera 'getParameters' : " + e.toString());
				e.printStackTrace();
				successful = false;
			}
		}
		
		//
		// Get default params
		//
		if ( successful ) {
			try {
				// Store default values as the camera came up
				// Format of picture format is Android format (e.g. YUV420, 
				// JPEG, etc).
				Camera.Size size_default;
				// Captured before anything is changed, so the __default fields show the state the
				// camera came up in.
				size_default = list_camera_params.getPictureSize();
				_camera_internal_picture_width__default = size_default.width;
				_camera_internal_picture_height__default = size_default.height;
				
				size_default = list_camera_params.getPreviewSize();
				_camera_preview_width__default = size_default.width;
				_camera_preview_height__default = size_default.height;
				
				_camera_internal_picture_format__default = list_camera_params.getPictureFormat();
				_camera_preview_format__default = list_camera_params.getPreviewFormat();
				
				_camera_preview_framerate__default = list_camera_params.getPreviewFrameRate();			
			} catch ( Exception e ) {
				Log.i(LOGTAG, "Got exception when listing camera parameters : "+e.toString());
				e.printStackTrace();
				successful = false;
			}
		}
					
		//
		// Set params
		// 
		if( successful ) {
			try {
				// These only change the local copy. If the driver rejects a value, the exception
				// surfaces at setParameters and initialize returns false.
				list_camera_params.setPictureSize(requested_camera_internal_picture_width, 
																				  requested_camera_internal_picture_height);
				list_camera_params.setPreviewSize(requested_camera_preview_width, 
																				  requested_camera_preview_height);
				list_camera_params.setPictureFormat(requested_camera_picture_format);
				list_camera_params.setPreviewFormat(requested_camera_preview_format);
				list_camera_params.setPreviewFrameRate(requested_camera_preview_framerate);
				
	    	// On API levels above 8 no parameter changes here; the flag only records the request.
	    	// On API 8 the flag becomes true only on the listed devices, after their specific key
	    	// is set.
	    	_bIsUsingFrontCamera = false;
		    if (useFrontCamera) {
		    	Log.i(LOGTAG, "Front camera open was requested");
		    	
		    	if ( tiHwSwInfo.getEvaluatedValue_APIVersion() < 8 ) {
		    		Log.e(LOGTAG, "Front camera open not suppored when device has Andorid API Level smaller than 8 (detected : "+String.valueOf(tiHwSwInfo.getEvaluatedValue_APIVersion())+")");
		    	} else if ( tiHwSwInfo.getEvaluatedValue_APIVersion() == 8 ) {
		    		
		    		Log.i(LOGTAG, "Front camera open under Andorid API Level 8 : only a selected set of devices is supported");
		    		Log.i(LOGTAG, "Front camera open under Andorid API Level 8 : device actually used : "+tiHwSwInfo.getEvaluatedValue_Manufacturer_String()+" / "+tiHwSwInfo.getEvaluatedValue_Model_String());
		    		// Device specific parameters to select the front camera
		    		if ( 
		    				tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_TI, "Blaze generic")
		              ) {
			    		// Device-specific parameter key and value, set exactly as written, for one
			    		// listed device.
			    		list_camera_params.set("camera-index", 1);
			    		_bIsUsingFrontCamera = true;
		    		} else if ( 
		              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-P1000")
		              ||
		              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-I9000")
		              ) {
		    			// A different key and value, used by the two devices listed above.
		    			list_camera_params.set("camera-id", 2);
			    		_bIsUsingFrontCamera = true;
		    		} else {
		    			// no support
		    			Log.e(LOGTAG, "Front camera open under Andorid API Level 8 : this device is not supported for front camera open");
		    		}
		    		
		    	} else {
		    		// Follow for the singature Android dcotumentation method
		    		_bIsUsingFrontCamera = true;
		    	}
		    }
			
				// Order of preference is AUTO, then 60HZ, then 50HZ, and otherwise OFF. A null or
				// empty list leaves antibanding at the driver's value.
				List<String> antibandingModes = list_camera_params.getSupportedAntibanding();
				if(antibandingModes!=null && antibandingModes.size()>0)
				{
		        if(antibandingModes.contains(Camera.Parameters.ANTIBANDING_AUTO))
		        {
		        	list_camera_params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
		        }
		        else if(antibandingModes.contains(Camera.Parameters.ANTIBANDING_60HZ))
		        {
		        	list_camera_params.setAntibanding(Camera.Parameters.ANTIBANDING_60HZ);
		        }
		        else if(antibandingModes.contains(Camera.Parameters.ANTIBANDING_50HZ))
		        { 
		        	list_camera_params.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);		      
		        }
		        else
		        {
		        	list_camera_params.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
		        }	
				}
			
			} catch ( Exception e ) {
				Log.i(LOGTAG, "Got exception when setting camera parameters : "+e.toString());
				e.printStackTrace();
				successful = false;
			}
		}
		
		// Modify parameters: add if needed
		if ( successful ) {
			// Continuous focus has to be added to the same Parameters copy before setParameters,
			// so it is applied in that one call. The method fails only when an exception is
			// thrown.
			successful = addParameterForAutofocusContinuous(list_camera_params);
		}
		
		//
		// Set parameters to camera
		//
		if ( successful ) {
			try {
				// Sends every change made above to the driver in a single call.
				_camera.setParameters( list_camera_params );			
			} catch ( Exception e ) {
				Log.i(LOGTAG, "Got exception on camera 'setParameters' : "+e.toString());
				e.printStackTrace();
				successful = false;
			}
		}
		
		//  
		// Get the actual values of params
		// 
		if ( successful ) {
			// Read again because the driver may adjust requested values. The plain fields below
			// therefore hold what is really in use.
			list_camera_params = null;
			try {
				list_camera_params = _camera.getParameters();
				successful = (list_camera_params != null);
			} catch ( Exception e ) {
				Log.i(LOGTAG,"Got exception on camera 'getParameters' : " + e.toString());
				e.printStackTrace();
				successful = false;
			}
		}
		
		if( successful ) {
			try {
				Camera.Size size_actual;
				size_actual = list_camera_params.getPictureSize();
				_camera_internal_picture_width = size_actual.width;
				_camera_internal_picture_height = size_actual.height;
				
				size_actual = list_camera_params.getPreviewSize();
				_camera_preview_width = size_actual.width;
				_camera_preview_height = size_actual.height;
				
				_camera_internal_picture_format = list_camera_params.getPictureFormat();
				_camera_preview_format = list_camera_params.getPreviewFormat();
				
				_camera_preview_framerate = list_camera_params.getPreviewFrameRate();			
				
				// All three slots start at -1. If the helper leaves them all unchanged, the
				// information is logged as not available.
				float[] focalLengthAndViewAngles = new float[3];
				focalLengthAndViewAngles[0] = -1;
				focalLengthAndViewAngles[1] = -1;
				focalLengthAndViewAngles[2] = -1;
				tiCrossAPIInvoke.invoke_method__Camera_Parameters_getFocalLength_getHorizontalViewAngle_getVerticalViewAngle(list_camera_params, focalLengthAndViewAngles);
				if ( (focalLengthAndViewAngles[0] == -1) && (focalLengthAndViewAngles[1] == -1) && (focalLengthAndViewAngles[2] == -1) ) {
					Log.i(LOGTAG, "FocalLength / HorizontalViewAngle / VerticalViewAngle = information not available");
				} else {
					Log.i(LOGTAG, "FocalLength / HorizontalViewAngle / VerticalViewAngle = "
													+	String.valueOf(focalLengthAndViewAngles[0])+"/" + String.valueOf(focalLengthAndViewAngles[1])+"/" + String.valueOf(focalLengthAndViewAngles[2])
						);
				}
			} catch ( Exception e ) {
				Log.i(LOGTAG, "Got exception when listing camera parameters"+e.toString());
				e.printStackTrace();
				successful = false;
			}
		}
		
		//
		// Set up display  
		//
		if ( successful ) {
			// _videoLayer controls whether startCameraPreview registers frame callbacks when there
			// is no surface, and whether stopCameraPreview removes them. Layered mode is never
			// used on the listed device.
			try {
				// Layered mode is never used on Blaze devices
				if ( tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_TI, "Blaze generic") ) {
					_videoLayer = false;
				} else {
					_videoLayer = tiHwSwInfo.getSupportsLayeredMode();
				}
			} catch ( Exception e ) {
				Log.i(LOGTAG, "Got exception when taking decision on layered mode"+e.toString());
				e.printStackTrace();
				successful = false;
			}
		}
		
		return successful;
	}

	/**
	 * Does nothing and returns true when continuous focus was not requested. If the mode is
	 * unsupported or cannot be set, that is logged and the effective flag stays false, but it is
	 * not a failure; only an exception makes it return false.
	 */
	private boolean addParameterForAutofocusContinuous(Camera.Parameters camera_params) {
		boolean successful = true;
		try {
			if (_bIsForcedCameraFocusContinuous) {
				boolean isSupported = tiCrossAPIInvoke.invoke_method__Camera_Parameters_isSupported_FOCUS_MODE_CONTINUOUS_VIDEO(camera_params);
				if( ! isSupported ) {
					_bIsForcedCameraFocusContinuous_isEffectivelyUsed = false;
					Log.i(LOGTAG, "Camera does not support continuous focus.");
				} else {
					// follow with setting
					_bIsForcedCameraFocusContinuous_isEffectivelyUsed = true;
					boolean isSet = tiCrossAPIInvoke.invoke_method__Camera_Parameters_setFocusMode_FOCUS_MODE_CONTINUOUS_VIDEO(camera_params);
					if( ! isSet ) {
						_bIsForcedCameraFocusContinuous_isEffectivelyUsed = false;
						Log.i(LOGTAG, "Could not set the forced continuous focus mode");
					}
				}
			}
		} catch ( Exception e ) {
			Log.i(LOGTAG, "Got exception when setting the forced continuous focus mode"+e.toString());
			e.printStackTrace();
			successful = false;
		}
		return successful;
	}

	//
	// Inner class implementing callback for auto focus operation
	//
	private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback {
		/**
		 * Runs when the focus run ends. It stores the result and clears the in-progress flag,
		 * which allows doAutoFocus to start again.
		 */
		public void onAutoFocus(boolean success, Camera camera) {
			_bIsAutoFocused = success;
			_bIsAutoFocusInProgress = false;
		}
	}
	public boolean isAutoFocusInProgress() {
		return _bIsAutoFocusInProgress;
	}
	public boolean isAutoFocused() {
		return _bIsAutoFocused;
	}
	/**
	 * Has no effect while continuous focus is in effect. If it is called before initialize,
	 * _camera is null; the exception that follows is caught and the flag is reset.
	 */
	public void doAutoFocus() {
		//
		// Method to do auto focussing operation from within this class
		//
		if ( ! _bIsForcedCameraFocusContinuous_isEffectivelyUsed ) {
			try {
				if ( ! _bIsAutoFocusInProgress ) {
					// The flag is set before the camera call, so repeated calls do not start
					// overlapping focus runs. The callback clears it, or the catch below if
					// autoFocus throws.
					_bIsAutoFocusInProgress = true;
					AutoFocusCallBackImpl dataHandler = new AutoFocusCallBackImpl();
					_camera.autoFocus(dataHandler);						
				}
			} catch ( Exception e ) {
				_bIsAutoFocusInProgress = false;
				Log.i(LOGTAG, "Got exception on camera autofocus"+e.toString());
				e.printStackTrace();
			}
		}
	}
	//
	// Request to assign requester holding interface for 'rendering'/'updating'
	//
	public void setNotificatorForRenderRequest(tiIntfNotificatorForRenderRequest ntf) {
		// Replaced by each call and cleared by initialize and release. onPreviewFrame checks it
		// for null before posting.
		_ntfForRenderRequest = ntf;
	}
	
	//
	// Finalization 
	//
	@Override
	public void finalize() {
		// Releasing here means a camera that was never released explicitly is freed when the
		// object is finalized.
		release();
	}
	/**
	 * The preview is stopped before the camera is released. Once _camera is null, a second call
	 * skips both camera steps.
	 */
	public void release() {
		// Release the camera, if any allocated 
		if ( _camera != null ) {
			
			// stop preview
			stopCameraPreview();
			
			// release camera
			try {
				_camera.release();
			} catch ( Exception e ) {
				Log.i(LOGTAG, "Got exception on camera 'release'"+e.toString());
				e.printStackTrace();
			}
		}
		// Cleared even when the release call threw, so the instance never refers to that camera
		// again.
		_camera = null;
		_ntfForRenderRequest = null;
		
	}

	/**
	 * Maps the pixel_format__ constants to names for logging; any other value gives "Unknown".
	 */
	public String log_get_picture_format_string(
			int picture_format) {
		String s = "Unknown";
		switch (picture_format) {
		case pixel_format__RGB_888:
			s = "RGB_888";
			break;
		case pixel_format__RGBA_8888:
			s = "RGBA_8888";
			break;
		case pixel_format__YCbCr_422_SP:
			s = "YCbCr_422_SP";
			break;
		case pixel_format__YCbCr_420_SP:
			s = "YCbCr_420_SP";
			break;
		case pixel_format__YV12:
			s = "YV12";
			break;
	    case pixel_format__JPEG:
	    	s = "JPEG";
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Reads only the cached __default fields and does not query the camera, so it shows zeros when
	 * initialize stopped before reading them.
	 */
	public void log_default_camera_parameters() {

		Log.i(LOGTAG, "Listing default set camera parameters:");

			Log.i(LOGTAG, "    (default) internal picture   w x h = "
					+ String.valueOf(_camera_internal_picture_width__default)
					+ " x " + String.valueOf(_camera_internal_picture_height__default));
			Log.i(LOGTAG, "    (default) internal picture format  = "
					+ log_get_picture_format_string( _camera_internal_picture_format__default ) );

			Log.i(LOGTAG, "    (default) preview            w x h = "
					+ String.valueOf(_camera_preview_width__default) + " x "
					+ String.valueOf(_camera_preview_height__default));
			Log.i(LOGTAG, "    (default) preview  pixel format    = "
					+ log_get_picture_format_string( _camera_preview_format__default ) );
			Log.i(LOGTAG, "    (default) preview framerate  fps   = "
					+ String.valueOf(_camera_preview_framerate__default));
			Log.i(LOGTAG, "done.");
	}
	
	/**
	 * Like the default listing, but for the values read back after setParameters.
	 */
	public void log_actual_camera_parameters() {

		Log.i(LOGTAG, "Listing actual camera parameters:");
		
			Log.i(LOGTAG, "    (actual) internal picture   w x h = "
					+ String.valueOf(_camera_internal_picture_width)
					+ " x " + String.valueOf(_camera_internal_picture_height));
			Log.i(LOGTAG, "    (actual) internal picture format  = "
					+ log_get_picture_format_string( _camera_internal_picture_format ) );
			Log.i(LOGTAG, "    (actual) preview            w x h = "
					+ String.valueOf(_camera_preview_width) + " x "
					+ String.valueOf(_camera_preview_height));
			Log.i(LOGTAG, "    (actual) preview  pixel format    = "
					+ log_get_picture_format_string( _camera_preview_format ) );
			Log.i(LOGTAG, "    (actual) preview framerate  fps   = "
					+ String.valueOf(_camera_preview_framerate));
			Log.i(LOGTAG, "done.");
	}
	
	//
	// Method to deal with the pixel format
	//
	public final static int pixel_format__JPEG = 256;
	/**
	 * These format codes are compared with values from Camera.Parameters, in
	 * log_get_picture_format_string and cleanFrameContents.
	 */
	public final static int pixel_format__RGB_888 = 3;
	public final static int pixel_format__RGBA_8888 = 1;
	public final static int pixel_format__YCbCr_420_SP = 17;
	public final static int pixel_format__YCbCr_422_SP = 16;
	public final static int pixel_format__YV12 = 842094169;
	
	// 
	// Methods needed to set up for using callback buffers
	//
	private Method _addCallbackBufferMethod;
	/**
	 * Stays null until initForACB succeeds; addCallbackBuffer uses it to decide whether to look
	 * the method up first.
	 */
	private Object[] _arglist;
	/**
	 * Looks up Camera.addCallbackBuffer(byte[]) by reflection. If the lookup throws, both fields
	 * stay null and the error is only logged.
	 */
	private void initForACB() {
		try {
			_addCallbackBufferMethod = Class.forName("android.hardware.Camera").getMethod("addCallbackBuffer", new byte[1].getClass());
			_arglist = new Object[1];
		} catch (java.lang.Exception e) {
			Log.e(LOGTAG, "Problem setting up for addCallbackBuffer: " + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Looks the method up on first use, then queues the buffer with the camera. Errors from the
	 * invoke call are logged, not thrown.
	 */
	private void addCallbackBuffer(byte[] b) {
		if(_arglist == null) {
			initForACB();
		}

		_arglist[0] = b;        
		try {
			_addCallbackBufferMethod.invoke(_camera, _arglist);
		} catch (java.lang.Exception e) {
			Log.e(LOGTAG, "invoking addCallbackBuffer failed: " + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Scans the public methods of Camera and takes the first one named
	 * setPreviewCallbackWithBuffer. Passing null removes the callback. It returns false when the
	 * method is missing or the invoke call throws.
	 */
	private boolean setPreviewCallbackWithBuffer(Object callback) {
		boolean successful = true;
		try {
			boolean bFoundMethod = false;
			Class<?> cameraObj = Class.forName("android.hardware.Camera");
			Method method = null;
			Method[] method_list = cameraObj.getMethods();
			for (int i=0; i < method_list.length; i++)
			{
			    if (method_list[i].getName().compareTo("setPreviewCallbackWithBuffer") == 0)
			    {
			        method = method_list[i];
			        bFoundMethod = true;
			        break;
			    }
			}   
			if (bFoundMethod == true){
				Object[] someArgs = new Object[1];
				someArgs[0] = callback;

				method.invoke(_camera, someArgs);
				Log.i(LOGTAG, "setPreviewCallbackWithBuffer: Called method");
			}
			else{
				Log.e(LOGTAG, "setPreviewCallbackWithBuffer: Did not find method");
				successful = false;
			}
		} catch ( Exception e ) {
			Log.e(LOGTAG, "Got exception when setting preview callback with buffer"+e.toString());
			e.printStackTrace();
			successful = false;
		}
		return successful;
	}

	// 
	// Method to set up the callback buffers
	//
	public void setUpPreviewCallbackWithBuffer(int numBufs)
	{
		PixelFormat pixelFormatInfo = new PixelFormat();
		PixelFormat.getPixelFormatInfo(getCameraPreviewFormat(), pixelFormatInfo);
		int bpp = pixelFormatInfo.bitsPerPixel; 
		int width = getCameraPreviewWidth();
		int height = getCameraPreviewHeight();
		int dataBufferSize = getCameraPreviewWidth() * getCameraPreviewHeight()
												 * 
		                                  ((bpp + 7) / 8);
		
		byte[] arr;

		// Done again on every setup, so the reflected method is found even after an earlier lookup
		// failed.
		initForACB();
		Log.i(LOGTAG, "Callback buffer config = width:"+width+" height:"+height+" bufsize:"+dataBufferSize);
		
		for (int i = 0; i < numBufs; i++) {
			arr = new byte[dataBufferSize];
			arr = cleanFrameContents( arr, getCameraPreviewFormat(), width, height, bpp);
			
			addCallbackBuffer(arr);
		}
		setPreviewCallbackWithBuffer(this);
	}
	
	// Method to push new frame to DFusion SDK 
	public void pushNewFrameToDFusion() {
		// Pushes only when the frame is new; getFrame then clears the flag, so each frame is
		// pushed once.
		if ( _fp.isFrameNew() ) {
			// Frame is new - and used
			/* Dealing with the ROI setup here
			 * Transformation of 0/0/0/0 -> use full frame
			 * Transformation of other values -> set values as is
			 */
			int roix = getCameraROIx();
			int roiy = getCameraROIy();
			int roiwidth = getCameraROIwidth();
			int roiheight = getCameraROIheight();
			// When all four ROI values are 0, only the width and height are replaced; x and y stay
			// 0. For example, 0/0/0/0 on a 640x480 preview is pushed as 0/0/640/480.
			if (  getCameraROIx()      == 0
					&&
					  getCameraROIy()      == 0
					&&
						getCameraROIwidth()  == 0
					&&
						getCameraROIheight() == 0
					) {
				roiwidth = getCameraPreviewWidth();
				roiheight = getCameraPreviewHeight();
			}
			// Push it on
			tiInterface.getInstance().SDK_instanceVideocapturePushNewFrame(_fp.getFrame(),
			                                         getCameraPreviewWidth(),
			                                         getCameraPreviewHeight(),
			                                         getCameraPreviewFormat(),
							                                 roix,
							                                 roiy,
							                                 roiwidth,
							                                 roiheight
			                                         );
		}
	}
	// When set, every incoming preview frame is pushed to the SDK
	private boolean _video_in_full_push_mode;
	/**
	 * Read-only view of the full push mode flag.
	 */
	public boolean getIsVideoInfullPushMode() {
		return _video_in_full_push_mode;
	}
	public void setVideoInFullPushMode( boolean video_in_full_push_mode ) {
		_video_in_full_push_mode = video_in_full_push_mode;
	}
	
	//
	// Method to deal with preview callback
	//
	public void onPreviewFrame(byte[] frmdata, Camera camera) {
		// Set modified new frame
		_fp.setFrame(frmdata);
		// Push new frame to DFusion SDK
		if ( _video_in_full_push_mode  ) {
			// In full push mode every frame goes out at once. Otherwise the frame waits in _fp
			// until pushNewFrameToDFusion is called, and only the newest frame is kept.
			pushNewFrameToDFusion();
		}
		// Add callback buffer if required
		if ( tiHwSwInfo.getEvaluatedValue_APIVersion() >= 7 ) {
			// The array is queued back to the camera, because with buffer callbacks the camera can
			// only fill buffers that have been queued. Without this it would run out after numBufs
			// frames. Below API 7 the plain callback is used and no buffer is queued.
			addCallbackBuffer(frmdata);
		}
		// The preview callback is not removed here
		// Request rendering
		if ( _ntfForRenderRequest != null ) {
			// The request is posted after the frame is stored, so the renderer sees this frame.
			_ntfForRenderRequest.postRenderRequest();
		}
	}
	
	/**
	 * Fills the given array in place and returns the same array. The fill length is
	 * width*height*bpp/8 with truncation, so the array must be at least that long.
	 */
	public static byte[] cleanFrameContents(byte[] 	data, 
	                                        int 		format, 
	                                        int 		width, 
	                                        int 		height, 
	                                        int 		bpp) 
	{
		int dataBufferSize_weCalculated = width * height * bpp / 8;
		
		if (pixel_format__YCbCr_420_SP == format)
		{
			// Fills the first width*height bytes with 16 for both YCbCr_420_SP and YV12.
			for(int i=0; i < (width * height); i++) {
				data[i] = 16;
			}
			// Writes two bytes per step, 127 then -128, so the remaining length should be even, as
			// it is for even widths and heights. For 640x480 at 12 bpp, the bytes from 307200 to
			// 460800 form 76800 pairs.
			for(int i=(width * height); i < dataBufferSize_weCalculated; ) {
				data[i++] = 127;
				data[i++] = (byte) -128;
			}
		}
		else if ( pixel_format__YV12 == format ) {//format/YV12
			for(int i=0; i < (width * height); i++) {
				data[i] = 16;
			}
			for(int i=(width * height); i < ((width/2 * height/2)); i++) {
				data[i] = 127;
			}
			// Every byte from width*height up to the computed size is set to -128.
			for(int i=(width * height); i < dataBufferSize_weCalculated; i++) {
				data[i] = (byte) -128;
			}
		} 
		else 
		{
			// Formats other than the two above are zeroed up to the computed size.
			for(int i=0; i < dataBufferSize_weCalculated; i++) {
				data[i] = 0;
			}
		}

		return data;
	}
	
	
	//
	// Methods to start and stop preview
	//
	private SurfaceHolder _surfaceHolder;
	
	/**
	 * Needs _camera to be set. If the call fails, the holder is cleared, so startCameraPreview
	 * later takes the branch without a surface.
	 */
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
		_surfaceHolder = surfaceHolder;
		try {
			// Important aspect here: something shall exist for
			// honoring the surface holder: it is the call
			// of _camera.startPreview()
			_camera.setPreviewDisplay(_surfaceHolder);
		} catch ( Exception e ) {
			Log.e(LOGTAG, "Could not set preview display correctly. There will be no camera dispaly : " + e.toString());
			e.printStackTrace();
			_surfaceHolder = null;
		}
	}
	
	/**
	 * Only used from startCameraPreview when there is no surface. On API 7+ one listed device gets
	 * 8 callback buffers and all others get 2. Below API 7 the plain callback is registered, and
	 * the camera supplies the array for each frame.
	 */
	public void setupCameraPreview() {
		try {
			// Camera set up
			// and most important: configue the Camera to use registered frame callback
			if ( tiHwSwInfo.getEvaluatedValue_APIVersion() >= 7 ) {
				// Number of callback buffers is chosen per device
				if (
						tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_TI, "Blaze generic")
						) {
					// Eight callback buffers for the one listed device.
					setUpPreviewCallbackWithBuffer(8);
				} else {
					setUpPreviewCallbackWithBuffer(2);
				}
			} else {
				_camera.setPreviewCallback(this);
			}
	  } catch ( Exception e ) {
	    Log.i(LOGTAG, "Got exception on setup camera preview : "+e.toString());
	    e.printStackTrace();
    }
	}
	/**
	 * Mirrors setupCameraPreview for the same API level, removing the callback that was
	 * registered. Exceptions are logged only.
	 */
	public void unsetupCameraPreview() {
		try {
			// Set the 'push' callback to null
	    if ( tiHwSwInfo.getEvaluatedValue_APIVersion() >= 7 ) {
	    	setPreviewCallbackWithBuffer(null);
	    } else {
	    	_camera.setPreviewCallback(null);
	    }
	  } catch ( Exception e ) {
	    Log.i(LOGTAG, "Got exception on unsetup camera preview : "+e.toString());
	    e.printStackTrace();
	  }
	}

	/**
	 * With a surface, only startPreview is called here; no frame callback is registered by this
	 * method. Without a surface and outside layered mode, callbacks are registered first so frames
	 * arrive once preview starts.
	 */
	public void startCameraPreview() {
		// Call startPreview on the camera
		try {
								
			if ( _surfaceHolder != null ) {
				
				_camera.startPreview();
				
			} else {
									
				if ( ! _videoLayer ) {
					
					setupCameraPreview();
					_camera.startPreview();
				}
			}
			
			_started = true;
		} catch ( Exception e ) {
			Log.i(LOGTAG, "Got exception when starting camera preview : "+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stops the preview when there is a camera and removes the frame callback unless layered mode
	 * is on. The order matters, so no frame is delivered after the callback is cleared.
	 */
	public void stopCameraPreview() {
		// Call stopPreview on the camera
		try {
		  if ( _camera != null ) {
		  	_camera.stopPreview();
		  }
			if ( ! _videoLayer ) {
				unsetupCameraPreview();
			}
						
			_started = false;
		} catch ( Exception e ) {
			Log.i(LOGTAG, "Got exception when stopping camera preview : "+e.toString());
			e.printStackTrace();
		}
	}
	public boolean isStarted() {
		return _started;
	}
	
	//
	// Utility methods to adapt camera parameters
	//
	public static boolean getAdaptedCameraPictureSize(Camera camera, int[] pictureSize_, int reserved)
	{
		int width = pictureSize_[0];
		int height = pictureSize_[1];
		
		boolean bCanAdaptSize = true;
		try
		{
			Camera.Size requestedSize = camera.new Size(width, height);
			List<Camera.Size> supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
			Camera.Size newSize = null;
      // On the listed device the request is ignored and the widest supported size is taken. With
      // an empty list, iter.next() throws, and the method returns false.
      if ( tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_LGE, "Nexus 4") ) {
      	
				// Use the widest supported picture size
				ListIterator<Camera.Size> iter = supportedPictureSizes.listIterator();
				newSize = iter.next();
				while( iter.hasNext() ) {
					Camera.Size size = iter.next();
					if ( size.width > newSize.width)
						newSize = size;
				}
        
			} else {
				
			// An exact match keeps the request as it is. Otherwise only sizes whose width equals
			// ratio*height, compared as floats, are considered, and the one closest in width wins.
			// On equal distance the later entry wins, because of <=.
			if ( ! supportedPictureSizes.contains( requestedSize ) ) {
						
				int minPictureSizeDiff = (-1);
						
				// get ratio 
				float ratio = (float)width / (float)height;
				// iterate supported preview list 
				ListIterator<Camera.Size> iter = supportedPictureSizes.listIterator();
				while ( iter.hasNext() ) {
					Camera.Size newSize_ = iter.next();
					if ( newSize_.width == ratio * (float)newSize_.height  ) {
						// Aspect ratio-wise matching size
							// Evaluate size diff
							int sizeDiff = newSize_.width - width;
							// nearest smaller, nearest bigger size returns that what the camera driver
							// can use. assume  800 x 600 request and on device (240 x 180), (640 x 480), (1024 x 768).
							// Here is the one to display 640 x 480
							int abs_size_diff = Math.abs(sizeDiff);
							if ( (-1) == minPictureSizeDiff )
								minPictureSizeDiff = abs_size_diff;
							if ( abs_size_diff <= minPictureSizeDiff ) {
								minPictureSizeDiff = abs_size_diff;
								newSize = newSize_;
							}
					}
				}
			}
					
			// When no size matches the aspect ratio, the request is returned unchanged and the
			// result is still true.
			if ( newSize == null ) {
					
				newSize = requestedSize;
				bCanAdaptSize = true;
					
			} else if ( ! newSize.equals( requestedSize ) ) {
					
				// Aspect ratio mismatch is not considered fatal
				bCanAdaptSize = true;
			} else {
				
				bCanAdaptSize = true;
			}
			}
				
				pictureSize_[0] = newSize.width; 
				pictureSize_[1] = newSize.height;
			
		} catch ( Exception e ) {
			Log.e(LOGTAG, "Got exception when trying to adapt camera picture size : "+e.toString());
			e.printStackTrace();
			bCanAdaptSize = false;
		}
		return bCanAdaptSize;
	}

	
	/**
	 * Same search as the picture size method, but over preview sizes and with no device exception.
	 * It returns false only on an exception, for example when getParameters fails.
	 */
	public static boolean getAdaptedCameraPreviewSize(Camera camera, int[] previewSize_, int reserved)
	{
		int width = previewSize_[0];
		int height = previewSize_[1];
		
		boolean bCanAdaptSize = true;
		try
		{
			Camera.Size requestedSize = camera.new Size(width, height);
			List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
			
			int minPreviewSizeDiff = (-1);
			
			Camera.Size newSize = null;
			
			// An exact match leaves newSize null, so the request is written back unchanged.
			if ( ! supportedPreviewSizes.contains( requestedSize ) ) {

				// get ratio 
				float ratio = (float)width / (float)height;
				// iterate supported preview list 
				ListIterator<Camera.Size> iter = supportedPreviewSizes.listIterator();
				while ( iter.hasNext() ) {
					Camera.Size newSize_ = iter.next();
					if ( newSize_.width == ratio * (float)newSize_.height  ) {
						// Aspect ratio-wise matching size
							// Evaluate size diff
							int sizeDiff = newSize_.width - width;
							// nearest smaller, nearest bigger size returns that what the camera driver
							// can use. assume  800 x 600 request and on device (240 x 180), (640 x 480), (1024 x 768).
							// Here is the one to display 640 x 480
							int abs_size_diff = Math.abs(sizeDiff);
							if ( (-1) == minPreviewSizeDiff )
								minPreviewSizeDiff = abs_size_diff;
							if ( abs_size_diff <= minPreviewSizeDiff ) {
								minPreviewSizeDiff = abs_size_diff;
								newSize = newSize_;
							}
					}
				}
			}
			if ( newSize == null ) {
				
				newSize = requestedSize;
				bCanAdaptSize = true;
				
			} else if ( ! newSize.equals( requestedSize ) ) {
				
				// Aspect ratio mismatch is not considered fatal
				bCanAdaptSize = true;
			} else {
				
				bCanAdaptSize = true;
			}
			
			previewSize_[0] = newSize.width; 
			previewSize_[1] = newSize.height;
			
		} catch ( Exception e ) {
			Log.e(LOGTAG, "Got exception when trying to adapt camera preview size : "+e.toString());
			bCanAdaptSize = false;
		}
		return bCanAdaptSize;
	}
	
	/**
	 * fps_[0] is the value checked against the supported list, while distances are measured from
	 * requested_fps. For supported [15, 24, 30] with fps_[0] = 20 and requested_fps = 20, the
	 * distances are 5, 4 and 10, so 24 is chosen. On a tie the earlier entry stays, because of the
	 * strict <.
	 */
	public static boolean getAdaptedCameraFPS(Camera camera, int requested_fps, int min_fps, int[] fps_)
	{
		int fps = fps_[0];
		
		boolean bCanAdaptFPS = true;
		try
		{
			List<Integer> supportedFrameRate = camera.getParameters().getSupportedPreviewFrameRates();
			if( !supportedFrameRate.contains(fps))
			{ 
				// Pick the supported frame rate nearest to the requested one
				ListIterator<Integer> iter = supportedFrameRate.listIterator();
								
				fps = iter.next().intValue();					
				int minV = Math.abs(fps - requested_fps);
				while ( iter.hasNext() ) {
					int candidate = iter.next().intValue();
							
					int tempminV = Math.abs(candidate - requested_fps); 								
					if( tempminV < minV )
					{							
						fps = candidate;
						minV = tempminV;
					}
				}
			} 
		} catch ( Exception e ) {
			Log.e(LOGTAG, "Got exception when trying to adapt camera fps : "+e.toString());
			bCanAdaptFPS = false;
		}
		// Written even after an exception, with whatever fps held at that moment.
		fps_[0] = fps;
		return bCanAdaptFPS;
	}

	//
	// static getters for number of cameras / front camera / back camera, etc.
	//
	public static int getNumberOfDisponibleCameras() {
		int number_of_cameras = 0;
		int default_answer = 0;
		int api_value = tiHwSwInfo.getEvaluatedValue_APIVersion();
		if ( api_value >= 9 ) {
	    int[] out_params = { default_answer };
			boolean successful =
			    tiCrossAPIInvoke.invoke_method__Camera_getNumberOfCameras(out_params);
			if ( successful ) {
				number_of_cameras = out_params[0];
			} else {
				number_of_cameras = default_answer;
			}
		} else if ( api_value == 8 ) {
			number_of_cameras = 1;
	    // Special care needed: front camera support not mandated 
		  // by manufacturer, and in API Level 8 not even supported by the SDK
			if ( 
	              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-P1000")
	              ||
	              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-I9000")
	              ) {
				number_of_cameras = 2;
			}
		} else {
			number_of_cameras = 1;
		}
		return number_of_cameras;
	}

	/**
	 * Returns -1 when no camera fits. On API 9+ it takes the first index whose facing matches the
	 * request. Below API 9 it returns 1 only for a front request on the listed API 8 devices, and
	 * 0 in every other case, so a front request on other devices falls back to the back camera.
	 */
	public static int chooseCorrectCameraId(boolean tryToUseFrontCamera) {
		int camera_id = (-1);
		
		// The count comes from tiHwSwInfo.getNumberOfCameras, not from
		// getNumberOfDisponibleCameras in this class.
		int n_cams = tiHwSwInfo.getNumberOfCameras();
		if ( n_cams >= 1 ) {
			// On API >= Level 9 trust the callback of the Camera
			if ( tiHwSwInfo.getEvaluatedValue_APIVersion() >= 9 ) {
				for ( int i = 0; i < n_cams; i ++ ) {
					int cam_type = tiCrossAPIInvoke.invoke_method__Camera_getCameraInfo_facing(i);
					if ( (tryToUseFrontCamera && cam_type == Camera.CameraInfo.CAMERA_FACING_FRONT)
					     ||
					     ( (! tryToUseFrontCamera) && cam_type == Camera.CameraInfo.CAMERA_FACING_BACK)
					     ) {
						camera_id = i;
						break;
					}
				}
			} else {
				// Below API Level 9 follow the special cares and correction to be applied
				boolean tryToUseFrontAsOpen = false;
				if ( tiHwSwInfo.getEvaluatedValue_APIVersion() == 8 ) {
					if ( 
		              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-P1000")
		              ||
		              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-I9000")
		              ) {
		    				if ( tryToUseFrontCamera ) {
		    					camera_id = 1;
		    					tryToUseFrontAsOpen = true;
		    				}
		    		}
				}
				//
				if ( tryToUseFrontAsOpen == false ) {
					// open back camera
					camera_id = 0; 
				}
			}
		}
		// Final range check. For example, a count of 1 with the front index 1 chosen becomes -1,
		// and a count of 0 leaves the result at -1.
		if ( camera_id >= n_cams ) {
			camera_id = (-1);
		}
		return camera_id;
	}
	
	/**
	 * On API 9+ it is true as soon as any camera reports the wanted facing. On API 8 the listed
	 * devices report both facings and other devices report back only. Below API 8 it reports back
	 * only. A camera count below 1 always gives false.
	 */
	private static boolean hasFrontOrBackCamera(int desired_facing) {
		boolean result = false;
		
		int n_cams = tiHwSwInfo.getNumberOfCameras();
		if ( n_cams >= 1 ) {
			if ( tiHwSwInfo.getEvaluatedValue_APIVersion() >= 9 ) {
				for ( int i = 0; i < n_cams; i ++ ) {
					int cam_type = tiCrossAPIInvoke.invoke_method__Camera_getCameraInfo_facing(i);
					if ( cam_type == desired_facing ) {
						result = true;
					} else {
						result = false;
					}
					if ( result == true ) {
						break;
					}
				}
			} else if ( tiHwSwInfo.getEvaluatedValue_APIVersion() == 8 ) {
				if ( 
	              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-P1000")
	              ||
	              tiHwSwInfo.isActualDeviceOf(tiHwSwInfo.MANUFACTURER_SAMSUNG, "GT-I9000")
	              ) {
					switch ( desired_facing ) {
					case _CAMERA_FACING_BACK:
						result = true;
						break;
					case _CAMERA_FACING_FRONT:
						result = true;
					  break;
					}
				} else {
					switch ( desired_facing ) {
					case _CAMERA_FACING_BACK:
						result = true;
					  break;
					}
				}
			} else {
		    	// below API Level 8
				switch ( desired_facing ) {
				case _CAMERA_FACING_BACK:
					result = true;
				  break;
				}
			}
		}
		
		return result;
	}
	/**
	 * Both public checks share the same lookup and differ only in the facing constant they pass.
	 */
	public static boolean hasFrontCamera() {
		return hasFrontOrBackCamera(_CAMERA_FACING_FRONT);
	}
	public static boolean hasBackCamera() {
		return hasFrontOrBackCamera(_CAMERA_FACING_BACK);
	}
	
}
// ------------------------------------------------------------------------------
// End of Class implementing camera
// ------------------------------------------------------------------------------
