package ti.dfusionmobile.crossapiinvoke;

import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.List;

/**
 * Calls methods that only exist from some API level on, by reflection, so the callers still load
 * on systems without them. Each helper reports a failure (false, -1 or its output left as it was)
 * instead of throwing.
 */
public class tiCrossAPIInvoke
{
	private static final String LOGTAG = tiCrossAPIInvoke.class.getName();
	/**
	 * Compared with the strings from getSupportedFocusModes and passed to setFocusMode.
	 */
	private static final String FOCUS_MODE_CONTINUOUS_VIDEO = "continuous-video";
	private static final Class<?>[] NO_ARGS = new Class<?>[0];

	// Invokes the public method 'name' of cls on target (null for a static method)
	private static Object invoke(Class<?> cls, Object target, String name, Class<?>[] types, Object... args) throws Exception
	{
		// A method absent on this system makes getMethod throw NoSuchMethodException. An exception
		// thrown by the method itself arrives wrapped in an InvocationTargetException.
		return cls.getMethod(name, types).invoke(target, args);
	}

	private static void logFailure(String name, Exception e)
	{
		// For a wrapped exception the cause is the method's own error and is logged in place of
		// the wrapper.
		Log.w(LOGTAG, name + " could not be invoked: " + (e.getCause() != null ? e.getCause() : e));
	}

	public static boolean invoke_method_GLSurfaceView_setEGLContextClientVersion(GLSurfaceView view, int version)
	{
		try
		{
			// GLSurfaceView requires this call before setRenderer. For example, 2 asks for an
			// OpenGL ES 2.0 context.
			invoke(GLSurfaceView.class, view, "setEGLContextClientVersion", new Class<?>[] { int.class }, version);
			return true;
		}
		catch (Exception e)
		{
			logFailure("GLSurfaceView.setEGLContextClientVersion", e);
			return false;
		}
	}

	/**
	 * Fills values with the focal length and the horizontal and vertical view angles, all three or
	 * none of them.
	 */
	public static boolean invoke_method__Camera_Parameters_getFocalLength_getHorizontalViewAngle_getVerticalViewAngle(Camera.Parameters params, float[] values)
	{
		try
		{
			// All three are read before any is stored, so a failed read leaves values untouched.
			// values needs at least three elements.
			float focalLength = (Float) invoke(Camera.Parameters.class, params, "getFocalLength", NO_ARGS);
			float horizontalViewAngle = (Float) invoke(Camera.Parameters.class, params, "getHorizontalViewAngle", NO_ARGS);
			float verticalViewAngle = (Float) invoke(Camera.Parameters.class, params, "getVerticalViewAngle", NO_ARGS);
			values[0] = focalLength;
			values[1] = horizontalViewAngle;
			values[2] = verticalViewAngle;
			return true;
		}
		catch (Exception e)
		{
			logFailure("Camera.Parameters.getFocalLength/getHorizontalViewAngle/getVerticalViewAngle", e);
			return false;
		}
	}

	public static boolean invoke_method__Camera_Parameters_isSupported_FOCUS_MODE_CONTINUOUS_VIDEO(Camera.Parameters params)
	{
		try
		{
			List<?> modes = (List<?>) invoke(Camera.Parameters.class, params, "getSupportedFocusModes", NO_ARGS);
			// A null list counts as "continuous video is not supported".
			return modes != null && modes.contains(FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		catch (Exception e)
		{
			logFailure("Camera.Parameters.getSupportedFocusModes", e);
			return false;
		}
	}

	public static boolean invoke_method__Camera_Parameters_setFocusMode_FOCUS_MODE_CONTINUOUS_VIDEO(Camera.Parameters params)
	{
		try
		{
			invoke(Camera.Parameters.class, params, "setFocusMode", new Class<?>[] { String.class }, FOCUS_MODE_CONTINUOUS_VIDEO);
			return true;
		}
		catch (Exception e)
		{
			logFailure("Camera.Parameters.setFocusMode", e);
			return false;
		}
	}

	/**
	 * On success the count is written to out_params[0].
	 */
	public static boolean invoke_method__Camera_getNumberOfCameras(int[] out_params)
	{
		try
		{
			// out_params[0] is written only when the call succeeds.
			out_params[0] = (Integer) invoke(Camera.class, null, "getNumberOfCameras", NO_ARGS);
			return true;
		}
		catch (Exception e)
		{
			logFailure("Camera.getNumberOfCameras", e);
			return false;
		}
	}

	/**
	 * Returns the camera's CameraInfo.facing (CAMERA_FACING_BACK or CAMERA_FACING_FRONT), or -1.
	 */
	public static int invoke_method__Camera_getCameraInfo_facing(int cameraId)
	{
		try
		{
			// CameraInfo is looked up by name as well, so a system without it falls into the -1
			// branch.
			Class<?> infoClass = Class.forName("android.hardware.Camera$CameraInfo");
			Object info = infoClass.getConstructor().newInstance();
			// getCameraInfo fills the info object in place. Any exception it throws, such as one
			// for a bad id, also gives -1.
			invoke(Camera.class, null, "getCameraInfo", new Class<?>[] { int.class, infoClass }, cameraId, info);
			// -1 is neither CAMERA_FACING_BACK nor CAMERA_FACING_FRONT, so callers can tell a
			// failure apart from a result.
			return infoClass.getField("facing").getInt(info);
		}
		catch (Exception e)
		{
			logFailure("Camera.getCameraInfo", e);
			return -1;
		}
	}

	public static boolean invoke_method_SensorManager_getRotationMatrixFromVector(float[] rotationMatrix, float[] rotationVector)
	{
		try
		{
			// rotationMatrix is the output and rotationVector the input.
			invoke(SensorManager.class, null, "getRotationMatrixFromVector", new Class<?>[] { float[].class, float[].class }, rotationMatrix, rotationVector);
			return true;
		}
		catch (Exception e)
		{
			logFailure("SensorManager.getRotationMatrixFromVector", e);
			return false;
		}
	}
}
