/*
 * Converts Product objects to and from PRODUCT rows for greenDAO's AbstractDao, which calls
 * bindValues then updateKeyAfterInsert on insert and readKey and readEntity on load. Unlike the
 * plain DAOs it also keeps the DaoSession and hands it to each entity in attachEntity, which is
 * what lets Product.getThumbnail load its FileRes. Fifteen columns, none declared NOT NULL, are
 * read and written; the one type conversion is ACCESSORY, a Boolean stored as an INTEGER.
 * THUMBNAIL_ID is a plain INTEGER with no foreign-key constraint in the DDL.
 */
package com.veltevio.trylive.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps Product to table PRODUCT; THUMBNAIL_ID (14) refers to FILE_RES. Every bind index and
 * cursor offset below depends on the column order.
 */
public class ProductDao extends AbstractDao<Product, Long> {

    public static final String TABLENAME = "PRODUCT";

    /**
     * Properties of entity Product.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal, the same number used as the cursor
         * offset and, plus one, as the bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SaasId = new Property(1, String.class, "saasId", false, "SAAS_ID");
        public final static Property Reference = new Property(2, String.class, "reference", false, "REFERENCE");
        public final static Property Brand = new Property(3, String.class, "brand", false, "BRAND");
        public final static Property Model = new Property(4, String.class, "model", false, "MODEL");
        public final static Property Color = new Property(5, String.class, "color", false, "COLOR");
        public final static Property ProductType = new Property(6, String.class, "productType", false, "PRODUCT_TYPE");
        public final static Property Description = new Property(7, String.class, "description", false, "DESCRIPTION");
        public final static Property LastUpdate = new Property(8, String.class, "lastUpdate", false, "LAST_UPDATE");
        public final static Property MarketingName = new Property(9, String.class, "marketingName", false, "MARKETING_NAME");
        public final static Property Title = new Property(10, String.class, "title", false, "TITLE");
        public final static Property MediumType = new Property(11, String.class, "mediumType", false, "MEDIUM_TYPE");
        public final static Property DfusionManifests = new Property(12, String.class, "dfusionManifests", false, "DFUSION_MANIFESTS");
        /**
         * Declared Boolean though the column is INTEGER; bindValues and readEntity convert between
         * the two.
         */
        public final static Property Accessory = new Property(13, Boolean.class, "accessory", false, "ACCESSORY");
        /**
         * THUMBNAIL_ID is the last column, ordinal 14, so it binds at index 15 and is read at
         * offset + 14.
         */
        public final static Property ThumbnailId = new Property(14, Long.class, "thumbnailId", false, "THUMBNAIL_ID");
    };

    /**
     * Kept separately because attachEntity passes it to every Product it attaches.
     */
    private DaoSession daoSession;

    public ProductDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // The same session also goes to super; this field is the copy attachEntity reads.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS leaves an existing table untouched; with ifNotExists false, execSQL throws
        // when PRODUCT already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ACCESSORY is declared INTEGER since SQLite has no separate boolean storage type.
        db.execSQL("CREATE TABLE " + constraint + "'PRODUCT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SAAS_ID' TEXT ," + // 1: saasId
                "'REFERENCE' TEXT ," + // 2: reference
                "'BRAND' TEXT ," + // 3: brand
                "'MODEL' TEXT ," + // 4: model
                "'COLOR' TEXT ," + // 5: color
                "'PRODUCT_TYPE' TEXT ," + // 6: productType
                "'DESCRIPTION' TEXT ," + // 7: description
                "'LAST_UPDATE' TEXT ," + // 8: lastUpdate
                "'MARKETING_NAME' TEXT ," + // 9: marketingName
                "'TITLE' TEXT ," + // 10: title
                "'MEDIUM_TYPE' TEXT ," + // 11: mediumType
                "'DFUSION_MANIFESTS' TEXT ," + // 12: dfusionManifests
                "'ACCESSORY' INTEGER ," + // 13: accessory
                "'THUMBNAIL_ID' INTEGER);"); // 14: thumbnailId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRODUCT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Product entity) {
        // Unbound (null) fields are written as SQL NULL; a null id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();

        // Indices run from 1 to 15, one past each column ordinal, because SQLite numbers bind
        // parameters from 1.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // saasId through dfusionManifests (indices 2 to 13) are all TEXT and bind as strings.
        String saasId = entity.getSaasId();
        if (saasId != null) {
            stmt.bindString(2, saasId);
        }

        String reference = entity.getReference();
        if (reference != null) {
            stmt.bindString(3, reference);
        }

        String brand = entity.getBrand();
        if (brand != null) {
            stmt.bindString(4, brand);
        }

        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(5, model);
        }

        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(6, color);
        }

        String productType = entity.getProductType();
        if (productType != null) {
            stmt.bindString(7, productType);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }

        String lastUpdate = entity.getLastUpdate();
        if (lastUpdate != null) {
            stmt.bindString(9, lastUpdate);
        }

        String marketingName = entity.getMarketingName();
        if (marketingName != null) {
            stmt.bindString(10, marketingName);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(11, title);
        }

        String mediumType = entity.getMediumType();
        if (mediumType != null) {
            stmt.bindString(12, mediumType);
        }

        String dfusionManifests = entity.getDfusionManifests();
        if (dfusionManifests != null) {
            stmt.bindString(13, dfusionManifests);
        }

        Boolean accessory = entity.getAccessory();
        if (accessory != null) {
            // true binds 1L and false 0L; ACCESSORY is column ordinal 13, hence index 14.
            stmt.bindLong(14, accessory ? 1l: 0l);
        }

        // A Product with no thumbnail link stores NULL in THUMBNAIL_ID.
        Long thumbnailId = entity.getThumbnailId();
        if (thumbnailId != null) {
            stmt.bindLong(15, thumbnailId);
        }
    }

    /** Hands each entity loaded or inserted through this DAO its session, so its relation getters resolve. */
    @Override
    protected void attachEntity(Product entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset points at the first of this entity's columns; the key is always at offset + 0
        // since _id is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Product readEntity(Cursor cursor, int offset) {
        // Passes columns offset to offset + 14 to the constructor in declaration order; with
        // offset 0, brand comes from column 3 and thumbnailId from column 14. Each isNull check
        // keeps SQL NULL as Java null.
        Product entity = new Product( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // saasId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // reference
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // brand
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // model
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // color
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // productType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // description
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // lastUpdate
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // marketingName
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // title
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // mediumType
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // dfusionManifests
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // accessory
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // thumbnailId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Product entity, int offset) {
        // Same reads as the constructor-based readEntity, but applied to an existing Product;
        // every persisted field is assigned, so values from an earlier row are all replaced, nulls
        // included. The session and the cached thumbnail are not touched here.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSaasId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setReference(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBrand(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setModel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setColor(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setProductType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLastUpdate(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMarketingName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTitle(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMediumType(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDfusionManifests(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        // Reads ACCESSORY with getShort, and any non-zero value counts as true: stored 1 gives
        // true, 0 gives false, and a value such as 2 would also give true.
        entity.setAccessory(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setThumbnailId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Product entity, long rowId) {
        // Fills id with the generated rowId, e.g. rowId 42 sets id to 42; the same value is
        // returned as the entity's key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Product entity) {
        // Returns null both for a null entity and for a Product whose id is still null, as before
        // its insert.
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
