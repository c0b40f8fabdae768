package com.veltevio.trylive;

import com.veltevio.trylive.eyewear.TryLiveEyewear;
import com.veltevio.trylive.home.TryLiveHome;
import com.veltevio.trylive.watches.TryLiveWatches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * The SDK's example: a player used as a caller uses it, on an activity with a FrameLayout, on the engine
 * and SaaS stand-ins. The first line of standard input names the player (home, watches or eyewear); then
 * one command a line, and after each the listener events that arrived since the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
	private Caller c;
	private TryLive player;
	private int seen;

	@Test
	public void run() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in)));
		String name = in.readLine();
		c = new Caller();
		// Any other name, null included, gives the eyewear player.
		player = c.start((a, f) -> "home".equals(name) ? new TryLiveHome(a, c.context(), f)
				: "watches".equals(name) ? new TryLiveWatches(a, c.context(), f) : new TryLiveEyewear(a, c.context(), f));
		System.out.println(player.getClass().getSimpleName() + " playing" + events());
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			if (line.trim().isEmpty()) continue;
			String said;
			try {
				// Split in two at most: the command, and the rest as one argument.
				said = command(line.trim().split("\\s+", 2));
			} catch (ClassCastException e) {
				said = "(not for " + player.getClass().getSimpleName() + ")";
			} catch (RuntimeException e) {
				said = "(" + e + ")";
			}
			System.out.println("> " + line + (said.isEmpty() ? "" : "\n" + said) + events());
		}
		c.close();
		System.exit(0);
	}

	/** Runs one command, each one call of the player (or the host's part); returns what the call returned. */
	private String command(String[] w) {
		// With no argument, a is null and f is empty.
		String a = w.length > 1 ? w[1] : null;
		String[] f = a == null ? new String[0] : a.split("\\s+");
		switch (w[0]) {
		case "set": return player.setProduct(a);
		case "unset": return String.valueOf(player.unsetProduct(a));
		case "unsetselected": return String.valueOf(((TryLiveHome) player).unsetSelectedProduct());
		case "session":
			if (a == null) return player.getSession();
			player.setSession(a);
			break;
		// Equal start and end points, so the touch is a tap.
		case "tap": c.touch(Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[0]), Float.parseFloat(f[1])); break;
		case "drag": c.touch(Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3])); break;
		// By default the subject is 0.4 of the frame wide and centred.
		case "face": Host.showCamera(f.length > 0 ? Float.parseFloat(f[0]) : 0.4f, f.length > 1 ? Float.parseFloat(f[1]) : 0f); break;
		case "blank": Host.showCamera(0f, 0f); break;
		case "recalibrate":
			if (player instanceof TryLiveWatches) ((TryLiveWatches) player).recalibrate();
			else ((TryLiveEyewear) player).recalibrate();
			break;
		case "scale":
			if (player instanceof TryLiveWatches) ((TryLiveWatches) player).scaleAllProducts(Float.parseFloat(a));
			else ((TryLiveEyewear) player).scaleAllProducts(Float.parseFloat(a));
			break;
		case "topview":
			if (a == null) ((TryLiveHome) player).showTopView();
			else ((TryLiveHome) player).showTopView(Integer.parseInt(a));
			break;
		case "hidetopview": ((TryLiveHome) player).hideTopView(); break;
		case "background": ((TryLiveHome) player).setBackgroundTexture(a); break;
		case "show": player.showAllProducts(); break;
		case "hide": player.hideAllProducts(); break;
		case "photo": player.takePhoto(); break;
		case "viewports": player.setNumViewports(Integer.parseInt(a)); break;
		case "download":
			if (a == null) player.downloadAll();
			else player.downloadProduct(a);
			break;
		case "offline": player.setOffline("on".equals(a)); break;
		default: return "(unknown command)";
		}
		return "";
	}

	/** The events heard since the last call, once the engine ran what was sent: none came for half a second. */
	private String events() {
		// Time of the last new event, and the count then. An array, so the lambda can update them.
		long[] last = { System.currentTimeMillis(), c.events.size() };
		Host.idleUntil(() -> {
			if (c.events.size() != last[1]) { last[1] = c.events.size(); last[0] = System.currentTimeMillis(); }
			// Done after 500 ms with no new event, or 10 seconds in all, with whatever arrived.
			return System.currentTimeMillis() - last[0] > 500;
		}, 10000);
		StringBuilder s = new StringBuilder();
		// seen moves on, so each event is printed once.
		for (; seen < c.events.size(); seen++) s.append("\n  ").append(c.events.get(seen));
		return s.toString();
	}
}
