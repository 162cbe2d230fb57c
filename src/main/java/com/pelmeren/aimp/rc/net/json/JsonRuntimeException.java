/*
 * Unchecked exception that carries neither a message nor a cause.
 */
package com.pelmeren.aimp.rc.net.json;

public class JsonRuntimeException extends RuntimeException {
}
