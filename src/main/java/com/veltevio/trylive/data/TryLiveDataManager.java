/*
 * Builds the data managers around one shared TryLiveDBHelper and exposes them, along with the
 * helper's SQLite database. The constructor only creates the helper, so init must run before
 * deleteAll or any getter; until then the manager fields are null. init gives the helper the
 * application, creates every manager with the same helper, and then injects the simpler managers
 * into the product manager and the product manager into the product-set manager. deleteAll passes
 * the force flag to each manager in a fixed order that clears product sets and products before the
 * managers injected into them.
 */
package com.veltevio.trylive.data;

import android.database.sqlite.SQLiteDatabase;

import com.veltevio.trylive.TryLive;

public class TryLiveDataManager {
	/**
	 * Shared by every manager created in init, and reached directly by clearDataBase and getDb.
	 */
	private TryLiveDBHelper dbHelper;
	
	private FileResDataManager fileResMgr;
	private ProductDataManager productDataManager;
	private ProductSetDataManager productSetDataManager;
	private TagDataManager tagDataManager;
	private CategoryDataManager categoryDataManager;
	private ClientDataDataManager clientDataDataManager;
	

	public TryLiveDataManager(){
		dbHelper = new TryLiveDBHelper();
	}
	
	
	/**
	 * Calling this before init throws NullPointerException on the first null manager. An exception
	 * from any manager stops the sequence, so the managers later in the list keep their data.
	 */
	public void deleteAll(boolean force) throws TryLiveDataManagerException{
		// Delete dependent data first
		productSetDataManager.deleteAll(force);
		productDataManager.deleteAll(force);
		fileResMgr.deleteAll(force);
		tagDataManager.deleteAll(force);
		categoryDataManager.deleteAll(force);
		clientDataDataManager.deleteAll(force);
	}
	
	public void init(TryLive trylive){
		//init data managers
		dbHelper.init(trylive.getApplication());
		
		fileResMgr = new FileResDataManager();
		fileResMgr.setDbHelper(dbHelper);
		
		tagDataManager = new TagDataManager();
		tagDataManager.setDbHelper(dbHelper);
		
		categoryDataManager = new CategoryDataManager();
		categoryDataManager.setDbHelper(dbHelper);
		
		clientDataDataManager = new ClientDataDataManager();
		clientDataDataManager.setDbHelper(dbHelper);
		
		// Receives the tag, category, client-data and file-resource managers, so those four must
		// already exist when this runs.
		productDataManager = new ProductDataManager(trylive);
		productDataManager.setDbHelper(dbHelper);
		productDataManager.setFileResDataManager(fileResMgr);
		productDataManager.setTagDataManager(tagDataManager);
		productDataManager.setCategoryDataManager(categoryDataManager);
		productDataManager.setClientDataDataManager(clientDataDataManager);
		
		// Created last because it takes the fully wired product manager.
		productSetDataManager = new ProductSetDataManager(trylive);
		productSetDataManager.setDbHelper(dbHelper);
		productSetDataManager.setFileResDataManager(fileResMgr);
		productSetDataManager.setProductDataManager(productDataManager);
	}
	
	public void clearDataBase(){
		dbHelper.clearDataBase();
	}
	
	public SQLiteDatabase getDb(){
		return dbHelper.getDb();
	}
	
	/**
	 * Returns null until init has run, as do the other getters.
	 */
	public ProductDataManager getProductDataManager() {
		return productDataManager;
	}

	public ProductSetDataManager getProductSetDataManager() {
		return productSetDataManager;
	}
	
	public TagDataManager getTagDataManager() {
		return tagDataManager;
	}
	
	public CategoryDataManager getCategoryDataManager() {
		return categoryDataManager;
	}
	public ClientDataDataManager getClientDataDataManager() {
		return clientDataDataManager;
	}
	


	
}
