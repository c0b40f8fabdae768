/*
 * Maps ContentValues to greenDAO ClientData entities (name, value, product id) and back, and
 * stores them through TryLiveDBHelper inside transactions. Queries go through QueryUtils. The
 * delete methods remove rows with raw SQL deletes. setDbHelper must be called first, because every
 * method uses dbHelper. Lookup and update follow the same steps as the category manager, but a
 * record is matched by its name and value pair.
 */
package com.veltevio.trylive.data;

import android.content.ContentValues;
import android.database.Cursor;

import de.greenrobot.dao.DaoException;

public class ClientDataDataManager {

    public static final String TABLE = "CLIENT_DATA";

    public static final String ID = ClientDataDao.Properties.Id.columnName;
    public static final String NAME = ClientDataDao.Properties.Name.columnName;
    public static final String VALUE = ClientDataDao.Properties.Value.columnName;
    public static final String PRODUCTID = ClientDataDao.Properties.ProductId.columnName;

    private TryLiveDBHelper dbHelper;

    public void setDbHelper(TryLiveDBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // INSERT/UPDATE OPERATIONS / Process the ContentAdapter values to the Entity
    protected ClientData getClientDataFromContentValues(
            ContentValues values) throws TryLiveDataManagerException {
        ClientData clientData;

        ClientDataDao clientDataDao = dbHelper.getClientDataDao();
        // An ID key must match an existing row, or the call throws. Without an ID, both NAME and
        // VALUE are needed to reuse a row that has exactly that pair. Example: name "size" with
        // value "M" finds that row, while a call with only NAME always creates a new record.
        if (values.keySet().contains(ID)) {
            try {
                clientData = clientDataDao.queryBuilder().where(ClientDataDao.Properties.Id.eq((Long)values.get(ID))).uniqueOrThrow();
            } catch (DaoException e) {
                throw new TryLiveDataManagerException("Client data doesn't exist. id = "+values.get(ID));
            }
        } else if (values.keySet().contains(NAME) && values.keySet().contains(VALUE)) {
            try {
                clientData = clientDataDao.queryBuilder().where(ClientDataDao.Properties.Name.eq((String) values.get(NAME)),
                        ClientDataDao.Properties.Value.eq((String) values.get(VALUE))).uniqueOrThrow();
            } catch (DaoException e) {
                clientData= new ClientData();
            }
        } else {
            clientData = new ClientData();
        }
        // Each field present in values is then copied onto the entity, whether it was found or
        // new.
        if (values.keySet().contains(NAME)) {
            clientData.setName((String)values.get(NAME));
        }
        if (values.keySet().contains(VALUE)) {
            clientData.setValue((String)values.get(VALUE));
        }
        if (values.keySet().contains(PRODUCTID)) {
            // getAsLong converts a numeric or numeric-string value and returns null when it
            // cannot, which clears the product link.
            clientData.setProductId(values.getAsLong(PRODUCTID));
        }

        return clientData;
    }

    /**
     * Only non-null fields are put, so this is the inverse of the lookup above for the keys that
     * are set.
     */
    protected ContentValues getContentValuesFromClientData(ClientData clientData) {
        ContentValues values = new ContentValues();

        if (clientData.getId() != null) {
            values.put(ID, clientData.getId());
        }
        if (clientData.getName() != null) {
            values.put(NAME, clientData.getName());
        }
        if (clientData.getValue() != null) {
            values.put(VALUE, clientData.getValue());
        }
        if (clientData.getProductId() != null) {
            values.put(PRODUCTID, clientData.getProductId());
        }

        return values;
    }

    public String insertOrReplaceClientData(ContentValues values) throws TryLiveDataManagerException {
        return insertOrReplaceClientData(values, false);
    }

    /**
     * The generated id is read after insertOrReplace assigns it. A throw skips
     * setTransactionSuccessful, while the finally block always ends the transaction.
     */
    public String insertOrReplaceClientData(ContentValues values, boolean isSubTransaction) throws TryLiveDataManagerException {
        dbHelper.beginTransaction(isSubTransaction);
        String id;
        try {
            ClientData clientData = getClientDataFromContentValues(values);

            ClientDataDao clientDataDao = dbHelper.getClientDataDao();
            clientDataDao.insertOrReplace(clientData);
            id = clientData.getId().toString();

            dbHelper.setTransactionSuccessful(isSubTransaction);
        } finally {
            dbHelper.endTransaction(isSubTransaction);

        }

        return id;
    }

    public Cursor queryAll(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return QueryUtils.queryAll(dbHelper.getDb(), dbHelper.getClientDataDao(), projection, selection, selectionArgs, sortOrder);
    }

    public Cursor querySingle(String clientDataId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Long.valueOf throws NumberFormatException for a non-numeric clientDataId.
        return QueryUtils.querySingle(dbHelper.getDb(), dbHelper.getClientDataDao(), Long.valueOf(clientDataId), projection, selection, selectionArgs, sortOrder);
    }

    public void delete(String clientDataId) {
        delete(clientDataId, false);
    }

    /**
     * The argument is matched against the PRODUCTID column, so every client data row with that
     * product id is removed in one statement.
     */
    public void delete(String id, boolean isSubTransaction) {
        dbHelper.beginTransaction(isSubTransaction);
        try {
            String[] args = { id };
            dbHelper.getDb().delete(TABLE, PRODUCTID +"=?", args);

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
            // A null where clause deletes every row in CLIENT_DATA.
            dbHelper.getDb().delete(TABLE, null, null);

            dbHelper.setTransactionSuccessful(isSubTransaction);
        } finally {
            dbHelper.endTransaction(isSubTransaction);
        }
    }
}
