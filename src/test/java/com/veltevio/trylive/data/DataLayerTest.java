/*
 * Checks the local product database after a canned import. setUp builds an activity, a
 * TryLiveEyewear player and a TryLiveDataManager, then feeds three in-memory JSON streams (medias,
 * catalog, client settings) through SaasSynchronizer.process. Every test therefore starts from the
 * same two products, one root set and one child set. Tests read back through ProductDataManager
 * and ProductSetDataManager, write updates and deletes, and count table rows and the references
 * held on the shared thumbnail's file row. The cursor helpers close each cursor they are given, so
 * a cursor must not be used again after it is passed to first or count.
 */
package com.veltevio.trylive.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.FrameLayout;

import com.veltevio.trylive.TryLiveContext;
import com.veltevio.trylive.eyewear.TryLiveEyewear;
import com.veltevio.trylive.saas.SaasSynchronizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The data layer as TryLive joins it; the medias and the catalog come in through the parsers (canned streams). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * The two medias share one thumbnail, one tag and one category. Only m1 has client data and an
	 * explicit accessory flag, and m1 lists two manifests against m2's one, so the tests can tell
	 * the rows apart.
	 */
	private static final String MEDIAS = "{\"medias\":["
			+ "{\"id\":\"m1\",\"reference\":\"R1\",\"marketing_name\":\"One\",\"thumbnail_url\":\"t/shared.png\",\"accessory\":false,"
			+ "\"updated_at\":\"2024-03-01T10:00:00Z\",\"categories\":[\"sun\"],\"tags\":{\"shape\":\"round\"},"
			+ "\"client_data\":{\"product_url\":\"p/1.html\"},\"dfusion_manifests\":[\"a.json\",\"b.json\"]},"
			+ "{\"id\":\"m2\",\"reference\":\"R2\",\"thumbnail_url\":\"t/shared.png\",\"categories\":[\"sun\"],"
			+ "\"tags\":{\"shape\":\"round\"},\"dfusion_manifests\":[\"c.json\"]}]}";
	/**
	 * The root set has no medias and one child. The child names m1, m2 and m9, but no media has
	 * the id m9, so the import keeps two links. The child reuses the medias' thumbnail, which
	 * gives the file row its third holder.
	 */
	private static final String CATALOG = "{\"catalog\":{\"id\":\"s1\",\"name\":\"Root\",\"medias\":[],\"children\":["
			+ "{\"id\":\"s2\",\"name\":\"Sun\",\"thumbnail_url\":\"t/shared.png\",\"medias\":[\"m1\",\"m2\",\"m9\"]}]},"
			+ "\"thumbnail_profiles\":{\"small\":[64,64]},\"thumbnail_token\":\"tok\"}";
	/**
	 * The third stream for setSaasConnections; it holds only a default language.
	 */
	private static final String CLIENT = "{\"default_language\":\"fr\"}";

	/**
	 * Rebuilt by setUp before each test. pdm and psm are taken from dm, and the row counts below
	 * read dm.getDb() directly.
	 */
	private TryLiveDataManager dm;
	private ProductDataManager pdm;
	private ProductSetDataManager psm;
	private SaasSynchronizer sync;
	private TryLiveContext context;
	private TryLiveEyewear trylive;

	@Before
	public void setUp() {
		// Robolectric takes the activity through its lifecycle, so the player and the data manager
		// get a working Context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = TryLiveContext.load(activity, "TryLiveContext.properties");
		trylive = new TryLiveEyewear(activity, context, new FrameLayout(activity));
		dm = new TryLiveDataManager();
		dm.init(trylive);
		// The sub-managers are taken from dm only after init has bound it to the player.
		pdm = dm.getProductDataManager();
		psm = dm.getProductSetDataManager();
		// The token callback does nothing because these tests never look at billing. The
		// synchronizer writes into the same dm that the managers read.
		sync = new SaasSynchronizer(activity, context, token -> { }, dm);
		importAll();
	}

	/**
	 * Each call opens fresh streams from the constants, so it can run again later; a second call
	 * re-imports everything. The test fails here unless process returns true.
	 */
	private void importAll() {
		sync.setSaasConnections(stream(MEDIAS), stream(CATALOG), stream(CLIENT));
		assertTrue(sync.process());
	}

	/**
	 * A stream is used up once it is read, so each call wraps the UTF-8 bytes in a new one.
	 */
	private static InputStream stream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Counts every row of a table, named as it stands in the database, without any manager's
	 * filtering.
	 */
	private long rows(String table) {
		return DatabaseUtils.queryNumEntries(dm.getDb(), table);
	}

	/**
	 * Reads one column of the first row, or returns null when the cursor is empty. The cursor is
	 * closed in every case. getColumnIndexOrThrow throws on a missing column instead of giving -1.
	 */
	private static String first(Cursor c, String column) {
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * With the canned catalog, the root has exactly one child, the Sun set.
	 */
	private String firstChild(String productSetId) throws Exception {
		return first(psm.queryAllChildren(productSetId, null, null, null, null), ProductSetDataManager.ID);
	}

	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * longForQuery throws when no row matches, so call this only while the file row still exists.
	 */
	private long refCount(String url) {
		return DatabaseUtils.longForQuery(dm.getDb(), "SELECT " + FileResDataManager.FILERES_REFCOUNT + " FROM "
				+ FileResDataManager.FILERES_TABLE + " WHERE " + FileResDataManager.FILERES_URL + "=?", new String[] { url });
	}

	@Test
	public void importedProductsAndSetTreeAreRead() throws Exception {
		// Local product ids differ from the SaaS id m1; getSaasIdFromId maps a local id back to
		// it.
		String id = pdm.getIdFromReference("R1");
		assertEquals("R1", first(pdm.getProductFromId(id), ProductDataManager.REFERENCE));
		assertEquals("One", pdm.getMarketingNameFromReference("R1"));
		assertEquals("m1", pdm.getSaasIdFromId(id));
		assertArrayEquals(new String[] { "a.json", "b.json" }, pdm.getDFusionManifestFromReference("R1"));
		assertEquals("t/shared.png", pdm.getThumbnailUrlFromId(id));
		// The sized variant builds a thumbnail service url with the stored path percent-encoded,
		// so its slash becomes %2F. Only the prefix is checked.
		assertTrue(pdm.getThumbnailUrlFromId(id, 64).startsWith(context.getArsdpUrl() + "/api/thumbnail/src/t%2Fshared.png/"));

		String tagId = first(pdm.queryAllTags(id, null, null, null, null), TagDataManager.ID);
		assertEquals("shape", first(pdm.querySingleTag(id, tagId, null, null, null, null), TagDataManager.NAME));
		// Both products point at one tag row, so the tag id found through R1 also resolves under
		// R2.
		assertEquals("round", first(pdm.querySingleTag(pdm.getIdFromReference("R2"), tagId, null, null, null, null), TagDataManager.VALUE));
		String catId = first(pdm.queryAllCategories(id, null, null, null, null), CategoryDataManager.ID);
		assertEquals("sun", first(pdm.querySingleCategory(id, catId, null, null, null, null), CategoryDataManager.NAME));
		assertEquals("p/1.html", first(pdm.queryAllClientData(id, null, null, null, null), ClientDataDataManager.VALUE));
		// R2 has no client_data, so it gets an empty cursor rather than null.
		assertEquals(0, count(pdm.queryAllClientData(pdm.getIdFromReference("R2"), null, null, null, null)));

		String root = first(psm.getRootProductSet(), ProductSetDataManager.ID);
		assertEquals("Root", psm.getNameFromId(root));
		String sun = firstChild(root);
		assertEquals("s2", psm.getSaasIdFromId(sun));
		assertEquals(1, count(psm.querySingleChild(root, sun, null, null, null, null)));
		assertEquals("t/shared.png", psm.getThumbnailUrlFromId(sun));
		// m9 is in the catalog but not among the medias: it is left out
		assertEquals(2, count(psm.queryAllProducts(sun, null, null, null, null)));
		// queryAllProducts is not recursive: the root has no products of its own, even though its
		// child holds two.
		assertEquals(0, count(psm.queryAllProducts(root, null, null, null, null)));
		assertEquals("R1", first(psm.querySingleProduct(sun, id, null, null, null, null), ProductDataManager.REFERENCE));
	}

	@Test
	public void clientDataAddedWithAProductIdBelongsToThatProduct() throws Exception {
		String id = pdm.getIdFromReference("R2");
		ContentValues v = new ContentValues();
		v.put(ClientDataDataManager.NAME, "size");
		v.put(ClientDataDataManager.VALUE, "M");
		// The id is stored as a long column value, while the managers hand ids out as strings.
		v.put(ClientDataDataManager.PRODUCTID, Long.parseLong(id));
		// Returns the new client-data row id, which must then resolve under that product.
		String cd = dm.getClientDataDataManager().insertOrReplaceClientData(v);
		assertEquals("M", first(pdm.querySingleClientData(id, cd, null, null, null, null), ClientDataDataManager.VALUE));
	}

	@Test
	public void setQueriesKeepToTheirSet() throws Exception {
		String root = first(psm.getRootProductSet(), ProductSetDataManager.ID);
		String sun = firstChild(root);
		String r1 = pdm.getIdFromReference("R1");
		// The selection matches both products, yet nothing comes back for the root, because the
		// query keeps to the products linked to that set.
		assertEquals(0, count(psm.queryAllProducts(root, null, ProductDataManager.REFERENCE + "=? OR "
				+ ProductDataManager.REFERENCE + "=?", new String[] { "R1", "R2" }, null)));
		// The provider wraps the same player, so it sees the data imported in setUp. onCreate is
		// called by hand because nothing else calls it here.
		TryLiveContentProvider provider = new TryLiveContentProvider(trylive);
		provider.onCreate();
		// The path productsets/<set>/products/<product> reaches one product inside one set.
		Uri uri = Uri.withAppendedPath(TryLiveContentProvider.CONTENT_URI, "productsets/" + sun + "/products/" + r1);
		assertEquals("R1", first(provider.query(uri, null, null, null, null), ProductDataManager.REFERENCE));
	}

	@Test
	public void accessoryAddedByHandIsCompatibleAndHasNoManifests() throws Exception {
		ContentValues a = new ContentValues();
		a.put(ProductDataManager.REFERENCE, "A1");
		a.put(ProductDataManager.ACCESSORY, true);
		// An accessory inserted with only a reference, so it has no SaaS id and no manifests.
		String a1 = pdm.insertOrReplaceProduct(a);
		ContentValues sun = new ContentValues();
		sun.put(CategoryDataManager.NAME, "sun");
		// Given only the name "sun", the accessory shares R1's category, and that is what makes it
		// compatible with R1.
		pdm.insertOrReplaceCategoryIntoProduct(a1, sun);
		Cursor c = pdm.queryCompatibleAccessories(pdm.getIdFromReference("R1"));
		assertEquals(1, c.getCount());
		assertEquals("A1", first(c, ProductDataManager.REFERENCE));
		// A product without manifests gives an empty array, not null.
		assertArrayEquals(new String[0], pdm.getDFusionManifestFromId(a1));
	}

	@Test
	public void nullThumbnailUrlReleasesTheFileOnce() throws Exception {
		String r1 = pdm.getIdFromReference("R1");
		ContentValues p = new ContentValues();
		p.put(ProductDataManager.ID, Long.parseLong(r1));
		// putNull clears the thumbnail. The same values are written twice to check that the file
		// is released only once: the count goes from 3 to 2, not to 1.
		p.putNull(ProductDataManager.THUMBNAILURL);
		pdm.insertOrReplaceProduct(p);
		pdm.insertOrReplaceProduct(p);
		assertEquals(2, refCount("t/shared.png"));
		assertNull(pdm.getThumbnailUrlFromId(r1));

		String root = first(psm.getRootProductSet(), ProductSetDataManager.ID);
		String sun = firstChild(root);
		ContentValues s = new ContentValues();
		s.put(ProductSetDataManager.ID, Long.parseLong(sun));
		s.putNull(ProductSetDataManager.THUMBNAILURL);
		// The same check for the set: two identical writes take the count from 2 to 1.
		psm.insertOrReplaceProductSet(s);
		psm.insertOrReplaceProductSet(s);
		assertEquals(1, refCount("t/shared.png"));
		assertNull(psm.getThumbnailUrlFromId(sun));
	}

	@Test
	public void updatesWithAThumbnailOrAParentKeepTheNewValues() throws Exception {
		String r1 = pdm.getIdFromReference("R1");
		ContentValues p = new ContentValues();
		p.put(ProductDataManager.ID, Long.parseLong(r1));
		p.put(ProductDataManager.MARKETINGNAME, "Renamed");
		// The new thumbnail is sent together with the new name, and the name must survive the
		// update.
		p.put(ProductDataManager.THUMBNAILURL, "t/other.png");
		pdm.insertOrReplaceProduct(p);
		assertEquals("Renamed", pdm.getMarketingNameFromId(r1));

		String root = first(psm.getRootProductSet(), ProductSetDataManager.ID);
		String sun = firstChild(root);
		ContentValues s = new ContentValues();
		s.put(ProductSetDataManager.ID, Long.parseLong(sun));
		s.put(ProductSetDataManager.NAME, "Summer");
		// insertOrReplaceChild with an existing set id updates that set instead of adding another
		// child.
		psm.insertOrReplaceChild(root, s);
		assertEquals("Summer", psm.getNameFromId(sun));
	}

	@Test
	public void secondImportReplacesAndSharedFilesAreCounted() throws Exception {
		String oldId = pdm.getIdFromReference("R1");
		// The same data is imported again. Products get new local ids and the old id maps to
		// nothing, so rows are replaced rather than duplicated, as the counts below show.
		importAll();
		assertNotEquals(oldId, pdm.getIdFromReference("R1"));
		assertNull(pdm.getSaasIdFromId(oldId));
		assertEquals(2, rows(ProductDataManager.TABLE));
		assertEquals(2, rows(ProductSetDataManager.TABLE));
		assertEquals(2, rows("PRODUCT_SET_PRODUCT"));
		assertEquals(1, rows(TagDataManager.TABLE));
		assertEquals(1, rows("CATEGORY"));
		assertEquals(1, rows(ClientDataDataManager.TABLE));
		// one file row held by both products and the set
		assertEquals(1, rows(FileResDataManager.FILERES_TABLE));
		assertEquals(3, refCount("t/shared.png"));

		// Each delete drops one holder, 3 to 2 to 1. The last delete removes the file row itself
		// instead of leaving it at zero.
		pdm.delete(pdm.getIdFromReference("R2"));
		assertEquals(2, refCount("t/shared.png"));
		String root = first(psm.getRootProductSet(), ProductSetDataManager.ID);
		// Deleting the set releases its thumbnail too.
		psm.delete(firstChild(root));
		assertEquals(1, refCount("t/shared.png"));
		pdm.delete(pdm.getIdFromReference("R1"));
		assertEquals(0, rows(FileResDataManager.FILERES_TABLE));
	}

	@Test
	public void deletesCascadeAndUnknownIdsFail() throws Exception {
		String r1 = pdm.getIdFromReference("R1"), r2 = pdm.getIdFromReference("R2");
		// a tag stays while another product still holds it
		pdm.removeAllTags(r1);
		assertEquals(0, count(pdm.queryAllTags(r1, null, null, null, null)));
		assertEquals(1, rows(TagDataManager.TABLE));
		pdm.removeAllTags(r2);
		// The shared tag row is deleted once its second holder lets go.
		assertEquals(0, rows(TagDataManager.TABLE));

		String root = first(psm.getRootProductSet(), ProductSetDataManager.ID);
		String sun = firstChild(root);
		// Lookups by an unknown reference return null. The writes below throw
		// TryLiveDataManagerException for an unknown id instead.
		assertNull(pdm.getIdFromReference("R9"));
		assertNull(pdm.getDFusionManifestFromReference("R9"));
		// An unknown tag id gives an empty cursor.
		assertEquals(0, count(pdm.querySingleTag(r1, "999", null, null, null, null)));
		try {
			pdm.delete("999");
			fail("unknown product deleted");
		} catch (TryLiveDataManagerException expected) {
		}
		try {
			pdm.insertOrReplaceTagIntoProduct("999", new ContentValues());
			fail("tag added to an unknown product");
		} catch (TryLiveDataManagerException expected) {
		}
		try {
			psm.removeChild(root, "999", false);
			fail("unknown child removed");
		} catch (TryLiveDataManagerException expected) {
		}
		// a product added twice to the set goes with it
		ContentValues again = new ContentValues();
		again.put(ProductDataManager.ID, Long.parseLong(r1));
		// Links R1 to Sun a second time, on top of the link made by the import.
		psm.insertOrReplaceProductIntoProductSet(sun, again);
		// With true, removing the child also deletes its products. That leaves only the root set,
		// no products and no links, duplicate link included.
		psm.removeChild(root, sun, true);
		assertEquals(1, rows(ProductSetDataManager.TABLE));
		assertEquals(0, rows(ProductDataManager.TABLE));
		assertEquals(0, rows("PRODUCT_SET_PRODUCT"));

		// Import again so that every table has rows before deleteAll.
		importAll();
		dm.deleteAll(false);
		// Table names are written out literally, and each name is the message of its assertion.
		for (String t : new String[] { "PRODUCT", "PRODUCT_SET", "PRODUCT_SET_PRODUCT", "FILE_RES", "TAG", "PRODUCT_TAG", "CATEGORY", "PRODUCT_CATEGORY", "CLIENT_DATA" })
			assertEquals(t, 0, rows(t));

	}
}
