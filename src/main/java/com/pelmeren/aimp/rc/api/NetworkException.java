/*
 * Unchecked exception that can carry a message or a wrapped cause.
 */
package com.pelmeren.aimp.rc.api;

public class NetworkException extends RuntimeException {
	public NetworkException() {
	}

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(Throwable cause) {
		super(cause);
	}

}
