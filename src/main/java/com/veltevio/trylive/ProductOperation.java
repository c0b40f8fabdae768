/*
 * Records one pending operation: its type, its numeric uid and a map from asset name to progress.
 * Every asset starts IN_PROGRESS. setAssetState updates an entry by name, and getState reduces the
 * map to a single operation state.
 */
package com.veltevio.trylive;

import com.veltevio.trylive.ProductOperationManager.AssetOperationState;
import com.veltevio.trylive.ProductOperationManager.OperationState;
import com.veltevio.trylive.ProductOperationManager.OperationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProductOperation {

	public OperationType type;
	public int uid;
	public Map<String, AssetOperationState> assetsInformations;


	public ProductOperation(OperationType aType, int aUid, List<String> assetsList) {
		type = aType;
		uid = aUid;
		assetsInformations = new HashMap<String, AssetOperationState>();

		// Map keys collapse duplicates, so a name listed twice gets only one entry.
		for (int i=0; i<assetsList.size(); i++)
			assetsInformations.put(assetsList.get(i), AssetOperationState.IN_PROGRESS);
	}
	public boolean isAnAsset(String assetInstanceName) {
		boolean found = false;
		for (Map.Entry<String, AssetOperationState> entry : assetsInformations.entrySet()) {
			if (entry.getKey().equals(assetInstanceName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public void setAssetState(AssetOperationState state, String assetInstanceName) {
		for (Map.Entry<String, AssetOperationState> entry : assetsInformations.entrySet()) {
			if (entry.getKey().equals(assetInstanceName)) {
				entry.setValue(state);
			}
		}
	}

	/**
	 * Any FAILED entry wins over IN_PROGRESS, so HashMap iteration order does not affect the
	 * result. An empty map yields SUCCEED.
	 */
	public OperationState getState() {
		boolean inprogressFound = false;
		for (Map.Entry<String, AssetOperationState> entry : assetsInformations.entrySet()) {
			if (entry.getValue() == AssetOperationState.FAILED)
				return OperationState.FAILED;
			else if (entry.getValue() == AssetOperationState.IN_PROGRESS)
				inprogressFound = true;
		}
		if (inprogressFound)
			return OperationState.IN_PROGRESS;
		return OperationState.SUCCEED;
	}
}
