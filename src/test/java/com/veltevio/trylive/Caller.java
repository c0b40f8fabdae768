package com.veltevio.trylive;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.veltevio.trylive.eyewear.TryLiveEyewearListener;
import com.veltevio.trylive.home.TryLiveHomeListener;
import com.veltevio.trylive.watches.TryLiveWatchesListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/**
 * A caller of the SDK's players, used as the app uses TryLiveEyewear: an activity with a FrameLayout, a
 * listener object added, initialize(), then play() once onInitialized arrives. The listener records each
 * event as "name arg arg ...".
 */
public class Caller implements TryLiveHomeListener, TryLiveWatchesListener, TryLiveEyewearListener {
	/**
	 * The GL surface size. Viewport events are in these pixels, so a half-screen viewport is 320.0
	 * wide.
	 */
	public static final int W = 640, H = 480;
	/**
	 * Copy-on-write, so reading or streaming the list never throws while a callback adds to it.
	 */
	public final List<String> events = new CopyOnWriteArrayList<>();
	private final ActivityController<Activity> controller;
	public final Activity activity;
	public final FrameLayout frame;
	private TryLive player;

	public Caller() throws Exception {
		Host.startSaas();
		Host.addFrontCamera();
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		frame = new FrameLayout(activity);
		activity.setContentView(frame);
	}

	/** Creates the player on the activity and plays it; returns once the engine is ready for commands. */
	public <T extends TryLive> T start(BiFunction<Activity, FrameLayout, T> create) {
		T p = create.apply(activity, frame);
		// Set before initialize() because onInitialized calls player.play().
		player = p;
		// Added before initialize() so that onInitialized can't arrive unheard.
		p.addListener(this);
		p.initialize();
		await("onInitialized");
		// The GL view exists only once playing. Its surface is created here, retried until the
		// view appears.
		assertTrue("GL view", Host.idleUntil(() -> Host.createSurface(activity, W, H), 20000));
		await("onInitializationStatusChanged COMMAND_READY");
		return p;
	}

	public TryLiveContext context() { return TryLiveContext.load(activity, "TryLiveContext.properties"); }

	/** Waits for an event that begins with the pattern; returns the first such event. */
	public String await(String regex) {
		return events.get(await(0, regex));
	}

	/** Waits for an event that begins with the pattern, heard at index from or later; returns its index. */
	public int await(int from, String regex) {
		// An array, because the lambda can't assign a local.
		int[] at = { -1 };
		assertTrue("no '" + regex + "' in " + events, Host.idleUntil(() -> (at[0] = index(from, regex)) >= 0, 20000));
		return at[0];
	}

	private int index(int from, String regex) {
		// lookingAt matches a prefix, so "onProductLoaded" also matches "onProductLoaded X".
		for (int i = from; i < events.size(); i++) if (Pattern.compile(regex).matcher(events.get(i)).lookingAt()) return i;
		return -1;
	}

	public String find(String regex) {
		int i = index(0, regex);
		return i < 0 ? null : events.get(i);
	}

	public long count(String regex) { return events.stream().filter(e -> Pattern.compile(regex).matcher(e).lookingAt()).count(); }

	/** Returns once the engine ran every command sent so far: setFullscreen() is answered with the selected viewport. */
	public void settle() {
		// Counted before the call, so that an earlier viewport event isn't taken as the answer.
		long n = count("onSelectedViewportChanged");
		player.setFullscreen();
		assertTrue(Host.idleUntil(() -> count("onSelectedViewportChanged") > n, 20000));
	}

	/** A finger on the GL view: down at (x0,y0), moved to (x1,y1), up there; equal points make a tap. */
	public void touch(float x0, float y0, float x1, float y1) {
		View v = Host.glView(activity.getWindow().getDecorView());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Four equal steps 10 ms apart. From (0,0) to (100,40) the moves are (25,10), (50,20),
		// (75,30) and (100,40), then up at t+60.
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** The app's pause and destroy: the player pauses and terminates, the activity goes. */
	public void close() {
		// player is null when start() was never called.
		if (player != null) { player.pause(); player.terminate(); }
		controller.pause().stop().destroy();
	}

	private void rec(String name, Object... args) {
		StringBuilder b = new StringBuilder(name);
		for (Object a : args) b.append(' ').append(a);
		events.add(b.toString());
	}

	public void onInitialized() { rec("onInitialized"); player.play(); }
	public void onErrorStatusChanged(TryLive.ErrorStatus error, String message) { rec("onErrorStatusChanged", error, message); }
	public void onInitializationStatusChanged(TryLive.InitStatus status) { rec("onInitializationStatusChanged", status); }
	public void onTracked() { rec("onTracked"); }
	public void onNotTracked() { rec("onNotTracked"); }
	public void onSelectedViewportChanged(int vp, float x, float y, float w, float h) { rec("onSelectedViewportChanged", vp, x, y, w, h); }
	public void onScenarioResumed() { rec("onScenarioResumed"); }
	public void onScenarioPaused() { rec("onScenarioPaused"); }
	public void onScreenshotPerformed(String uri) { rec("onScreenshotPerformed", uri); }
	public void onProductDownloaded(String name) { rec("onProductDownloaded", name); }
	public void onLoadProductStarted(String name) { rec("onLoadProductStarted", name); }
	public void onProductLoaded(String name) { rec("onProductLoaded", name); }
	public void onProductLoadingError(String name) { rec("onProductLoadingError", name); }
	public void onUnloadProductStarted(String name) { rec("onUnloadProductStarted", name); }
	public void onProductUnloaded(String name) { rec("onProductUnloaded", name); }
	public void onDownloadProductStarted(String name) { rec("onDownloadProductStarted", name); }
	public void onProductPoseChanged(String product, String asset, float x, float y, float rz) { rec("onProductPoseChanged", product, asset, x, y, rz); }
	public void onProductSelectionChanged(String product, boolean selected) { rec("onProductSelectionChanged", product, selected); }
	public void onUserTooClose() { rec("onUserTooClose"); }
	public void onUserTooFar() { rec("onUserTooFar"); }
	public void onUserMustWait() { rec("onUserMustWait"); }
	public void onUserNotCentered() { rec("onUserNotCentered"); }
}
