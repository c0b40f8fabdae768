/*
 * Maps Android ContentValues to greenDAO Category entities and back, and runs category writes
 * inside transactions on the shared TryLiveDBHelper. Reads go through QueryUtils and return raw
 * Cursors. Deletes also remove the matching PRODUCT_CATEGORY link rows. setDbHelper must be called
 * before any other method, because each one dereferences dbHelper.
 */
package com.veltevio.trylive.data;

import android.content.ContentValues;
import android.database.Cursor;

import de.greenrobot.dao.DaoException;

public class CategoryDataManager {

    public static final String TABLE = "CATEGORY";

    /**
     * Column names come from the generated DAO properties, so the keys callers put in
     * ContentValues match the schema.
     */
    public static final String ID = CategoryDao.Properties.Id.columnName;
    public static final String NAME = CategoryDao.Properties.Name.columnName;

    private TryLiveDBHelper dbHelper;

    public void setDbHelper(TryLiveDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // INSERT/UPDATE OPERATIONS / Process the ContentAdapter values to the Entity
    protected Category getCategoryFromContentValues(
            ContentValues values) throws TryLiveDataManagerException {
        // Lookup order: an ID key wins and must match an existing row, or the call throws.
        // Otherwise a NAME key reuses the row with that name, or starts a new Category if none
        // exists. With neither key, a new Category is created. ID must be stored as a Long for the
        // cast.
        Category category;

        CategoryDao categoryDao = dbHelper.getCategoryDao();
        if (values.keySet().contains(ID)) {
            try {
                category = categoryDao.queryBuilder().where(CategoryDao.Properties.Id.eq((Long)values.get(ID))).uniqueOrThrow();
            } catch (DaoException e) {
                throw new TryLiveDataManagerException("Category doesn't exist. id = "+values.get(ID));
            }
        } else if (values.keySet().contains(NAME)) {
            try {
                category = categoryDao.queryBuilder().where(CategoryDao.Properties.Name.eq((String)values.get(NAME))).uniqueOrThrow();
            } catch (DaoException e) {
                category = new Category();
            }
        } else {
            category = new Category();
        }
        // Applied after the lookup. With an ID, this renames the found row. With a name match, it
        // sets the same name again.
        if (values.keySet().contains(NAME)) {
            category.setName((String)values.get(NAME));
        }

        return category;
    }

    /**
     * Only non-null fields are put, so a new, unsaved Category yields values without ID.
     */
    protected ContentValues getContentValuesFromCategory(Category category) {
        ContentValues values = new ContentValues();

        if (category.getId() != null) {
            values.put(ID, category.getId());
        }
        if (category.getName() != null) {
            values.put(NAME, category.getName());
        }

        return values;
    }

    public String insertOrReplaceCategory(ContentValues values) throws TryLiveDataManagerException {
        return insertOrReplaceCategory(values, false);
    }

    /**
     * The key is read only after insertOrReplace, which fills it for a new row.
     * setTransactionSuccessful is reached only without an exception, and endTransaction always
     * runs. isSubTransaction is passed unchanged to all three helper calls.
     */
    public String insertOrReplaceCategory(ContentValues values, boolean isSubTransaction) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(isSubTransaction);
        String id;
        try {
            Category category = getCategoryFromContentValues(values);

            CategoryDao categoryDao = dbHelper.getCategoryDao();
            categoryDao.insertOrReplace(category);
            id = category.getId().toString();

            dbHelper.setTransactionSuccessful(isSubTransaction);
        } finally {
            dbHelper.endTransaction(isSubTransaction);

        }

        return id;
    }

    public Cursor queryAll(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return QueryUtils.queryAll(dbHelper.getDb(), dbHelper.getCategoryDao(), projection, selection, selectionArgs, sortOrder);
    }

    public Cursor querySingle(String categoryId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A non-numeric categoryId makes Long.parseLong throw NumberFormatException.
        return QueryUtils.querySingle(dbHelper.getDb(), dbHelper.getCategoryDao(), Long.parseLong(categoryId), projection, selection, selectionArgs, sortOrder);
    }

    public void delete(String categoryId) {
        delete(categoryId, false);
    }

    public void delete(String categoryId, boolean isSubTransaction) {
        dbHelper.beginTransaction(isSubTransaction);
        try {
            // The category row and its product links are removed in one transaction, so a failure
            // midway leaves neither delete marked successful.
            dbHelper.getDb().delete(TABLE, ID +"=?", new String[] { categoryId });
            // Delete relation
            dbHelper.getDb().delete("PRODUCT_CATEGORY", ProductCategoryDao.Properties.CategoryId.columnName +"=?", new String[] { categoryId });

            dbHelper.setTransactionSuccessful(isSubTransaction);
        } finally {
            dbHelper.endTransaction(isSubTransaction);
        }
    }

    public void deleteAll() {
        deleteAll(false);
    }

    public void deleteAll(boolean isSubTransaction) {
        dbHelper.beginTransaction(isSubTransaction);
        try {
            // Empties both the category table and the whole PRODUCT_CATEGORY link table.
            dbHelper.getDb().delete(TABLE, null, null);
            // Delete relation
            dbHelper.getDb().delete("PRODUCT_CATEGORY", null, null);

            dbHelper.setTransactionSuccessful(isSubTransaction);
        } finally {
            dbHelper.endTransaction(isSubTransaction);
        }
    }
}
