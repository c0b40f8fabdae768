/*
 * Turns a product-set JSON object, and recursively its nested children, into rows through
 * ProductSetDataManager. parse stores the set's scalar fields and inserts the set to get its id.
 * It then links each listed medium to an existing product found by SaaS id. Finally it parses
 * every child set and records it as a child of this one. The returned id is what lets a parent
 * link to a child, so the recursion runs depth-first and each child is inserted before its parent
 * links to it.
 */
package com.veltevio.trylive.saas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltevio.trylive.data.ProductDataManager;
import com.veltevio.trylive.data.ProductSetDataManager;
import com.veltevio.trylive.data.TryLiveDataManagerException;
import com.veltevio.trylive.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

class ProductSetParser {
    private final ProductSetDataManager dataMgr;

    public ProductSetParser(ProductSetDataManager dataMgr) {
        this.dataMgr = dataMgr;
    }

    public void parseThumbnailsToken(String token) {
    }

    /**
     * Every value of the object must be a JSON array, since getAsJsonArray throws otherwise.
     * Elements are read one by one with getAsInt; one that throws NumberFormatException is logged
     * and skipped while the rest are still read.
     */
    public void parseThumbnailsProfile(JsonObject jSourceObj) {
        Set<Map.Entry<String, JsonElement>> entries = jSourceObj.entrySet();

        for (Map.Entry<String, JsonElement> entry : entries) {
            JsonElement elmnt = entry.getValue();

            List<Integer> list = new ArrayList<Integer>();

            Iterator<JsonElement> it = elmnt.getAsJsonArray().iterator();
            while (it.hasNext()) {
                try {
                    list.add(it.next().getAsInt());
                } catch (NumberFormatException e) {
                    Logger.LogError("Invalid number in tumbnails profiles");
                }
            }
        }


    }

    public String parse(JsonObject jSourceObj) throws TryLiveDataManagerException {
        Set<Map.Entry<String, JsonElement>> entries = jSourceObj.entrySet();
        ContentValues productSetValues = new ContentValues();
        // Holds the SaaS ids listed under medias, in array order, to be resolved after the set row
        // exists.
        List<String> productList = new Vector<String>();

        for (Map.Entry<String, JsonElement> entry : entries) {

            final String k = entry.getKey();
            if (k.equals("id")) {
                ParserUtils.feedStringContentValues(entry, ProductSetDataManager.SAASID, productSetValues);
            } else if (k.equals("name")) {
                ParserUtils.feedStringContentValues(entry, ProductSetDataManager.NAME, productSetValues);
            } else if (k.equals("description")) {
                ParserUtils.feedStringContentValues(entry, ProductSetDataManager.DESCRIPTION, productSetValues);
            } else if (k.equals("thumbnail_url")) {
                ParserUtils.feedStringContentValues(entry, ProductSetDataManager.THUMBNAILURL, productSetValues);
            } else if (k.equals("medias")) {
                ParserUtils.feedStringListFromJsonArray(entry, productList);
            }
        }

        // The set is inserted before any product or child link because both kinds of link are
        // keyed by the id returned here.
        String productSetId = dataMgr.insertOrReplaceProductSet(productSetValues, true);

        for (String productSaasId : productList) {
            // The column is qualified with the product table name, and the SaaS id is bound as a
            // selection argument rather than placed in the SQL text.
            String selection = ProductDataManager.TABLE + "." + ProductDataManager.SAASID + "=?";
            String[] selectionArgs = {productSaasId};
            // Only the first matching row is linked. The cursor is closed on the found and
            // not-found paths, and when linking throws.
            Cursor productCursor = dataMgr.getProductDataManager().queryAll(null, selection, selectionArgs, null);

            try {
                if (productCursor.moveToFirst()) {
                    ContentValues productValues = new ContentValues();
                    // Only the product's local ID column is copied from the cursor; that single
                    // value is what the set-product link receives.
                    DatabaseUtils.cursorLongToContentValues(productCursor, ProductDataManager.ID, productValues);

                    dataMgr.insertOrReplaceProductIntoProductSet(productSetId, productValues);
                } // Else it means there is no product corresponding to the product returned. We don't add it to the database.
            } finally {
                productCursor.close();
            }
        }

        // Children are handled in a second pass over the same entries, so all of this set's
        // product links are written before any child set is parsed; a JSON null under children is
        // skipped.
        for (Map.Entry<String, JsonElement> entry : entries) {
            final String entryKey = entry.getKey();

            if (entryKey.equals("children") && entry.getValue().isJsonNull() == false) {
                JsonArray array = entry.getValue().getAsJsonArray();
                for (int i = 0; i < array.size(); ++i) {
                    // Example: children [A, B] parses A fully, including A's own children, links
                    // A's returned id to this set, then does the same for B.
                    final String childId = parse(array.get(i).getAsJsonObject());
                    ContentValues childValues = new ContentValues();
                    childValues.put(ProductSetDataManager.ID, childId);
                    dataMgr.insertOrReplaceChild(productSetId, childValues, true);
                }
            }
        }

        return productSetId;
    }
}
