/*
 * Stand-in (stubs/gl) for the device's GL driver: replaces android-all's
 * com.google.android.gles_jni.EGLContextImpl on the test class path. android-all's builds a native
 * GLImpl (EGL10's static init makes one for EGL_NO_CONTEXT); this one's getGL() gives a GL10/GL11
 * (and their extensions) whose calls do nothing and answer 0/false, and glGetString a name.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class EGLContextImpl extends EGLContext {
	private static final GL GL_INSTANCE = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class },
			EGLContextImpl::answer);

	// 0 is EGL_NO_CONTEXT
	public EGLContextImpl(long context) {
	}

	@Override
	public GL getGL() {
		// One GL shared by every context, whereas android-all's gives each context its own native
		// GLImpl.
		return GL_INSTANCE;
	}

	private static Object answer(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
		case "glGetString":
			return "GL stand-in";
		}
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
