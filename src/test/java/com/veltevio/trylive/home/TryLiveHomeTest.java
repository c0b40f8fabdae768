/*
 * Drives TryLiveHome through the Caller harness, which starts it on an activity, records listener
 * events as strings and injects touches. One test loads a session with one product and checks that
 * taps select it only while it is shown. It then checks that a drag moves it, that the session
 * JSON follows the move and that unsetting the selection unloads the product. The other test makes
 * top-view and background calls and expects exactly two errors.
 */
package com.veltevio.trylive.home;

import android.net.Uri;

import com.veltevio.trylive.Caller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TryLiveHomeTest {
	private Caller c;
	private TryLiveHome home;

	@Before public void setUp() throws Exception {
		c = new Caller();
		home = c.start((a, f) -> new TryLiveHome(a, c.context(), f));
	}

	@After public void tearDown() { c.close(); }

	@Test
	public void placedProductIsSelectedByTapMovedByDragAndTakenOff() {
		home.setSession("{\"version\":\"0.1\",\"viewport\":1,\"products\":[{\"ref\":\"OPT-1001\",\"viewport\":1,"
				+ "\"position\":{\"x\":0.25,\"y\":-0.1,\"z\":0},\"orientation\":{\"x\":0,\"y\":0,\"z\":30},\"scale\":{\"x\":1,\"y\":1,\"z\":1}}]}");
		// The second word of the event is the product's handle, which the later event strings use.
		String p = c.await("onProductLoaded ").split(" ")[1];
		home.hideAllProducts();
		c.settle();
		c.touch(320, 240, 320, 240);   // a hidden product can't be tapped
		home.showAllProducts();
		c.settle();
		assertNull(c.find("onProductSelectionChanged"));
		c.touch(320, 240, 320, 240);
		assertEquals("onProductSelectionChanged " + p + " true", c.await("onProductSelectionChanged"));
		// In a 640x480 view, a 64 by 48 pixel drag is a tenth each way: x goes from 0.25 to 0.35,
		// and y from -0.1 to -0.2, since down on screen is negative y.
		c.touch(320, 240, 384, 288);   // right by a tenth of the width, down by a tenth of the height
		// The event is matched as a pattern: ASSET_\d+ stands for any asset name, and $ anchors
		// the 30.0 rotation at the end.
		c.await("onProductPoseChanged " + p + " ASSET_\\d+ 0.35 -0.2 30.0$");
		assertTrue(home.getSession(), home.getSession().contains("\"position\":{\"x\":0.35,\"y\":-0.2,\"z\":0.0},\"orientation\":{\"x\":0.0,\"y\":0.0,\"z\":30.0}"));
		assertTrue(home.unsetSelectedProduct());
		c.await("onProductUnloaded " + p);
		assertTrue(c.events.toString(), c.events.contains("onProductSelectionChanged " + p + " false"));
		assertFalse(home.unsetSelectedProduct());   // nothing is selected any more
		assertFalse(home.getSession(), home.getSession().contains("OPT-1001"));
	}

	@Test
	public void topViewAndBackgroundReachTheEngine() throws Exception {
		File room = new File(c.activity.getFilesDir(), "room.png");
		// Only the four PNG signature bytes are written; the test checks nothing more than the
		// file-not-found error.
		try (FileOutputStream o = new FileOutputStream(room)) { o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' }); }
		home.showTopView(1);
		home.showTopView();
		home.hideTopView();
		home.setBackgroundTexture(room.getPath());
		home.setBackgroundTexture(Uri.fromFile(room));
		home.setBackgroundTexture(new File(c.activity.getFilesDir(), "none.png").getPath());
		home.showTopView(2);   // the single view has no viewport 2
		c.settle();
		// Only the missing file and the missing viewport 2 report errors, in that order.
		assertEquals("[onErrorStatusChanged FILE_NOT_FOUND " + c.activity.getFilesDir() + "/none.png, onErrorStatusChanged INCONSISTENT_PARAMETERS true]",
				c.events.stream().filter(e -> e.startsWith("onError")).collect(java.util.stream.Collectors.toList()).toString());
	}
}
