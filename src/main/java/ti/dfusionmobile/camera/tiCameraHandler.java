package ti.dfusionmobile.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.List;

import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.tiIntfNotificatorForRenderRequest;

// ------------------------------------------------------------------------------
// Camera handler of the component: opens the camera the engine asks for (facing,
// preview size, frame rate, pixel format and region of interest, read through
// tiInterface), shows its preview on a surface behind the rendering surface and
// lets the tiCamera worker hand the preview frames to the engine.
// ------------------------------------------------------------------------------
public class tiCameraHandler implements SurfaceHolder.Callback {

	private static final String LOGTAG = tiCameraHandler.class.getName();

	// Forced values, set through tiComponent before the camera gets attached
	private static int 														_forcedOrientation = -1; // degrees, -1 when not forced
	/**
	 * Static, so it is shared by every handler, and resetCameraForcedRawValues leaves it set.
	 */
	private static boolean 													_forcedFocusModeContinuous = false;
	private static int[] 													_forcedRawValues = null; // null when not forced
	private static boolean 													_forcedRequiresFlash = false;

	private Context 														_ctx = null;
	/**
	 * Final and reused across createCamera and destroyCamera calls.
	 */
	private final tiCamera 													_camera = new tiCamera();
	private boolean 														_opened = false;
	private SurfaceView 													_previewView = null;
	private int 															_cameraOrientation = -1; // degrees, -1 when unknown
	/**
	 * Set by onPause, then read and cleared by onResume.
	 */
	private boolean 														_wasStartedBeforePause = false;

	public static void resetCameraForcedRawValues() {
		_forcedRawValues = null;
		_forcedRequiresFlash = false;
	}

	/**
	 * 0, 90, 180 or 270 forces the camera orientation reported to the engine; any other value
	 * turns forcing off.
	 */
	public static void setCameraForcedOrientation(int orientation) {
		// A value such as 45 is not rounded; it switches forcing off.
		_forcedOrientation = (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) ? orientation : -1;
	}

	/**
	 * Kept until the next reset. They are logged when the camera is created, and a required flash
	 * is switched on (torch) when the camera has one.
	 */
	public static void setCameraForcedRawValues(int in_camera_mode, int in_camera_externalresolution, int in_camera_viewfinderresolution, int in_camera_metadatahandler, int in_camera_focusingmode, int in_camera_spracptu, int in_camera_luminositymode, int in_camera_mirrorvertical, boolean in_camera_requiresflash) {
		_forcedRawValues = new int[] { in_camera_mode, in_camera_externalresolution, in_camera_viewfinderresolution, in_camera_metadatahandler, in_camera_focusingmode, in_camera_spracptu, in_camera_luminositymode, in_camera_mirrorvertical };
		_forcedRequiresFlash = in_camera_requiresflash;
	}

	/**
	 * Not undone by resetCameraForcedRawValues: the request comes before the component's
	 * initialize, which resets the raw values.
	 */
	public static void setCameraForcedFocusModeContinuous() {
		_forcedFocusModeContinuous = true;
	}

	public void initialize(Context ctx) {
		_ctx = ctx;
	}

	// An engine value of 0 or less leaves the camera's own value
	private static int valueOrDefault(int value, int defaultValue) {
		// Example: an engine width of 0 keeps the camera's current preview width.
		return value > 0 ? value : defaultValue;
	}

	/**
	 * Opens the camera, sets it up and starts the preview, so that frames reach the engine. On
	 * failure nothing stays open.
	 */
	public synchronized boolean createCamera(FrameLayout frameLayout) {
		tiInterface sdk = tiInterface.getInstance();
		boolean useFrontCamera = sdk.SDK_instanceVideocaptureIsUsingFrontCamera();
		int cameraId = tiCamera.chooseCorrectCameraId(useFrontCamera);
		// A negative id means the device has no camera facing that way.
		if (cameraId < 0) {
			Log.e(LOGTAG, "No " + (useFrontCamera ? "front" : "back") + " camera on this device");
			return false;
		}
		if (_forcedRawValues != null) {
			Log.i(LOGTAG, "Forced raw camera values: " + Arrays.toString(_forcedRawValues) + ", requires flash: " + _forcedRequiresFlash);
		}

		// Declared outside the try so the failure path below can release a camera that did open.
		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			_cameraOrientation = info.orientation;

			Camera.Parameters params = camera.getParameters();
			if (_forcedRequiresFlash) {
				List<String> flashModes = params.getSupportedFlashModes();
				if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					// Parameters are written only when torch is supported; otherwise the flash
					// request has no effect.
					camera.setParameters(params);
				}
			}

			int[] previewSize = { valueOrDefault(sdk.SDK_instanceVideocaptureGetWidth(), params.getPreviewSize().width),
			                      valueOrDefault(sdk.SDK_instanceVideocaptureGetHeight(), params.getPreviewSize().height) };
			// Order matters here. pictureSize is seeded from previewSize after this call, not from
			// the engine's request.
			tiCamera.getAdaptedCameraPreviewSize(camera, previewSize, 0);
			// pictures of the preview's aspect ratio
			int[] pictureSize = { previewSize[0], previewSize[1] };
			tiCamera.getAdaptedCameraPictureSize(camera, pictureSize, 0);
			int fps = valueOrDefault(sdk.SDK_instanceVideocaptureGetFPS(), params.getPreviewFrameRate());
			int[] fps_ = { fps };
			tiCamera.getAdaptedCameraFPS(camera, fps, fps, fps_);
			int previewFormat = valueOrDefault(sdk.SDK_instanceVideocaptureGetAndroidPixelFormat(), params.getPreviewFormat());

			// _opened takes the result of initialize. A false result leads to the release below,
			// just as an exception does.
			_opened = _camera.initialize(camera, cameraId, pictureSize[0], pictureSize[1], previewSize[0], previewSize[1], fps_[0],
					tiCamera.pixel_format__JPEG, previewFormat, useFrontCamera,
					sdk.SDK_instanceVideocaptureGetFrameROIx(), sdk.SDK_instanceVideocaptureGetFrameROIy(),
					sdk.SDK_instanceVideocaptureGetFrameROIwidth(), sdk.SDK_instanceVideocaptureGetFrameROIheight(),
					_forcedFocusModeContinuous);
		} catch (Exception e) {
			Log.e(LOGTAG, "Could not open camera " + cameraId + ": " + e.toString());
			_opened = false;
		}

		if (!_opened) {
			// A null camera means Camera.open itself failed, so there is nothing to release.
			if (camera != null) {
				// The worker is released before the Camera it was given.
				_camera.release();
				camera.release();
			}
			return false;
		}
		_camera.log_actual_camera_parameters();

		// The preview needs a display surface: one behind the rendering surface
		_previewView = new SurfaceView(_ctx);
		_previewView.getHolder().addCallback(this);
		_previewView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // needed before Android 3.0
		// Index 0 puts the preview under the existing children, so it is drawn behind the
		// rendering surface.
		frameLayout.addView(_previewView, 0);
		_camera.setPreviewDisplay(_previewView.getHolder());

		// Starts right away. surfaceCreated restarts the preview once the surface is valid.
		startCamera();
		return true;
	}

	public void setNotificatorForRenderRequest(tiIntfNotificatorForRenderRequest ntf) {
		_camera.setNotificatorForRenderRequest(ntf);
	}

	public void setVideoInFullPushMode(boolean video_in_full_push_mode) {
		_camera.setVideoInFullPushMode(video_in_full_push_mode);
	}

	public boolean getIsVideoInfullPushMode() {
		return _camera.getIsVideoInfullPushMode();
	}

	public void pushNewFrameToDFusion() {
		// Frames requested before createCamera succeeds, or after destroyCamera, are ignored.
		if (_opened) {
			_camera.pushNewFrameToDFusion();
		}
	}

	/**
	 * Degrees the camera image is turned from the device's natural orientation, or -1.
	 */
	public int getCameraOrientation() {
		// A forced orientation takes precedence over the one read from the camera.
		return _forcedOrientation != -1 ? _forcedOrientation : _cameraOrientation;
	}

	public boolean isUsingFrontCamera() {
		return _camera.isUsingFrontCamera();
	}

	/**
	 * The frame callbacks are set up with each start and removed with each stop, so the callback
	 * buffers do not pile up.
	 */
	public synchronized void startCamera() {
		// Does nothing when the camera is not open or already started, so repeated calls are
		// harmless.
		if (_opened && !_camera.isStarted()) {
			_camera.setupCameraPreview();
			_camera.startCameraPreview();
		}
	}

	public synchronized void stopCamera() {
		if (_opened && _camera.isStarted()) {
			_camera.stopCameraPreview();
			_camera.unsetupCameraPreview();
		}
	}

	public synchronized void onResume() {
		if (_wasStartedBeforePause) {
			startCamera();
		}
		// Cleared so that a second onResume without a pause does not restart a camera stopped in
		// the meantime.
		_wasStartedBeforePause = false;
	}

	public synchronized void onPause() {
		// Read before stopCamera changes the started state.
		_wasStartedBeforePause = _camera.isStarted();
		stopCamera();
	}

	public void doCameraFocusNow() {
		if (_opened && _camera.isStarted()) {
			_camera.doAutoFocus();
		}
	}

	/**
	 * Stops the preview, releases the camera and removes the preview surface.
	 */
	public synchronized void destroyCamera() {
		// The preview is stopped before the camera is released.
		stopCamera();
		_camera.release();
		_opened = false;
		if (_previewView != null) {
			_previewView.getHolder().removeCallback(this);
			// The view may already have been taken out of its layout.
			if (_previewView.getParent() != null) {
				((ViewGroup) _previewView.getParent()).removeView(_previewView);
			}
			_previewView = null;
		}
	}

	/**
	 * Releases an open camera; safe after a failed createCamera, which has released it already.
	 */
	public synchronized void release() {
		if (_opened) {
			destroyCamera();
		}
		// Cleared even when nothing was open.
		_ctx = null;
	}

	// ------------------------------------------------------------------------------
	// Preview surface
	// ------------------------------------------------------------------------------
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		// The surface is valid only now: show a running preview on it
		if (_opened) {
			// Remembered so that a stopped preview stays stopped after the display is switched.
			boolean started = _camera.isStarted();
			stopCamera();
			// The display is switched while the preview is stopped.
			_camera.setPreviewDisplay(holder);
			if (started) {
				startCamera();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// the preview size is the camera's, whatever the surface's size
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// the preview is stopped through onPause / destroyCamera
	}
}
