/*
 * Checked exception for JSON-RPC failures, built from a cause, a message, or both.
 */
package com.pelmeren.aimp.rc.remote.json;

public class JSONRPCException extends Exception {

	private static final long serialVersionUID = 4657697652848090922L;

	public JSONRPCException(Exception e){
		super(e);
	}

	public JSONRPCException(String msg, Throwable innerException){
		super(msg, innerException);
	}

	public JSONRPCException(String msg){
		super(msg);
	}
}
