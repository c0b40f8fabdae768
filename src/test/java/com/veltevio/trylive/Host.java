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
	private static File saasData;

	private Host() {}

	/** Starts the SaaS stand-in on its data, on the port of saasUrl in the app's TryLiveContext.properties, unless one runs. */
	public static synchronized void startSaas() throws Exception {
		if (saas == null) startSaas(new File("stubs/saas/data"));
	}

	/** The same on other data: a running stand-in on other data is stopped first. */
	public static synchronized void startSaas(File data) throws Exception {
		if (data.equals(saasData)) return;
		if (saas != null) saas.stop();
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/assets/TryLiveContext.properties")) { p.load(in); }
		saas = new SaasServer(data, URI.create(p.getProperty("saasUrl")).getPort());
		saas.start();
		saasData = data;
	}

	/** Stops the SaaS stand-in: the back end can't be reached. */
	public static synchronized void stopSaas() {
		if (saas != null) saas.stop();
		saas = null;
		saasData = null;
	}

	/** The device's front camera; call before the first tiComponent (the count is cached). */
	public static void addFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 270;
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The device's media store, where a shared photo is put. */
	public static void addMediaStore() {
		org.robolectric.Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
	}

	/** The device's media store: each inserted image is a file in the cache folder. */
	public static class DeviceMediaStore extends android.content.ContentProvider {
		private int rows;

		@Override public boolean onCreate() { return true; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return android.content.ContentUris.withAppendedId(uri, ++rows);
		}
		@Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
			File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
			return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode) | android.os.ParcelFileDescriptor.MODE_CREATE);
		}
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 1; }
		@Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		@Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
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

	/**
	 * Turns the main looper until the condition holds or the time runs out. Its clock moves on with the
	 * wall clock, so animations that repost themselves (a cover flow settling) come to an end.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		ShadowLooper main = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
		while (true) {
			for (int i = 0; i < 1000 && !main.isIdle(); i++) main.runOneTask();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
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
