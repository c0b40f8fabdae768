/*
 * Maps FileRes entities to rows of the FILE_RES table for greenDAO. The static createTable and
 * dropTable methods manage the schema. bindValues writes an entity into an insert or update
 * statement, and readKey and readEntity rebuild keys and entities from a cursor. The column order
 * (0 id, 1 url, 2 refCount) is shared by Properties, the CREATE statement, the 1-based binding and
 * the offset-based reading, so all of them must change together.
 */
package com.veltevio.trylive.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

public class FileResDao extends AbstractDao<FileRes, Long> {

    public static final String TABLENAME = "FILE_RES";

    /**
     * Properties of entity FileRes.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property FileResId = new Property(0, Long.class, "fileResId", true, "FILE_RES_ID");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property RefCount = new Property(2, Integer.class, "refCount", false, "REF_COUNT");
    };


    public FileResDao(DaoConfig config) {
        super(config);
    }
    
    public FileResDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, creating the table or index a second time is harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // URL is NOT NULL UNIQUE, so each url has at most one row.
        db.execSQL("CREATE TABLE " + constraint + "'FILE_RES' (" + //
                "'FILE_RES_ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: fileResId
                "'URL' TEXT NOT NULL UNIQUE ," + // 1: url
                "'REF_COUNT' INTEGER);"); // 2: refCount
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_FILE_RES_URL ON FILE_RES" +
                " (URL);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FILE_RES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override    
    protected void bindValues(SQLiteStatement stmt, FileRes entity) {
        // The statement is reused, so clearing bindings first ensures a null id or refCount is
        // written as NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long fileResId = entity.getFileResId();
        if (fileResId != null) {
            // An unbound id stays NULL, which lets AUTOINCREMENT assign a new key.
            stmt.bindLong(1, fileResId);
        }
        // The url is bound without a null check, so the entity must carry a url.
        stmt.bindString(2, entity.getUrl());
 
        Integer refCount = entity.getRefCount();
        if (refCount != null) {
            stmt.bindLong(3, refCount);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset allows reading from joined cursors; for example, offset 3 reads the id from
        // column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public FileRes readEntity(Cursor cursor, int offset) {
        FileRes entity = new FileRes( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // fileResId
            cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // refCount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FileRes entity, int offset) {
        entity.setFileResId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.getString(offset + 1));
        entity.setRefCount(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FileRes entity, long rowId) {
        // The INTEGER PRIMARY KEY column aliases SQLite's rowid, so rowId is the new FILE_RES_ID.
        entity.setFileResId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FileRes entity) {
        if(entity != null) {
            return entity.getFileResId();
        } else {
            // A null entity yields a null key instead of throwing.
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
