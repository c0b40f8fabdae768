/*
 * Tests the image download and cache helpers against the local SaaS server and a throwaway HTTP
 * server. A first request fills an ImageView and writes the file to the path
 * Base64FilePathGenerator derives from the url. A second, resized request is served from that
 * cache without a new download. Two downloads whose long urls end alike must land in different
 * files, and a dropped connection must leave no cache file.
 */
package com.veltevio.trylive.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.veltevio.trylive.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageViewUpdaterTest {
	/**
	 * Waits up to 20 s for a bitmap drawable, then returns its bitmap, or fails when none came.
	 */
	private static Bitmap shown(ImageView v) {
		Host.idleUntil(() -> v.getDrawable() instanceof BitmapDrawable, 20000);
		assertTrue(v.getDrawable() instanceof BitmapDrawable);
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void fillsImageViewFromUrlThenFromItsCache() throws Exception {
		Host.startSaas();
		Application app = RuntimeEnvironment.getApplication();
		URL url = new URL("http://localhost:8765/public_api/domain/com.velroria.optimate/files/thumbnails/opt-1002.png");
		ImageViewUpdater updater = new ImageViewUpdater(app, 30);
		ImageView first = new ImageView(app), second = new ImageView(app);

		updater.requestImage(url, first, -1);
		// Without a target size, the bitmap keeps the served image's width of 64 px.
		assertEquals(64, shown(first).getWidth());
		// The cache path comes from the url, so the test can find the file and compare it byte for
		// byte with the served one.
		File cached = new File(new Base64FilePathGenerator(app).generatePath(url).toString());
		assertArrayEquals(Files.readAllBytes(new File("stubs/saas/data/com.velroria.optimate/files/thumbnails/opt-1002.png").toPath()),
				Files.readAllBytes(cached.toPath()));

		// Backdating by an hour tells a new download apart from a cache hit. Times are compared in
		// whole seconds because file times can be coarse.
		long before = System.currentTimeMillis() - 3600_000;
		assertTrue(cached.setLastModified(before));
		updater.requestImage(url, second, -1, 32, 32);
		assertEquals(32, shown(second).getHeight());
		assertEquals(before / 1000, cached.lastModified() / 1000);   // not fetched again
	}

	@Test
	public void longUrlsThatEndAlikeAreCachedApart() throws Exception {
		Host.startSaas();
		SyncFileDownloader downloader = new SyncFileDownloader(RuntimeEnvironment.getApplication());
		for (String ref : new String[] { "opt-1001", "opt-1002" }) {
			// Only the file name differs, and it comes before a long, shared query tail; each
			// download must return its own file.
			Uri cached = downloader.downloadFileIfNeeded(new URL("http://localhost:8765/public_api/domain/com.velroria.optimate/files/thumbnails/"
					+ ref + ".png?utm_source=newsletter&utm_medium=email&utm_campaign=spring"));
			assertArrayEquals(Files.readAllBytes(new File("stubs/saas/data/com.velroria.optimate/files/thumbnails/" + ref + ".png").toPath()),
					Files.readAllBytes(new File(cached.toString()).toPath()));
		}
	}

	@Test
	public void aDroppedDownloadLeavesNoCacheAndNoImage() throws Exception {
		// Port 0 picks a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {   // the connection drops after the image's first bytes
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			ex.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/thumbnail.png");
			// The synchronous downloader still returns a path, but no file exists there.
			assertFalse(new File(new SyncFileDownloader(app).downloadFileIfNeeded(url).toString()).exists());
			ImageDownloader sized = new ImageDownloader(app, (urls, paths, bitmaps) -> {}, 32, 32);
			// The sized downloader finishes within 20 s and gives 1 for this dropped download; its
			// listener does nothing.
			assertEquals(Integer.valueOf(1), sized.execute(url).get(20, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}
}
