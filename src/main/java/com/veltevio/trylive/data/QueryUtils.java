/*
 * Static helpers that build SQLite queries over greenDAO tables and return entity lists or
 * Cursors. The many-to-many helpers select rows of a target table whose id appears in a join table
 * next to a given owner id, written as an IN subselect. The id column of a table is found by
 * reflection on the static Id field of the DAO's nested Properties class. queryAll and querySingle
 * read one table through SQLiteQueryBuilder, and the getEntity methods fetch exactly one entity,
 * refresh it, and report a missing row as TryLiveDataManagerException.
 */
package com.veltevio.trylive.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

class QueryUtils {

    /**
     * Writes three column names into the caller's buffers, which act as out-parameters: the
     * join-table owner and target columns from the given properties, and the target table's id
     * column found by reflection. For a DAO class ProductDao it reads the static field Id of
     * ProductDao$Properties, hence get(null). Any reflection failure is printed and caught,
     * leaving the third buffer empty.
     */
    protected static <Many>
    void retrieveColumnNames(StringBuffer oneIdColumnName, StringBuffer manyIdColumnName,
            StringBuffer manyTableIdColumnName, AbstractDao<Many, Long> manyDao, Property oneIdProperty, Property manyIdProperty) {
        oneIdColumnName.append(oneIdProperty.columnName);
        manyIdColumnName.append(manyIdProperty.columnName);
        try {
            String manyDaoClassName = manyDao.getClass().getName();
            // we want to retrieve the class "manyClassName$Properties" and get
            // the field "Id"
            Property idProperty = (Property) Class.forName(
                    manyDaoClassName + "$Properties").getField("Id").get(null);
            manyTableIdColumnName.append(idProperty.columnName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static <One,Many,ManyOne> 
    List<Many> queryManyFromOne(Long oneId, AbstractDao<ManyOne, Long> manyOneDao,
            AbstractDao<Many, Long> manyDao,
            Property oneIdProperty, Property manyIdProperty) {

        StringBuffer oneIdColumnName = new StringBuffer();
        StringBuffer manyIdColumnName = new StringBuffer();
        StringBuffer manyTableIdColumnName = new StringBuffer();
        retrieveColumnNames(oneIdColumnName, manyIdColumnName, manyTableIdColumnName, manyDao,
                oneIdProperty, manyIdProperty);

        // Selects target ids from the join-table rows whose owner column equals oneId, then keeps
        // the target rows whose id is among them. oneId is pasted in as text, so a null oneId
        // yields "= null", which matches no row.
        WhereCondition.StringCondition whereCond =
                new WhereCondition.StringCondition(manyTableIdColumnName + " IN (SELECT " + manyIdColumnName
                        + " FROM " + manyOneDao.getTablename()
                        + " WHERE " + oneIdColumnName + " = " + oneId + ")");

        // The raw condition is the only restriction, and the query runs over the target table, so
        // each linked target appears once even if the join table links it twice.
        List<Many> manies = manyDao.queryBuilder()
                .where(whereCond)
                .list();
        return manies;
    }
    
    public static <One,Many,ManyOne> 
    Cursor queryManyFromOneCursor(Long oneId, SQLiteDatabase db, AbstractDao<ManyOne, Long> manyOneDao,
            AbstractDao<Many, Long> manyDao,
            Property oneIdProperty, Property manyIdProperty, String[] projection, String where,
            String[] selectionArgs, String sortOrder) {

        StringBuffer oneIdColumnName = new StringBuffer();
        StringBuffer manyIdColumnName = new StringBuffer();
        StringBuffer manyTableIdColumnName = new StringBuffer();
        retrieveColumnNames(oneIdColumnName, manyIdColumnName, manyTableIdColumnName, manyDao,
                oneIdProperty, manyIdProperty);

        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Only the target table is in FROM; the join table is reached only through the subselect.
        queryBuilder.setTables(manyDao.getTablename());

        // "SELECT Id FROM Product WHERE Id IN (
        // SELECT PRODUCT_SET_PRODUCT.PRODUCT_ID FROM PRODUCT_SET_PRODUCT WHERE PRODUCT_SET_PRODUCT.PRODUCT_SET_ID = 2 )"
        String whereCond = manyTableIdColumnName + " IN (SELECT " + manyIdColumnName
                        + " FROM " + manyOneDao.getTablename()
                        + " WHERE " + oneIdColumnName + " = " + oneId + ")";
        // SQLiteQueryBuilder combines this fixed clause with the caller's where using AND, so
        // callers can only narrow the linked set.
        queryBuilder.appendWhere(whereCond);

        Cursor cursor = queryBuilder.query(db, projection, where, selectionArgs, groupBy,
                having, sortOrder);
        return cursor;
    }
    
    /**
     * Narrows the many-from-one subselect to the single row of the many table whose id is singleId.
     */
    public static <One,Many,ManyOne> 
    Cursor querySingleRelatedToOneCursor(Long singleId, Long oneId, SQLiteDatabase db, AbstractDao<ManyOne, Long> manyOneDao,
            AbstractDao<Many, Long> manyDao,
            Property oneIdProperty, Property manyIdProperty, String[] projection, String where,
            String[] selectionArgs, String sortOrder) {

        
        // Column names are read directly here. The id column below uses the same reflection as
        // retrieveColumnNames and stays empty if that fails.
        String oneIdColumnName = oneIdProperty.columnName;
        String manyIdColumnName = manyIdProperty.columnName;
        
        String manyTableIdColumnName = "";
        try {
            String manyDaoClassName = manyDao.getClass().getName();
            // we want to retrieve the class "manyClassName$Properties" and get
            // the field "Id"
            Property idProperty = (Property) Class.forName(
                    manyDaoClassName + "$Properties").getField("Id").get(null);
            manyTableIdColumnName = idProperty.columnName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(manyDao.getTablename());

        // "SELECT Id FROM Product WHERE Id IN (
        // SELECT PRODUCT_SET_PRODUCT.PRODUCT_ID FROM PRODUCT_SET_PRODUCT WHERE PRODUCT_SET_PRODUCT.PRODUCT_SET_ID = 2 )"
        String whereCond1 = manyTableIdColumnName + " IN (SELECT " + manyIdColumnName
                        + " FROM " + manyOneDao.getTablename()
                        + " WHERE " + oneIdColumnName + " = " + oneId + ")";
        queryBuilder.appendWhere(whereCond1);
        
        // appendWhere adds text verbatim, so the leading AND is needed to join this to the first
        // clause. With singleId 5 and oneId 2, the cursor holds row 5 only if the join table links
        // it to 2, and is empty otherwise.
        String whereCond2 =  " AND " + manyTableIdColumnName + " = " + singleId;
        queryBuilder.appendWhere(whereCond2);
        
        Cursor cursor = queryBuilder.query(db, projection, where, selectionArgs, groupBy,
                having, sortOrder);
        return cursor;
    } 

    public static <T>
    Cursor queryAll(SQLiteDatabase db, AbstractDao<T, Long> dao,
            String[] projection, String where, String[] selectionArgs, String sortOrder) {

        String groupBy = null;
        String having = null;
        
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // No restriction is appended, so the caller's where, args and sort order alone decide the
        // rows.
        queryBuilder.setTables(dao.getTablename());
        
        Cursor cursor = queryBuilder.query(db, projection, where, selectionArgs, groupBy,
                having, sortOrder);
        return cursor;
    }

    public static <T>
    Cursor querySingle(SQLiteDatabase db, AbstractDao<T, Long> dao, long id,
            String[] projection, String where, String[] selectionArgs, String sortOrder) {

        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(dao.getTablename());

        String idColumnName = "";
        try {
            String daoClassName = dao.getClass().getName();
            // we want to retrieve the class "daoClassName$Properties" and get
            // the field "Id"
            Property idProperty = (Property) Class.forName(
                    daoClassName + "$Properties").getField("Id").get(null);
            idColumnName = idProperty.columnName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restricts to the row with this id; for id 4 the clause reads <id column>=4. Any where
        // from the caller is ANDed onto it.
        queryBuilder.appendWhere(idColumnName + "=" + id);
    
        Cursor cursor = queryBuilder.query(db, projection, where, selectionArgs, groupBy,
                having, sortOrder);
        return cursor;
    }

    public static <T>
    T getEntityOrThrow(long id, AbstractDao<T, Long> dao)
            throws TryLiveDataManagerException {

        Property idProperty = null;
        try {
            String daoClassName = dao.getClass().getName();
            // we want to retrieve the class "daoClassName$Properties" and get
            // the field "Id"
            idProperty = (Property) Class.forName(
                    daoClassName + "$Properties").getField("Id").get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reflected Id property makes the lookup a primary-key query.
        return getEntityFromPropertyOrThrow(idProperty, id, dao);
    }

    /**
     * Assumes property is unique key.
     */
    public static <T>
    T getEntityFromPropertyOrThrow(Property prop, Object o, AbstractDao<T, Long> dao)
            throws TryLiveDataManagerException {
        T entity;
        try {
            // uniqueOrThrow throws DaoException unless exactly one row matches, which is why the
            // property must be a unique key.
            entity = dao.queryBuilder().where(prop.eq(o)).uniqueOrThrow();
            // The session may hand back a cached entity that direct SQL updates have left behind.
            dao.refresh(entity);
        } catch (DaoException e) {
            // A failed lookup and a failed refresh both land here. For example, value 9 on a table
            // named TAG gives "TAG doesn't exist. id = 9".
            throw new TryLiveDataManagerException(dao.getTablename()
                    + " doesn't exist. id = " + o);
        }
        return entity;
    }
}
