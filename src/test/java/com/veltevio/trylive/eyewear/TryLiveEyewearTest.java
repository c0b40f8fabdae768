package com.veltevio.trylive.eyewear;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.veltevio.trylive.Caller;
import com.veltevio.trylive.Host;
import com.veltevio.trylive.TryLive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The eyewear player on a plain activity, with the SaaS and engine stand-ins behind it. */
@RunWith(RobolectricTestRunner.class)
public class TryLiveEyewearTest {
	/**
	 * Records listener calls as strings. await waits for one by prefix or pattern and returns it.
	 */
	private Caller heard;
	private TryLiveEyewear trylive;

	@Before
	public void play() throws Exception {
		heard = new Caller();
		trylive = heard.start((activity, frame) -> new TryLiveEyewear(activity, heard.context(), frame));
	}

	@After
	public void tearDown() {
		heard.close();
	}

	@Test
	public void triesProductsOn() {
		String aviator = trylive.setProduct("OPT-1001");
		String catEye = trylive.setProduct("OPT-1003");   // its manifest is missing
		heard.await("onProductLoaded " + aviator);
		heard.await("onProductLoadingError " + catEye);
		// A product that fails to load never also reports that it loaded.
		assertFalse(heard.events.contains("onProductLoaded " + catEye));
	}

	@Test
	public void saasAuthorizationIsRefusedAndSaasNeverEnabled() {
		trylive.setProduct("OPT-1001");
		heard.await("onProductLoaded");   // every command sent before it has run
		List<String> sdk = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("TryLive_SDK")) sdk.add(i.msg);
		// The licence outcome is only visible in the log under the tag "TryLive_SDK".
		assertTrue(sdk.toString(), sdk.contains("Online SaaS license failure"));
		assertFalse(sdk.toString(), sdk.contains("Authorization success - SaaS enabled"));
		// the engine answers ti_enableSaas (and any command it does not know) with an error
		for (String e : heard.events) assertFalse(e, e.startsWith("onErrorStatusChanged"));
		trylive.takePhoto();   // no camera frame in this session yet: an error does reach the listener
		heard.await("onErrorStatusChanged IMAGE_NOT_FOUND");
	}

	@Test
	public void tracksFramesUntilPausedOrEmpty() {
		assertTrue(Host.showCamera(0.4f, 0));
		// The index returned is where the next wait starts, so an earlier event cannot satisfy a
		// later await.
		int n = heard.await(0, "onTracked");
		trylive.pauseTrackingAndVideo();
		int paused = heard.await(n, "onScenarioPaused");
		assertTrue(Host.showCamera(0, 0));   // a paused video ignores frames and keeps its status
		trylive.resumeTrackingAndVideo();
		n = heard.await(paused, "onScenarioResumed");
		// The condition is never true, so this just lets renders run for 500 ms.
		Host.idleUntil(() -> false, 500);   // a few renders
		assertFalse(heard.events.toString(), heard.events.subList(paused, heard.events.size()).contains("onNotTracked"));
		assertTrue(Host.showCamera(0, 0));   // nobody in front of the camera
		n = heard.await(n, "onNotTracked");
		assertTrue(Host.showCamera(0.4f, 0));
		heard.await(n, "onTracked");
	}

	@Test
	public void splitModeSelectsTheFirstQuarter() {
		trylive.setViewportMode(TryLive.ViewportMode.SPLIT_4_VIEWS);
		// The view is 640x480, so viewport 1 in split mode is the 320x240 quarter at the top left.
		heard.await("onSelectedViewportChanged 1 0.0 0.0 320.0 240.0");
	}

	@Test
	public void photoIsAReadableImageOfTheCamera() {
		assertTrue(Host.showCamera(0.4f, 0));
		heard.await("onTracked");
		trylive.takePhoto();
		String path = heard.await("onScreenshotPerformed ").substring("onScreenshotPerformed ".length());
		assertTrue(path, new File(path).isFile());
		Bitmap photo = BitmapFactory.decodeFile(path);
		assertNotNull(photo);
		// & 0xff keeps the low byte of the ARGB pixel, which is blue. The middle must be above 150
		// and the corner below 80.
		int w = photo.getWidth(), h = photo.getHeight();
		assertTrue(w + "x" + h, w > 100 && h > 100);
		// the bright subject in the middle, the dark room at the corner
		assertTrue(Integer.toHexString(photo.getPixel(w / 2, h / 2)), (photo.getPixel(w / 2, h / 2) & 0xff) > 150);
		assertTrue(Integer.toHexString(photo.getPixel(2, 2)), (photo.getPixel(2, 2) & 0xff) < 80);
	}
}
