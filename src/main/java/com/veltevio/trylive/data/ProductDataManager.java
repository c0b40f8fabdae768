package com.veltevio.trylive.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.veltevio.trylive.TryLive;

/**
 * Manager for the PRODUCT table and its links to FileRes thumbnails, tags, categories and client
 * data. Reads go through a left join with FileRes so the thumbnail URL is available.
 */
public class ProductDataManager {

	/** Database table that manages the Product resources.
     * It presents itself as a view with a JOIN on the relationship 
     * with FileRes table.
     *
     */
	public static final String TABLE = "PRODUCT";
    /** Database identifier. */
    public static final String ID = ProductDao.Properties.Id.columnName;
    /** Database SaasId. */
    public static final String SAASID = ProductDao.Properties.SaasId.columnName;
    /** Database Reference. */
    public static final String REFERENCE = ProductDao.Properties.Reference.columnName;
    /** Database Brand. */
    public static final String BRAND = ProductDao.Properties.Brand.columnName;
    /** Database Model. */
    public static final String MODEL = ProductDao.Properties.Model.columnName;
    /** Database Color. */
    public static final String COLOR = ProductDao.Properties.Color.columnName;
    /** Database ProductType. */
    public static final String PRODUCTTYPE = ProductDao.Properties.ProductType.columnName;
    /** Database Description. */
    public static final String DESCRIPTION = ProductDao.Properties.Description.columnName;
    /** Database LastUpdate. */
    public static final String LASTUPDATE = ProductDao.Properties.LastUpdate.columnName;
    /** Database MarketingName. */
    public static final String MARKETINGNAME = ProductDao.Properties.MarketingName.columnName;
    /** Database Title. */
    public static final String TITLE = ProductDao.Properties.Title.columnName;
    /** Database MediumType. */
    public static final String MEDIUMTYPE = ProductDao.Properties.MediumType.columnName;
    /** Database DFusionManifests. */
    public static final String DFUSIONMANIFESTS = ProductDao.Properties.DfusionManifests.columnName;
    /** Database Accessory. */
    public static final String ACCESSORY = ProductDao.Properties.Accessory.columnName;
    /** Database FileRes URL. */
    public static final String THUMBNAILURL = FileResDao.Properties.Url.columnName;
    private TryLive trylive;
    
    // FileRes DataManager
	private FileResDataManager fileResDataManager;
	
	private TagDataManager tagDataManager;
	
	private CategoryDataManager categoryDataManager;
	
	private ClientDataDataManager clientDataDataManager;
    
    private TryLiveDBHelper dbHelper;
    
    /**
     * The collaborating managers and the dbHelper are injected through setters and must all be set
     * before any query or mutation runs.
     */
    public ProductDataManager(TryLive trylive) {
    	this.trylive = trylive;
    }
    
    public void setDbHelper(TryLiveDBHelper helper)	{
    	dbHelper = helper;
    }
    
    public void setFileResDataManager(FileResDataManager fileResDataManager) {
		this.fileResDataManager = fileResDataManager;
	}

	public FileResDataManager getFileResDataManager() {
		return fileResDataManager;
	}

	// Tag DataManager
	public void setTagDataManager(TagDataManager tagDataManager) {
		this.tagDataManager = tagDataManager;
	}
	
	public TagDataManager getTagDataManager()	{
		return tagDataManager;
	}
	
	// Category DataManager
	public void setCategoryDataManager(CategoryDataManager categoryDataManager) {
		this.categoryDataManager = categoryDataManager;
	}
	
	public CategoryDataManager getCategoryDataManager()	{
		return categoryDataManager;
	}
	
	// ClientData DataManager
	public void setClientDataDataManager(ClientDataDataManager clientDataDataManager) {
		this.clientDataDataManager = clientDataDataManager;
	}
	
	public ClientDataDataManager getClientDataDataManager()	{
		return clientDataDataManager;
	}
    
    /*
     * Insert or replace methods
     */

	private ContentValues extractProductValuesFromProductFileResJoinValues(ContentValues values) {
		ContentValues productValues = new ContentValues();
		// Only known PRODUCT columns are copied. The thumbnail URL and any other key are dropped,
		// so they never reach the PRODUCT table.
		if (values.keySet().contains(ID))
			productValues.put(ID, values.getAsLong(ID));
		if (values.keySet().contains(REFERENCE))
			productValues.put(REFERENCE, values.getAsString(REFERENCE));
		if (values.keySet().contains(SAASID))
			productValues.put(SAASID, values.getAsString(SAASID));
		if (values.keySet().contains(BRAND))
			productValues.put(BRAND, values.getAsString(BRAND));
		if (values.keySet().contains(MODEL))
			productValues.put(MODEL, values.getAsString(MODEL));
		if (values.keySet().contains(COLOR))
			productValues.put(COLOR, values.getAsString(COLOR));
		if (values.keySet().contains(PRODUCTTYPE))
			productValues.put(PRODUCTTYPE, values.getAsString(PRODUCTTYPE));
		if (values.keySet().contains(DESCRIPTION))
			productValues.put(DESCRIPTION, values.getAsString(DESCRIPTION));
		if (values.keySet().contains(LASTUPDATE))
			productValues.put(LASTUPDATE, values.getAsString(LASTUPDATE));
		if (values.keySet().contains(MARKETINGNAME))
			productValues.put(MARKETINGNAME, values.getAsString(MARKETINGNAME));
		if (values.keySet().contains(TITLE))
			productValues.put(TITLE, values.getAsString(TITLE));
		if (values.keySet().contains(MEDIUMTYPE))
			productValues.put(MEDIUMTYPE, values.getAsString(MEDIUMTYPE));
		if (values.keySet().contains(DFUSIONMANIFESTS))
			productValues.put(DFUSIONMANIFESTS, values.getAsString(DFUSIONMANIFESTS));
		// The accessory flag is kept as a Boolean. SQLite stores it as 1 or 0, which is why the
		// lookups below compare it against the strings "1" and "0".
		if (values.keySet().contains(ACCESSORY))
			productValues.put(ACCESSORY, values.getAsBoolean(ACCESSORY));
		return productValues;
	}
	
	private ContentValues extractThumbnailValuesFromProductFileResJoinValues(ContentValues values)	{
		ContentValues thumbnailValues = new ContentValues();
		if (values.keySet().contains(THUMBNAILURL))
			thumbnailValues.put(THUMBNAILURL, values.getAsString(THUMBNAILURL));
		return thumbnailValues;
	}
    
	/**
	 * This is a convenience form that runs in its own transaction (transactionLoaded false).
	 */
	public String insertOrReplaceProduct(ContentValues values) throws TryLiveDataManagerException {
		return insertOrReplaceProduct(values, false);
	}
    /**
	 * Creates a new product, or updates it if an identifier is given.
	 * When updating, only the fields present in the specified 'values'
	 * parameter are changed.
	 *
	 * @param values
	 *            A map containing column/value couples to insert if 
	 *            the column is allowed and if not null.
	 * @return the unique id of the inserted or updated product.
	 */
    public String insertOrReplaceProduct(ContentValues values, boolean transactionLoaded) throws TryLiveDataManagerException {
    	String productID;
    	// Every public mutator takes transactionLoaded and passes the same flag to begin,
    	// setTransactionSuccessful and end. Internal callers that already hold a transaction pass
    	// true, as deleteAll does for each child removal.
    	dbHelper.beginTransaction(transactionLoaded);
    	try {
        	/* 
        	 * first extract product and thumbnail values from joined
        	 * values.
        	 */
        	ContentValues productValues = extractProductValuesFromProductFileResJoinValues(values);
        	// update when an identifier is given, insert otherwise
        	if (productValues.keySet().contains(ID)) {
        		// When an id is given, only the columns present in values are written, so absent
        		// columns keep their stored values. Updating an id with no row changes nothing and
        		// still returns that id.
        		productID = productValues.getAsString(ID);
        		dbHelper.getDb().update(TABLE, productValues, ID + "=?", new String[] { productID });
        	}
        	else {
        		try {
				    // insertOrThrow is used so a constraint failure surfaces here and is rethrown
				    // as TryLiveDataManagerException, rather than returning -1 as an id.
				    long id = this.dbHelper.getDb().insertOrThrow(TABLE, null, productValues);
				    productID = String.valueOf(id);
        		}
        		catch (SQLException e) {
            		 throw new TryLiveDataManagerException(e.getMessage());
        		}
        	}
        	ContentValues thumbnailValues = extractThumbnailValuesFromProductFileResJoinValues(values);
        	// The thumbnail URL key acts as a three-way switch. If it is absent, the thumbnail is
        	// left untouched. If it is present with a value, the thumbnail is set or replaced. If
        	// it is present but null, the current thumbnail is removed.
        	if (thumbnailValues.keySet().contains(THUMBNAILURL)) {
        		if (thumbnailValues.getAsString(THUMBNAILURL) != null) {
        			// This is called after the product row exists, because a fresh insert only
        			// gets its productID from insertOrThrow above.
        			insertOrReplaceThumbnailIntoProduct(productID, thumbnailValues, false);
        		} else {
        			// In this case we remove the thumbnail
            		removeThumbnail(productID, false);
        		}
        	}
        	dbHelper.setTransactionSuccessful(transactionLoaded);
    	}
    	finally {
    		dbHelper.endTransaction(transactionLoaded);
    	}
		return productID;
    }
        
	// ===========================================================================
	
	public void delete(String id) throws TryLiveDataManagerException	{
		delete(id, false);
	}
	
    /**
	 * Deletes a Product with a given ID and his thumbnail.
	 * @param id The unique ID of the Product to delete
	 * @throws TryLiveDataManagerException 
	 */
    public void delete(String id, boolean transactionLoaded) throws TryLiveDataManagerException {

    	dbHelper.beginTransaction(transactionLoaded);
    	try {
    		// remove the product thumbnail
    		removeThumbnail(id, transactionLoaded);
    		dbHelper.getDb().delete(TABLE, ID + "=?", new String[] { id });
    		dbHelper.setTransactionSuccessful(transactionLoaded);
    	}
    	finally {
    		dbHelper.endTransaction(transactionLoaded);
    	}
    }

    /**
	 * Deletes all the Products.
	 * @throws TryLiveDataManagerException 
	 */
    public int deleteAll() throws TryLiveDataManagerException {
    	return deleteAll(false);
    }
    public int deleteAll(boolean transactionLoaded) throws TryLiveDataManagerException {
    	dbHelper.beginTransaction(transactionLoaded);
    	int val;
    	try {
    		String[] projection = {ID};
    		Cursor cur = queryAll(projection, null, null, null);
    		// The ids are collected into an array and the cursor is closed before any child rows
    		// are removed. This keeps reading the result set separate from the deletes that
    		// follow.
    		String[] listProduct = new String[cur.getCount()];
    		int i = 0;
    		while (cur.moveToNext())
    			listProduct[i++] = cur.getString(cur.getColumnIndex(ID));
    		cur.close();
    		// Each product's thumbnail, tag links, category links and client data are removed
    		// before the PRODUCT rows themselves. This way FileRes reference counts are
    		// decremented and orphaned tags and categories are purged.
    		for (String p : listProduct)	{
    			removeThumbnail(p, true);
    			removeAllTags(p, true);
    			removeAllCategories(p, true);
    			removeAllClientData(p, true);
    		}
    		// The return value is the number of PRODUCT rows removed, not counting child rows.
    		val = dbHelper.getDb().delete(TABLE, null, null);
    		dbHelper.setTransactionSuccessful(transactionLoaded);
    	}
    	finally {
    		dbHelper.endTransaction(transactionLoaded);
    	}
    	return val;
    }
    
	// ===========================================================================
	private String productFileResJoin = TABLE + " left join " + FileResDataManager.FILERES_TABLE + " on " + TABLE + "." + ProductDao.Properties.ThumbnailId.columnName + "=" + FileResDataManager.FILERES_TABLE + "." + FileResDataManager.FILERES_ID;
	
	/**
	 * Returns all the Products.
	 */
	public Cursor queryAll (String[] projection,
            String selection,
            String[] selectionArgs, String sortOrder) {
		/*
		 * Projection = {FILERES_URL, FileRes.*, Product.*}
		 * selection 
		 * selectionArgs
		 * Column = "Product left join FileRes on FileRes.id=product.thumbnailId" 
		 */
		String groupBy = null;
		String having = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(productFileResJoin);
        Cursor cursor = sqLiteQueryBuilder.query(this.dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);
        return cursor;
	}

	/**
	 * Returns information about a Product designated by an ID.
	 * @param id The unique identifier of the Product
	 */
	public Cursor querySingle(String id, 
					String[] projection,
		            String selection,
		            String[] selectionArgs,
		            String sortOrder) {
		String groupBy = null;
		String having = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(productFileResJoin);
		// appendWhereEscapeString quotes the id as an SQL string literal. The caller's selection
		// is ANDed with this fixed condition.
		sqLiteQueryBuilder.appendWhere(TABLE + "." + ID + "=");
		sqLiteQueryBuilder.appendWhereEscapeString(id);
		
        Cursor cursor = sqLiteQueryBuilder.query(this.dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);
        return cursor;
	}
	
	// ===========================================================================
	
	public Cursor queryTaggedProducts(String[] projection,
				String selection,
				String[] selectionArgs, String sortOrder) {
		String PT = "PRODUCT_TAG";
		String T = "TAG";
		// Plain joins return only products that have at least one tag, and a product appears once
		// per tag it carries.
		String productTagJoin = TABLE + " join " + PT 
		+ " on " + TABLE + "." + ID + "=" + PT + "." + ProductTagDao.Properties.ProductId.columnName 
		+ " join " + T 
		+ " on " + T + "." + TagDataManager.ID + "=" + PT + "." + ProductTagDao.Properties.TagId.columnName;
		
		String groupBy = null;
		String having = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(productTagJoin);
		
		Cursor cursor = sqLiteQueryBuilder.query(this.dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);

		return cursor;
	}
	
	public Cursor queryCategorizedProducts(String[] projection,
				String selection,
				String[] selectionArgs, String sortOrder) {
		String PT = "PRODUCT_CATEGORY";
		String T = "CATEGORY";
		// As with tags, only products with at least one category appear, once per linked category.
		String productCategoryJoin = TABLE + " join " + PT 
		+ " on " + TABLE + "." + ID + "=" + PT + "." + ProductCategoryDao.Properties.ProductId.columnName 
		+ " join " + T 
		+ " on " + T + "." + CategoryDataManager.ID + "=" + PT + "." + ProductCategoryDao.Properties.CategoryId.columnName;
		
		String groupBy = null;
		String having = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(productCategoryJoin);
		
		Cursor cursor = sqLiteQueryBuilder.query(this.dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);

		return cursor;
	}
	
	private String insertOrReplaceThumbnailIntoProduct(String productId, ContentValues values, boolean transactionLoaded) throws TryLiveDataManagerException {
		
		FileRes newFileRes;
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			ProductDao productDao = dbHelper.getProductDao();
			
			// Throws when the product id has no row. A non-numeric id fails earlier in
			// Long.parseLong.
			Product product = QueryUtils.getEntityOrThrow(Long.parseLong(productId), productDao);
			FileRes oldFileRes = product.getThumbnail();
			
			newFileRes = fileResDataManager.getFileResFromContentValues(values);
			// incrementé la valeur du nouveau FileRes
			fileResDataManager.incRefCount(newFileRes, true);
			
			if (oldFileRes != null )
				fileResDataManager.decRefCount(oldFileRes.getFileResId(), true);
			
			/*
			 * then modify the relation between the product and the new thumbnail
			 */
			
			product.setThumbnail(newFileRes);
			
			productDao.updateInTx(product);
			
			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}
        
        // This returns the FileRes id of the new thumbnail, not the product id.
        return newFileRes.getFileResId().toString();
	}

    /**
	 * Deletes a thumbnail designated by its relationship with a given Product ID
	 * @param id The unique identifier of the Product whose thumbnail will be removed
	 * @throws TryLiveDataManagerException 
	 */
	private void removeThumbnail(String id, boolean transactionLoaded) throws TryLiveDataManagerException {

		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			long refCount = 0;
			
			// A missing product throws, so delete() and deleteAll() fail on an unknown id before
			// any PRODUCT row is deleted.
			Cursor productCursor = dbHelper.getDb().query(TABLE, null, ID + "=?", new String[] { id }, null, null, null);
			
			// If the product doesn't exist
			if (!productCursor.moveToFirst()) {
				productCursor.close();
				throw new TryLiveDataManagerException ("Product with id = " + id + " doesn't exist");
			}
			
			String fileResId = null;
			if (!productCursor.isNull(productCursor
					.getColumnIndex(ProductDao.Properties.ThumbnailId.columnName)))
				fileResId = productCursor.getString(productCursor
						.getColumnIndex(ProductDao.Properties.ThumbnailId.columnName));
			
			productCursor.close();
			
			// A product with no thumbnail skips the FileRes step entirely. A ThumbnailId with no
			// matching FileRes row is ignored as well.
			if (fileResId != null) {
				Cursor cursor = dbHelper.getDb().query(FileResDataManager.FILERES_TABLE, null, FileResDataManager.FILERES_ID + "=?", new String[] { fileResId }, null, null, null);
				if (cursor.moveToFirst()) {
					refCount = cursor.getLong(cursor
							.getColumnIndex(FileResDataManager.FILERES_REFCOUNT));
					ContentValues values = new ContentValues();
					// The whole FileRes row is copied into values, so the update below writes back
					// every column unchanged except the new reference count.
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					cursor.close();
					// Remove the fileRes from the table
					if (--refCount == 0) {
						dbHelper.getDb().delete(FileResDataManager.FILERES_TABLE, FileResDataManager.FILERES_ID + "=?", new String[] { fileResId });
					} else { // Update the refCount
						values.put(FileResDataManager.FILERES_REFCOUNT, refCount);
						dbHelper.getDb().update(FileResDataManager.FILERES_TABLE, values, FileResDataManager.FILERES_ID + "=?", new String[] { fileResId });
					}			
				} else {
					cursor.close();
				}
				ContentValues productValues = new ContentValues();
				productValues.putNull(ProductDao.Properties.ThumbnailId.columnName);
				dbHelper.getDb().update(TABLE, productValues, ID + "=?", new String[] { id });
			}	

			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}
	}
	
	// ===========================================================================
	
	public String insertOrReplaceTagIntoProduct(String id, ContentValues values) throws TryLiveDataManagerException	{
		return insertOrReplaceTagIntoProduct(id, values, false);
	}
	
	public String insertOrReplaceTagIntoProduct(String id, 
			ContentValues values, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		Tag newTag = null;
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			ProductDao productDao = dbHelper.getProductDao();
			ProductTagDao productTagDao = dbHelper.getProductTagDao();
			TagDao tagDao = dbHelper.getTagDao();
			
			Product product = QueryUtils.getEntityOrThrow(Long.parseLong(id), productDao);

			// The tag row is inserted or replaced first, so the ProductTag link refers to a stored
			// tag id.
			newTag = tagDataManager.getTagFromContentValues(values);
			
			// insert or replace tag
			tagDao.insertOrReplaceInTx(newTag);
			
			// insert the new relation
			ProductTag productTag = new ProductTag();
			productTag.setProduct(product);
			productTag.setTag(newTag);
			
			productTagDao.insertInTx(productTag);

			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}
		
		return newTag.getId().toString();
	}
	
	/**
	 * Deletes a tag designated by its relationship with a given product ID
	 * @param productId The unique identifier of the Product whose tag will be removed
	 * @param tagId The unique identifier of the Tag to remove from the product
	 * @throws TryLiveDataManagerException
	 */
	
	public void removeTag(String productId, String tagId) throws TryLiveDataManagerException	{
		removeTag(productId, tagId, false);
	}
	
	public void removeTag(String productId, String tagId, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			Cursor productCursor = dbHelper.getDb().query(TABLE, null, ID + "=?", new String[] { productId }, null, null, null);
			
			if (!productCursor.moveToFirst()) {
				productCursor.close();
				throw new TryLiveDataManagerException ("Product with id = " + productId + " doesn't exist");
			}
			
			productCursor.close();
			
			// remove the tag link
			dbHelper.getDb().delete("PRODUCT_TAG", 
					ProductTagDao.Properties.ProductId.columnName + "=? AND " +
					ProductTagDao.Properties.TagId.columnName + "=?", new String[] { productId, tagId });
			
			// remove all tags that are not linked anymore to any product
			String where = TagDao.Properties.Id.columnName + 
				" NOT IN (SELECT " + ProductTagDao.Properties.TagId.columnName + 
				" FROM PRODUCT_TAG)";
			dbHelper.getDb().delete("TAG", where, null);
			
			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}
	}
	
	/**
	 * Deletes all tags designated by its relationship with a given product ID
	 * @param id The unique identifier of the Product whose tag will be removed
	 * @throws TryLiveDataManagerException
	 */
	public void removeAllTags(String id) throws TryLiveDataManagerException	{
		removeAllTags(id, false);
	}
	
	public void removeAllTags(String id, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			Cursor productCursor = dbHelper.getDb().query(TABLE, null, ID + "=?", new String[] { id }, null, null, null);
			
			if (!productCursor.moveToFirst()) {
				productCursor.close();
				throw new TryLiveDataManagerException ("Product with id = " + id + " doesn't exist");
			}
			
			productCursor.close();
			
			// remove all tag link
			dbHelper.getDb().delete("PRODUCT_TAG", 
					ProductTagDao.Properties.ProductId.columnName + "=?", new String[] { id });
			
			// remove all tags that are not linked anymore to any product
			String where = TagDao.Properties.Id.columnName + 
				" NOT IN (SELECT " + ProductTagDao.Properties.TagId.columnName + 
				" FROM PRODUCT_TAG)";
			dbHelper.getDb().delete("TAG", where, null);
			
			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}	
	}
	
	/**
	 * Returns all the Tags related to a Product designated by an ID.
	 * @param id The unique identifier of the Product
	 */
	public Cursor queryAllTags(String id,
			String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		// The id must parse as a long, otherwise parseLong throws before any query runs.
		return QueryUtils.queryManyFromOneCursor(Long.parseLong(id), dbHelper.getDb(), 
				dbHelper.getProductTagDao(), dbHelper.getTagDao(), 
				ProductTagDao.Properties.ProductId, ProductTagDao.Properties.TagId, 
				projection, selection, selectionArgs, sortOrder);
		
	}
	
	public Cursor querySingleTag(String id, 
			String tagId, 
			String[] projection, 
			String selection,
			String[] selectionArgs, 
			String sortOrder) {
		
		return QueryUtils.querySingleRelatedToOneCursor(Long.parseLong(tagId), Long.parseLong(id), 
				dbHelper.getDb(), dbHelper.getProductTagDao(), 
				dbHelper.getTagDao(),ProductTagDao.Properties.ProductId, 
				ProductTagDao.Properties.TagId, 
				projection, selection, selectionArgs, sortOrder);
	}
	
	// ===========================================================================
	
	/*
	 * Insert, Update, Delete operations based on product id for clientData
	 */
	public String insertOrReplaceClientDataIntoProduct(String id, ContentValues values) throws TryLiveDataManagerException	{
		return insertOrReplaceClientDataIntoProduct(id, values, false);
	}
	
	public String insertOrReplaceClientDataIntoProduct(String id, 
			ContentValues values, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		ClientData newClientData = null;
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			ProductDao productDao = dbHelper.getProductDao();
			ClientDataDao clientDataDao = dbHelper.getClientDataDao();
			
			Product product = QueryUtils.getEntityOrThrow(Long.parseLong(id), productDao);

			newClientData = clientDataDataManager.getClientDataFromContentValues(values);
			
			newClientData.setProduct(product);
			
			// Insert-or-replace means that ClientData values carrying an existing id overwrite
			// that row and attach it to this product.
			clientDataDao.insertOrReplaceInTx(newClientData);

			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}
		
		return newClientData.getId().toString();
	}
	
	/**
	 * Deletes a ClientData designated by its relationship with a given product ID.
	 * @param productId The unique identifier of the Product from which a ClientData is deleted
	 * @param clientDataId The unique identifier of the ClientData to delete
	 * @throws TryLiveDataManagerException
	 */
	
	public void removeClientData(String productId, String clientDataId) throws TryLiveDataManagerException	{
		removeClientData(productId, clientDataId, false);
	}
	
	public void removeClientData(String productId, String clientDataId, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			// No product check is made here. An unmatched pair deletes nothing and does not throw.
			dbHelper.getDb().delete("CLIENT_DATA", 
					ClientDataDao.Properties.ProductId.columnName + "=? AND " +
					ClientDataDao.Properties.Id.columnName + "=?", new String[] { productId, clientDataId });
			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}
	}
	
	/**
	 * Deletes all ClientData designated by its relationship with a given product ID.
	 * @param productId The unique identifier of the Product from which all ClientData will be deleted
	 * @throws TryLiveDataManagerException
	 */
	
	public void removeAllClientData(String productId) throws TryLiveDataManagerException	{
		removeAllClientData(productId, false);
	}
	
	public void removeAllClientData(String productId, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			dbHelper.getDb().delete("CLIENT_DATA", 
					ClientDataDao.Properties.ProductId.columnName + "=?", new String[] { productId });
			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}	
	}
	
	/**
	 * Returns all the ClientData related to a Product designated by an ID.
	 * @param id The unique identifier of the Product
	 */
	public Cursor queryAllClientData(String id,
            String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
		
		//build query
		String groupBy = null;
		String having = null;
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(ClientDataDataManager.TABLE);
		sqLiteQueryBuilder.appendWhere(ClientDataDataManager.PRODUCTID + " = ");
		sqLiteQueryBuilder.appendWhereEscapeString(id);
		// execute the query
		Cursor cursor = sqLiteQueryBuilder.query(this.dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);
		return cursor;
	}

	/**
	 * Returns information about a ClientData designated by an ID.
	 * @param productId The unique identifier of the Product
	 * @param clientDataId The unique identifier of the ClientData
	 */
	public Cursor querySingleClientData(String productId, 
			String clientDataId, 
			String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {
		String groupBy = null;
		String having = null;
		// construct the query
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		sqLiteQueryBuilder.setTables(ClientDataDataManager.TABLE);
		sqLiteQueryBuilder.appendWhere(ClientDataDataManager.PRODUCTID + " = ");
		sqLiteQueryBuilder.appendWhereEscapeString(productId);
		// The second appendWhere continues the same clause, which results in "productId = '<p>'
		// AND id = '<c>'".
		sqLiteQueryBuilder.appendWhere(" AND " + ClientDataDataManager.ID + " = ");
		sqLiteQueryBuilder.appendWhereEscapeString(clientDataId);
		// execute the query
		Cursor cursor = sqLiteQueryBuilder.query(this.dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);
		return cursor;
	}
	
	// ===========================================================================
	
	/*
	 * Insert, Update, Delete operations based on product id for Category
	 */
	public String insertOrReplaceCategoryIntoProduct(String id, ContentValues values) throws TryLiveDataManagerException	{
		return insertOrReplaceCategoryIntoProduct(id, values, false);
	}
	
	public String insertOrReplaceCategoryIntoProduct(String id, 
			ContentValues values, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		Category newCategory = null;
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			ProductDao productDao = dbHelper.getProductDao();
			ProductCategoryDao productCatDao = dbHelper.getProductCategoryDao();
			CategoryDao categoryDao = dbHelper.getCategoryDao();
			
			Product product = QueryUtils.getEntityOrThrow(Long.parseLong(id), productDao);

			// The category row is inserted or replaced first, so the ProductCategory link refers
			// to a stored category id.
			newCategory = categoryDataManager.getCategoryFromContentValues(values);
			
			// insert or replace category
			categoryDao.insertOrReplaceInTx(newCategory);
			
			// insert the new relation
			ProductCategory productCategory = new ProductCategory();
			productCategory.setProduct(product);
			productCategory.setCategory(newCategory);
			
			productCatDao.insertInTx(productCategory);

			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}
		
		return newCategory.getId().toString();
	}
	
	/**
	 * Deletes Category designated by its relationship with a given Product ID
	 * @param productId The unique identifier of the Product
	 * @param catId The unique identifier of the Category to delete
	 * @throws TryLiveDataManagerException
	 */
	public void removeCategory(String productId, String catId) throws TryLiveDataManagerException	{
		removeCategory(productId, catId, false);
	}
	
	public void removeCategory(String productId, String catId, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			Cursor productCursor = dbHelper.getDb().query(TABLE, null, ID + "=?", new String[] { productId }, null, null, null);
			
			if (!productCursor.moveToFirst()) {
				productCursor.close();
				throw new TryLiveDataManagerException ("Product with id = " + productId + " doesn't exist");
			}
			
			productCursor.close();

			// remove the category link
			dbHelper.getDb().delete("PRODUCT_CATEGORY", 
					ProductCategoryDao.Properties.ProductId.columnName + "=? AND " +
					ProductCategoryDao.Properties.CategoryId.columnName + "=?", new String[] { productId, catId });
			
			// remove all categories that are not linked anymore to any product
			String where = CategoryDao.Properties.Id.columnName + 
				" NOT IN (SELECT " + ProductCategoryDao.Properties.CategoryId.columnName + 
				" FROM PRODUCT_CATEGORY)";
			// As with tags, every category left with no product link is deleted, whichever product
			// it belonged to.
			dbHelper.getDb().delete("CATEGORY", where, null);
			
			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}	
	}
	
	/**
	 * Deletes all the Categories designated by their relationship
	 * @param productId The unique identifier of the Product
	 * @throws TryLiveDataManagerException
	 */
	public void removeAllCategories(String productId) throws TryLiveDataManagerException	{
		removeAllCategories(productId, false);
	}
	
	public void removeAllCategories(String productId, boolean transactionLoaded) throws TryLiveDataManagerException	{
		
		dbHelper.beginTransaction(transactionLoaded);
		
		try {
			Cursor productCursor = dbHelper.getDb().query(TABLE, null, ID + "=?", new String[] { productId }, null, null, null);
			
			if (!productCursor.moveToFirst()) {
				productCursor.close();
				throw new TryLiveDataManagerException ("Product with id = " + productId + " doesn't exist");
			}
			
			productCursor.close();

			// remove all category links
			dbHelper.getDb().delete("PRODUCT_CATEGORY", 
					ProductCategoryDao.Properties.ProductId.columnName + "=?", new String[] { productId });
			
			// remove all categories that are not linked anymore to any product
			String where = CategoryDao.Properties.Id.columnName + 
				" NOT IN (SELECT " + ProductCategoryDao.Properties.CategoryId.columnName + 
				" FROM PRODUCT_CATEGORY)";
			dbHelper.getDb().delete("CATEGORY", where, null);
			
			dbHelper.setTransactionSuccessful(transactionLoaded);
		} finally {
			dbHelper.endTransaction(transactionLoaded);
		}	
	}
	
	/**
	 * Returns all the Categories related to a Product designated by an ID.
	 * @param id The unique identifier of the Product
	 */
	public Cursor queryAllCategories(String id,
			String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		return QueryUtils.queryManyFromOneCursor(Long.parseLong(id), dbHelper.getDb(), 
				dbHelper.getProductCategoryDao(), dbHelper.getCategoryDao(), 
				ProductCategoryDao.Properties.ProductId, ProductCategoryDao.Properties.CategoryId, 
				projection, selection, selectionArgs, sortOrder);
		
	}
	
	public Cursor querySingleCategory(String id, 
			String catId, 
			String[] projection, 
			String selection,
			String[] selectionArgs, 
			String sortOrder) {
		
		return QueryUtils.querySingleRelatedToOneCursor(Long.parseLong(catId), Long.parseLong(id), 
				dbHelper.getDb(), dbHelper.getProductCategoryDao(), 
				dbHelper.getCategoryDao(),ProductCategoryDao.Properties.ProductId, 
				ProductCategoryDao.Properties.CategoryId, 
				projection, selection, selectionArgs, sortOrder);
	}
	
	// =============================================================================
	
	/**
	 * Looks for all the Accessory which are designated as compatible with a given Product ID.
	 * @throws TryLiveDataManagerException 
	 */
	
	public Cursor queryCompatibleAccessories(String id) throws TryLiveDataManagerException	{
		
		//Is the ID the id of a Product ?
		Cursor cur = queryAll(null, ID + "=? AND " + ACCESSORY + "=?", new String[] {id, "0"}, null);
		if (!cur.moveToNext()) {
			cur.close();
			throw new TryLiveDataManagerException ("Product with id = " + id + " doesn't exist or is an accessory");
		}
		cur.close();
		
		//Find the list of the categories linked to this Product. 
		String pTable = TABLE + " left join PRODUCT_CATEGORY on " + TABLE + "." + ID + "=PRODUCT_CATEGORY." + ProductCategoryDao.Properties.ProductId.columnName + " ";
		String[] projection = {ProductCategoryDao.Properties.CategoryId.columnName};
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		// DISTINCT collapses repeated category ids, so each category appears once in the list
		// built below.
		sqLiteQueryBuilder.setDistinct(true);
		sqLiteQueryBuilder.setTables(pTable);
        Cursor cursor = sqLiteQueryBuilder.query(dbHelper.getDb(), projection, TABLE + "." + ID + "=?", new String[] { id }, null, null, null);
        
        // Returns null rather than an empty cursor when this step yields no rows. Callers must
        // handle null.
        if (cursor.getCount() == 0) {
        	cursor.close();
        	return null;
        }
        
        // Find all the accessories which have one category of the list.
	    String accessoryTable = TABLE + " left join " + FileResDataManager.FILERES_TABLE + " on " + 
	    						TABLE + "." + ProductDao.Properties.ThumbnailId.columnName + "=" + FileResDataManager.FILERES_TABLE + "." + FileResDataManager.FILERES_ID +
	    									" left join PRODUCT_CATEGORY on " + 
	    						TABLE + "." + ID + "=PRODUCT_CATEGORY." + ProductCategoryDao.Properties.ProductId.columnName;
	    
	    // The clause is built from numeric category ids read as longs, for example "CategoryId IN
	    // (3,7)", and keeps to accessories.
	    String whereCondition = ProductCategoryDao.Properties.CategoryId.columnName + " IN (";
	    while (cursor.moveToNext()) {
	    	// A comma is added before every id except the first, recognised by the string still
	    	// ending in "(".
	    	if (!whereCondition.endsWith("(")) {
	    		whereCondition = whereCondition + ",";
	    	}
	    	whereCondition = whereCondition + cursor.getLong(cursor.getColumnIndex(ProductCategoryDao.Properties.CategoryId.columnName));
	    }
	    
	    whereCondition = whereCondition + ")";
	    cursor.close();
	    
	    sqLiteQueryBuilder = new SQLiteQueryBuilder();
	    sqLiteQueryBuilder.setTables(accessoryTable);
	    sqLiteQueryBuilder.setDistinct(true);
	    // Columns are qualified with their table names because PRODUCT, FILERES and
	    // PRODUCT_CATEGORY are all joined and may share column names.
	    projection = new String[] { TABLE + "." + ID,						TABLE + "." + SAASID, 
	    					 		TABLE + "." + REFERENCE, 				TABLE + "." + BRAND, 
	    					 		TABLE + "." + MODEL,					TABLE + "." + COLOR, 
	    					 		TABLE + "." + PRODUCTTYPE, 				TABLE + "." + DESCRIPTION, 
	    					 		TABLE + "." + LASTUPDATE, 				TABLE + "." + MARKETINGNAME, 
	    					 		TABLE + "." + TITLE, 					TABLE + "." + MEDIUMTYPE, 
	    					 		TABLE + "." + DFUSIONMANIFESTS, 		TABLE + "." + ACCESSORY,
	    					 		FileResDataManager.FILERES_TABLE + "." + FileResDataManager.FILERES_URL};
	    // execute the query
        cursor = sqLiteQueryBuilder.query(dbHelper.getDb(), projection, whereCondition + " AND " + TABLE + "." + ACCESSORY + "=?", new String[] { "1" }, null, null, null);
        
        return cursor;
	}

	// ===========================================================================
	
	/* ***************************************************************************
	 * Replacement for query
     * 
     * What are the Products which get ...
	 * *************************************************************************** */
	
	/**
	 * Returns the Products whose given column matches the given value.
	 * @param fieldInfo The value looked for
	 * @param column The column to compare
	 */
	private Cursor getProductFromColumn(String fieldInfo, String column) {
		// The value is bound as an argument, but the column name is concatenated, so column must
		// be one of this class's column constants.
		return queryAll(null, column + "=?", new String[] { fieldInfo }, null);
	}
	
	public Cursor getProductFromId(String productID) {
		return getProductFromColumn(productID, ID);
	}
	
	/**
	 * Looks for a Product designated by its reference.
	 * @param reference The reference looked for
	 */
	public Cursor getProductFromReference(String reference) {
		return getProductFromColumn(reference, REFERENCE);
	}
	
	/**
	 * Looks for Products designated by their marketingName.
	 * @param marketingName The marketingName looked for
	 */
	public Cursor getProductFromMarketingName(String marketingName) {
		return getProductFromColumn(marketingName, MARKETINGNAME);
	}
	
	/**
	 * Looks for a Product designated by its title.
	 * @param title The title looked for
	 */
	public Cursor getProductFromTitle(String title) {
		return getProductFromColumn(title, TITLE);
	}
	
	/**
	 * Returns all the Products with a given MediumType.
	 * @param mediumType A String which is a MediumType
	 */
	public Cursor getAllProductFromMediumType(String mediumType) {
		return getProductFromColumn(mediumType, MEDIUMTYPE);
	}

	/**
	 * Returns all the Products which are accessories
	 */
	public Cursor getAllProductIsAccessory() {
		// The accessory flag is stored as 1 or 0, so "1" matches accessories and "0" matches all
		// other products.
		return getProductFromColumn("1", ACCESSORY);
	}

	/**
	 * Returns all the Products which are not accessories
	 */
	public Cursor getAllProductIsNotAccessory() {
		return getProductFromColumn("0", ACCESSORY);
	}

	// ===========================================================================
	
	/* ***************************************************************************
	 * Replacement for get
	 * 
	 *  What are the values of the product's strings?
	 * *************************************************************************** */
	
	private String getColumnFromColumn(String fieldInfo, String colInfo, String column) {
		// Only the first matching row is read. The method returns null when nothing matches or
		// when the column itself is null.
		String retVal = null;
		Cursor cur = queryAll(null, colInfo + "=?", new String[] { fieldInfo }, null);
		if (cur.moveToNext())
			retVal =  cur.getString(cur.getColumnIndex(column));
		cur.close();
		return retVal;
	}
	
	/**
	 * Returns the SaasId of the product with the specified ID. 
	 */
	public String getSaasIdFromId(String productID) {
		return getColumnFromColumn(productID, ID, SAASID);
	}
	
	/**
	 * Returns the ID of the product with the specified SaasId. 
	 */
	public String getIdFromSaasId(String saasId) {
		return getColumnFromColumn(saasId, SAASID, ID);
	}
	
	/**
	 * Returns the reference of the product with the specified ID. 
	 */
	public String getReferenceFromId(String productID) {
		return getColumnFromColumn(productID, ID, REFERENCE);
	}
	
	/**
	 * Returns the ID of the product with the specified reference. 
	 */
	public String getIdFromReference(String reference) {
		return getColumnFromColumn(reference, REFERENCE, ID);
	}
	
	/**
	 * Returns the marketing name of the product with the specified ID. 
	 */
	public String getMarketingNameFromId(String productID) {
		return getColumnFromColumn(productID, ID, MARKETINGNAME);
	}
	
	/**
	 * Returns the marketing name of the product with the specified reference. 
	 */
	public String getMarketingNameFromReference(String reference) {
		return getColumnFromColumn(reference, REFERENCE, MARKETINGNAME);
	}
	
	/**
	 * Returns the title of the product with the specified ID. 
	 */
	public String getTitleFromId(String productID) {
		return getColumnFromColumn(productID, ID, TITLE);
	}
	
	/**
	 * Returns the title of the product with the specified reference. 
	 */
	public String getTitleFromReference(String reference) {
		return getColumnFromColumn(reference, REFERENCE, TITLE);
	}
	/**
	 * Returns the mediumType of the product with the specified ID. 
	 */
	public String getMediumTypeFromId(String productID) {
		return getColumnFromColumn(productID, ID, MEDIUMTYPE);
	}
	
	/**
	 * Returns the mediumType of the product with the specified reference. 
	 */
	public String getMediumTypeFromReference(String reference) {
		return getColumnFromColumn(reference, REFERENCE, MEDIUMTYPE);
	}
	
	/**
	 * Returns the URL of a product thumbnail. 
	 */
	public String getThumbnailUrlFromId(String productID) {
		return getColumnFromColumn(productID, ID, THUMBNAILURL);
	}
	
	/**
	 * Returns the URL of a product thumbnail. 
	 */
	public String getThumbnailUrlFromId(String productID, int width) {
		String retVal = getThumbnailUrlFromId(productID);
		// A width-only request passes zeros for the source rectangle. The URL passed in may be
		// null when the product has no thumbnail.
		return this.trylive.getArsdp().getThumbnailUrl(retVal, width, 0, 0, 0, 0);
	}
	
	/**
	 * Returns the URL of a product thumbnail. 
	 */
	public String getThumbnailUrlFromId(String productID, int destWidth, int srcX, int srcY, int srcW, int srcH) {
		String retVal = getThumbnailUrlFromId(productID);
		return this.trylive.getArsdp().getThumbnailUrl(retVal, destWidth, srcX, srcY, srcW, srcH);
	}
	
	/**
	 * Returns the URL of a product thumbnail. 
	 */
	public String getThumbnailUrlFromReference(String reference) {
		return getColumnFromColumn(reference, REFERENCE, THUMBNAILURL);
	}
	
	/**
	 * Returns the DFusion manifests of a product.
	 * @param productID The unique identifier of the Product
	 */
	public String[] getDFusionManifestFromId(String productID) {
		return getDFusionManifestFromColumn(ID, productID);
	}
	
	/**
	 * Returns the DFusion manifests of a product designated by its reference.
	 * @param reference The reference looked for
	 */
	public String[] getDFusionManifestFromReference(String reference) {
		return getDFusionManifestFromColumn(REFERENCE, reference);
	}
	
	private String[] getDFusionManifestFromColumn(String col, String value) {
		Cursor cur = queryAll(null, col + "=?", new String[] { value }, null);
		if (cur.moveToNext()) {
			String values = cur.getString(cur.getColumnIndex(DFUSIONMANIFESTS));
			cur.close();
			// The manifests are stored as one ";"-separated string, so "a;b" yields {"a", "b"}; a
			// product without manifests yields an empty array. The method returns null when no
			// product matches.
			return values == null ? new String[0] : values.split(";");
		}
		cur.close();
		return null;
	}
	
	// ===========================================================================
	
	/*
	 * *************************************************************************************
	 * Obvious queries
	 * *************************************************************************************
	 */
	/**
	 * Return true if the product is an option
	 */
	public boolean isProductIsAnOption(String reference) {
		String val = getColumnFromColumn(reference,REFERENCE,ACCESSORY);
		// Returns false both for a non-accessory and for an unknown reference.
		return (val != null) && val.equals("1");
	}
}
