/*
 * Stand-in (stubs/gl) for the device's EGL driver: replaces android-all's
 * javax.microedition.khronos.egl.EGLContext on the test class path (which comes before
 * android-all), whose getEGL() is the native EGLImpl that Robolectric has not.
 * getEGL() gives an EGL10/EGL11 whose calls succeed: eglChooseConfig makes one config that has
 * the attribute values asked for, eglGetConfigs lists one RGBA 8888, depth 16, GLES2 window
 * config, the create calls give plain objects (contexts are EGLContextImpl, whose getGL() is the
 * GL stand-in) and eglGetError is EGL_SUCCESS.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class, EGL11.class }, EGLContext::answer);

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	// A config: the attribute list it was chosen with; attributes not in it read 0 (caveat: none)
	private static class Config extends EGLConfig {
		private final int[] attribs;

		Config(int[] attribs) {
			this.attribs = attribs != null ? attribs.clone() : new int[] { EGL10.EGL_NONE };
		}

		int get(int attribute) {
			for (int i = 0; i + 1 < attribs.length && attribs[i] != EGL10.EGL_NONE; i += 2)
				if (attribs[i] == attribute)
					return attribs[i + 1];
			return attribute == EGL10.EGL_CONFIG_CAVEAT ? EGL10.EGL_NONE : 0;
		}
	}

	private static final int[] LISTED_CONFIG = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE };

	private static Object answer(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "EGL stand-in";
		case "eglChooseConfig":  // (display, attrib_list, configs, config_size, num_config)
			return fillConfigs(new Config((int[]) args[1]), (EGLConfig[]) args[2], (Integer) args[3], (int[]) args[4]);
		case "eglGetConfigs":    // (display, configs, config_size, num_config)
			return fillConfigs(new Config(LISTED_CONFIG), (EGLConfig[]) args[1], (Integer) args[2], (int[]) args[3]);
		case "eglGetConfigAttrib": // (display, config, attribute, value)
			((int[]) args[3])[0] = args[1] instanceof Config ? ((Config) args[1]).get((Integer) args[2]) : 0;
			return true;
		case "eglInitialize":    // (display, major_minor)
			int[] version = (int[]) args[1];
			if (version != null && version.length >= 2) {
				version[0] = 1;
				version[1] = 4;
			}
			return true;
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return true;
		if (type == int.class)   // eglGetError
			return EGL10.EGL_SUCCESS;
		// Each call makes a new handle, so none ever equals EGL_NO_DISPLAY, EGL_NO_SURFACE or
		// EGL_NO_CONTEXT, and two calls never give equal handles, unlike android-all's, which
		// compare by native value.
		if (type == EGLDisplay.class)
			return new EGLDisplay() {};
		if (type == EGLSurface.class)
			return new EGLSurface() {};
		if (type == EGLContext.class)
			return new EGLContextImpl(1);
		if (type == String.class)
			return "EGL stand-in";
		return null;
	}

	private static boolean fillConfigs(Config config, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (configs != null && configSize > 0)
			configs[0] = config;
		if (numConfig != null)
			numConfig[0] = 1;
		return true;
	}
}
