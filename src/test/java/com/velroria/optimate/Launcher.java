/*
 * Each command acts through the activity controller, the Host helpers or touch events dispatched
 * directly, after which settle waits for the app to come to rest and screen turns the view tree
 * into text; network and screenshot answer at once without settling or printing the screen.
 * Between commands the class keeps the controller and current activity, the GL view that already
 * has a surface, how many toasts were already printed and the network info saved while offline.
 * start must run before any command.
 */
package com.velroria.optimate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import com.veltevio.trylive.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start: Robolectric hosts TryLiveEyewearActivity; this class plays the device (camera, GL surface,
 * network, touches) and the user, reading one command a line from standard input and printing the screen
 * after each. Commands: tap ID_NAME, pick N, touch X Y (fractions of the AR view), face [WIDTH [DX]],
 * blank, pause, resume, recreate, network on|off, screenshot FILE, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Drives the activity's lifecycle; pause, resume and recreate go through it.
	 */
	ActivityController<TryLiveEyewearActivity> controller;
	TryLiveEyewearActivity activity;
	/**
	 * The GL view that has been given a surface, or null; touch needs it.
	 */
	private View surface;
	/**
	 * Toasts counted so far, so screen prints only a toast shown since the last screen.
	 */
	private int toasts;
	/**
	 * The network info saved on "network off", put back on "network on".
	 */
	private NetworkInfo network;

	@Test
	public void run() throws Exception {
		System.out.println(start());
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in)));
		// Reads until end of input or a "quit" line; blank lines are skipped and print nothing.
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
			if (!line.trim().isEmpty()) System.out.println("> " + line + "\n" + command(line.trim()));
		// The activity is taken through pause, stop and destroy before the process exits.
		controller.pause().stop().destroy();
		System.exit(0);
	}

	/** Starts the SaaS back end, the device and the app, and waits until the app is ready. */
	String start() throws Exception {
		// The host pieces are set up before the activity is built, so they exist when it is
		// created.
		Host.startSaas();
		Host.addFrontCamera();
		Host.addMediaStore();
		controller = Robolectric.buildActivity(TryLiveEyewearActivity.class).setup();
		activity = controller.get();
		settle();
		return screen();
	}

	/** Lets the host play its part and the app answer: surface, main looper, GL thread. */
	void settle() {
		// First waits, with a limit of 30000, for the "wait" fragment to go away.
		Host.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("wait") == null, 30000);
		View gl = Host.glView(activity.findViewById(R.id.viewport));
		// A surface is made only for a GL view not seen before, and only after it has a width;
		// after recreate the new view gets its own surface, and surface changes only if
		// createSurface succeeds.
		if (gl != null && gl != surface && Host.idleUntil(() -> gl.getWidth() > 0, 5000)
				&& Host.createSurface(activity, gl.getWidth(), gl.getHeight())) surface = gl;
		long end = SystemClock.uptimeMillis() + 1000;
		// Waits at least a second of clock time and until the load view is no longer visible, with
		// a limit of 10000.
		Host.idleUntil(() -> SystemClock.uptimeMillis() > end
				&& activity.findViewById(R.id.load).getVisibility() != View.VISIBLE, 10000);
	}

	String command(String line) {
		String[] w = line.split("\\s+");
		switch (w[0]) {
		case "tap":
			// The id is resolved from its resource name, so any id in the app's package can be
			// tapped by name.
			View v = activity.findViewById(activity.getResources().getIdentifier(w[1], "id", activity.getPackageName()));
			// A missing, hidden or disabled view is not clicked; the reason is printed with the
			// unchanged screen.
			if (v == null || !v.isShown() || !v.isEnabled()) return "(" + w[1] + " can't be tapped)\n" + screen();
			v.performClick();
			break;
		case "pick":
			pick(Integer.parseInt(w[1]));
			break;
		case "touch":
			touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			break;
		case "face":
			// Width defaults to 0.4 and the horizontal offset to 0.
			Host.showCamera(w.length > 1 ? Float.parseFloat(w[1]) : 0.4f, w.length > 2 ? Float.parseFloat(w[2]) : 0f);
			break;
		case "blank":
			// Sends width 0 and offset 0.
			Host.showCamera(0f, 0f);
			break;
		case "pause":
			controller.pause();
			break;
		case "resume":
			controller.resume();
			break;
		case "recreate":
			controller.recreate();
			// recreate replaces the activity instance; without reloading it later commands would
			// act on the destroyed one.
			activity = controller.get();
			break;
		case "network":
			ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
			// Going offline saves the current info first, unless already offline, so it can be
			// restored.
			if (w[1].equals("off") && cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
			// Going online restores the saved info, or keeps the current one if none was saved.
			Shadows.shadowOf(cm).setActiveNetworkInfo(w[1].equals("off") ? null : network != null ? network : cm.getActiveNetworkInfo());
			return "network " + w[1];
		case "screenshot":
			View root = activity.getWindow().getDecorView();
			// The decor view is drawn into a bitmap of its own size and written as PNG; the
			// quality value has no effect on PNG.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream(w[1])) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				return "(screenshot failed: " + e + ")";
			}
			return "screenshot in " + w[1];
		default:
			return "(unknown command)";
		}
		// Every command that breaks out of the switch waits for the app to settle before the
		// screen is printed.
		settle();
		return screen();
	}

	/** The user drags the cover flow until item n is in the middle, then lifts the finger. */
	void pick(int n) {
		FancyCoverFlow flow = activity.findViewById(R.id.fancyCoverFlow);
		float x = flow.getWidth() / 2f, y = flow.getHeight() / 2f;
		// To reach a later item the finger moves left, 2 px per move; to reach an earlier one it
		// moves right.
		int step = n > flow.getSelectedItemPosition() ? -2 : 2;
		long t = SystemClock.uptimeMillis();
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// At most 500 moves, which is 1000 px of drag, stop once item n is selected.
		for (int i = 0; i < 500 && flow.getSelectedItemPosition() != n; i++)
			move(flow, t, x += step, y);
		View item = flow.getSelectedView();   // the item's middle under the flow's middle, so it doesn't settle elsewhere
		// Shifts the finger by the gap between the item's centre and the flow's: a 400 px flow
		// with the item at 190..250 has centre 220, so x moves 20 px left.
		if (item != null) x -= (item.getLeft() + item.getRight() - flow.getWidth()) / 2f;
		for (int i = 0; i < 10; i++) move(flow, t, x, y);   // and rests there: no fling
		// The up event keeps the down time t and uses the advanced clock as its event time.
		flow.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger's move, 40 ms after the last one (a slow drag). */
	private void move(View v, long down, float x, float y) {
		// Advancing the clock 40 ms per move keeps the drag speed low.
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		Host.idleUntil(() -> true, 0);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
	}

	/** The user taps the AR view at (fx, fy), fractions of its size. */
	void touch(float fx, float fy) {
		// Without a surface the tap is dropped; the screen is still printed.
		if (surface == null) return;
		long t = SystemClock.uptimeMillis();
		// Fractions scale to pixels: 0.5, 0.5 on a 480x640 view gives 240, 320.
		float x = fx * surface.getWidth(), y = fy * surface.getHeight();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up comes 50 ms after down by event time; the clock itself is not advanced.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** What the screen shows: visible parts, buttons, cover-flow items, toasts and started activities. */
	String screen() {
		StringBuilder s = new StringBuilder();
		for (String id : new String[] { "header", "dfusion", "calibration", "controller", "load", "message", "fancyCoverFlow" }) {
			View v = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
			// isShown needs the view and all its ancestors visible; text views also print their
			// text.
			if (v != null && v.isShown()) s.append(id).append(v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "").append("; ");
		}
		if (activity.getFragmentManager().findFragmentByTag("wait") != null) s.append("waiting; ");
		s.append("\nbuttons:");
		for (int i = 1; i <= 4; i++) {
			ImageButton b = activity.findViewById(activity.getResources().getIdentifier("button" + i, "id", activity.getPackageName()));
			// The resource the button's drawable was loaded from; a value of 0 or less prints "-".
			int res = Shadows.shadowOf(b.getDrawable()).getCreatedFromResId();
			s.append(" button").append(i).append('(').append(res > 0 ? activity.getResources().getResourceEntryName(res) : "-")
					.append(b.isEnabled() ? ")" : ", disabled)");
		}
		View rect = ((ViewGroup) activity.findViewById(R.id.rectangle)).getChildAt(0);
		s.append("\nselection rectangle: ");
		if (rect != null && rect.isShown()) {
			int w = rect.getWidth(), h = rect.getHeight();
			Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			rect.draw(new Canvas(shown));
			// The bounds start inverted, so if nothing was drawn the result is w,h with a size of
			// -w x -h.
			int x0 = w, y0 = h, x1 = 0, y1 = 0;   // the bounds of what it drew
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					if (shown.getPixel(x, y) != 0) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x + 1); y1 = Math.max(y1, y + 1); }
			s.append("around ").append(x0).append(',').append(y0).append(' ').append(x1 - x0).append('x').append(y1 - y0);
		} else s.append("hidden");
		FancyCoverFlow flow = activity.findViewById(R.id.fancyCoverFlow);
		s.append("\ncover flow (").append(flow.getAdapter() == null ? 0 : flow.getAdapter().getCount()).append(" products):");
		for (int i = 0; i < flow.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) flow.getChildAt(i);
			// Children hold only the visible items, so the adapter position is the first visible
			// position plus the child index.
			int pos = flow.getFirstVisiblePosition() + i;
			s.append(pos == flow.getSelectedItemPosition() ? " [" : " ").append(pos).append(':');
			for (int j = 0; j < item.getChildCount(); j++) {
				View c = item.getChildAt(j);
				s.append(c instanceof TextView ? " \"" + ((TextView) c).getText() + "\"" : c instanceof ImageView ? " thumbnail"
						: c instanceof ProgressBar ? " loading" : "");
			}
			if (pos == flow.getSelectedItemPosition()) s.append(']');
		}
		if (ShadowToast.shownToastCount() > toasts) s.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		// Reading started activities removes them from the queue, so each intent is printed once.
		for (Intent i; (i = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity()) != null; )
			s.append("\nstarted: ").append(describe(i));
		return s.toString();
	}

	static String describe(Intent i) {
		// A chooser is described by the intent it wraps, recursively.
		if (Intent.ACTION_CHOOSER.equals(i.getAction())) return "chooser for " + describe((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT));
		// Joins the action with data, type and stream extra, each only when present.
		return i.getAction() + (i.getData() != null ? " " + i.getData() : "") + (i.getType() != null ? " " + i.getType() : "")
				+ (i.getExtras() != null && i.getExtras().get(Intent.EXTRA_STREAM) != null ? " " + i.getExtras().get(Intent.EXTRA_STREAM) : "");
	}
}
