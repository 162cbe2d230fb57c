/*
 * Reads and sets a flag recording whether help has been shown.
 */
package com.pelmeren.aimp.rc.help;

public interface Help {
	public void setHelpShowed(boolean shown);
	public boolean isHelpShowed();
}
