/*
 * Turns one product JSON object into database rows through ProductDataManager. parse walks the
 * object's keys once. Scalar fields go to ParserUtils with their target column in a single
 * ContentValues, while categories, tags, client data and the two manifest entries are collected on
 * the side. After the walk it chooses the manifest source and inserts the product. The id that
 * insert returns is then used to link each collected client-data entry, tag and category, so the
 * product is inserted before any link call is made. Keys it does not recognise are ignored.
 */
package com.veltevio.trylive.saas;

import android.content.ContentValues;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltevio.trylive.data.CategoryDataManager;
import com.veltevio.trylive.data.ClientDataDataManager;
import com.veltevio.trylive.data.ProductDataManager;
import com.veltevio.trylive.data.TagDataManager;
import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ProductParser {
    /**
     * Separator passed to ParserUtils when either manifest JSON array is stored in the one
     * DFUSIONMANIFESTS string column.
     */
    public final static char SEPARATOR_STRING_DFUSION_MANIFEST = ';';

    private final ProductDataManager dataMgr;

    public ProductParser(ProductDataManager dataMgr) {
        this.dataMgr = dataMgr;
    }

    public void parse(JsonObject jSourceObj) throws TryLiveDataManagerException {
        Set<Map.Entry<String, JsonElement>> entries = jSourceObj.entrySet();
        ContentValues productValues;
        // tagValues and clientDataValues stay null when their keys are absent, which the linking
        // loops below check for; categories starts empty, so its loop simply does nothing when no
        // categories key is present.
        List<ContentValues> tagValues = null;
        List<ContentValues> clientDataValues = null;
        List<String> categories = new Vector<String>();
        productValues = new ContentValues();
        // The two manifest entries are only remembered during the walk, so the choice between them
        // below does not depend on the order of keys in the JSON.
        Map.Entry<String, JsonElement> manifestsEntry = null;
        Map.Entry<String, JsonElement> zipManifestsEntry = null;

        for (Map.Entry<String, JsonElement> entry : entries) {
            final String k = entry.getKey();
            if(k.equals("id")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.SAASID, productValues);
            } else if(k.equals("reference")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.REFERENCE, productValues);
            } else if(k.equals("brand")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.BRAND, productValues);
            } else if(k.equals("model")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.MODEL, productValues);
            } else if(k.equals("color")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.COLOR, productValues);
            } else if(k.equals("marketing_name")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.MARKETINGNAME, productValues);
            } else if(k.equals("title")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.TITLE, productValues);
            } else if(k.equals("description")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.DESCRIPTION, productValues);
            } else if(k.equals("thumbnail_url")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.THUMBNAILURL, productValues);
            } else if(k.equals("product_type")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.PRODUCTTYPE, productValues);
            } else if(k.equals("medium_type")) {
                ParserUtils.feedStringContentValues(entry, ProductDataManager.MEDIUMTYPE, productValues);
            } else if(k.equals("accessory")) {
                ParserUtils.feedBooleanContentValues(entry, ProductDataManager.ACCESSORY, productValues);
            } else if(k.equals("updated_at")) {
                ParserUtils.feedDateContentValues(entry, ProductDataManager.LASTUPDATE, productValues);
            } else if(k.equals("categories")) {
                // Categories arrive as a JSON array of names; each name later becomes its own
                // category link.
                ParserUtils.feedStringListFromJsonArray(entry, categories);
            } else if(k.equals("dfusion_manifests")) {
                manifestsEntry = entry;
            } else if(k.equals("dfusion_manifests_zip")) {
                zipManifestsEntry = entry;
            } else if(k.equals("tags")) {
                tagValues = ParserUtils.feedContentValuesListFromJsonObject(entry, TagDataManager.NAME, TagDataManager.VALUE);
            } else if(k.equals("client_data")) {
                clientDataValues = ParserUtils.feedContentValuesListFromJsonObject(entry, ClientDataDataManager.NAME, ClientDataDataManager.VALUE);
            }
        }

        // The zipped manifests take priority: they are written first, and the plain list is used
        // only when the zipped entry was absent or left the column empty. Example: with only
        // dfusion_manifests present, the check below finds no DFUSIONMANIFESTS key and stores the
        // plain list; with both present and the zipped one non-empty, the plain list is never
        // read.
        if(zipManifestsEntry!=null) {
            ParserUtils.feedStringContentValuesFromJsonArray(zipManifestsEntry, ProductDataManager.DFUSIONMANIFESTS, productValues, SEPARATOR_STRING_DFUSION_MANIFEST);
        }
        if(!productValues.containsKey(ProductDataManager.DFUSIONMANIFESTS) || productValues.getAsString(ProductDataManager.DFUSIONMANIFESTS).isEmpty()) {
            if(manifestsEntry!=null) {
                ParserUtils.feedStringContentValuesFromJsonArray(manifestsEntry, ProductDataManager.DFUSIONMANIFESTS, productValues, SEPARATOR_STRING_DFUSION_MANIFEST);
            }
        }

        // insertOrReplaceProduct returns the id that every link call below takes, which is why the
        // product is written before client data, tags and categories.
        String productId = dataMgr.insertOrReplaceProduct(productValues, true);

        if(clientDataValues!=null) {
            for(ContentValues clientDataVal : clientDataValues) {
                dataMgr.insertOrReplaceClientDataIntoProduct(productId, clientDataVal, true);
            }
        }
        if(tagValues!=null) {
            for(ContentValues tagVal : tagValues) {
                dataMgr.insertOrReplaceTagIntoProduct(productId, tagVal, true);
            }
        }
        // Each category name gets a fresh ContentValues holding only CategoryDataManager.NAME, so
        // a product with three categories makes three link calls.
        for(String category: categories) {
            ContentValues values = new ContentValues();
            values.put(CategoryDataManager.NAME, category);
            dataMgr.insertOrReplaceCategoryIntoProduct(productId, values, true);
        }
    }
}
