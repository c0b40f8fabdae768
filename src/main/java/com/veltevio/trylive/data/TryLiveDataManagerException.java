/*
 * Checked exception that holds only a message, declared by TryLiveDataManager.deleteAll.
 */
package com.veltevio.trylive.data;

public class TryLiveDataManagerException extends Exception{

	private static final long serialVersionUID = 4362915814025389231L;

	public TryLiveDataManagerException(String message) {
        super(message);
    }

}
