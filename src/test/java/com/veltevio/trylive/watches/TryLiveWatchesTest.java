/*
 * Checks TryLiveWatches through the Caller harness. A scale with no product loaded reports
 * NO_ASSETS. Camera frames with the subject too large, too small or off-centre raise the matching
 * user events, and recalibrate asks the user to wait. Scaling after a product has loaded adds no
 * second error.
 */
package com.veltevio.trylive.watches;

import com.veltevio.trylive.Caller;
import com.veltevio.trylive.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TryLiveWatchesTest {
	private Caller c;

	@Before public void setUp() throws Exception { c = new Caller(); }
	@After public void tearDown() { c.close(); }

	@Test
	public void userPositionReachesTheListenerAndCalibrationAndScaleReachTheEngine() {
		TryLiveWatches w = c.start((a, f) -> new TryLiveWatches(a, c.context(), f));
		w.scaleAllProducts(1.5f);   // nothing to scale yet
		c.await("onErrorStatusChanged NO_ASSETS");
		assertTrue(Host.showCamera(0.9f, 0));
		c.await("onUserTooClose");
		assertTrue(Host.showCamera(0.1f, 0));
		c.await("onUserTooFar");
		assertTrue(Host.showCamera(0.4f, 0.35f));
		c.await("onUserNotCentered");
		w.recalibrate();
		c.await("onUserMustWait");
		w.setProduct("OPT-1001");
		c.await("onProductLoaded");
		w.scaleAllProducts(1.5f);
		c.settle();
		assertEquals(1, c.count("onErrorStatusChanged"));
	}
}
