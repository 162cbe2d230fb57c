package com.pelmeren.aimp.rc.remote.json;

/**
 * Thrown (unchecked) when a profile's user name or password is missing.
 */
public class WrongCredentialsException extends RuntimeException {
}
