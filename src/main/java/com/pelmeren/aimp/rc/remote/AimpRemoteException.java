/*
 * Unchecked exception that AimpUpdateTask catches separately, marking the task failed and calling
 * onAimpRemoteException.
 */
package com.pelmeren.aimp.rc.remote;

public class AimpRemoteException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AimpRemoteException() {
	}

	public AimpRemoteException(String detailMessage) {
		super(detailMessage);
	}

	public AimpRemoteException(Throwable throwable) {
		super(throwable);
	}
}
