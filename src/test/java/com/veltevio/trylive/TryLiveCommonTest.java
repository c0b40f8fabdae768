/*
 * Checks calls every player shares, on TryLiveEyewear, through a Caller that starts the player
 * against the local SaaS server and records each listener event as text. Tests wait for events by
 * regular-expression prefix and read the engine's answers in order. Some tests skip start() and
 * call low-level callbacks, thumbnail signing, photo sharing or analytics storage directly. Each
 * test gets a fresh Caller, which starts the server and front camera, and closes it afterwards.
 */
package com.veltevio.trylive;

import android.content.ContentValues;
import android.net.Uri;

import com.veltevio.trylive.eyewear.TryLiveEyewear;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;

/** The calls every player has, on the eyewear player the app uses. */
@RunWith(RobolectricTestRunner.class)
public class TryLiveCommonTest {
	private Caller c;

	@Before public void setUp() throws Exception { c = new Caller(); }
	@After public void tearDown() { c.close(); }

	/**
	 * Events carry product instance names; productsAssetsMatcher maps each back to its reference,
	 * and the TreeSet sorts and merges them so the expected strings are fixed.
	 */
	private Set<String> refs(TryLive t, String event) {
		Set<String> r = new TreeSet<>();
		for (String e : c.events) if (e.startsWith(event + " ")) r.add(t.productsAssetsMatcher.getProductReference(e.split(" ")[1]));
		return r;
	}

	@Test
	public void downloadedProductsLoadOffline() {
		TryLiveEyewear t = c.start((a, f) -> new TryLiveEyewear(a, c.context(), f));
		t.downloadProduct("OPT-1002");
		c.await("onProductDownloaded");
		t.setOffline(true);
		assertTrue(t.isOffline());
		t.setProduct("OPT-1001");   // never downloaded
		c.await("onProductLoadingError");
		t.setProduct("OPT-1002");
		c.await("onProductLoaded");
		t.setOffline(false);
		t.downloadAll();   // the set tree: OPT-1001 and OPT-1002 under s110, OPT-1003 (no manifest) and OPT-1004 under s120
		// The counts include earlier events: OPT-1002's first download plus three from downloadAll
		// make 4, and OPT-1001's offline error plus OPT-1003 make 2.
		assertTrue(Host.idleUntil(() -> c.count("onProductDownloaded") == 4 && c.count("onProductLoadingError") == 2, 20000));
		assertEquals("[OPT-1001, OPT-1002, OPT-1004]", refs(t, "onProductDownloaded").toString());
		assertEquals("[OPT-1001, OPT-1003]", refs(t, "onProductLoadingError").toString());
	}

	@Test
	public void viewportsAndSession() {
		TryLiveEyewear t = c.start((a, f) -> new TryLiveEyewear(a, c.context(), f));
		t.setNumViewports(2);
		// On the 640x480 surface, two viewports split the width: viewport 1 starts at x 0 and is
		// 320 wide.
		c.await("onSelectedViewportChanged 1 0.0 0.0 320.0 480.0");
		// A tap at x 480 lies in the right half, so viewport 2 at x 320 becomes selected.
		c.touch(480, 240, 480, 240);
		c.await("onSelectedViewportChanged 2 320.0 0.0 320.0 480.0");
		String p = t.setProduct("OPT-1002");   // into the selected viewport
		c.await("onProductLoaded " + p);
		String saved = t.getSession();
		assertTrue(saved, saved.contains("\"viewport\":2,\"products\":[{\"ref\":\"OPT-1002\",\"viewport\":2,"));
		t.setFullscreen();
		c.await("onSelectedViewportChanged 2 0.0 0.0 640.0 480.0");
		t.setSession(saved);
		c.await("onProductUnloaded " + p);
		// await searches from the first event, so the lookahead skips the earlier load of p and
		// waits for the new instance.
		String q = c.await("onProductLoaded (?!" + p + "$)").split(" ")[1];
		assertEquals("OPT-1002", t.productsAssetsMatcher.getProductReference(q));
		// The restored session reads back the same, viewport 2 included, although setFullscreen
		// ran in between.
		assertEquals(saved, t.getSession());
		assertNull(c.find("onErrorStatusChanged"));
	}

	@Test
	public void eyewearRecalibratesAndScales() {
		TryLiveEyewear t = c.start((a, f) -> new TryLiveEyewear(a, c.context(), f));
		t.scaleAllProducts(1.2f);   // nothing to scale yet
		c.await("onErrorStatusChanged NO_ASSETS");
		t.recalibrate();
		c.await("onUserMustWait");
		t.setProduct("OPT-1001");
		c.await("onProductLoaded");
		t.scaleAllProducts(1.2f);
		// settle() returns once the engine has run the second scale, so a single error means only
		// the first call failed.
		c.settle();
		assertEquals(1, c.count("onErrorStatusChanged"));
	}

	@Test
	public void thumbnailUrlIsSigned() throws Exception {
		TryLiveEyewear t = new TryLiveEyewear(c.activity, c.context(), c.frame);
		// Slashes and plus signs are percent-encoded; the crop is 200x100 at offset 10,20, then
		// the image is resized to width 64.
		String url = "src/files%2Fthumbnails%2Fopt-1001.png/thumb/200x100%2B10%2B20/resize/64x";
		StringBuilder sha = new StringBuilder();
		// The signature is the hex SHA-1 of the URL followed by the token, two digits per byte.
		for (byte b : MessageDigest.getInstance("SHA-1").digest((url + "com.velroria.optimate").getBytes("UTF-8"))) sha.append(String.format("%02x", b));
		assertEquals("http://localhost:8765/api/thumbnail/" + url + "?sha=" + sha + "&token=com.velroria.optimate",
				t.getArsdp().getThumbnailUrl("files/thumbnails/opt-1001.png", 64, 10, 20, 200, 100));
		// A null path gives no URL.
		assertNull(t.getArsdp().getThumbnailUrl(null, 64, 0, 0, 0, 0));
	}

	@Test
	public void lowLevelStatusesReachListeners() {
		TryLiveEyewear t = new TryLiveEyewear(c.activity, c.context(), c.frame);
		t.addListener(c);
		// The callbacks are called directly, with no initialize(), and must still reach the
		// listener; a null message is recorded as "null".
		t.onInitializationFinished(LLTryLive.InitStatus.READY);
		t.onErrorStatusChanged(LLTryLive.ErrorStatus.FILE_NOT_FOUND, null);   // no details
		c.await("onInitializationStatusChanged READY");
		c.await("onErrorStatusChanged FILE_NOT_FOUND null");
	}

	/** A media store that can't take the photo, as when the storage is full. */
	public static class FullMediaStore extends Host.DeviceMediaStore {
		/**
		 * A null row from insert is how this store refuses the image.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	}

	@Test
	public void aPhotoTheMediaStoreRefusesIsNotShared() {
		Robolectric.setupContentProvider(FullMediaStore.class, "media");
		new Social().shareImage(c.activity, "stubs/saas/data/com.velroria.optimate/files/thumbnails/opt-1001.png", "message", "title");
		// A refused photo starts no chooser or other activity.
		assertNull(Shadows.shadowOf(c.activity).getNextStartedActivity());
	}

	@Test
	public void aProductThatFailedToLoadIsUnloadedWithAnalytics() {
		TryLiveEyewear t = c.start((a, f) -> new TryLiveEyewear(a, c.context(), f));
		t.registerAnalyticsManager(new GoogleAnalyticsManager(c.activity));
		String p = t.setProduct("OPT-1003");   // no manifest
		c.await("onProductLoadingError " + p);
		// The first asset instance of the failed product is reported as unloaded, as the engine
		// would.
		t.onAssetsUnloaded(t.productsAssetsMatcher.getAssetInstancesFromProductInstance(p).get(0));   // as the engine tells once it is unset
		c.await("onProductUnloaded " + p);
	}

	@Test
	public void productsLoadedInALaterRunAreStored() throws Exception {
		// Two separate managers act as two runs; the second must add its reference rather than
		// replace the first.
		new GoogleAnalyticsManager(c.activity).productLoaded("PRODUCT_1", "OPT-1001");
		new GoogleAnalyticsManager(c.activity).productLoaded("PRODUCT_1", "OPT-1002");   // the next run
		File stored = new File(c.activity.getDataDir(), "shared_prefs/" + c.activity.getPackageName() + "_preferences.xml");
		String xml = Files.readString(stored.toPath());
		assertTrue(xml, xml.contains("OPT-1001") && xml.contains("OPT-1002"));
	}
}
