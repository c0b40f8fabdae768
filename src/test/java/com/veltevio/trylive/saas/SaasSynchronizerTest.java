/*
 * Runs SaasSynchronizer against a local SaaS server that serves a copy of its data, refilled
 * before each test. setUp initializes a player, which fetches its profile and asks for a licence.
 * It then builds a synchronizer on the player's data manager, whose billing callback appends to a
 * list. Tests import the catalog and edit copied files to change their content and modification
 * time. They check the reload and the rollback through the data managers, the session token
 * through preferences and the billing list, and the licence through private fields.
 */
package com.veltevio.trylive.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.FrameLayout;

import com.veltevio.trylive.LLTryLive;
import com.veltevio.trylive.TryLive;
import com.veltevio.trylive.TryLiveContext;
import com.veltevio.trylive.data.ClientDataDataManager;
import com.veltevio.trylive.data.ProductDataManager;
import com.veltevio.trylive.data.ProductSetDataManager;
import com.veltevio.trylive.data.TryLiveDataManager;
import com.veltevio.trylive.eyewear.TryLiveEyewear;
import com.veltevio.trylive.Host;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The app's sync with the SaaS stand-in (stubs/saas) on a copy of its data, on the port the app's settings name. */
@RunWith(RobolectricTestRunner.class)
public class SaasSynchronizerTest {
	/**
	 * The temporary directory the server serves from; it is created once per class and refilled by
	 * setUp.
	 */
	private static Path copy;

	private Activity activity;
	private TryLive trylive;
	private TryLiveDataManager dm;
	/**
	 * The tokens the synchronizer hands to billing, in order.
	 */
	private final List<String> billing = new ArrayList<>();
	private SaasSynchronizer sync;

	@BeforeClass
	public static void startServer() throws Exception {
		copy = Files.createTempDirectory("saas");
		Host.startSaas(copy.toFile());
	}

	@AfterClass
	public static void stopServer() {
		Host.stopSaas();
	}

	/** Fresh data; the app fetches its profile and asks for a licence (TryLive.initialize without a sync). */
	@Before
	public void setUp() throws Exception {
		// A fresh copy before each test, so one test's edits never reach another.
		Host.copySaasData(copy);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		trylive = new TryLiveEyewear(activity, TryLiveContext.load(activity, "TryLiveContext.properties"), new FrameLayout(activity));
		trylive.initialize(true);
		// Waits up to 30 s for initialize to finish; the data manager is read only after that.
		assertTrue(Host.idleUntil(trylive::isInitialized, 30000));
		dm = trylive.getDataManager();
		sync = new SaasSynchronizer(activity, trylive.getContext(), billing::add, dm);
	}

	private File catalogFile(String name) {
		return copy.resolve("com.velroria.optimate/catalogs/eyewear/" + name).toFile();
	}

	/** Rewrites a catalog file and dates it later, as an edit on the back end does. */
	private void edit(String name, String from, String to, long later) throws Exception {
		File f = catalogFile(name);
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace(from, to), StandardCharsets.UTF_8);
		// The later date makes the catalog look changed. The offsets grow (60 s, then 120 s) so
		// that each edit is newer than the one before.
		assertTrue(f.setLastModified(System.currentTimeMillis() + later));
	}

	/**
	 * Reads a private field declared on c. Passing the declaring class reaches a superclass field
	 * through a subclass instance.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * An empty cursor makes getString throw, since moveToFirst has left no row to read.
	 */
	private String firstId(Cursor c) {
		c.moveToFirst();
		String id = c.getString(c.getColumnIndex(ProductSetDataManager.ID));
		c.close();
		return id;
	}

	@Test
	public void firstSyncImportsAllAndAnUnchangedDateKeepsTheData() {
		assertTrue(sync.process());
		ProductDataManager pdm = dm.getProductDataManager();
		ProductSetDataManager psm = dm.getProductSetDataManager();
		String saas = trylive.getContext().getSaasUrl();
		// The served data holds four products, two child sets under the root, two products in
		// Sunglasses and two product_url entries.
		assertEquals(4, count(pdm.queryAll(null, null, null, null)));
		// Manifest paths come back as absolute urls built on the SaaS url.
		assertEquals(saas + "/public_api/domain/com.velroria.optimate/files/manifests/opt-1003.json",
				pdm.getDFusionManifestFromReference("OPT-1003")[0]);
		assertTrue(pdm.getThumbnailUrlFromReference("OPT-1004").startsWith(saas));

		String root = firstId(psm.getRootProductSet());
		assertEquals("Eyewear", psm.getNameFromId(root));
		assertEquals(2, count(psm.queryAllChildren(root, null, null, null, null)));
		String sun = firstId(psm.getProductSetFromName("Sunglasses"));
		assertEquals(2, count(psm.queryAllProducts(sun, null, null, null, null)));

		Cursor urls = dm.getClientDataDataManager().queryAll(null, ClientDataDataManager.NAME + "=?", new String[] { "product_url" }, null);
		assertEquals(2, urls.getCount());
		urls.close();
		assertEquals("en", sync.getDefaultLanguage());

		String id = pdm.getIdFromReference("OPT-1001");
		// A second synchronizer on the same dm still succeeds while the server's date is
		// unchanged, and it keeps the existing rows.
		assertTrue(new SaasSynchronizer(activity, trylive.getContext(), billing::add, dm).process());
		// ids are never reused: the same id means no import
		assertEquals(id, pdm.getIdFromReference("OPT-1001"));
		assertEquals(4, count(pdm.queryAll(null, null, null, null)));
	}

	@Test
	public void aChangedCatalogReloadsAndAFailedImportRollsBack() throws Exception {
		ProductDataManager pdm = dm.getProductDataManager();
		assertTrue(sync.process());
		String first = pdm.getIdFromReference("OPT-1001");

		// A renamed product with a later date makes the next process re-import it under a new id.
		edit("medias.json", "Aviator Classic\"", "Aviator Gold\"", 60000);
		assertTrue(sync.process());
		String reloaded = pdm.getIdFromReference("OPT-1001");
		assertNotEquals(first, reloaded);
		assertEquals("Aviator Gold", pdm.getMarketingNameFromReference("OPT-1001"));

		edit("medias.json", "Aviator Gold\"", "Aviator Silver\"", 120000);
		// Dropping one quote makes catalog.json unreadable, so process returns false. The previous
		// import stays, with the same ids, the old name and one root set.
		edit("catalog.json", "\"children\"", "\"children", 120000);
		assertFalse(sync.process());
		assertEquals(reloaded, pdm.getIdFromReference("OPT-1001"));
		assertEquals("Aviator Gold", pdm.getMarketingNameFromReference("OPT-1001"));
		assertEquals(1, count(dm.getProductSetDataManager().getRootProductSet()));
	}

	@Test
	public void aNotifyStoresTheSessionTokenAndTellsTheBilling() throws Exception {
		// The first notify gets a session token, stores it in the activity's preferences and
		// passes it to billing.
		sync.notifyProductLoaded("m1002");
		sync.close();
		String token = activity.getPreferences(Context.MODE_PRIVATE).getString(StatisticQuery.KEY_SESSION_TOKEN, null);
		assertNotNull(token);
		assertEquals(List.of(token), billing);

		// the server keeps a known session: the token is unchanged and billing is not told again
		sync.notifyProductLoaded("m1004");
		sync.close();
		assertEquals(token, activity.getPreferences(Context.MODE_PRIVATE).getString(StatisticQuery.KEY_SESSION_TOKEN, null));
		assertEquals(1, billing.size());
	}

	@Test
	public void theLicenceIsRefused() throws Exception {
		// the app asked during initialize; a refusal leaves no authorization, so play never enables SaaS
		LLTryLive lowLevel = (LLTryLive) field(trylive, TryLive.class, "scrManager");
		assertNull(field(lowLevel, LLTryLive.class, "authorization"));
	}
}
