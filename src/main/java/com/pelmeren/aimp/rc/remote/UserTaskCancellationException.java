/*
 * Unchecked exception offering the three usual RuntimeException constructors: empty, message, or
 * cause.
 */
package com.pelmeren.aimp.rc.remote;

public class UserTaskCancellationException extends RuntimeException {

	private static final long serialVersionUID = -9076074716922281160L;

	public UserTaskCancellationException(){
		super();
	}

	public UserTaskCancellationException(String msg){
		super(msg);
	}

	public UserTaskCancellationException(Throwable cause){
		super(cause);
	}
}
