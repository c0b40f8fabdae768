/*
 * Represents one product instance: its uid, its product reference and the asset instances created
 * for it. Assets are added and updated by instance name. getState folds the asset states into a
 * single product state.
 */
package com.veltevio.trylive;

import com.veltevio.trylive.ProductsAssetsMatcher.AssetInstanceState;
import com.veltevio.trylive.ProductsAssetsMatcher.ProductInstanceState;

import java.util.ArrayList;
import java.util.List;

class ProductInstance {

	public String uid;
	public String productRef;
	public List<AssetInstance> assetsList;


	public ProductInstance(String aUid, String aProductRef) {
		uid = aUid;
		productRef = aProductRef;
		assetsList = new ArrayList<AssetInstance>();
	}

	public ProductInstanceState getState() {
		int nbCreated = 0;
		int nbUnloading = 0;
		int nbUnloaded = 0;
		int nbLoading = 0;
		int nbLoaded = 0;
		int nbDownloading = 0;
		int nbDownloaded = 0;

		// The first asset in ERROR ends the scan and makes the whole product ERROR, whatever the
		// other assets are.
		for(int i=0; i<assetsList.size(); i++) {
			switch (assetsList.get(i).state) {
			case CREATED:
				nbCreated++;
				break;
			case LOADING:
				nbLoading++;
				break;
			case LOADED:
				nbLoaded++;
				break;
			case DOWNLOADING:
				nbDownloading++;
				break;
			case DOWNLOADED:
				nbDownloaded++;
				break;
			case UNLOADING:
				nbUnloading++;
				break;
			case UNLOADED:
				nbUnloaded++;
				break;
			case ERROR:
				return ProductInstanceState.ERROR;
			}
		}

		// An empty list passes this test (0 == 0) and reads as CREATED. Otherwise, in-progress
		// states outrank finished ones. Example: one LOADED and one UNLOADING asset give
		// UNLOADING, and CREATED plus LOADED gives LOADED.
		if(nbCreated == assetsList.size())
			return ProductInstanceState.CREATED;
		else if(nbUnloading >= 1)
			return ProductInstanceState.UNLOADING;
		else if(nbLoading >= 1)
			return ProductInstanceState.LOADING;
		else if(nbDownloading >= 1)
			return ProductInstanceState.DOWNLOADING;
		else if(nbUnloaded >= 1)
			return ProductInstanceState.UNLOADED;
		else if(nbLoaded >= 1)
			return ProductInstanceState.LOADED;
		else if(nbDownloaded >= 1)
			return ProductInstanceState.DOWNLOADED;
		else 
			return ProductInstanceState.CREATED;
	}
	public void addAssetInstance(String assetInstanceName) {
		assetsList.add(new AssetInstance(assetInstanceName));
	}

	public boolean isAnAsset(String assetInstanceName) {
		boolean found = false;
		for(int i=0; i<assetsList.size(); i++) {
			if (assetsList.get(i).instanceName.equals(assetInstanceName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public void setAssetState(AssetInstanceState state, String assetInstanceName) {
		for(int i=0; i<assetsList.size(); i++) {
			// The loop does not stop at the first match, so every asset carrying this name is
			// updated.
			if (assetsList.get(i).instanceName.equals(assetInstanceName)) {
				assetsList.get(i).state = state;
			}
		}
	}
}
