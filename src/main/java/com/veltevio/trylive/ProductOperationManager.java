/*
 * Keeps a list of in-progress product operations, each identified by a uid taken from one shared
 * counter. Notify methods strip any '#' suffix from an asset name, then update every operation
 * containing that asset. Success is recorded only when the event matches the operation's type,
 * while an error marks the asset FAILED in every operation. Callers poll getOperationState by uid
 * and remove the operation with destroyOperationSet; clearAll drops every operation.
 */
package com.veltevio.trylive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProductOperationManager {

	private static final String DOWNLOAD_OPERATION_PREFIX = "DOWNLOAD_";
	
	private List<ProductOperation> listOperationInProgress;
	public enum OperationState{
		NOT_FOUND,
		IN_PROGRESS,
		FAILED,
		SUCCEED
	};
	protected enum OperationType{
		SET,
		DOWNLOAD,
		UNSET,
		CUSTOMIZE
	};
	protected enum AssetOperationState{
		IN_PROGRESS,
		FAILED,
		SUCCEED,
	};
	/**
	 * Shared by addOperation and generateUIDForOperationDownload, and not reset by clearAll, so
	 * uids keep increasing. The first operation gets 1.
	 */
	private int lastUsedUID;
	public ProductOperationManager() {
		super();
		listOperationInProgress = new ArrayList<ProductOperation>();
		lastUsedUID = 0;
	}
	public int addOperationSet(List<String> assetsList) {
		return addOperation(OperationType.SET, assetsList);
	}
	public List<String> generateUIDForOperationDownload(int nb) {
		// Example: with the counter at 0 and nb = 2, this returns DOWNLOAD_1 and DOWNLOAD_2 and
		// leaves the counter at 3, so the next addOperation returns 4. nb = 0 still consumes one
		// value. No operation is registered here.
		lastUsedUID++;
		List<String> array = new ArrayList<String>();
		for (int i = 0; i < nb; i++) {
			array.add(DOWNLOAD_OPERATION_PREFIX + lastUsedUID);
			lastUsedUID++;
		}
		return array;
	}
	public int addOperationDownload(List<String> assetsList) {
		return addOperation(OperationType.DOWNLOAD, assetsList);
	}
	public int addOperationUnset(List<String> assetsList) {
		return addOperation(OperationType.UNSET, assetsList);
	}
	public int addOperationCustomize(List<String> assetsList) {
		return addOperation(OperationType.CUSTOMIZE, assetsList);
	}
	private int addOperation(OperationType type, List<String> assetsList) {
		lastUsedUID++;
		listOperationInProgress.add(new ProductOperation(type, lastUsedUID, assetsList));
		return lastUsedUID;

	}
	/**
	 * Returns the uid of the first operation in list order holding the asset, or -1 when none
	 * does.
	 */
	public int getOperationUIDFromAssetInstance(String assetName) {
		String prefixName = extractPrefixName(assetName);
		for (ProductOperation op : listOperationInProgress){
			if (op.isAnAsset(prefixName)) {
				return op.uid;
			}
		}
		return -1;
	}
	public OperationState getOperationState(int uid) {
		for (ProductOperation op : listOperationInProgress) {
			if (op.uid == uid) {
				return op.getState();
			}
		}
		return OperationState.NOT_FOUND;
	}
	/**
	 * Removes the first operation with this uid whatever its type, and returns false when the uid
	 * is unknown.
	 */
	public boolean destroyOperationSet(int uid) {
		for (Iterator<ProductOperation> iterator = listOperationInProgress.iterator(); iterator.hasNext();) {
			ProductOperation p = iterator.next();
			if (p.uid == uid) {
				iterator.remove();
				return true;
			}
		}
		return false;
	}

	// asset names may carry a "#..." suffix; only the part before it identifies the asset
	private String extractPrefixName(String name)
	{
		// "ASSET_3#2" gives "ASSET_3", and a name without '#' is returned whole.
		String[] array = name.split("#");
		if (array != null)
			return array[0];
		return name;
	}
	public void notifyAssetOver(String assetName) {


		String prefixName = extractPrefixName(assetName);

		ProductOperation op = null;
		Iterator<ProductOperation> iterator = listOperationInProgress.iterator();
		while (iterator.hasNext()) {
			op = iterator.next();
			if (op.isAnAsset(prefixName)) {
				// Only the CUSTOMIZE operation type completes on this event; operations of other
				// types holding the same asset stay unchanged.
				if (op.type == OperationType.CUSTOMIZE) {
					op.setAssetState(AssetOperationState.SUCCEED, prefixName);
				}
			}
		}
	}
	public void notifyAssetLoaded(String assetName) {

		String prefixName = extractPrefixName(assetName);

		ProductOperation op = null;
		Iterator<ProductOperation> iterator = listOperationInProgress.iterator();
		while (iterator.hasNext()) {
			op = iterator.next();
			if (op.isAnAsset(prefixName)) {
				if (op.type == OperationType.SET) {
					op.setAssetState(AssetOperationState.SUCCEED, prefixName);
				}
			}
		}
	}
	public void notifyAssetDownloaded(String assetName) {

		String prefixName = extractPrefixName(assetName);

		ProductOperation op = null;
		Iterator<ProductOperation> iterator = listOperationInProgress.iterator();
		while (iterator.hasNext()) {
			op = iterator.next();
			if (op.isAnAsset(prefixName)) {
				if (op.type == OperationType.DOWNLOAD) {
					op.setAssetState(AssetOperationState.SUCCEED, prefixName);
				}
			}
		}
	}
	public void notifyAssetUnloaded(String assetName) {

		String prefixName = extractPrefixName(assetName);
		
		ProductOperation op = null;
		Iterator<ProductOperation> iterator = listOperationInProgress.iterator();
		while (iterator.hasNext()) {
			op = iterator.next();
			if (op.isAnAsset(prefixName)) {
				if (op.type == OperationType.UNSET) {
					op.setAssetState(AssetOperationState.SUCCEED, prefixName);
				}
			}
		}
	}
	public void notifyAssetError(String assetName) {

		String prefixName = extractPrefixName(assetName);

		ProductOperation op = null;
		Iterator<ProductOperation> iterator = listOperationInProgress.iterator();
		while (iterator.hasNext()) {
			op = iterator.next();
			if (op.isAnAsset(prefixName)) {
				// No type check here, so an asset error fails that asset in every operation that
				// lists it.
				op.setAssetState(AssetOperationState.FAILED, prefixName);
			}
		}
	}
	public void clearAll() {
		listOperationInProgress.clear();
	}
}
