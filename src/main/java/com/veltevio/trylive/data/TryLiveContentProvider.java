package com.veltevio.trylive.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.veltevio.trylive.TryLive;

class TryLiveContentProvider extends ContentProvider {
	/**
	 * Authority-only base URI with no path; its authority matches the string in every addURI call,
	 * so the two must change together.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ "com.veltevio.trylive");

	/**
	 * Aliases of the table and column names each data manager defines, so callers can build
	 * projections and ContentValues without touching those managers and the values stay in step
	 * with them.
	 */
	public static final String TAG_TABLE = TagDataManager.TABLE;
	public static final String TAG_ID = TagDataManager.ID;
	public static final String TAG_NAME = TagDataManager.NAME;
	public static final String TAG_VALUE = TagDataManager.VALUE;

	public static final String CATEGORY_TABLE = CategoryDataManager.TABLE;
	public static final String CATEGORY_ID = CategoryDataManager.ID;
	public static final String CATEGORY_NAME = CategoryDataManager.NAME;

	public static final String FILERES_TABLE = FileResDataManager.FILERES_TABLE;
	public static final String FILERES_ID = FileResDataManager.FILERES_ID;
	public static final String FILERES_URL = FileResDataManager.FILERES_URL;
	public static final String FILERES_REFCOUNT = FileResDataManager.FILERES_REFCOUNT;

	public static final String PRODUCT_TABLE = ProductDataManager.TABLE;
	public static final String PRODUCT_ID = ProductDataManager.ID;
	public static final String PRODUCT_SAASID = ProductDataManager.SAASID;
	public static final String PRODUCT_REFERENCE = ProductDataManager.REFERENCE;
	public static final String PRODUCT_BRAND = ProductDataManager.BRAND;
	public static final String PRODUCT_MODEL = ProductDataManager.MODEL;
	public static final String PRODUCT_COLOR = ProductDataManager.COLOR;
	public static final String PRODUCT_PRODUCTTYPE = ProductDataManager.PRODUCTTYPE;
	public static final String PRODUCT_DESCRIPTION = ProductDataManager.DESCRIPTION;
	public static final String PRODUCT_LASTUPDATE = ProductDataManager.LASTUPDATE;
	public static final String PRODUCT_MARKETINGNAME = ProductDataManager.MARKETINGNAME;
	public static final String PRODUCT_TITLE = ProductDataManager.TITLE;
	public static final String PRODUCT_MEDIUMTYPE = ProductDataManager.MEDIUMTYPE;
	public static final String PRODUCT_DFUSIONMANIFESTS = ProductDataManager.DFUSIONMANIFESTS;
	public static final String PRODUCT_THUMBNAILURL = ProductDataManager.THUMBNAILURL;
	public static final String PRODUCT_ACCESSORY = ProductDataManager.ACCESSORY;

	public static final String PRODUCTSET_TABLE = ProductSetDataManager.TABLE;
	public static final String PRODUCTSET_ID = ProductSetDataManager.ID;
	public static final String PRODUCTSET_SAASID = ProductSetDataManager.SAASID;
	public static final String PRODUCTSET_NAME = ProductSetDataManager.NAME;
	public static final String PRODUCTSET_DESCRIPTION = ProductSetDataManager.DESCRIPTION;
	public static final String PRODUCTSET_THUMBNAILURL = ProductSetDataManager.THUMBNAILURL;
	
	/**
	 * Client data has no ID alias here; update reaches ClientDataDataManager.ID directly instead.
	 */
	public static final String CLIENTDATA_TABLE = ClientDataDataManager.TABLE;
	public static final String CLIENTDATA_NAME = ClientDataDataManager.NAME; 
	public static final String CLIENTDATA_VALUE = ClientDataDataManager.VALUE; 
	public static final String CLIENTDATA_PRODUCTID = ClientDataDataManager.PRODUCTID; 
	
	// For ContentProvider management
	private static final int ALL_PRODUCTSETS = 1;
	/**
	 * Match codes returned by uriMatcher.match. They only need to be distinct and differ from
	 * UriMatcher.NO_MATCH (-1), so the gaps and order (ALL_CLIENTDATA 24, SINGLE_CLIENTDATA 23)
	 * carry no meaning.
	 */
	private static final int SINGLE_PRODUCTSET = 2;

	private static final int ALL_PRODUCTS = 3;
	private static final int SINGLE_PRODUCT = 4;

	private static final int ALL_TAGS = 5;
	private static final int SINGLE_TAG = 6;
	
	private static final int ALL_CLIENTDATA = 24;
	private static final int SINGLE_CLIENTDATA = 23;

	private static final int ALL_CATEGORIES = 16;
	private static final int SINGLE_CATEGORY = 17;
	
	private static final int ALL_PRODUCT_TAGS = 7;
	private static final int SINGLE_PRODUCT_TAG = 8;

	private static final int ALL_PRODUCT_CATEGORIES = 18;
	private static final int SINGLE_PRODUCT_CATEGORY = 19;
	
	private static final int ALL_PRODUCT_CLIENTDATA = 21;
	private static final int SINGLE_PRODUCT_CLIENTDATA = 22;
	
	private static final int PRODUCT_THUMBNAIL = 12;
	private static final int PRODUCTSET_THUMBNAIL = 11;

	private static final int ALL_PRODUCTSET_PRODUCTS = 9;
	private static final int SINGLE_PRODUCTSET_PRODUCT = 10;

	private static final int ALL_PRODUCTSET_CHILDREN = 13;
	private static final int SINGLE_PRODUCTSET_CHILD = 14;
	
	/**
	 * These two codes carry no id; which products come back is decided by the selection and
	 * arguments the manager receives.
	 */
	private static final int TAGGED_PRODUCTS = 15;
	private static final int CATEGORIZED_PRODUCTS = 20;
	
	/**
	 * NO_MATCH as the root code means match returns -1 for any unregistered path, which falls to
	 * the default branch of every switch below.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {

		// "#" matches only a numeric segment, so products/abc matches nothing. For nested paths
		// getPathSegments gives e.g. ["products","42","tags","7"], which is why the methods below
		// read the parent id at index 1 and the child id at index 3.
		uriMatcher.addURI("com.veltevio.trylive", "productsets", ALL_PRODUCTSETS);
		uriMatcher.addURI("com.veltevio.trylive", "productsets/#", SINGLE_PRODUCTSET);

		uriMatcher.addURI("com.veltevio.trylive", "products", ALL_PRODUCTS);
		uriMatcher.addURI("com.veltevio.trylive", "products/#", SINGLE_PRODUCT);

		uriMatcher.addURI("com.veltevio.trylive", "tags", ALL_TAGS);
		uriMatcher.addURI("com.veltevio.trylive", "tags/#", SINGLE_TAG);
		
		uriMatcher.addURI("com.veltevio.trylive", "clientdata", ALL_CLIENTDATA);	
		uriMatcher.addURI("com.veltevio.trylive", "clientdata/#", SINGLE_CLIENTDATA);
		
		uriMatcher.addURI("com.veltevio.trylive", "categories", ALL_CATEGORIES);
		uriMatcher.addURI("com.veltevio.trylive", "categories/#", SINGLE_CATEGORY);
	
		uriMatcher.addURI("com.veltevio.trylive", "products/#/tags", ALL_PRODUCT_TAGS);
		uriMatcher.addURI("com.veltevio.trylive", "products/#/tags/#", SINGLE_PRODUCT_TAG);

		uriMatcher.addURI("com.veltevio.trylive", "products/#/categories", ALL_PRODUCT_CATEGORIES);
		uriMatcher.addURI("com.veltevio.trylive", "products/#/categories/#", SINGLE_PRODUCT_CATEGORY);
		
		uriMatcher.addURI("com.veltevio.trylive", "products/#/thumbnail", PRODUCT_THUMBNAIL);
		
		uriMatcher.addURI("com.veltevio.trylive", "products/#/clientdata", ALL_PRODUCT_CLIENTDATA);
		uriMatcher.addURI("com.veltevio.trylive", "products/#/clientdata/#", SINGLE_PRODUCT_CLIENTDATA);
		
		uriMatcher.addURI("com.veltevio.trylive", "productsets/#/products",
				ALL_PRODUCTSET_PRODUCTS);
		uriMatcher.addURI("com.veltevio.trylive", "productsets/#/products/#",
				SINGLE_PRODUCTSET_PRODUCT);

		uriMatcher.addURI("com.veltevio.trylive", "productsets/#/children",
				ALL_PRODUCTSET_CHILDREN);
		uriMatcher.addURI("com.veltevio.trylive", "productsets/#/children/#",
				SINGLE_PRODUCTSET_CHILD);

		uriMatcher.addURI("com.veltevio.trylive", "productsets/#/thumbnail", PRODUCTSET_THUMBNAIL);

		uriMatcher.addURI("com.veltevio.trylive", "taggedproducts/", TAGGED_PRODUCTS);
		
		uriMatcher.addURI("com.veltevio.trylive", "categorizedproducts/", CATEGORIZED_PRODUCTS);
	}
	
	/**
	 * Null until onCreate runs; any query, insert, update or delete before that throws
	 * NullPointerException.
	 */
	private TryLiveDataManager dataMgr;
	
	// Member Variables
	private TryLive trylive = null;

	/**
	 * Stores the TryLive object that onCreate later passes to dataMgr.init. With no no-arg
	 * constructor, the platform cannot build this class from a manifest entry, so code holding a
	 * TryLive creates it.
	 */
	public TryLiveContentProvider(TryLive trylive) {
		super();
		this.trylive = trylive;
	}


	/**
	 * Collection routes map to vnd.android.cursor.dir and single-row routes to
	 * vnd.android.cursor.item. A nested route takes the type of the entity it returns, so
	 * products/5/tags/9 gives the item tags type, and productsets/3/children gives the product-set
	 * dir type. An unmatched URI throws instead of returning null.
	 */
	@Override
	public String getType(Uri uri) {
		String r = "";
		switch (uriMatcher.match(uri)) {
		case ALL_PRODUCTSETS:
		case ALL_PRODUCTSET_CHILDREN:
			r = "vnd.android.cursor.dir/vnd.veltevio.productsets";
			break;
		case SINGLE_PRODUCTSET:
		case SINGLE_PRODUCTSET_CHILD:
			r = "vnd.android.cursor.item/vnd.veltevio.productsets";
			break;
		case ALL_PRODUCTS:
		case ALL_PRODUCTSET_PRODUCTS:
		case TAGGED_PRODUCTS:
		case CATEGORIZED_PRODUCTS:
			r = "vnd.android.cursor.dir/vnd.veltevio.products";
			break;
		case SINGLE_PRODUCT:
		case SINGLE_PRODUCTSET_PRODUCT:
			r = "vnd.android.cursor.item/vnd.veltevio.products";
			break;
		case ALL_TAGS:
		case ALL_PRODUCT_TAGS:
			r = "vnd.android.cursor.dir/vnd.veltevio.tags";
			break;
		case SINGLE_TAG:
		case SINGLE_PRODUCT_TAG:
			r = "vnd.android.cursor.item/vnd.veltevio.tags";
			break;	
		case ALL_PRODUCT_CATEGORIES:
		case ALL_CATEGORIES:
			r = "vnd.android.cursor.dir/vnd.veltevio.categories";
			break;
		case SINGLE_PRODUCT_CATEGORY:
		case SINGLE_CATEGORY:
			r = "vnd.android.cursor.item/vnd.veltevio.categories";
			break;
		case ALL_PRODUCT_CLIENTDATA:
		case ALL_CLIENTDATA:
			r = "vnd.android.cursor.dir/vnd.veltevio.clientdata";
			break;
		case SINGLE_PRODUCT_CLIENTDATA:
		case SINGLE_CLIENTDATA:
			r = "vnd.android.cursor.item/vnd.veltevio.clientdata";
			break;	

		case PRODUCT_THUMBNAIL:
		case PRODUCTSET_THUMBNAIL:
			r = "vnd.android.cursor.item/vnd.veltevio.fileres";
			break;
	
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);

		}
		return r;
	}



	/**
	 * selection and selectionArgs are ignored. count starts at 1 and only the ALL_PRODUCTS branch
	 * replaces it with the number deleteAll returns, so every single-row branch reports 1.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 1;

		try {
			String id;
			String subid;
			switch (uriMatcher.match(uri)) {
			case ALL_PRODUCTS:
				count = dataMgr.getProductDataManager().deleteAll(false);
				break;
			case SINGLE_PRODUCT:
				// Segment 1 of products/42 is "42", passed to the manager as a String.
				id = uri.getPathSegments().get(1);
				dataMgr.getProductDataManager().delete(id, false);
				break;
			case SINGLE_TAG:
				id = uri.getPathSegments().get(1);
				dataMgr.getTagDataManager().delete(id, false);
				break;
			case SINGLE_CLIENTDATA:
				id = uri.getPathSegments().get(1);
				dataMgr.getClientDataDataManager().delete(id, false);
				break;
				case SINGLE_CATEGORY:
					id = uri.getPathSegments().get(1);
					dataMgr.getCategoryDataManager().delete(id, false);
					break;
			case SINGLE_PRODUCTSET:
				id = uri.getPathSegments().get(1);
				dataMgr.getProductSetDataManager().delete(id, false);
				break;
			case SINGLE_PRODUCTSET_CHILD:
				id = uri.getPathSegments().get(1);
				// For productsets/3/children/8, id is "3" (the parent set) and subid is "8" (the
				// child removed from it).
				subid = uri.getPathSegments().get(3);
				dataMgr.getProductSetDataManager().removeChild(id, subid, true,
						false);
				break;
			case SINGLE_PRODUCT_TAG:
				id = uri.getPathSegments().get(1);
				subid = uri.getPathSegments().get(3);
				dataMgr.getProductDataManager().removeTag(id, subid, false);
				break;
			case SINGLE_PRODUCT_CATEGORY:
				id = uri.getPathSegments().get(1);
				subid = uri.getPathSegments().get(3);
				dataMgr.getProductDataManager().removeCategory(id, subid, false);
				break;
				case SINGLE_PRODUCT_CLIENTDATA:
					id = uri.getPathSegments().get(1);
					subid = uri.getPathSegments().get(3);
					dataMgr.getProductDataManager().removeClientData(id, subid, false);
					break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		} catch (TryLiveDataManagerException e) {
			// The manager's exception is not chained; only the URI appears in the new message.
			throw new IllegalArgumentException("Bad values for delete. URI: "
					+ uri);
		}

		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertedUri = null;
		try {
			String id;
			String insertedID;

			switch (uriMatcher.match(uri)) {
			case ALL_PRODUCTS:
				id = dataMgr.getProductDataManager().insertOrReplaceProduct(
						values, false);
				insertedUri = Uri.withAppendedPath(uri, "/" + id);
				break;
			case ALL_TAGS:
				id = dataMgr.getTagDataManager().insertOrReplaceTag(values,
						false);
				insertedUri = Uri.withAppendedPath(uri, "/" + id);
				break;
			
			case ALL_CATEGORIES:
					id = dataMgr.getCategoryDataManager().insertOrReplaceCategory(values, false);
					insertedUri = Uri.withAppendedPath(uri, "/" + id);
					break;

			case ALL_PRODUCTSET_PRODUCTS:
				// Segment 1 is the product set that receives the product described by values.
				id = uri.getPathSegments().get(1);
				insertedID = dataMgr.getProductSetDataManager()
						.insertOrReplaceProductIntoProductSet(id, values, false);
				insertedUri = Uri.withAppendedPath(uri, "/" + insertedID);
				break;
			case ALL_PRODUCT_CATEGORIES:
				id = uri.getPathSegments().get(1);
				insertedID = dataMgr.getProductDataManager()
						.insertOrReplaceCategoryIntoProduct(id, values, false);
				insertedUri = Uri.withAppendedPath(uri, "/" + insertedID);
				break;
			case ALL_PRODUCT_CLIENTDATA:
				id = uri.getPathSegments().get(1);
				insertedID = dataMgr.getProductDataManager()
					.insertOrReplaceClientDataIntoProduct(id, values, false);
				insertedUri = Uri.withAppendedPath(uri, "/" + insertedID);
				break;
				case ALL_PRODUCT_TAGS:
				id = uri.getPathSegments().get(1);
				insertedID = dataMgr.getProductDataManager()
						.insertOrReplaceTagIntoProduct(id, values, false);
				insertedUri = Uri.withAppendedPath(uri, "/" + insertedID);
				break;

			case ALL_PRODUCTSETS:
				id = dataMgr.getProductSetDataManager().insertOrReplaceProductSet(
						values, false);
				insertedUri = Uri.withAppendedPath(uri, "/" + id);
				break;
			case ALL_PRODUCTSET_CHILDREN:
				id = uri.getPathSegments().get(1);
				insertedID = dataMgr.getProductSetDataManager()
						.insertOrReplaceChild(id, values, false);
				insertedUri = Uri.withAppendedPath(uri, "/" + insertedID);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		} catch (TryLiveDataManagerException e) {
			throw new IllegalArgumentException("Bad values for insert. URI: "
					+ uri);
		}

		return insertedUri;
	}
	
	/**
	 * Builds the data manager and initialises it with the TryLive object from the constructor;
	 * returning true reports the provider as ready. Every data method depends on this having run.
	 */
	@Override
	public boolean onCreate() {
		dataMgr = new TryLiveDataManager();
		dataMgr.init(trylive);
		return true;
	}
	
	/**
	 * projections, selection, selectionArgs and sortOrder pass unchanged to the chosen manager
	 * call, whose cursor is returned as is. Routes with one id pass it first, and nested routes
	 * pass the parent id then the child id.
	 */
	@Override
	public Cursor query(Uri uri, String[] projections, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		try {
			String id;
			String subid;
			switch (uriMatcher.match(uri)) {
	
			case ALL_PRODUCTSETS:
				c = dataMgr.getProductSetDataManager().queryAll(projections, selection,
						selectionArgs, sortOrder);
				break;
			case ALL_PRODUCTSET_CHILDREN:
				id = uri.getPathSegments().get(1);
				c = dataMgr.getProductSetDataManager().queryAllChildren(id, projections,
						selection, selectionArgs, sortOrder);
				break;
			case SINGLE_PRODUCTSET_CHILD:
				id = uri.getPathSegments().get(1);
				subid = uri.getPathSegments().get(3);
				c = dataMgr.getProductSetDataManager().querySingleChild(id, subid,
						projections, selection, selectionArgs, sortOrder);
				break;
			
			case ALL_CATEGORIES:
					c = dataMgr.getCategoryDataManager().queryAll(projections, selection,
						selectionArgs, sortOrder);
					break;
			case SINGLE_CATEGORY:
					id = uri.getPathSegments().get(1);
					c = dataMgr.getCategoryDataManager().querySingle(id, projections, selection,
						selectionArgs, sortOrder);
					break;
			case ALL_PRODUCT_CLIENTDATA:
					id = uri.getPathSegments().get(1);
					c = dataMgr.getProductDataManager().queryAllClientData(id, projections, selection,
						selectionArgs, sortOrder);
					break;
			case SINGLE_PRODUCT_CLIENTDATA:
					id = uri.getPathSegments().get(1);
					subid = uri.getPathSegments().get(3);
					c = dataMgr.getProductDataManager().querySingleClientData(id, subid, projections, selection,
						selectionArgs, sortOrder);
					break;		
			case SINGLE_CLIENTDATA:
					// The single client-data id sits at segment 1; it is held in subid, but it is
					// the only id in this route.
					subid = uri.getPathSegments().get(1);
					c = dataMgr.getClientDataDataManager().querySingle(subid, projections, selection,
						selectionArgs, sortOrder);
					break;
			case ALL_CLIENTDATA:
					c = dataMgr.getClientDataDataManager().queryAll(projections, selection,
						selectionArgs, sortOrder);
					break;
			case SINGLE_PRODUCTSET:
				id = uri.getPathSegments().get(1);
				c = dataMgr.getProductSetDataManager().querySingle(id, projections, selection,
						selectionArgs, sortOrder);
				break;
			case SINGLE_TAG:
				id = uri.getPathSegments().get(1);
				c = dataMgr.getTagDataManager().querySingle(id, projections, selection,
						selectionArgs, sortOrder);
				break;
	
			case ALL_PRODUCTSET_PRODUCTS:
				id = uri.getPathSegments().get(1);
				c = dataMgr.getProductSetDataManager().queryAllProducts(id, projections,
						selection, selectionArgs, sortOrder);
				break;
			case SINGLE_PRODUCTSET_PRODUCT:
				id = uri.getPathSegments().get(1);
				subid = uri.getPathSegments().get(3);
				c = dataMgr.getProductSetDataManager().querySingleProduct(id, subid, projections,
						selection, selectionArgs, sortOrder);
				break;
			case ALL_PRODUCTS:
				c = dataMgr.getProductDataManager().queryAll(projections, selection,
						selectionArgs, sortOrder);
				break;
			case SINGLE_PRODUCT:
				id = uri.getPathSegments().get(1);
				c = dataMgr.getProductDataManager().querySingle(id, projections, selection,
						selectionArgs, sortOrder);
				break;
			case ALL_PRODUCT_CATEGORIES:
				id = uri.getPathSegments().get(1);
				c = dataMgr.getProductDataManager().queryAllCategories(id, projections,
						selection, selectionArgs, sortOrder);
				break;
			case SINGLE_PRODUCT_CATEGORY:
				id = uri.getPathSegments().get(1);
				subid = uri.getPathSegments().get(3);
				c = dataMgr.getProductDataManager().querySingleCategory(id, subid, projections,
						selection, selectionArgs, sortOrder);
				break;
			case ALL_TAGS:
				c = dataMgr.getTagDataManager().queryAll(projections, selection,
						selectionArgs, sortOrder);
				break;
			case ALL_PRODUCT_TAGS:
				id = uri.getPathSegments().get(1);
				c = dataMgr.getProductDataManager().queryAllTags(id, projections,
						selection, selectionArgs, sortOrder);
				break;
			case SINGLE_PRODUCT_TAG:
				id = uri.getPathSegments().get(1);
				subid = uri.getPathSegments().get(3);
				c = dataMgr.getProductDataManager().querySingleTag(id, subid, projections,
						selection, selectionArgs, sortOrder);
				break;
			// Neither route reads the path; the manager gets only the caller's filter and sort
			// arguments.
			case TAGGED_PRODUCTS:
				c = dataMgr.getProductDataManager().queryTaggedProducts(projections, selection,
						selectionArgs, sortOrder);
				break;
			case CATEGORIZED_PRODUCTS:
				c = dataMgr.getProductDataManager().queryCategorizedProducts(projections, selection,
						selectionArgs, sortOrder);
				break;
	
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		} catch (TryLiveDataManagerException e) {
			throw new IllegalArgumentException("Bad values for query. URI: "
					+ uri);
		}
		
		return c;
	}


	/**
	 * Each single-row route writes the URI id into values under that manager's ID column before
	 * calling insertOrReplace. The path id therefore overrides any id already in values, and the
	 * caller's ContentValues is changed. Example: updating categories/12 with {name} stores
	 * {id=12, name}. selection is ignored and count stays 1.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 1;
		try {
			String id;
			String subid;

			
			switch (uriMatcher.match(uri)) {
	
			case SINGLE_CATEGORY:
					id = uri.getPathSegments().get(1);
					values.put(CategoryDataManager.ID, id);
					dataMgr.getCategoryDataManager()
						.insertOrReplaceCategory(values, false);
					break;
			case SINGLE_CLIENTDATA:
					id = uri.getPathSegments().get(1);
					values.put(ClientDataDataManager.ID, id);
					dataMgr.getClientDataDataManager()
						.insertOrReplaceClientData(values, false);
					break;
			case SINGLE_PRODUCTSET:
				id = uri.getPathSegments().get(1);
				values.put(ProductSetDataManager.ID, id);
				dataMgr.getProductSetDataManager().insertOrReplaceProductSet(values, false);
				break;
			case SINGLE_PRODUCT:
				id = uri.getPathSegments().get(1);
				values.put(ProductDataManager.ID, id);
				dataMgr.getProductDataManager().insertOrReplaceProduct(values, false);
				break;
			case SINGLE_TAG:
				id = uri.getPathSegments().get(1);
				values.put(TagDataManager.ID, id);
				dataMgr.getTagDataManager().insertOrReplaceTag(values, false);
				break;
			case SINGLE_PRODUCT_CLIENTDATA:
					id = uri.getPathSegments().get(1);
					subid = uri.getPathSegments().get(3);
					// The client data id (segment 3) goes into values, while the product id
					// (segment 1) is passed as a separate argument.
					values.put(ClientDataDataManager.ID, subid);
					dataMgr.getProductDataManager()
						.insertOrReplaceClientDataIntoProduct(id, values, false);
					break;
		
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		} catch (TryLiveDataManagerException e) {
			throw new IllegalArgumentException("Bad values for update. URI: "
					+ uri);
		}
		
		return count;
	}

}
