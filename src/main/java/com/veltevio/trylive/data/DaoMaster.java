package com.veltevio.trylive.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs and their tables.
 */
class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this makes DevOpenHelper.onUpgrade drop and recreate every table, losing all rows.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // A new entity must be added here, in dropAllTables and in the constructor's
        // registrations.
        FileResDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        CategoryDao.createTable(db, ifNotExists);
        ProductDao.createTable(db, ifNotExists);
        ClientDataDao.createTable(db, ifNotExists);
        ProductSetDao.createTable(db, ifNotExists);
        ProductSetProductDao.createTable(db, ifNotExists);
        ProductTagDao.createTable(db, ifNotExists);
        ProductCategoryDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FileResDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        CategoryDao.dropTable(db, ifExists);
        ProductDao.dropTable(db, ifExists);
        ClientDataDao.dropTable(db, ifExists);
        ProductSetDao.dropTable(db, ifExists);
        ProductSetProductDao.dropTable(db, ifExists);
        ProductTagDao.dropTable(db, ifExists);
        ProductCategoryDao.dropTable(db, ifExists);
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends SQLiteOpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false because a fresh database has no tables yet, so plain CREATE TABLE applies.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true, so the drop does not fail on a table the older schema lacked.
            dropAllTables(db, true);
            // Recreates the tables empty; nothing from the old database is kept.
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each DAO class gets its configuration here; DaoConfig reads the class's TABLENAME and
        // Properties by reflection, which is why every DAO class is public.
        registerDaoClass(FileResDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(CategoryDao.class);
        registerDaoClass(ProductDao.class);
        registerDaoClass(ClientDataDao.class);
        registerDaoClass(ProductSetDao.class);
        registerDaoClass(ProductSetProductDao.class);
        registerDaoClass(ProductTagDao.class);
        registerDaoClass(ProductCategoryDao.class);
    }

    /** Session with an identity scope, so one row is always the same object within the session. */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Lets callers choose another scope, such as IdentityScopeType.None to get a new object on
     * every load.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
