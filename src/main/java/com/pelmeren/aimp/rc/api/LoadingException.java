package com.pelmeren.aimp.rc.api;

/**
 * {@link RuntimeException} signalling a failure during loading
 * 
 */

public class LoadingException extends RuntimeException {
	
	/**
	 * Unchecked, so loadData can throw it; doInBackground passes it to reportError.
	 */
	public LoadingException() {
		super();
	}
	
	public LoadingException(Throwable throwable) {
		super(throwable);
	}

}
