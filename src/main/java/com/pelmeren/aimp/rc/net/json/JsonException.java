/*
 * Checked exception with a message and an optional underlying cause.
 */
package com.pelmeren.aimp.rc.net.json;

public class JsonException extends Exception {
	public JsonException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public JsonException(String detailMessage) {
		super(detailMessage);
	}
}
