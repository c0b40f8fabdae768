package com.veltevio.trylive.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.veltevio.trylive.TryLive;

import java.util.Arrays;
import java.util.List;

import static com.veltevio.trylive.data.FileResDataManager.FILERES_ID;
import static com.veltevio.trylive.data.FileResDataManager.FILERES_REFCOUNT;
import static com.veltevio.trylive.data.FileResDataManager.FILERES_TABLE;
import static com.veltevio.trylive.data.QueryUtils.getEntityOrThrow;
import static com.veltevio.trylive.data.QueryUtils.querySingleRelatedToOneCursor;

/**
 * This is a dataManager for ProductSet
 * Every database query should be made within a ProductSetDataManager method
 */
public class ProductSetDataManager {

    public static final String TABLE = "PRODUCT_SET";
    public static final String ID = ProductSetDao.Properties.Id.columnName;
    public static final String SAASID = ProductSetDao.Properties.SaasId.columnName;
    public static final String NAME = ProductSetDao.Properties.Name.columnName;
    public static final String DESCRIPTION = ProductSetDao.Properties.Description.columnName;
    /**
     * This is a FileRes column, reachable only through the join built by
     * getProductSetFileResTablesJoin.
     */
    public static final String THUMBNAILURL = FileResDao.Properties.Url.columnName;
    public static final String PARENT_ID = ProductSetDao.Properties.ParentId.columnName;
    private TryLive trylive;
    private TryLiveDBHelper dbHelper;
    private FileResDataManager fileResDataManager;
    private ProductDataManager productDataManager;

    public ProductSetDataManager(TryLive trylive) {
        this.trylive = trylive;
    }

    public void setDbHelper(TryLiveDBHelper tryLiveDBHelper) {
        this.dbHelper = tryLiveDBHelper;
    }

    /**
     * A helper function to link with FileResDataManager
     *
     * @param mgr FileResDataManager
     */
    public void setFileResDataManager(FileResDataManager mgr) {
        this.fileResDataManager = mgr;
    }

    public FileResDataManager getFileResDataManager() {
        return this.fileResDataManager;
    }

    public void setProductDataManager(ProductDataManager mgr) {
        this.productDataManager = mgr;
    }

    public ProductDataManager getProductDataManager() {
        return this.productDataManager;
    }

    /**
     * Create Values to insert into the database
     *
     * @param productSetFileResJoin may contain columns of the ProductSet & FileRes tables
     * @return ContentValues corresponding to the ProductSet table
     */
    protected ContentValues extractProductSetValuesFromProductSetFileResJoinValues(ContentValues productSetFileResJoin) {
        ContentValues productSet = new ContentValues();

        // Only ProductSet columns are copied; FileRes columns such as the thumbnail url are left
        // out so they can't go into the PRODUCT_SET table.
        if (productSetFileResJoin.keySet().contains(ID))
            productSet.put(ID, productSetFileResJoin.getAsLong(ID));
        if (productSetFileResJoin.keySet().contains(SAASID))
            productSet.put(SAASID, productSetFileResJoin.getAsString(SAASID));
        if (productSetFileResJoin.keySet().contains(NAME))
            productSet.put(NAME, productSetFileResJoin.getAsString(NAME));
        if (productSetFileResJoin.keySet().contains(DESCRIPTION))
            productSet.put(DESCRIPTION, productSetFileResJoin.getAsString(DESCRIPTION));
        return productSet;
    }

    /**
     * extract Thumbnail ContentValues from a bulk ProductSetFileResJoinValues
     *
     * @param productSetFileResJoin : ProductSetFileResJoinValues
     * @return thumbnail values
     */
    protected ContentValues extractThumbnailValuesFromProductSetFileResJoinValues(ContentValues productSetFileResJoin) {
        ContentValues thumbnail = new ContentValues();
        if (productSetFileResJoin.keySet().contains(THUMBNAILURL)) {
            thumbnail.put(THUMBNAILURL, productSetFileResJoin.getAsString(THUMBNAILURL));
        }
        return thumbnail;
    }

    /**
     * A function to get the string to access ProductSet and FileRes table
     *
     * @return ProductSet left joined with FileRes on the ProductSet thumbnail id
     */
    private String getProductSetFileResTablesJoin() {
        // Left join keeps product sets that have no thumbnail; their FileRes columns come back as
        // null.
        return TABLE + " left join " + FILERES_TABLE +
               " on " + TABLE + "." + ProductSetDao.Properties.ThumbnailId.columnName +
               "=" + FILERES_TABLE + "." + FILERES_ID;
    }

    /**
     * same as insertOrReplaceProductSet(productSet, false)
     *
     * @param productSet contentValues
     * @return id of the inserted productSet
     * @throws TryLiveDataManagerException
     */
    public String insertOrReplaceProductSet(ContentValues productSet) throws TryLiveDataManagerException {
        return insertOrReplaceProductSet(productSet, false);
    }

    /**
     * Insert a productSet in the database
     *
     * @param productSet      : can be a join of productSet and thumbnail(fileRes) or directly a productSet
     * @param withinExtTransc : whether this is a transaction within an external transaction
     * @return id of the inserted productSet
     * @throws TryLiveDataManagerException
     */
    /*
    A transaction is initialized and begun. If the values contain an id, the productSet is
    updated, otherwise it is inserted. If a thumbnail url is given, the thumbnail is set,
    and if that url is null, the current thumbnail is removed.
     */
    public String insertOrReplaceProductSet(ContentValues productSet, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        String productSetId;
        try {
            ContentValues productSetValuesOnly = extractProductSetValuesFromProductSetFileResJoinValues(productSet);

            // A present ID means update; a row with that id that does not exist is left absent, as
            // update touches zero rows and no error is raised.
            if (productSetValuesOnly.keySet().contains(ID))
            {
                productSetId = productSetValuesOnly.getAsString(ID);
                dbHelper.getDb().update(TABLE, productSetValuesOnly, ID + "=?", new String[]{productSetId});
            }
            else {
                try {
                    // insertOrThrow returns the new row id; SQL errors are rewrapped as
                    // TryLiveDataManagerException.
                    productSetId = String.valueOf(dbHelper.getDb().insertOrThrow(TABLE, null, productSetValuesOnly));
                } catch (SQLException e) {
                    throw new TryLiveDataManagerException(e.getMessage());
                }
            }

            ContentValues thumbnailValuesOnly = extractThumbnailValuesFromProductSetFileResJoinValues(productSet);
            // Key absent leaves the thumbnail as it is; key present with null removes it; a
            // non-null url sets or replaces it.
            if (thumbnailValuesOnly.keySet().contains(THUMBNAILURL))
            {
                if (thumbnailValuesOnly.getAsString(THUMBNAILURL) != null)
                    insertOrReplaceThumbnailIntoProductSet(productSetId, thumbnailValuesOnly, true);
                else
                    removeThumbnail(productSetId, true);
            }
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
        return productSetId;
    }

    /**
     * Calls delete(productSetId, false)
     *
     * @param productSetId: productSetId
     * @throws TryLiveDataManagerException
     */
    public void delete(String productSetId) throws TryLiveDataManagerException {
        delete(productSetId, false);
    }

    /**
     * Deletes the ProductSet entry with the given id in the database
     * Related Thumbnail is removed if needed
     * Note: all the children of the product set won't be modified, but current product
     * set won't be listed as a child anymore. So you have to remove children yourself.
     *
     * @param productSetId    : productset to delete
     * @param withinExtTransc : whether the delete method should begin/end a transaction or not
     * @throws TryLiveDataManagerException
     */
    public void delete(String productSetId, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            // The thumbnail reference is released before the row is deleted, because
            // removeThumbnail reads the thumbnail id from that row.
            removeThumbnail(productSetId, true);
            dbHelper.getDb().delete("PRODUCT_SET_PRODUCT", ProductSetProductDao.Properties.ProductSetId.columnName + "=?", new String[]{productSetId});
            dbHelper.getDb().delete(TABLE, ID + "=?", new String[]{productSetId});
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }

    /**
     * Deletes All ProductSet in the database
     * Same as deleteAll(false)
     *
     * @return number of row deleted
     * @throws TryLiveDataManagerException
     */
    public int deleteAll() throws TryLiveDataManagerException {
        return deleteAll(false);
    }

    /**
     * Deletes All ProductSet in the database
     *
     * @param withinExtTransc : whether the delete method should begin/end a transaction or not
     * @return number of row deleted
     * @throws TryLiveDataManagerException
     */
    public int deleteAll(boolean withinExtTransc) throws TryLiveDataManagerException {
        int rowDeleted;
        dbHelper.beginTransaction(withinExtTransc);
        try {
            String[] projection = {ID};
            Cursor c = queryAll(projection, null, null, null);
            // Ids are collected and the cursor closed before thumbnails are released, so no cursor
            // stays open over the deleting queries.
            String[] productSetIds = new String[c.getCount()];
            int index = 0;
            while (c.moveToNext()) {
                productSetIds[index] = c.getString(c.getColumnIndex(ID));
                index++;
            }
            c.close();

            // Each set gives up its thumbnail reference so shared FileRes rows are deleted only
            // when no set still holds them.
            for (String productSetId : productSetIds) {
                removeThumbnail(productSetId, true);
            }

            // Product-to-set links are cleared before the sets themselves, but Product rows are
            // not deleted here.
            dbHelper.getDb().delete("PRODUCT_SET_PRODUCT", null, null);
            rowDeleted = dbHelper.getDb().delete(TABLE, null, null);
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
        return rowDeleted;
    }

    /**
     * Get a cursor of the root productSets
     *
     * @return root product sets cursor
     */
    public Cursor getRootProductSet() {
        return queryAll(null, PARENT_ID + " IS NULL", null, null);
    }

    /**
     * Queries into the ProductSet table
     *
     * @param projection    ProductSet and filers columns
     * @param selection     ProductSet or filers columns
     * @param selectionArgs ProductSet or filers columns
     * @param sortOrder     same as sql sortOrder
     * @return a cursor on the result
     */
    public Cursor queryAll(String[] projection, String selection, String[] selectionArgs,
                           String sortOrder) {
        String table = getProductSetFileResTablesJoin();
        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(table);

        // perform query and return the results.
        Cursor c = sqlBuilder.query(
                dbHelper.getDb(), projection, selection,
                selectionArgs, groupBy, having, sortOrder);
        return c;
    }

    /**
     * Returns a cursor on the product set with the given id
     *
     * @param id Id of the productSet
     * @return a cursor on the result
     */
    public Cursor querySingle(String id, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder) {

        String table = getProductSetFileResTablesJoin();
        String groupBy = null;
        String having = null;
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(table);
        // appendWhereEscapeString quotes the id, and the caller's selection is ANDed to this
        // clause by SQLiteQueryBuilder.
        sqlBuilder.appendWhere(TABLE + "." + ID + "=");
        sqlBuilder.appendWhereEscapeString(id);

        // perform query and return the results.
        Cursor c = sqlBuilder.query(
                dbHelper.getDb(), projection, selection,
                selectionArgs, groupBy, having, sortOrder);
        return c;

    }


    private String insertOrReplaceThumbnailIntoProductSet(String productSetId, ContentValues thumbnail, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            ProductSet productSet = getEntityOrThrow(Long.parseLong(productSetId), productSetDao);
            FileRes oldThumbnail = productSet.getThumbnail();
            FileRes newThumbnail = fileResDataManager.getFileResFromContentValues(thumbnail);
            // The new thumbnail is counted before the old one is released, so if both are the same
            // FileRes its count goes up then down and never reaches zero in between.
            fileResDataManager.incRefCount(newThumbnail, true);
            if (oldThumbnail != null)
                fileResDataManager.decRefCount(oldThumbnail.getFileResId(), true);
            productSet.setThumbnail(newThumbnail);
            productSetDao.updateInTx(productSet);
            String thumbnailId = newThumbnail.getFileResId().toString();
            dbHelper.setTransactionSuccessful(withinExtTransc);
            return thumbnailId;
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }


    private void removeThumbnail(String productSetId, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        // Nested calls pass true for withinExtTransc so they join the caller's transaction; a
        // failure anywhere rolls back the whole delete or update.
        try {
            String column[] = {ProductSetDao.Properties.ThumbnailId.columnName};
            String selection = ProductSetDao.Properties.Id.columnName + "=?";
            String selectArgs[] = {productSetId};
            Cursor c = dbHelper.getDb().query(TABLE, column, selection, selectArgs, null, null, null);
            long refCount;
            String thumbnailId = null;
            // A missing product set throws here, so delete(), deleteAll() and a null thumbnail url
            // in insertOrReplaceProductSet all fail for an unknown id.
            if (c.moveToFirst()) {
                if (!c.isNull(c.getColumnIndex(ProductSetDao.Properties.ThumbnailId.columnName)))
                    thumbnailId = c.getString(c.getColumnIndex(ProductSetDao.Properties.ThumbnailId.columnName));
            }
            else {
                c.close();
                throw new TryLiveDataManagerException("ProductSet with id = " + productSetId + " doesn't exist");
            }
            c.close();
            if (thumbnailId != null) {
                String selection2 = FILERES_ID + "=?";
                String selectionArgs2[] = {thumbnailId};
                c = dbHelper.getDb().query(FILERES_TABLE, null, selection2, selectionArgs2, null, null, null);
                if (c.moveToFirst()) {
                    refCount = c.getLong(c.getColumnIndex(FILERES_REFCOUNT));
                    ContentValues cv = new ContentValues();
                    // The whole FileRes row is copied so the update rewrites it with only the
                    // refcount changed.
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    c.close();
                    // Reference counting: each product set holding a FileRes adds one; the row is
                    // deleted when the last holder lets go, e.g. refCount 2 becomes 1 and is
                    // updated, 1 becomes 0 and the row is removed.
                    refCount--;
                    if (refCount == 0) {
                        dbHelper.getDb().delete(FILERES_TABLE, selection2, selectionArgs2);
                    } else {
                        cv.put(FILERES_REFCOUNT, refCount);
                        dbHelper.getDb().update(FILERES_TABLE, cv, selection2, selectionArgs2);
                    }
                }
                else
                    c.close();
                ContentValues productSetValues = new ContentValues();
                productSetValues.putNull(ProductSetDao.Properties.ThumbnailId.columnName);
                dbHelper.getDb().update(TABLE, productSetValues, selection, selectArgs);
            }
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }

    /**
     * Calls insertOrReplaceChild(productSetId, child, false)
     *
     * @throws TryLiveDataManagerException
     */
    public String insertOrReplaceChild(String productSetId, ContentValues child) throws TryLiveDataManagerException {
        return insertOrReplaceChild(productSetId, child, false);
    }

    /**
     * Adds a child productSet to a productSet.
     * The child must be a join of productSet and thumbnail(fileRes)
     * Or directly a productSet
     *
     * @return child product set id
     * @throws TryLiveDataManagerException
     */
    /*
    A transaction is initialized and begun.
    The child is first inserted or updated as a plain product set. Then it is selected
    by its id, the parent is set on it and the child is saved again.
     */
    public String insertOrReplaceChild(String productSetId, ContentValues child, boolean withinExtTransc) throws TryLiveDataManagerException {

        dbHelper.beginTransaction(withinExtTransc);
        String childId;
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            ProductSet productSetEntity = getEntityOrThrow(Long.parseLong(productSetId), productSetDao);

            // The child is saved as a plain product set first so it has an id, then it is reloaded
            // as an entity to set its parent.
            childId = insertOrReplaceProductSet(child, true);
            ProductSet childEntity = productSetDao.queryBuilder().where(ProductSetDao.Properties.Id.eq(childId)).unique();
            productSetDao.refresh(childEntity);
            childEntity.setParent(productSetEntity);
            productSetDao.insertOrReplaceInTx(childEntity);
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
        return childId;
    }

    /**
     * Calls removeChild(productSetId, childId, recursive, false)
     *
     * @throws TryLiveDataManagerException
     */
    public void removeChild(String productSetId, String childId, boolean recursive) throws TryLiveDataManagerException {
        removeChild(productSetId, childId, recursive, false);
    }

    /**
     * Remove a child from a product set
     *
     * @param productSetId    productSet id containing the child
     * @param childId         id of the child
     * @param recursive       remove every (sub)child of the child?
     * @throws TryLiveDataManagerException
     */
    public void removeChild(String productSetId, String childId, boolean recursive, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            ProductSet productSet = getEntityOrThrow(Long.parseLong(productSetId), productSetDao);
            ProductSet child = getEntityOrThrow(Long.parseLong(childId), productSetDao);
            // Compares by reference, which relies on the DAO session handing back the same cached
            // entity for the same parent row.
            if (child.getParent() != productSet) {
                throw new TryLiveDataManagerException("child product set" + childId + " is not parented to productSet " + productSetId);
            } else {
                // The parent link is cleared and saved before the child's own children and
                // products are removed and the child is deleted.
                child.setParent(null);
                productSetDao.updateInTx(child);
                if (recursive) {
                    removeChildren(child.getId().toString(), true, true);
                }
                // Products are detached from the child in every case, and a product is deleted
                // only when no other product set still refers to it.
                removeProducts(childId, true);
                removeThumbnail(childId, true);
                productSetDao.deleteInTx(child);
            }
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }

    /**
     * Calls removeChildren(productSetId, recursive, false)
     *
     * @throws TryLiveDataManagerException
     */
    public void removeChildren(String productSetId, boolean recursive) throws TryLiveDataManagerException {
        removeChildren(productSetId, recursive, false);
    }

    /**
     * Remove every child from a product set
     *
     * @throws TryLiveDataManagerException
     */
    public void removeChildren(String productSetId, boolean recursive, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            ProductSet productSetEntity = getEntityOrThrow(Long.parseLong(productSetId), productSetDao);

            // Each removeChild call works on the same entities, so the children list is read once
            // before the loop and not requeried.
            List<ProductSet> children = productSetEntity.getChildren();
            for (ProductSet child : children) {
                removeChild(productSetId, child.getId().toString(), recursive, true);
            }
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }

    public Cursor queryAllChildren(String id, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {

        String table = getProductSetFileResTablesJoin();
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(table);
        // Only direct children match; grandchildren are not returned.
        sqlBuilder.appendWhere(PARENT_ID + "=");
        sqlBuilder.appendWhereEscapeString(id);
        Cursor c = sqlBuilder.query(
                dbHelper.getDb(), projection, selection,
                selectionArgs, null, null, sortOrder);
        return c;
    }

    public Cursor querySingleChild(String id, String childId, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) throws TryLiveDataManagerException {
        ProductSetDao productSetDao = dbHelper.getProductSetDao();
        // throws if the parent product set doesn't exist
        getEntityOrThrow(Long.parseLong(id), productSetDao);

        String table = getProductSetFileResTablesJoin();
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(table);
        sqlBuilder.appendWhere(ProductSetDao.Properties.Id.columnName + "=");
        sqlBuilder.appendWhereEscapeString(childId);
        // Child id and parent id must both match, so a child of another parent gives an empty
        // cursor.
        sqlBuilder.appendWhere(" AND ");
        sqlBuilder.appendWhere(PARENT_ID + "=");
        sqlBuilder.appendWhereEscapeString(id);
        Cursor c = sqlBuilder.query(
                dbHelper.getDb(), projection, selection,
                selectionArgs, null, null, sortOrder);
        return c;
    }

    /**
     * Calls insertOrReplaceProductIntoProductSet(productSetId, product, false)
     *
     * @throws TryLiveDataManagerException
     */
    public String insertOrReplaceProductIntoProductSet(String productSetId, ContentValues product) throws TryLiveDataManagerException {
        return insertOrReplaceProductIntoProductSet(productSetId, product, false);
    }

    /**
     * Insert or replace a product entry in a product set entry
     *
     * @param productSetId Id of the product set which will contain the product
     * @param product      may contain a product entry (including FileRes)
     * @return inserted / replaced product id
     */
    public String insertOrReplaceProductIntoProductSet(String productSetId, ContentValues product, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        String productId;
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            ProductSetProductDao productSetProdDao = dbHelper.getProductSetProductDao();

            ProductSet productSetEntity = getEntityOrThrow(Long.parseLong(productSetId), productSetDao);

            productId = productDataManager.insertOrReplaceProduct(product, true);
            ProductSetProduct ps = new ProductSetProduct();
            ps.setProductSet(productSetEntity);
            ps.setProductId(Long.parseLong(productId));
            // A new link row is always inserted, so adding the same product twice to one set gives
            // two links; queryAllProducts uses DISTINCT for that reason.
            productSetProdDao.insertInTx(ps);
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
        return productId;
    }

    /**
     * Remove all products from a product set
     *
     * @throws TryLiveDataManagerException
     */
    public void removeProducts(String productSetId) throws TryLiveDataManagerException {
        removeProducts(productSetId, false);
    }

    /**
     * Remove all products from a product set
     *
     * @throws TryLiveDataManagerException
     */
    public void removeProducts(String productSetId, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            ProductSet productSet = getEntityOrThrow(Long.parseLong(productSetId), productSetDao);
            List<ProductSetProduct> products = productSet.getProductSetProducts();
            for (ProductSetProduct prod : products) {
                removeProduct(productSetId, prod.getProductId().toString(), true);
            }
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }

    }

    /**
     * Calls removeProduct(productSetId, productId, false)
     *
     * @throws TryLiveDataManagerException
     */
    public void removeProduct(String productSetId, String productId) throws TryLiveDataManagerException {
        removeProduct(productSetId, productId, false);
    }

    /**
     * Remove only one product from a product set and remove it too if it is not related to any other
     * product set
     *
     * @throws TryLiveDataManagerException
     */
    public void removeProduct(String productSetId, String productId, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            // throws if the product set doesn't exist
            getEntityOrThrow(Long.parseLong(productSetId), productSetDao);

            ProductSetProductDao productSetProdDao = dbHelper.getProductSetProductDao();
            ProductSetProduct productSetProduct;
            try {
                productSetProduct = productSetProdDao.queryBuilder().where(ProductSetProductDao.Properties.ProductSetId.eq(productSetId),
                        ProductSetProductDao.Properties.ProductId.eq(productId)).limit(1).uniqueOrThrow();
            } catch (Exception e) {
                // No link row is reported as the product not being in this set; a product added
                // several times loses one of its link rows per call.
                throw new TryLiveDataManagerException("Product " + productId + " is not related to productSet " + productSetId);
            }

            productSetProdDao.deleteInTx(productSetProduct);
            // The link row is deleted first so the orphan check no longer counts this set.
            deleteProductIfOrphan(productId, productSetProdDao, true);
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }

    private void deleteProductIfOrphan(String productId, ProductSetProductDao productSetProductDao, boolean withinExtTransc) {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            List<ProductSetProduct> productSetList = productSetProductDao.queryBuilder().where(ProductSetProductDao.Properties.ProductId.eq(productId)).list();
            // Only a product with no remaining link rows is deleted.
            if (productSetList.size() == 0) {
                ProductDao productDao = dbHelper.getProductDao();
                Product product = productDao.queryBuilder().where(ProductDao.Properties.Id.eq(productId)).unique();
                productDao.deleteInTx(product);
            }
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }

    /**
     * Calls removeAllProducts(productSetId, false)
     *
     * @throws TryLiveDataManagerException
     */
    public void removeAllProducts(String productSetId) throws TryLiveDataManagerException {
        removeAllProducts(productSetId, false);
    }

    /**
     * Remove all products from a productSet, even if they are related to another product set
     *
     * @throws TryLiveDataManagerException
     */
    public void removeAllProducts(String productSetId, boolean withinExtTransc) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(withinExtTransc);
        try {
            ProductSetDao productSetDao = dbHelper.getProductSetDao();
            ProductSetProductDao productSetProdDao = dbHelper.getProductSetProductDao();
            ProductDao productDao = dbHelper.getProductDao();

            ProductSet productSetEntity = getEntityOrThrow(Long.parseLong(productSetId), productSetDao);
            List<ProductSetProduct> productSetProdList = productSetEntity.getProductSetProducts();
            // Unlike removeProducts, each product is deleted even when other sets still link to
            // it, which leaves their links pointing at a missing product.
            for (ProductSetProduct productSetProd : productSetProdList) {
                Product product = productSetProd.getProduct();
                productSetProdDao.deleteInTx(productSetProd);
                productDao.deleteInTx(product);
            }
            dbHelper.setTransactionSuccessful(withinExtTransc);
        } finally {
            dbHelper.endTransaction(withinExtTransc);
        }
    }

    /**
     * Query all products in a product set
     *
     * @return projected products
     */
    public Cursor queryAllProducts(String productSetId, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
        // (ProductSetProduct inner join Product) left join FileRes on the product thumbnail
        String table = "(PRODUCT_SET_PRODUCT inner join PRODUCT on PRODUCT_SET_PRODUCT."
                + ProductSetProductDao.Properties.ProductId.columnName + "=PRODUCT."
                + ProductDao.Properties.Id.columnName + ") left join " + FILERES_TABLE
                + "  on PRODUCT." + ProductDao.Properties.ThumbnailId.columnName + "="
                + FILERES_TABLE + "." + FILERES_ID;

        String where = null;
        if (selection != null) {
            where = "(" + selection + ") AND ";
        } else {
            where = "";
        }
        where += "PRODUCT_SET_PRODUCT." + ProductSetProductDao.Properties.ProductSetId.columnName + "=?";


        String[] whereArgs = appendArg(selectionArgs, productSetId);
        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        sqlBuilder.setTables(table);
        // DISTINCT folds the duplicate rows that repeated link rows would produce.
        sqlBuilder.setDistinct(true);

        // perform query and return the results.
        Cursor c = sqlBuilder.query(
                dbHelper.getDb(), projection, where,
                whereArgs, groupBy, having, sortOrder);
        return c;
    }

    /**
     * Get product.* and product_set_product.* values related to a product set.
     *
     * @param productSetId The product set pointed id.
     * @param productId    The product id to search.
     * @return Cursor on product and product_set_product columns.
     */
    public Cursor querySingleProduct(String productSetId, String productId, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {

        return querySingleRelatedToOneCursor(Long.parseLong(productId), Long.parseLong(productSetId), dbHelper.getDb(),
                dbHelper.getProductSetProductDao(), dbHelper.getProductDao(),
                ProductSetProductDao.Properties.ProductSetId, ProductSetProductDao.Properties.ProductId,
                projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Returns a new array one longer than args, with arg last; null args gives a one-element
     * array.
     */
    private static String[] appendArg(String[] args, String arg) {
        if (args == null)
            return new String[]{arg};
        String[] result = Arrays.copyOf(args, args.length + 1);
        result[args.length] = arg;
        return result;
    }

    private Cursor getProductSetFromColumn(String value, String column) {
        return queryAll(null, column + "=?", new String[]{value}, null);
    }

    public Cursor getProductSetFromId(String id) {
        return getProductSetFromColumn(id, ID);
    }

    public Cursor getProductSetFromName(String name) {
        return getProductSetFromColumn(name, NAME);
    }

    private String getColumnFromColumn(String value, String columnWhere, String columnSelect) {
        String cursorString = null;
        Cursor cur = queryAll(null, columnWhere + "=?", new String[]{value}, null);
        // Only the first matching row is read; with no match the result is null.
        if (cur.moveToNext())
            cursorString = cur.getString(cur.getColumnIndex(columnSelect));
        cur.close();
        return cursorString;
    }

    public String getSaasIdFromId(String id) {
        return getColumnFromColumn(id, ID, SAASID);
    }

    public String getIdFromSaasId(String saasId) {
        return getColumnFromColumn(saasId, SAASID, ID);
    }

    public String getNameFromId(String id) {
        return getColumnFromColumn(id, ID, NAME);
    }

    public String getThumbnailUrlFromId(String id) {
        return getColumnFromColumn(id, ID, THUMBNAILURL);
    }

    public String getThumbnailUrlFromId(String id, int w) {
        String url = getThumbnailUrlFromId(id);
        // The width is passed with a zero crop rectangle.
        return this.trylive.getArsdp().getThumbnailUrl(url, w, 0, 0, 0, 0);
    }

    public String getThumbnailUrlFromId(String id, int cx, int cy, int cw, int ch, int w) {
        String url = getThumbnailUrlFromId(id);
        return this.trylive.getArsdp().getThumbnailUrl(url, w, cx, cy, cw, ch);
    }
}
