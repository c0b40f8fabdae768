/*
 * Pairs an asset instance name with its lifecycle state, which always starts at CREATED.
 */
package com.veltevio.trylive;

/**
 * Asset instance structure.
 */
class AssetInstance
{
    public String instanceName;
    public ProductsAssetsMatcher.AssetInstanceState state;

    public AssetInstance(String instance)
    {
        this.instanceName = instance;
        this.state = ProductsAssetsMatcher.AssetInstanceState.CREATED;
    }
}
