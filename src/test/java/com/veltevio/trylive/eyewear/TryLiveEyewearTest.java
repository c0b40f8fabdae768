package com.veltevio.trylive.eyewear;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import com.veltevio.trylive.Host;
import com.veltevio.trylive.TryLive;
import com.veltevio.trylive.TryLiveContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The eyewear player on a plain activity, with the SaaS and engine stand-ins behind it. */
@RunWith(RobolectricTestRunner.class)
public class TryLiveEyewearTest {
	/** What a caller hears: each event as "name arg ...". */
	public static class Heard {
		final List<String> events = new CopyOnWriteArrayList<>();
		private void add(Object... e) {
			StringBuilder b = new StringBuilder();
			for (Object o : e) b.append(b.length() == 0 ? "" : " ").append(o);
			events.add(b.toString());
		}
		public void onInitialized() { add("onInitialized"); }
		public void onInitializationStatusChanged(TryLive.InitStatus s) { add("onInitializationStatusChanged", s); }
		public void onErrorStatusChanged(TryLive.ErrorStatus s, String m) { add("onErrorStatusChanged", s, m); }
		public void onProductLoaded(String p) { add("onProductLoaded", p); }
		public void onProductLoadingError(String p) { add("onProductLoadingError", p); }
		public void onScenarioPaused() { add("onScenarioPaused"); }
		public void onScenarioResumed() { add("onScenarioResumed"); }
		public void onTracked() { add("onTracked"); }
		public void onNotTracked() { add("onNotTracked"); }
		public void onSelectedViewportChanged(int vp, float x, float y, float w, float h) { add("onSelectedViewportChanged", vp, x, y, w, h); }
		public void onScreenshotPerformed(String path) { add("onScreenshotPerformed", path); }
	}

	private ActivityController<Activity> controller;
	private TryLiveEyewear trylive;
	private final Heard heard = new Heard();

	/** Waits for an event starting with the text, heard at or after index from; gives its index. */
	private int await(int from, String start) {
		int[] at = { -1 };
		Host.idleUntil(() -> {
			for (int i = from; at[0] < 0 && i < heard.events.size(); i++)
				if (heard.events.get(i).startsWith(start)) at[0] = i;
			return at[0] >= 0;
		}, 20000);
		assertTrue("heard " + start + " in " + heard.events, at[0] >= 0);
		return at[0];
	}

	@Before
	public void play() throws Exception {
		Host.startSaas();
		Host.addFrontCamera();
		controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		trylive = new TryLiveEyewear(activity, TryLiveContext.load(activity, "TryLiveContext.properties"), frame);
		trylive.addListener(heard);
		trylive.initialize();
		await(0, "onInitialized");
		assertTrue(trylive.play());
		assertTrue(Host.createSurface(activity, 720, 1280));
		await(0, "onInitializationStatusChanged COMMAND_READY");
	}

	@After
	public void tearDown() {
		if (trylive != null) { trylive.pause(); trylive.terminate(); }
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void triesProductsOn() {
		String aviator = trylive.setProduct("OPT-1001");
		String catEye = trylive.setProduct("OPT-1003");   // its manifest is missing
		await(0, "onProductLoaded " + aviator);
		await(0, "onProductLoadingError " + catEye);
		assertFalse(heard.events.contains("onProductLoaded " + catEye));
	}

	@Test
	public void saasAuthorizationIsRefusedAndSaasNeverEnabled() {
		trylive.setProduct("OPT-1001");
		await(0, "onProductLoaded");   // every command sent before it has run
		List<String> sdk = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("TryLive_SDK")) sdk.add(i.msg);
		assertTrue(sdk.toString(), sdk.contains("Online SaaS license failure"));
		assertFalse(sdk.toString(), sdk.contains("Authorization success - SaaS enabled"));
		// the engine answers ti_enableSaas (and any command it does not know) with an error
		for (String e : heard.events) assertFalse(e, e.startsWith("onErrorStatusChanged"));
		trylive.takePhoto();   // no camera frame in this session yet: an error does reach the listener
		await(0, "onErrorStatusChanged IMAGE_NOT_FOUND");
	}

	@Test
	public void tracksFramesUntilPausedOrEmpty() {
		assertTrue(Host.showCamera(0.4f, 0));
		int n = await(0, "onTracked");
		trylive.pauseTrackingAndVideo();
		int paused = await(n, "onScenarioPaused");
		assertTrue(Host.showCamera(0, 0));   // a paused video ignores frames and keeps its status
		trylive.resumeTrackingAndVideo();
		n = await(paused, "onScenarioResumed");
		Host.idleUntil(() -> false, 500);   // a few renders
		assertFalse(heard.events.toString(), heard.events.subList(paused, heard.events.size()).contains("onNotTracked"));
		assertTrue(Host.showCamera(0, 0));   // nobody in front of the camera
		n = await(n, "onNotTracked");
		assertTrue(Host.showCamera(0.4f, 0));
		await(n, "onTracked");
	}

	@Test
	public void splitModeSelectsTheFirstQuarter() {
		trylive.setViewportMode(TryLive.ViewportMode.SPLIT_4_VIEWS);
		await(0, "onSelectedViewportChanged 1 0.0 0.0 360.0 640.0");
	}

	@Test
	public void photoIsAReadableImageOfTheCamera() {
		assertTrue(Host.showCamera(0.4f, 0));
		await(0, "onTracked");
		trylive.takePhoto();
		String path = heard.events.get(await(0, "onScreenshotPerformed ")).substring("onScreenshotPerformed ".length());
		assertTrue(path, new File(path).isFile());
		Bitmap photo = BitmapFactory.decodeFile(path);
		assertNotNull(photo);
		int w = photo.getWidth(), h = photo.getHeight();
		assertTrue(w + "x" + h, w > 100 && h > 100);
		// the bright subject in the middle, the dark room at the corner
		assertTrue(Integer.toHexString(photo.getPixel(w / 2, h / 2)), (photo.getPixel(w / 2, h / 2) & 0xff) > 150);
		assertTrue(Integer.toHexString(photo.getPixel(2, 2)), (photo.getPixel(2, 2) & 0xff) < 80);
	}
}
