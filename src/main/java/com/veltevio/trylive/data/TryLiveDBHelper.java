/*
 * Opens the app's SQLite database through the generated DaoMaster and DaoSession classes and keeps
 * one DAO per entity for the data managers. init must run before any getter; it opens a writable
 * database named "com.veltevio.trylive", creates the tables, and takes every DAO from a single
 * session, so all DAOs share that session. The transaction helpers take an inTransaction flag so a
 * call nested in an outer transaction skips begin, commit and end.
 */
package com.veltevio.trylive.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

class TryLiveDBHelper {
	protected Context context = null;

	protected DaoMaster.DevOpenHelper helper = null;
	protected SQLiteDatabase db = null;
	protected DaoMaster daoMaster = null;
	protected DaoSession session = null;
	protected ProductDao productDao = null;
	protected ProductSetProductDao productSetProductDao = null;
	protected ProductSetDao productSetDao = null;
	protected FileResDao fileResDao = null;
	protected TagDao tagDao = null;
	protected ProductTagDao productTagDao = null;
	protected ClientDataDao clientDataDao = null;
	protected CategoryDao categoryDao = null;
	protected ProductCategoryDao productCategoryDao = null;

	public void init(Context context) {
		this.context = context;

		// A null cursor factory makes SQLite use its default cursors.
		helper = new DaoMaster.DevOpenHelper(context, "com.veltevio.trylive",
				null);
		db = helper.getWritableDatabase();
		// In greenDAO's generated DaoMaster, true means "if not exists", so existing tables and
		// their rows survive repeated init calls.
		DaoMaster.createAllTables(db, true);

		daoMaster = new DaoMaster(db);
		session = daoMaster.newSession();
		productDao = session.getProductDao();
		productSetProductDao = session.getProductSetProductDao();
		productSetDao = session.getProductSetDao();
		fileResDao = session.getFileResDao();
		tagDao = session.getTagDao();
		productTagDao = session.getProductTagDao();
		categoryDao = session.getCategoryDao();
		clientDataDao = session.getClientDataDao();
		productCategoryDao = session.getProductCategoryDao();
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The tables stay gone until createAllTables runs again, and here only init does that.
	 */
	public void clearDataBase() {
		DaoMaster.dropAllTables(db, true);
	}

	/**
	 * Call order is beginTransaction, setTransactionSuccessful, endTransaction, each with the same
	 * flag. If endTransaction runs without setTransactionSuccessful, SQLiteDatabase rolls the work
	 * back. With inTransaction true, all three do nothing, leaving commit to the outer owner.
	 */
	public void setTransactionSuccessful(boolean inTransaction) {
		if (!inTransaction) {
			db.setTransactionSuccessful();
		}
	}

	public void beginTransaction(boolean inTransaction) {
		if (!inTransaction) {
			db.beginTransaction();
		}
	}

	public void endTransaction(boolean inTransaction) {
		if (!inTransaction) {
			db.endTransaction();
		}
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public FileResDao getFileResDao() {
		return fileResDao;
	}

	public ProductDao getProductDao() {
		return productDao;
	}

	public TagDao getTagDao() {
		return tagDao;
	}

	public ProductSetProductDao getProductSetProductDao() {
		return productSetProductDao;
	}

	public ProductSetDao getProductSetDao() {
		return productSetDao;
	}

	public ProductTagDao getProductTagDao() {
		return productTagDao;
	}
	
	public CategoryDao getCategoryDao() {
		return categoryDao;
	}
	
	public ClientDataDao getClientDataDao() {
		return clientDataDao;
	}
	
	public ProductCategoryDao getProductCategoryDao() {
		return productCategoryDao;
	}
}
