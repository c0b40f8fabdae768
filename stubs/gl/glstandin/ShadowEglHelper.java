/*
 * Stand-in (stubs/gl), part of the device's EGL/GL driver stand-in: a Robolectric shadow of
 * android.opengl.GLSurfaceView$EglHelper.createGL(), registered with shadows= in
 * src/test/resources/robolectric.properties. Robolectric loads javax.microedition.khronos.opengles.GL
 * in its sandbox while the other EGL/GL classes come from the test class path, so the real
 * createGL()'s direct call of EGLContext.getGL() fails with a loader-constraint LinkageError. This
 * one calls getGL() by reflection and hands its GL on behind a proxy that is also the sandbox's GL.
 * (GLSurfaceView's GL wrapper and debug flags are not applied.)
 */
package glstandin;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
	@RealObject
	private Object realHelper;

	@Implementation
	protected GL createGL() {
		Object context = ReflectionHelpers.getField(realHelper, "mEglContext");
		Object gl = ReflectionHelpers.callInstanceMethod(context, "getGL");
		Class<?>[] glInterfaces = gl.getClass().getInterfaces();
		Class<?>[] interfaces = Arrays.copyOf(glInterfaces, glInterfaces.length + 1);
		interfaces[glInterfaces.length] = GL.class;
		// If gl throws, callers get it wrapped in UndeclaredThrowableException; the real createGL
		// returns gl itself.
		return (GL) Proxy.newProxyInstance(ShadowEglHelper.class.getClassLoader(), interfaces,
				(proxy, method, args) -> method.invoke(gl, args));
	}
}
