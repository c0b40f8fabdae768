/*
 * Creates, reads and deletes tag rows, each a name and value pair, through the TagDao and raw
 * database held by a TryLiveDBHelper, which setDbHelper must supply before any other call. Inserts
 * go through getTagFromContentValues, which reuses an existing row when the values name one, so
 * inserting the same name and value twice keeps one row. Writes take an inTransaction flag that is
 * passed unchanged to the helper's begin, success and end calls. Deleting a tag also removes its
 * PRODUCT_TAG links.
 */
package com.veltevio.trylive.data;

import android.content.ContentValues;
import android.database.Cursor;

import de.greenrobot.dao.DaoException;

/**
 * Data access point layer.
 * Responsible for DB's data manipulation and access
 */

public class TagDataManager {
    
    public static final String TABLE = "TAG";
    /**
     * Column names come from TagDao.Properties, so ContentValues keys and query projections match
     * the generated schema.
     */
    public static final String ID = TagDao.Properties.Id.columnName;
    public static final String NAME = TagDao.Properties.Name.columnName;
    public static final String VALUE = TagDao.Properties.Value.columnName;

    private TryLiveDBHelper dbHelper;
    
    public TagDataManager () {
    }

    public void setDbHelper(TryLiveDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    protected Tag getTagFromContentValues(ContentValues values) throws TryLiveDataManagerException {
        
        TagDao tagDao = dbHelper.getTagDao();

        Tag tag;
        // Picks the row to write: an explicit ID loads that tag or throws, name and value together
        // look for an existing identical tag, and anything else starts a new one. Name and value
        // are then overwritten from the values where present.
        if (values.keySet().contains(ID)) {
            // Copy all values from the existing tag with the specified ID.
            try {
                tag = tagDao.queryBuilder().where(TagDao.Properties.Id.eq((Long) values.get(ID))).uniqueOrThrow();
            } catch (DaoException e) {
                throw new TryLiveDataManagerException("Tag doesn't exist. id = "+ values.get(ID));
            }
        } 
        else if (values.keySet().contains(NAME) && values.keySet().contains(VALUE)){
            // If there is another tag with the same name and value, use it.
            try {
                tag = tagDao.queryBuilder().where( TagDao.Properties.Name.eq((String) values.get(NAME)),
                        TagDao.Properties.Value.eq((String) values.get(VALUE)) ).uniqueOrThrow();
            } catch (DaoException e) {
                // When there is no single match, either none or several, a new tag is used, so the
                // insert adds a row.
                tag = new Tag();
            }
        }
        else {
            tag = new Tag();
        }
        
        if (values.keySet().contains(NAME)) {
            tag.setName((String) values.get(NAME));
        }
        if (values.keySet().contains(VALUE)) {
            tag.setValue((String) values.get(VALUE));
        }
         
        return tag;
    }
    
    protected ContentValues getContentValuesFromTag(Tag tag) {
        
        ContentValues values = new ContentValues();
        // Null fields are left out, so a new tag's values carry no ID and go back through
        // getTagFromContentValues as a fresh or matched tag.
        if (tag.getId() != null)
            values.put(ID, tag.getId());
        if (tag.getName() != null)
            values.put(NAME, tag.getName());
        if (tag.getValue() != null)
            values.put(VALUE, tag.getValue());
        
        return values;
    }
    
    
    public String insertOrReplaceTag(ContentValues values) throws TryLiveDataManagerException {
        return insertOrReplaceTag(values, false);
    }
    
    public String insertOrReplaceTag(ContentValues values, boolean inTransaction) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(inTransaction);
        try {
            Tag tag = getTagFromContentValues(values);
            TagDao tagDao = dbHelper.getTagDao();
            tagDao.insertOrReplace(tag);
            // After insertOrReplace the entity carries its row id. For example, values name=color
            // and value=red that match row 7 replace row 7 and return "7".
            String tagId = tag.getId().toString();
   
            dbHelper.setTransactionSuccessful(inTransaction);
            
            return tagId;
        } finally {
            // Runs even when a step throws, in which case setTransactionSuccessful was skipped.
            dbHelper.endTransaction(inTransaction);
        }
    }
    
    public Cursor queryAll(String[] projection, String where,
            String[] selectionArgs, String sortOrder) {
        return QueryUtils.queryAll(dbHelper.getDb(), dbHelper.getTagDao(), projection,
                where,
                selectionArgs, sortOrder);
    }

    public Cursor querySingle(String id, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        // A non-numeric id makes Long.valueOf throw NumberFormatException before any query runs.
        return QueryUtils.querySingle(dbHelper.getDb(), dbHelper.getTagDao(), Long.valueOf(id), projection, where,
                selectionArgs, sortOrder);
    }
    
    public void delete(String tagId) {
        delete(tagId, false);
    }
    
    public void delete(String tagId, boolean inTransaction) {
        dbHelper.beginTransaction(inTransaction);
        try {
            String[] args = { tagId };
            // Removes the tag's PRODUCT_TAG links in the same transaction as the tag row itself,
            // matching link rows by the same id argument.
            dbHelper.getDb().delete("PRODUCT_TAG", ProductTagDao.Properties.TagId.columnName + "=?", args);
            dbHelper.getDb().delete(TABLE, ID + "=?", args);
            
            dbHelper.setTransactionSuccessful(inTransaction);
        } finally {
            dbHelper.endTransaction(inTransaction);
        }
    }
    
    public void deleteAll() {
        deleteAll(false);
    }
    
    public void deleteAll(boolean inTransaction) {
        dbHelper.beginTransaction(inTransaction);
        try {
            // No filter is passed, so every row of both tables is deleted.
            dbHelper.getDb().delete(TABLE, null, null);
            dbHelper.getDb().delete("PRODUCT_TAG", null, null);
            dbHelper.setTransactionSuccessful(inTransaction);
        } finally {
            dbHelper.endTransaction(inTransaction);
        }
    }
}
