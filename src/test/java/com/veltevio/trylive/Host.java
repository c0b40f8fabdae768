package com.veltevio.trylive;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.veltevio.trylive.saas.stub.SaasServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device and Android would play it: a front camera whose preview delivers frames,
 * the GL surface once the GL view exists, the main looper turning, and the SaaS back end (its stand-in)
 * at the address the app's settings name.
 */
public final class Host {
	private static SaasServer saas;

	private Host() {}

	/** Starts the SaaS stand-in once, on the port of saasUrl in the app's TryLiveContext.properties. */
	public static synchronized void startSaas() throws Exception {
		if (saas != null) return;
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/assets/TryLiveContext.properties")) { p.load(in); }
		saas = new SaasServer(new File("stubs/saas/data"), URI.create(p.getProperty("saasUrl")).getPort());
		saas.start();
	}

	/** The device's front camera; call before the first tiComponent (the count is cached). */
	public static void addFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 270;
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Creates the surface of every GL view under the activity's window, as the window manager does. */
	public static boolean createSurface(Activity activity, int width, int height) {
		GLSurfaceView gl = find(activity.getWindow().getDecorView());
		if (gl == null) return false;
		gl.surfaceCreated(gl.getHolder());
		gl.surfaceChanged(gl.getHolder(), android.graphics.PixelFormat.RGB_565, width, height);
		return true;
	}

	private static GLSurfaceView find(View v) {
		if (v instanceof GLSurfaceView) return (GLSurfaceView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GLSurfaceView gl = find(((ViewGroup) v).getChildAt(i));
				if (gl != null) return gl;
			}
		return null;
	}

	/** Turns the main looper until the condition holds or the time runs out. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
	}

	/**
	 * Shows the camera a scene: a bright subject of the given width (a fraction of the frame) on a dark
	 * background, its centre moved by dx (a fraction of the frame); width 0 is an empty, uniform scene.
	 */
	public static boolean showCamera(float width, float dx) {
		if (!idleUntil(() -> ShadowDeviceCamera.previewing != null, 10000)) return false;
		Camera camera = ShadowDeviceCamera.previewing;
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, 0, w * h, (byte) 40);
		java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
		int sw = (int) (w * width), sh = (int) (h * Math.min(0.8f, width * 1.3f));
		int x0 = (int) (w * (0.5f + dx)) - sw / 2, y0 = (h - sh) / 2;
		for (int y = Math.max(0, y0); y < Math.min(h, y0 + sh); y++)
			for (int x = Math.max(0, x0); x < Math.min(w, x0 + sw); x++)
				frame[y * w + x] = (byte) 200;
		org.robolectric.Shadows.shadowOf(camera).invokePreviewCallback(frame);
		return true;
	}

	/** The device's camera: Robolectric's, and it tells which camera is previewing. */
	@Implements(Camera.class)
	public static class ShadowDeviceCamera extends ShadowCamera {
		static volatile Camera previewing;
		@RealObject private Camera real;

		@Implementation
		protected void startPreview() {
			super.startPreview();
			previewing = real;
		}

		@Implementation
		protected void stopPreview() {
			super.stopPreview();
			if (previewing == real) previewing = null;
		}
	}
}
