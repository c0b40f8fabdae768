/*
 * Checks under Robolectric that the trylive layout holds the views looked up here with the
 * expected types, that ScreenPercentImageButton sizes itself from a percentage of the screen and
 * its drawable's aspect ratio in both orientations, and that GlassesPagerAdapter first shows a
 * spinner for each product, then its downloaded thumbnail and name. The adapter test serves
 * generated PNGs from a local HTTP server whose request path gives the image width, and runs the
 * main looper by hand until the adapter has reported both downloads.
 */
package com.velroria.optimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.sun.net.httpserver.HttpServer;
import com.velroria.widget.ScreenPercentImageButton;
import com.velroria.widget.ScreenPercentImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own activity,
	 * already taken through setup (create, start, resume, visible).
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void trylive_layoutHasEveryViewTheActivityLooksUp() {
		View root = activity.getLayoutInflater().inflate(R.layout.trylive, null);
		// The inflated root must itself carry the trylive id, not just contain it.
		assertEquals(R.id.trylive, root.getId());
		assertTrue(root instanceof FrameLayout);
		FrameLayout dfusion = (FrameLayout) root.findViewById(R.id.dfusion);
		// The casts make the test fail if the viewport or rectangle is no longer a FrameLayout.
		View viewport = (FrameLayout) root.findViewById(R.id.viewport);
		View rectangle = (FrameLayout) root.findViewById(R.id.rectangle);
		// the rectangle overlays the viewport: same parent, drawn after it
		ViewGroup parent = (ViewGroup) viewport.getParent();
		assertTrue(rectangle.getParent() == parent && parent.indexOfChild(rectangle) > parent.indexOfChild(viewport));
		assertTrue(dfusion.findViewById(R.id.controller) instanceof LinearLayout);
		// The four buttons are searched under the dfusion container, so moving one out of it fails
		// the test.
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 })
			assertTrue(dfusion.findViewById(id) instanceof ImageButton);
		assertTrue(root.findViewById(R.id.calibration) instanceof RelativeLayout);
		RelativeLayout header = (RelativeLayout) root.findViewById(R.id.header);
		for (int id : new int[] { R.id.shop_button, R.id.story_button, R.id.contact_button })
			assertTrue(header.findViewById(id) != null);
		assertTrue(root.findViewById(R.id.message) instanceof TextView);
		assertTrue(root.findViewById(R.id.load) != null);
		assertTrue(root.findViewById(R.id.fancyCoverFlow) instanceof FancyCoverFlow);
	}

	@Test
	public void screenPercentImageButton_measuresToWidthPercentInPortraitAndHeightPercentInLandscape() {
		// 30% of the width when portrait, 10% of the height when landscape; the drawable (2:1) gives the other side
		ScreenPercentImageButton button = new ScreenPercentImageButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.horizontalPercent, "30").addAttribute(R.attr.verticalPercent, "10").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(40);
		drawable.setIntrinsicHeight(20);
		button.setImageDrawable(drawable);
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		// A spec of 0 is UNSPECIFIED with size 0, so the size comes only from the button's own
		// percentage rule.
		button.measure(0, 0);
		// Width is 30% of the screen width and height half of that, from the 40x20 drawable; with
		// a 320 px wide screen this is 96 and 48, divided in that order so rounding matches
		// (320*30/100 = 96, then 96/2 = 48).
		assertEquals(Arrays.asList(w * 30 / 100, w * 30 / 100 / 2), Arrays.asList(button.getMeasuredWidth(), button.getMeasuredHeight()));

		// The qualifier change updates the configuration, so the button's resources report
		// landscape metrics when read again.
		RuntimeEnvironment.setQualifiers("+land");
		int h = button.getResources().getDisplayMetrics().heightPixels;
		button.measure(0, 0);
		// In landscape the height drives the size: a 480 px tall screen gives 48 high and 96 wide.
		assertEquals(Arrays.asList(h * 10 / 100 * 2, h * 10 / 100), Arrays.asList(button.getMeasuredWidth(), button.getMeasuredHeight()));
	}

	@Test
	public void glassesPagerAdapter_showsSpinnerThenDownloadedThumbnailAndNamePerProduct() throws Exception {
		// Port 0 lets the system pick a free port; binding to loopback keeps the server local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// /W.png: a W x 40 PNG
			int width = Integer.parseInt(ex.getRequestURI().getPath().replaceAll("\\D", ""));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "png", png);
			// The exact length is sent so the client reads the whole PNG body.
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		try {
			// The real port is read back after binding because port 0 was requested.
			String base = "http://localhost:" + server.getAddress().getPort() + "/";
			GlassesPagerAdapter adapter = new GlassesPagerAdapter(activity.getApplicationContext(),
					Arrays.asList(base + "80.png", base + "40.png"), Arrays.asList("Aviator", "Round"));
			AtomicInteger refreshes = new AtomicInteger();
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					refreshes.incrementAndGet();
				}
			});
			FancyCoverFlow coverFlow = new FancyCoverFlow(activity, null);
			activity.setContentView(coverFlow);
			coverFlow.setAdapter(adapter);
			// laid out right away (the main looper not idled): the downloads can't have been handed back yet
			int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
			// The height spec 0 is UNSPECIFIED, so the cover flow chooses its own height.
			coverFlow.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), 0);
			coverFlow.layout(0, 0, screenWidth, coverFlow.getMeasuredHeight());
			assertEquals(2, adapter.getCount());
			for (int i = 0; i < 2; i++)
				assertTrue(((ViewGroup) coverFlow.getChildAt(i)).getChildAt(0) instanceof ProgressBar);

			// Polls for up to 10 seconds of real time, running queued main-looper work every 10
			// ms, until the observer has counted one change for each of the two downloads.
			for (long end = System.currentTimeMillis() + 10000; refreshes.get() < 2 && System.currentTimeMillis() < end; Thread.sleep(10))
				shadowOf(Looper.getMainLooper()).idle();
			// Extra looper time lets any work posted after the last change, such as relayout, run
			// before checking.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

			String[] names = { "Aviator", "Round" };
			int[] widths = { 80, 40 };
			assertEquals(2, coverFlow.getChildCount());
			for (int i = 0; i < 2; i++) {
				ViewGroup item = (ViewGroup) coverFlow.getChildAt(i);
				ScreenPercentImageView image = (ScreenPercentImageView) item.getChildAt(0);
				assertEquals(widths[i], ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
				assertEquals(names[i], ((TextView) item.getChildAt(1)).getText().toString());
				// the thumbnail is sized to 20% of the screen width, keeping the bitmap's aspect ratio
				image.measure(0, 0);
				int w = screenWidth * 20 / 100;
				// The image width is 20% of the screen and the height keeps the bitmap's 40 px
				// height ratio: with 64 px width, the 80x40 image is 32 high and the 40x40 image
				// 64.
				assertEquals(Arrays.asList(w, w * 40 / widths[i]), Arrays.asList(image.getMeasuredWidth(), image.getMeasuredHeight()));
			}
		} finally {
			server.stop(0);
		}
	}
}
