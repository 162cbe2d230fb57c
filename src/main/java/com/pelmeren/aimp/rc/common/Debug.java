package com.pelmeren.aimp.rc.common;

public class Debug {

	public static final boolean DEBUG = false; // for general debug switching
	/**
	 * Each flag is ANDed with DEBUG, so turning DEBUG off disables all of them.
	 */
	public static final boolean DEBUG_LOG = DEBUG && true; // for logging switching
	public static final boolean DEBUG_CRASH_REPORTS = DEBUG && false; // for switching crash reporting
}
