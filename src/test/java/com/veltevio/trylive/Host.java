package com.veltevio.trylive;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;

import com.veltevio.trylive.saas.stub.SaasServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part, as a device and Android would play it: a front camera whose preview delivers frames,
 * a media store, the GL surface once the GL view exists, the main looper turning, and the SaaS back end
 * (its stand-in) at the address the app's settings name.
 */
public final class Host {
	private static SaasServer saas;
	private static File saasData;

	private Host() {}

	/** Starts the SaaS stand-in on its data, on the port of saasUrl in the app's TryLiveContext.properties, unless one runs. */
	public static synchronized void startSaas() throws Exception {
		// Nothing starts while a server on other data runs, so that server stays.
		if (saas == null) startSaas(new File("stubs/saas/data"));
	}

	/** The same on other data: a running stand-in on other data is stopped first. */
	public static synchronized void startSaas(File data) throws Exception {
		// Same data folder: the running server is kept. File.equals compares paths.
		if (data.equals(saasData)) return;
		if (saas != null) saas.stop();
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/assets/TryLiveContext.properties")) { p.load(in); }
		// URI.getPort gives -1 when saasUrl names no port.
		saas = new SaasServer(data, URI.create(p.getProperty("saasUrl")).getPort());
		saas.start();
		saasData = data;
	}

	/** Copies the SaaS stand-in's data into a folder, for a test to change. */
	public static void copySaasData(Path to) throws IOException {
		Path data = Paths.get("stubs/saas/data");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path copy = to.resolve(data.relativize(f).toString());
				// Files.walk yields a folder before its contents, so folders exist before files
				// are copied into them.
				if (Files.isDirectory(f)) Files.createDirectories(copy);
				else Files.copy(f, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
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
		// Cleared first, so repeated calls leave exactly one camera, at id 0.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The device's media store, where a shared photo is put. */
	public static void addMediaStore() {
		Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
	}

	/** The device's media store: each inserted image is a file in the cache folder. */
	public static class DeviceMediaStore extends ContentProvider {
		private int rows;

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			// Ids start at 1 on each provider. openFile maps id n to the file media-n.
			return ContentUris.withAppendedId(uri, ++rows);
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
			// MODE_CREATE lets the first write open a file that doesn't exist yet.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
		}
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
	}

	/** Creates the surface of the GL view under the activity's window, as the window manager does. */
	public static boolean createSurface(Activity activity, int width, int height) {
		GLSurfaceView gl = glView(activity.getWindow().getDecorView());
		if (gl == null) return false;
		// Created before changed, the order a window manager uses.
		gl.surfaceCreated(gl.getHolder());
		gl.surfaceChanged(gl.getHolder(), PixelFormat.RGB_565, width, height);
		return true;
	}

	/** The GL view under v, if any. */
	public static GLSurfaceView glView(View v) {
		if (v instanceof GLSurfaceView) return (GLSurfaceView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GLSurfaceView gl = glView(((ViewGroup) v).getChildAt(i));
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
		ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
		while (true) {
			// At most 1000 tasks a pass, so a task that reposts itself can't keep the condition
			// from being checked.
			for (int i = 0; i < 1000 && !main.isIdle(); i++) main.runOneTask();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
			// The looper clock moves as far as the sleep, so delayed posts come due.
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
	}

	/**
	 * Shows the camera a scene: a bright subject of the given width (a fraction of the frame) on a dark
	 * background, its centre moved by dx (a fraction of the frame); width 0 is an empty, uniform scene.
	 */
	public static boolean showCamera(float width, float dx) {
		// Returns false if no camera starts previewing within 10 seconds.
		if (!idleUntil(() -> ShadowDeviceCamera.previewing != null, 10000)) return false;
		Camera camera = ShadowDeviceCamera.previewing;
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// A 4:2:0 frame: one luma byte a pixel, then half as many chroma bytes. 640x480 takes
		// 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, 0, w * h, (byte) 40);
		// 128 is neutral chroma, so the scene is grey levels only: background 40, subject 200.
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		// Height is 1.3 times the width, capped at 0.8 of the frame. Width 0.4 on 640x480 gives
		// 256x249, from 192,115 when dx is 0.
		int sw = (int) (w * width), sh = (int) (h * Math.min(0.8f, width * 1.3f));
		int x0 = (int) (w * (0.5f + dx)) - sw / 2, y0 = (h - sh) / 2;
		// Clamped, so a subject pushed past an edge is clipped.
		for (int y = Math.max(0, y0); y < Math.min(h, y0 + sh); y++)
			for (int x = Math.max(0, x0); x < Math.min(w, x0 + sw); x++)
				frame[y * w + x] = (byte) 200;
		Shadows.shadowOf(camera).invokePreviewCallback(frame);
		return true;
	}

	/** The device's camera: Robolectric's, and it tells which camera is previewing. */
	@Implements(Camera.class)
	public static class ShadowDeviceCamera extends ShadowCamera {
		public static volatile Camera previewing;
		@RealObject private Camera real;

		@Implementation
		protected void startPreview() {
			super.startPreview();
			// The camera that started last.
			previewing = real;
		}

		@Implementation
		protected void stopPreview() {
			super.stopPreview();
			// Only this camera's own entry is cleared, so another camera's preview stays recorded.
			if (previewing == real) previewing = null;
		}

		@Implementation
		protected void release() {
			super.release();
			if (previewing == real) previewing = null;
		}
	}
}
