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
 * Maps ProductSet to table PRODUCT_SET; THUMBNAIL_ID (4) refers to FILE_RES and PARENT_ID (5) to
 * the parent set (null for a root).
 */
public class ProductSetDao extends AbstractDao<ProductSet, Long> {

    public static final String TABLENAME = "PRODUCT_SET";

    /**
     * Properties of entity ProductSet.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position. It must match the column order in
         * createTable and the cursor offsets in readEntity, and bindValues binds at that position
         * plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SaasId = new Property(1, String.class, "saasId", false, "SAAS_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property ThumbnailId = new Property(4, Long.class, "thumbnailId", false, "THUMBNAIL_ID");
        public final static Property ParentId = new Property(5, Long.class, "parentId", false, "PARENT_ID");
    };

    private DaoSession daoSession;

    /**
     * Built on first use and then reused for every call. Its creation is guarded by this DAO's
     * monitor.
     */
    private Query<ProductSet> productSet_ChildrenQuery;

    public ProductSetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, running this on a database that already has the table does nothing
        // instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PRODUCT_SET' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SAAS_ID' TEXT ," + // 1: saasId
                "'NAME' TEXT ," + // 2: name
                "'DESCRIPTION' TEXT ," + // 3: description
                "'THUMBNAIL_ID' INTEGER ," + // 4: thumbnailId
                "'PARENT_ID' INTEGER);"); // 5: parentId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRODUCT_SET'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProductSet entity) {
        // Unbound (null) fields are written as SQL NULL; a null id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String saasId = entity.getSaasId();
        if (saasId != null) {
            stmt.bindString(2, saasId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        Long thumbnailId = entity.getThumbnailId();
        if (thumbnailId != null) {
            stmt.bindLong(5, thumbnailId);
        }

        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(6, parentId);
        }
    }

    /** Hands each entity loaded or inserted through this DAO its session, so its relation getters resolve. */
    @Override
    protected void attachEntity(ProductSet entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. With offset 0 the key is
        // column 0 and PARENT_ID is column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ProductSet readEntity(Cursor cursor, int offset) {
        ProductSet entity = new ProductSet( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // saasId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // thumbnailId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // parentId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProductSet entity, int offset) {
        // Overwrites every field of an existing instance, nulls included, so nothing from its
        // previous row survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSaasId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnailId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setParentId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ProductSet entity, long rowId) {
        // The row id SQLite returns becomes the entity's id, so the same object can later be
        // updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ProductSet entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update() write changed fields back to the row.
        return true;
    }

    /** Internal query to resolve the "children" to-many relationship of ProductSet. */
    public List<ProductSet> _queryProductSet_Children(Long parentId) {
        // Only the build is synchronized, so two threads arriving together still build the query
        // just once.
        synchronized (this) {
            if (productSet_ChildrenQuery == null) {
                QueryBuilder<ProductSet> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; each call binds its own parent id below.
                queryBuilder.where(Properties.ParentId.eq(null));
                productSet_ChildrenQuery = queryBuilder.build();
            }
        }
        // The cached query is built once; forCurrentThread gives each thread its own copy, so a
        // background import and the UI thread don't share parameters.
        Query<ProductSet> query = productSet_ChildrenQuery.forCurrentThread();
        query.setParameter(0, parentId);
        return query.list();
    }

}
