package com.veltevio.trylive.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.veltevio.trylive.utils.Base64FilePathGenerator;

import java.io.File;
import java.net.URL;

/**
 * DataManager for the FileRes entity.
 * 
 */
class FileResDataManager {

	/** The Constant FILERES_TABLE. */
	public static final String FILERES_TABLE = FileResDao.TABLENAME;
	
	/** The Constant FILERES_ID. */
	public static final String FILERES_ID = FileResDao.Properties.FileResId.columnName;
	
	/** The Constant FILERES_URL. */
	public static final String FILERES_URL = FileResDao.Properties.Url.columnName;
	
	/** The Constant FILERES_REFCOUNT. */
	public static final String FILERES_REFCOUNT = FileResDao.Properties.RefCount.columnName;
	
	/** The db helper. */
	private TryLiveDBHelper dbHelper;
	
	public FileResDataManager() {}
	
	/**
	 * Sets the db helper.
	 * 
	 * @param dbHelper the new db helper
	 */
	public void setDbHelper(TryLiveDBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	/**
	 * Gets the FileRes entity from a well formed ContentValues. The unique identifiers for the FileRes have precedence between one another.
	 * <ul>
	 * 	<li>1- Uses the field _ID. If present searches in the database for the {@link FileRes}, failing if it is not found.</li>
	 *  <li>2- If no _ID is present, uses the url field. If present searches in the database for the {@link FileRes}, or creates a new one with that url.</li>
	 *  <li>3- If no url is present, creates a fresh new empty {@link FileRes}.</li>
	 * </ul>
	 * If a refCount is present in the ContentValues object, it is set on the result {@link FileRes}.
	 * 
	 * @param values the ContentValues object.
	 * @return the FileRes entity modified.
	 * @throws TryLiveDataManagerException 
	 */
	protected FileRes getFileResFromContentValues(ContentValues values) throws TryLiveDataManagerException {
		
		FileResDao fileResDao = dbHelper.getFileResDao();
		FileRes fileRes;
		
		// The id takes precedence over url. If a lookup by id finds nothing, uniqueOrThrow throws
		// instead of creating a row, so callers passing only an id must refer to an existing
		// FileRes.
		if(values.keySet().contains(FILERES_ID)) {
			
			//Retrieve the FileRes by Id.
			fileRes = fileResDao.queryBuilder().where(
    				FileResDao.Properties.FileResId.eq((Long)values.get(FILERES_ID))).uniqueOrThrow();
			
		} else if(values.keySet().contains(FILERES_URL)) {
			
			// An unknown url is not an error. The lookup exception is caught and replaced by an
			// unsaved entity with refCount 0, which gets its id when it is persisted.
			try {
				//URL is key
				fileRes = QueryUtils.getEntityFromPropertyOrThrow(FileResDao.Properties.Url, (String)values.get(FILERES_URL), fileResDao);
			} catch(TryLiveDataManagerException e) {
				//Not found. New instance.
				fileRes = new FileRes();
				fileRes.setUrl((String)values.get(FILERES_URL));
				fileRes.setRefCount(0);
			}
			
		} else {
			fileRes = new FileRes();
			// With neither id nor url, the url is the empty string, because the URL column is NOT
			// NULL. Being UNIQUE, it allows only one such row.
			fileRes.setUrl("");
			fileRes.setRefCount(0);
		} 
		
		// An explicit refCount overrides the stored or default value. A null value here sets
		// refCount to null, and the inc/dec paths would then fail on intValue().
		if(values.keySet().contains(FILERES_REFCOUNT)) {
			fileRes.setRefCount(values.getAsInteger(FILERES_REFCOUNT));
		}
		
		return fileRes;
	}
	
	/**
	 * Gets a ContentValues object containing the fields of the FileRes entity.
	 * 
	 * @param fileRes the FileRes entity.
	 * @return the values in the FileRes entity encapsulated in a ContentValues object.
	 */
	protected ContentValues getContentValuesFromFileRes(FileRes fileRes) {
		ContentValues values = new ContentValues();
		if(fileRes.getFileResId() != null) {
			values.put(FILERES_ID, fileRes.getFileResId());
		}
		if(fileRes.getUrl() != null) {
			values.put(FILERES_URL, fileRes.getUrl());
		}
		if(fileRes.getRefCount() != null) {
			values.put(FILERES_REFCOUNT, fileRes.getRefCount());
		}
		return values;
	}
	
	/**
	 * Insert or Replace operation in the DB with only one action.
	 * 
	 * @param values the values
	 * @return the file res
	 * @throws TryLiveDataManagerException the try live data manager exception
	 */
	public FileRes insertOrReplaceFileRes(ContentValues values) throws TryLiveDataManagerException {
		return insertOrReplaceFileRes(values, false);
	}
	
	/**
	 * Insert or Replace operation in the DB with only one action.
	 * 
	 * @param values The values to insert in a {@link ContentValues} object.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 * @return The inserted {@link FileRes}.
	 * @throws TryLiveDataManagerException if an error occurs.
	 */
	public FileRes insertOrReplaceFileRes(ContentValues values, boolean inExternalTransaction) throws TryLiveDataManagerException {
		// In the boolean overloads, true makes the helper leave transaction control to the caller,
		// so nested calls neither commit nor roll back on their own.
		dbHelper.beginTransaction(inExternalTransaction);
		FileRes fileRes;
		try {
			fileRes = getFileResFromContentValues(values);
			
			FileResDao fileResDao = dbHelper.getFileResDao();
			// Insert-or-replace updates the row with the same id. For an entity without an id, a
			// matching url replaces that row, so its id changes.
			fileResDao.insertOrReplaceInTx(fileRes);
			dbHelper.setTransactionSuccessful(inExternalTransaction);
		} finally {
			dbHelper.endTransaction(inExternalTransaction);
		}
		return fileRes;
	}
	
	/**
	 * Increments the number of ProductSets using the FileRes.<br />
	 * It seeks in the database the entity with the specified id.
	 * 
	 * @param fileResId The fileRes _id retrieved from the contentValues associated with the uri input.
	 * @return The updated refCount.
	 * @throws TryLiveDataManagerException
	 */
	public int incRefCount(long fileResId) throws TryLiveDataManagerException {
		return incRefCount(fileResId, false);
	}

	/**
	 * Increments the number of ProductSets using the FileRes.<br />
	 * It seeks in the database the entity with the specified id.
	 * 
	 * @param fileResId The fileRes _id retrieved from the contentValues associated with the uri input.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 * @return The updated refCount.
	 * @throws TryLiveDataManagerException if an error occurs.
	 */
	public int incRefCount(long fileResId, boolean inExternalTransaction) throws TryLiveDataManagerException {
		ContentValues values = new ContentValues();
		values.put(FILERES_ID, Long.valueOf(fileResId));
		FileRes fileRes = getFileResFromContentValues(values);
		
		return incRefCount(fileRes, inExternalTransaction);
	}
	
	/**
	 * Increments the number of ProductSets using the FileRes.
	 * 
	 * @param fileRes the {@link FileRes} to increment the refCount on.
	 * @return the new updated refCount value.
	 */
	public int incRefCount(FileRes fileRes) {
		return incRefCount(fileRes, false);
	}
	
	/**
	 * Increments the number of ProductSets using the FileRes.
	 * 
	 * @param fileRes the {@link FileRes} to increment the refCount on.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 * @return the new updated refCount value.
	 */
	public int incRefCount(FileRes fileRes, boolean inExternalTransaction) {
		// Reads refCount through intValue(), so refCount must be non-null. Example: 2 becomes 3
		// and is saved immediately.
		return setRefCount(fileRes.getRefCount().intValue()+1, fileRes, inExternalTransaction);
	}
	
	/**
	 * Decrements the number of ProductSets using the FileRes.<br />
	 * It seeks in the database the entity with the specified id.
	 * 
	 * @param fileResId The fileRes _id retrieved from the contentValues associated with the uri input.
	 * @return The updated refCount.
	 * @throws TryLiveDataManagerException
	 */
	public int decRefCount(long fileResId) throws TryLiveDataManagerException {
		return decRefCount(fileResId, false);
	}
	

	/**
	 * Decrements the number of ProductSets using the FileRes.<br />
	 * It seeks in the database the entity with the specified id.
	 * 
	 * @param fileResId The fileRes _id retrieved from the contentValues associated with the uri input.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 * @return The updated refCount.
	 * @throws TryLiveDataManagerException if an error occurs.
	 */
	public int decRefCount(long fileResId, boolean inExternalTransaction) throws TryLiveDataManagerException {
		ContentValues values = new ContentValues();
		values.put(FILERES_ID, Long.valueOf(fileResId));
		FileRes fileRes = getFileResFromContentValues(values);
		
		return decRefCount(fileRes, inExternalTransaction);
	}

	/**
	 * Decrements the number of ProductSets using the FileRes.
	 * 
	 * @param fileRes the {@link FileRes} to decrement the refCount on.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 * @return the new updated refCount value.
	 */
	private int decRefCount(FileRes fileRes, boolean inExternalTransaction) {
		// Nothing stops the count going below zero. Example: decrementing 0 stores -1, and the
		// file is not deleted because the count is not exactly 0.
		return setRefCount(fileRes.getRefCount().intValue()-1, fileRes, inExternalTransaction);
	}
	
	/**
	 * Sets the refCount to 0 to a specific image, for it not to refer to any ProductSet.<br />
	 * It seeks in the database the entity with the specified id.
	 * 
	 * @param fileResId The fileRes _id retrieved from the contentValues associated with the uri input.
	 * @throws TryLiveDataManagerException
	 */
	public void setZeroRefCount(long fileResId) throws TryLiveDataManagerException {
		setZeroRefCount(fileResId, false);
	}
	

	/**
	 * Sets the refCount to 0 to a specific image, for it not to refer to any ProductSet.<br />
	 * It seeks in the database the entity with the specified id.
	 * 
	 * @param fileResId The fileRes _id retrieved from the contentValues associated with the uri input.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 * @throws TryLiveDataManagerException if an error occurs.
	 */
	public void setZeroRefCount(long fileResId, boolean inExternalTransaction) throws TryLiveDataManagerException {
		ContentValues values = new ContentValues();
		values.put(FILERES_ID, Long.valueOf(fileResId));
		FileRes fileRes = getFileResFromContentValues(values);
		
		setZeroRefCount(fileRes, inExternalTransaction);
	}

	/**
	 * Sets the refCount to 0 to a specific image, for it not to refer to any ProductSet.
	 * 
	 * @param fileRes the {@link FileRes} to reset the refCount on.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 */
	private void setZeroRefCount(FileRes fileRes, boolean inExternalTransaction) {
		setRefCount(0, fileRes, inExternalTransaction);
	}
	
	/**
	 * Set a specific refCount value on a {@link FileRes}.
	 * 
	 * @param newRefCount the new refCount to set on {@link FileRes}.
	 * @param fileRes the {@link FileRes} to set the refCount on.
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 * @return the new updated refCount value.
	 */
	private int setRefCount(int newRefCount, FileRes fileRes, boolean inExternalTransaction) {
		dbHelper.beginTransaction(inExternalTransaction);
		try {
			fileRes.setRefCount(newRefCount);
			FileResDao fileResDao = dbHelper.getFileResDao();
			fileResDao.insertOrReplaceInTx(fileRes);
			
			// The local file is deleted only when the count reaches exactly 0, and the row stays
			// with refCount 0. File deletion is not undone if the transaction later rolls back.
			if(fileRes.getRefCount()==0) {
				deleteFile(fileRes);
			}
			dbHelper.setTransactionSuccessful(inExternalTransaction);
		} finally {
			dbHelper.endTransaction(inExternalTransaction);
		}		
		return fileRes.getRefCount();
	}
	
	/**
	 * Deletes the local file generated for the url of the {@link FileRes}, if it exists.
	 */
	private void deleteFile(FileRes fileRes) {

		Base64FilePathGenerator pathGen = new Base64FilePathGenerator(dbHelper.getContext());
		Uri path = null;

		try {
			// A malformed url or a failure in path generation is only printed. The method then
			// returns without deleting anything, so setRefCount still succeeds.
			path = pathGen.generatePath(new URL(fileRes.getUrl()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(path == null) {
			return;
		}
		
		File file = new File(path.toString());

		if(file.exists()) {
			file.delete();
		}
	}

	/**
	 * Gets a cursor containing the fileRes matching the WHERE clause.
	 *
	 * @param projection the columns to include in the cursor
	 * @param selection The WHERE clause
	 * @param selectionArgs arguments to the WHERE clause
	 * @param sortOrder the order expected for the Cursor
	 * @return the cursor
	 */
	public Cursor queryAll(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String groupBy = null;
		final String having = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(FILERES_TABLE);
		
		/* Get a Cursor */
		return qb.query(dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);
	}

	/**
	 * Gets a cursor containing the FileRes with a specific _Id.
	 *
	 * @param id the id
	 * @param projection the columns to include in the cursor
	 * @param selection The WHERE clause
	 * @param selectionArgs arguments to the WHERE clause
	 * @param sortOrder the order expected for the Cursor
	 * @return the cursor
	 */
	public Cursor querySingle(long id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {		
		final String groupBy = null;
		final String having = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables(FILERES_TABLE);
		// The id is a long, so concatenating it into appendWhere cannot inject SQL. The caller's
		// selection is ANDed with this condition.
		qb.appendWhere(FILERES_ID + "=" + id);

		/* Get a Cursor */
		return qb.query(dbHelper.getDb(), projection, selection, selectionArgs, groupBy, having, sortOrder);
	}
	
	/**
	 * Delete a specific FileResId in the database. 
	 * Also nulls out any foreign key linked to FileResId.
	 * 
	 * @param fileResId
	 */
	public void delete(long fileResId) {
		delete(fileResId, false);
	}
	
	/**
	 * Delete a specific FileResId in the database. 
	 * Also nulls out any foreign key linked to FileResId.
	 * 
	 * @param fileResId
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 */
	public void delete(long fileResId, boolean inExternalTransaction) {
		dbHelper.beginTransaction(inExternalTransaction);
		try {
			//Erase references in product.
			ContentValues values = new ContentValues();
			// The same values object is reused for PRODUCT and PRODUCT_SET. This works only while
			// both thumbnail columns have the same name, ProductDao's ThumbnailId.
			values.putNull(ProductDao.Properties.ThumbnailId.columnName);
			String[] whereArgs = new String[]{String.valueOf(fileResId)};
			
			// References are nulled before the row is deleted, all in one transaction, so no
			// product or product set points at a missing FileRes. Local files are not removed
			// here.
			dbHelper.getDb().update("PRODUCT", values, 
					ProductDao.Properties.ThumbnailId.columnName+"=?", 
					whereArgs);
			
			//Erase reference in productSet.
			dbHelper.getDb().update("PRODUCT_SET", values, 
					ProductSetDao.Properties.ThumbnailId.columnName+"=?", 
					whereArgs);
			
			//Erase FileRes
			dbHelper.getDb().delete(FILERES_TABLE, 
					FileResDao.Properties.FileResId.columnName+"=?", 
					whereArgs);
			
			dbHelper.setTransactionSuccessful(inExternalTransaction);
		} finally {
			dbHelper.endTransaction(inExternalTransaction);
		}
	}
	
	/**
	 * Delete all FileRes in the database and also nulls out any foreign keys linked to FileRes.
	 */
	public void deleteAll() {
		deleteAll(false);
	}
	
	/**
	 * Delete all FileRes in the database and also nulls out any foreign keys linked to FileRes.
	 * 
	 * @param inExternalTransaction Boolean indication that this is part of an external transaction, if it is, don't start or end db helper transaction.
	 */
	public void deleteAll(boolean inExternalTransaction) {
		dbHelper.beginTransaction(inExternalTransaction);
		try {
			//Erase references in product.
			ContentValues values = new ContentValues();
			values.putNull(ProductDao.Properties.ThumbnailId.columnName);
			
			// Null where arguments affect every row, so every product and product set loses its
			// thumbnail, not only those that pointed to a FileRes.
			dbHelper.getDb().update("PRODUCT", values, 
					null, 
					null);
			
			//Erase reference in productSet.
			ContentValues productSetValues = new ContentValues();
			productSetValues.putNull(ProductSetDao.Properties.ThumbnailId.columnName);
			dbHelper.getDb().update("PRODUCT_SET", productSetValues, 
					null, 
					null);
			
			//Erase FileRes
			dbHelper.getDb().delete(FILERES_TABLE, 
					null, 
					null);
			
			dbHelper.setTransactionSuccessful(inExternalTransaction);
		} finally {
			dbHelper.endTransaction(inExternalTransaction);
		}
	}
	
}
