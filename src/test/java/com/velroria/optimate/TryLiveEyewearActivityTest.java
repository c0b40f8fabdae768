/*
 * Drives the eyewear activity under Robolectric through a Launcher, one user job per test. Before
 * each test the SaaS back end is started if none runs, and then the app is launched. Tests then
 * send picks, camera scenes, taps and lifecycle commands, and check view visibility, the text dump
 * of the screen, the player's session JSON and the intents started. Tests that run the back end on
 * changed data, or stop it, leave it stopped, so the next test's startSaas() starts it again on
 * the default data.
 */
package com.velroria.optimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.veltevio.trylive.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;

/** Each job of the app, from its start, as a user drives it through the Launcher. */
@RunWith(RobolectricTestRunner.class)
public class TryLiveEyewearActivityTest {
	/**
	 * One Launcher serves setup, test and teardown; tests may swap its controller and activity,
	 * and the helpers below follow the swap.
	 */
	private final Launcher app = new Launcher();

	@Before
	public void start() throws Exception {
		// startSaas() does nothing while a server runs, so the default data start again only after
		// a test stopped the server.
		Host.startSaas();
		app.start();
	}

	@After
	public void stop() {
		// Tears down whichever controller the Launcher holds now, including one a test built
		// itself.
		app.controller.pause().stop().destroy();
	}

	private int visibility(int id) {
		return app.activity.findViewById(id).getVisibility();
	}

	@Test
	public void startShowsEveryProductAndCalibration() {
		String screen = app.screen();
		assertFalse(screen, screen.contains("waiting"));
		// Products are numbered 0 to 3 in catalog order; these are the indices pick() and "pick n"
		// take.
		assertTrue(screen, screen.contains("cover flow (4 products): [0: thumbnail \"Aviator Classic\"] 1: thumbnail \"Wayfarer Blue\" "
				+ "2: thumbnail \"Cat Eye Green\" 3: thumbnail \"Round Orange\""));
		assertEquals(View.VISIBLE, visibility(R.id.calibration));
		assertEquals(View.GONE, visibility(R.id.controller));
	}

	@Test
	public void pickingTriesOneProductAtATime() {
		app.pick(1);
		assertEquals(View.VISIBLE, visibility(R.id.load));
		app.settle();
		assertEquals(View.GONE, visibility(R.id.load));
		String session = app.activity.getTryLive().getSession();
		// Only the picked reference is in the session and the other is not, so picking replaces
		// the product being tried rather than adding one.
		assertTrue(session, session.contains("OPT-1002") && !session.contains("OPT-1001"));
		String screen = app.command("pick 2");   // its manifest is missing
		// The failure is reported and the load indicator still goes back to hidden.
		assertTrue(screen, screen.contains("loading failure"));
		assertEquals(View.GONE, visibility(R.id.load));
	}

	@Test
	public void pickingTheTriedProductAgainKeepsIt() {
		app.pick(1);
		app.settle();
		// Picking the product already being tried must leave it in the session, not unset it.
		app.pick(1);   // a tap on the item in the middle
		app.settle();
		assertTrue(app.activity.getTryLive().getSession(), app.activity.getTryLive().getSession().contains("OPT-1002"));
	}

	@Test
	public void aReusedItemShowsItsOwnProduct() {
		FancyCoverFlow flow = app.activity.findViewById(R.id.fancyCoverFlow);
		// Passing item 0's view as the view to reuse makes the adapter rebind it; its second child
		// must then carry item 1's name, not item 0's.
		ViewGroup item = (ViewGroup) flow.getAdapter().getView(1, flow.getAdapter().getView(0, null, flow), flow);
		assertEquals("Wayfarer Blue", ((TextView) item.getChildAt(1)).getText().toString());
	}

	@Test
	public void trackingShowsTheButtonsAndLosingItTheCalibration() {
		// "face" shows the camera a bright subject and "blank" an empty scene; tracking hides the
		// calibration overlay and enables the photo button.
		app.command("face");
		assertEquals(View.GONE, visibility(R.id.calibration));
		assertTrue(app.activity.findViewById(R.id.button3).isEnabled());
		app.command("blank");
		assertEquals(View.VISIBLE, visibility(R.id.calibration));
		assertFalse(app.activity.findViewById(R.id.button3).isEnabled());
	}

	@Test
	public void splitViewMarksTheSelectedViewport() {
		app.command("face");
		View view = app.activity.findViewById(R.id.viewport);
		// Split view cuts the viewport into four quarters; for a 640x480 view w=320 and h=240.
		int w = view.getWidth() / 2, h = view.getHeight() / 2;
		// The first tap switches to split view with the top-left quarter selected, and the button
		// now shows the one-viewport icon.
		String screen = app.command("tap button1");
		assertTrue(screen, screen.contains("button1(one_button)") && screen.contains("selection rectangle: around 0,0 " + w + "x" + h));
		// Touch coordinates are fractions of the view, so 0.75,0.75 falls in the bottom-right
		// quarter and the rectangle moves to w,h.
		screen = app.command("touch 0.75 0.75");
		assertTrue(screen, screen.contains("selection rectangle: around " + w + "," + h + " " + w + "x" + h));
		// The second tap goes back to one viewport and hides the rectangle.
		screen = app.command("tap button1");
		assertTrue(screen, screen.contains("button1(four_button)") && screen.contains("selection rectangle: hidden"));
		app.command("pick 1");
		// Viewports are numbered from 1, so the bottom-right quarter is 4, and a product picked
		// after leaving split view is still recorded with it.
		assertTrue(app.activity.getTryLive().getSession(), app.activity.getTryLive().getSession().contains("\"viewport\":4"));
	}

	@Test
	public void pauseFreezesTrackingAndVideoUntilPlay() {
		app.command("face");
		// The button shows the play icon while paused and the other icon while playing.
		assertTrue(app.command("tap button2").contains("button2(play_button)"));
		app.command("blank");   // a paused video doesn't see the user go
		assertEquals(View.GONE, visibility(R.id.calibration));
		assertTrue(app.command("tap button2").contains("button2(puase_button)"));
		app.command("blank");
		assertEquals(View.VISIBLE, visibility(R.id.calibration));
	}

	@Test
	public void photoIsShared() {
		app.command("face");
		String screen = app.command("tap button3");
		assertTrue(screen, screen.matches("(?s).*started: chooser for android.intent.action.SEND image/\\S+ content://media/\\S+"));
	}

	@Test
	public void linksOpenTheirPages() {
		app.command("face");
		// The page is served by the local server, whose port the pattern leaves open.
		String screen = app.command("tap button4");   // the current product has no page: the next one's
		assertTrue(screen, screen.matches("(?s).*started: android.intent.action.VIEW http://localhost:\\d+/\\S+/files/pages/opt-1002.html"));
		// Pairs of button id name and string resource name; the expected URL is read from the
		// resources at run time.
		String[][] links = { { "shop_button", "shop_url" }, { "story_button", "story_url" }, { "contact_button", "contact_url" } };
		for (String[] link : links) {
			assertTrue(app.command("tap " + link[0]).endsWith("started: android.intent.action.VIEW " + app.activity.getString(
					app.activity.getResources().getIdentifier(link[1], "string", app.activity.getPackageName()))));
		}
	}

	/** Starts the app again on a catalog whose product pages matching the pattern are taken out. */
	private void startWithoutProductPages(String pattern) throws Exception {
		// The running activity goes first, and startSaas(data) then stops the default server
		// because the data differ.
		stop();
		Path data = Files.createTempDirectory("saas");
		Host.copySaasData(data);
		Path medias = data.resolve("com.velroria.optimate/catalogs/eyewear/medias.json");
		// The pattern sits inside the quotes, so it selects which "product_url" entries are
		// removed; "[^\"]*" removes all of them.
		Files.writeString(medias, Files.readString(medias).replaceAll("\"product_url\": \"" + pattern + "\"", ""));
		Host.startSaas(data.toFile());
		app.start();
	}

	@Test
	public void noProductPageNoLink() throws Exception {
		// With no page in the catalog, the link button starts no activity at all.
		startWithoutProductPages("[^\"]*");
		try {
			app.command("face");
			String screen = app.command("tap button4");
			assertFalse(screen, screen.contains("started"));
		} finally {
			Host.stopSaas();
		}
	}

	@Test
	public void lastProductWithoutPageLinksTheFirstPage() throws Exception {
		// Only the last product's page is removed: from product 3 the search wraps to product 0,
		// which has no page, then to product 1's opt-1002.
		startWithoutProductPages("files/pages/opt-1004\\.html");
		try {
			app.pick(3);
			app.command("face");
			long start = System.nanoTime();
			String screen = app.command("tap button4");
			assertTrue(screen, screen.matches("(?s).*started: android.intent.action.VIEW http://localhost:\\d+/\\S+/files/pages/opt-1002.html"));
			// Five seconds in nanoseconds: the tap must return well before that.
			assertTrue(System.nanoTime() - start < 5_000_000_000L);   // the UI thread is not held
		} finally {
			Host.stopSaas();
		}
	}

	@Test
	public void pauseAndResumePlayAgainWithTheProduct() {
		app.pick(1);
		app.command("face");
		// After a lifecycle pause and resume, tracking starts over, so the overlay shows, and the
		// tried product is loaded again.
		app.command("pause");
		app.command("resume");
		assertEquals(View.VISIBLE, visibility(R.id.calibration));
		assertTrue(app.activity.getTryLive().getSession().contains("OPT-1002"));
		assertTrue(app.command("face").contains("controller"));
	}

	@Test
	public void pauseAndResumeBeforeReadyWaitOnce() {
		stop();
		// A fresh activity is paused and resumed right after setup, before the engine is ready,
		// and once settled it must no longer show any waiting.
		app.controller = Robolectric.buildActivity(TryLiveEyewearActivity.class).setup().pause().resume();
		app.activity = app.controller.get();
		app.settle();
		assertFalse(app.screen(), app.screen().contains("waiting"));
	}

	@Test
	public void recreatedActivitySkipsTheSync() {
		Host.stopSaas();   // the back end can't be reached: the stored catalog and profile serve
		// The recreated activity builds its cover flow and calibration from what was stored, with
		// no server to answer.
		app.command("recreate");
		assertTrue(app.screen(), app.screen().contains("cover flow (4 products)"));
		assertEquals(View.VISIBLE, visibility(R.id.calibration));
	}

	@Test
	public void offlineTheEngineLoadsOnlyWhatItHas() {
		app.command("network off");
		app.command("pause");
		// Going through pause and resume while offline restarts the engine offline, and only
		// products it already has will load.
		app.command("resume");   // the product tried at start is had
		assertFalse(app.screen().contains("toast"));
		String screen = app.command("pick 3");
		assertTrue(screen, screen.contains("loading failure"));
		app.command("network on");
		app.command("pause");
		app.command("resume");
		// A resume with the network back brings the player out of offline mode.
		assertFalse(app.activity.getTryLive().isOffline());
	}

	@Test
	public void analyticsAndStatisticsHearOfTheUse() {
		app.pick(1);
		app.settle();
		// Analytics hits are logged under this tag; both an app view and an event must have been
		// sent.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("&t=appview")));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("&t=event")));
		// The empty default makes a token that was never stored fail the check.
		String token = app.activity.getPreferences(Activity.MODE_PRIVATE).getString("ti.session.token", "");
		assertNotEquals("", token);
	}
}
