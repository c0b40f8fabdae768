package com.veltevio.trylive.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Maps ProductSetProduct to table PRODUCT_SET_PRODUCT: _id (0), PRODUCT_SET_ID (1), PRODUCT_ID (2).
 */
public class ProductSetProductDao extends AbstractDao<ProductSetProduct, Long> {

    public static final String TABLENAME = "PRODUCT_SET_PRODUCT";

    /**
     * Properties of entity ProductSetProduct.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal order here, the column order in createTable and the cursor offsets in
         * readEntity must agree. Bind indexes are the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProductSetId = new Property(1, Long.class, "productSetId", false, "PRODUCT_SET_ID");
        public final static Property ProductId = new Property(2, Long.class, "productId", false, "PRODUCT_ID");
    };

    private DaoSession daoSession;

    /**
     * Cached after the first call for the life of this DAO.
     */
    private Query<ProductSetProduct> productSet_ProductSetProductsQuery;

    public ProductSetProductDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes a repeated create harmless on an existing database.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PRODUCT_SET_PRODUCT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PRODUCT_SET_ID' INTEGER ," + // 1: productSetId
                "'PRODUCT_ID' INTEGER);"); // 2: productId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists, dropping a table that is not there does not raise an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRODUCT_SET_PRODUCT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProductSetProduct entity) {
        // Unbound (null) fields are written as SQL NULL; a null id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long productSetId = entity.getProductSetId();
        if (productSetId != null) {
            stmt.bindLong(2, productSetId);
        }

        Long productId = entity.getProductId();
        if (productId != null) {
            stmt.bindLong(3, productId);
        }
    }

    /** Hands each entity loaded or inserted through this DAO its session, so its relation getters resolve. */
    @Override
    protected void attachEntity(ProductSetProduct entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // With offset 0, the key is column 0 and PRODUCT_ID is column 2.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ProductSetProduct readEntity(Cursor cursor, int offset) {
        ProductSetProduct entity = new ProductSetProduct( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // productSetId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // productId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProductSetProduct entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // A null PRODUCT_SET_ID in the row becomes a null productSetId, not 0.
        entity.setProductSetId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setProductId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ProductSetProduct entity, long rowId) {
        // Copies the new row id into the entity so later update or delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ProductSetProduct entity) {
        // Returns null for a null entity instead of throwing.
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

    /** Internal query to resolve the "productSetProducts" to-many relationship of ProductSet. */
    public List<ProductSetProduct> _queryProductSet_ProductSetProducts(Long productSetId) {
        // Synchronized so that concurrent first calls build the cached query only once.
        synchronized (this) {
            if (productSet_ProductSetProductsQuery == null) {
                QueryBuilder<ProductSetProduct> queryBuilder = queryBuilder();
                // The null only reserves parameter 0; the set id is bound per call below.
                queryBuilder.where(Properties.ProductSetId.eq(null));
                productSet_ProductSetProductsQuery = queryBuilder.build();
            }
        }
        // The cached query is built once; forCurrentThread gives each thread its own copy, so a
        // background import and the UI thread don't share parameters.
        Query<ProductSetProduct> query = productSet_ProductSetProductsQuery.forCurrentThread();
        query.setParameter(0, productSetId);
        return query.list();
    }

}
