/*
 * Converts ProductCategory link rows to and from PRODUCT_CATEGORY for greenDAO's AbstractDao,
 * which calls bindValues and updateKeyAfterInsert on insert and readKey and readEntity on load.
 * Each row pairs a PRODUCT_ID with a CATEGORY_ID, so one product can sit in many categories and
 * one category can hold many products. Neither column is declared unique or as a foreign key, so
 * the same pair can be stored twice and ids of missing rows are accepted.
 */
package com.veltevio.trylive.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps ProductCategory to table PRODUCT_CATEGORY: _id (0), PRODUCT_ID (1), CATEGORY_ID (2).
 */
public class ProductCategoryDao extends AbstractDao<ProductCategory, Long> {

    public static final String TABLENAME = "PRODUCT_CATEGORY";

    /**
     * Properties of entity ProductCategory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Both link columns are plain Long properties rather than keys, usable in queries to list
         * the categories of one product or the products of one category.
         */
        public final static Property ProductId = new Property(1, Long.class, "productId", false, "PRODUCT_ID");
        public final static Property CategoryId = new Property(2, Long.class, "categoryId", false, "CATEGORY_ID");
    };

    public ProductCategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as is; with false, execSQL throws if
        // PRODUCT_CATEGORY already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PRODUCT_CATEGORY' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PRODUCT_ID' INTEGER ," + // 1: productId
                "'CATEGORY_ID' INTEGER);"); // 2: categoryId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRODUCT_CATEGORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProductCategory entity) {
        // Unbound (null) fields are written as SQL NULL; a null id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // A link stored before its product has an id gets a NULL PRODUCT_ID, since a null
        // productId is left unbound.
        Long productId = entity.getProductId();
        if (productId != null) {
            stmt.bindLong(2, productId);
        }

        Long categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindLong(3, categoryId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ProductCategory readEntity(Cursor cursor, int offset) {
        // Reads three Long columns from offset on: offset 0 gives id from column 0, productId from
        // column 1 and categoryId from column 2.
        ProductCategory entity = new ProductCategory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // productId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // categoryId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProductCategory entity, int offset) {
        // Reuses the given object; every field is replaced, so NULL columns reset it to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProductId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCategoryId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ProductCategory entity, long rowId) {
        // Copies the generated rowId into the entity, so getKey(entity) returns it after insert.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ProductCategory entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
