/*
 * Registry of product instances and the asset instances created for them. Ids are generated as
 * "PRODUCT_n" and "ASSET_n" from one counter, so no product and asset share a number. Asset
 * notifications strip any '#' suffix, find the owning product and set that asset's state. The
 * product's state is then read through ProductInstance.getState. Lookups on unknown ids return
 * null, or ERROR for state queries.
 */
package com.veltevio.trylive;

import com.veltevio.trylive.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProductsAssetsMatcher {

    private static final String ASSET_PREFIX_NAME = "ASSET_";
    private static final String PRODUCT_PREFIX_NAME = "PRODUCT_";

    private List<ProductInstance> productsList;
    /**
     * clear() leaves this counter alone, so ids stay unique across clears.
     */
    private int lastUsedID;

    public ProductsAssetsMatcher() {
        super();
        productsList = new ArrayList<ProductInstance>();
        lastUsedID = 0;
    }

    public void dump() {
        String report = "-----------------------------------------------------------\n";
        report += "Dump Products Assets Matcher : \n";
        for (int i=0;i<productsList.size(); i++) {
            // getState is recomputed from the asset list for each product on every dump.
            report += "Product " + i + " : uid = " + productsList.get(i).uid + " // state = " + productsList.get(i).getState() + "\n";
        }
        report += "-----------------------------------------------------------\n";
        Logger.LogDebug(report);
    }
    public void clear() {
        productsList.clear();
    }
    public String createProductInstance(String productReference) {
        String uidgen = generateUniqueIdentifierForProductInstance();
        productsList.add(new ProductInstance(uidgen, productReference));
        return uidgen;
    }
    public void destroyProductInstance(String productUniqueIdentifier) {
        // Removes products whose uid matches; an unknown id changes nothing.
        for (int i=0;i<productsList.size(); i++) {
            if (productsList.get(i).uid.equals(productUniqueIdentifier)) {
                productsList.remove(i);
            }
        }
    }
    public boolean doesProductInstanceExist(String productUniqueIdentifier) {
        return getProduct(productUniqueIdentifier) != null;
    }
    public ProductInstanceState getProductInstanceState(String productUniqueIdentifier) {
        ProductInstance p = getProduct(productUniqueIdentifier);
        if (p != null)
            return p.getState();
        // A missing product reports ERROR, the same value as a product with a failed asset.
        return ProductInstanceState.ERROR;
    }
    public String getProductUID(String productUniqueIdentifier) {
        ProductInstance p = getProduct(productUniqueIdentifier);
        if (p != null)
            return p.uid;
        return null;
    }
    public String getProductReference(String productUniqueIdentifier) {
        ProductInstance p = getProduct(productUniqueIdentifier);
        if (p != null)
            return p.productRef;
        return null;
    }
    public String getProductInstanceFromAssetInstance(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        for (ProductInstance p : productsList) {
            if (p.isAnAsset(prefixName)) {
                return p.uid;
            }
        }
        return null;
    }
    public String createAssetInstanceForProductInstance(String productUniqueIdentifier) {
        // The id is generated before the lookup, so the counter advances even when the product is
        // missing. Example: with the counter at 4 and an unknown product, null is returned, the
        // counter reaches 5 and the next asset is ASSET_6.
        String uidGen = generateUniqueIdentifierForAssetInstance();
        ProductInstance product = getProduct(productUniqueIdentifier);
        if (product != null) {
            product.addAssetInstance(uidGen);
        } else
            uidGen = null;
        return uidGen;
    }
    private String generateUniqueIdentifierForAssetInstance() {
        lastUsedID++;
        return ASSET_PREFIX_NAME + lastUsedID;
    }
    private String generateUniqueIdentifierForProductInstance() {
        lastUsedID++;
        return PRODUCT_PREFIX_NAME + lastUsedID;
    }
    private ProductInstance getProduct(String productUniqueIdentifier) {
        for (ProductInstance instance : productsList) {
            if (instance.uid.equals(productUniqueIdentifier)) {
                return instance;
            }
        }
        return null;
    }
    // asset names may carry a "#..." suffix; only the part before it identifies the asset
    private String extractPrefixName(String name) {
        String[] array = name.split("#");
        if (array != null)
            return array[0];
        return name;
    }
    public boolean doesAssetInstanceExist(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        return getProductInstanceFromAssetInstance(prefixName) != null;
    }
    public void notifyAssetInstanceLoading(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        // When no product owns the asset, the inner call returns null. getProduct(null) then
        // matches nothing, because equals(null) is false, and the state is left unchanged.
        ProductInstance product = getProduct(getProductInstanceFromAssetInstance(prefixName));
        if (product != null)
            product.setAssetState(AssetInstanceState.LOADING, prefixName);
    }
    public void notifyAssetInstanceLoaded(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        ProductInstance product = getProduct(getProductInstanceFromAssetInstance(prefixName));
        if (product != null)
            product.setAssetState(AssetInstanceState.LOADED, prefixName);
    }
    public void notifyAssetInstanceDownloading(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        ProductInstance product = getProduct(getProductInstanceFromAssetInstance(prefixName));
        if (product != null)
            product.setAssetState(AssetInstanceState.DOWNLOADING, prefixName);
    }
    public void notifyAssetInstanceDownloaded(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        ProductInstance product = getProduct(getProductInstanceFromAssetInstance(prefixName));
        if (product != null)
            product.setAssetState(AssetInstanceState.DOWNLOADED, prefixName);
    }
    public void notifyAssetInstanceUnloading(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        ProductInstance product = getProduct(getProductInstanceFromAssetInstance(prefixName));
        if (product != null)
            product.setAssetState(AssetInstanceState.UNLOADING, prefixName);
    }
    public void notifyAssetInstanceUnloaded(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        ProductInstance product = getProduct(getProductInstanceFromAssetInstance(prefixName));
        if (product != null)
            product.setAssetState(AssetInstanceState.UNLOADED, prefixName);
    }
    public void notifyAssetInstanceError(String assetUniqueIdentifier) {
        String prefixName = extractPrefixName(assetUniqueIdentifier);
        ProductInstance product = getProduct(getProductInstanceFromAssetInstance(prefixName));
        if (product != null)
            product.setAssetState(AssetInstanceState.ERROR, prefixName);
    }
    public List<String> getAssetInstancesFromProductInstance(String productUniqueIdentifier) {
        ProductInstance product = getProduct(productUniqueIdentifier);
        // Returns null for an unknown product, but an empty list for a product without assets.
        ArrayList<String> retArray = null;
        if (product != null) {
            retArray = new ArrayList<String>(product.assetsList.size());
            for (AssetInstance assetInstance : product.assetsList) {
                retArray.add(assetInstance.instanceName);
            }
        }
        return retArray;
    }

    public enum ProductInstanceState {
        CREATED,
        LOADING,
        LOADED,
        DOWNLOADING,
        DOWNLOADED,
        UNLOADING,
        UNLOADED,
        ERROR
    };
    /**
     * Unlike ProductInstanceState, this enum is protected, so only package and subclass code can
     * name it.
     */
    protected enum AssetInstanceState {
        CREATED,
        LOADING,
        LOADED,
        DOWNLOADING,
        DOWNLOADED,
        UNLOADING,
        UNLOADED,
        ERROR
    };
}
