/*
 * Queue entry that adds a repeat marker to a track: count is Integer.MAX_VALUE for none, positive
 * after the first advance and negative after any later ones.
 */
package com.pelmeren.aimp.rc.model;

import java.util.Locale;

public class RepeatInfo extends Track2 {
	private int count = Integer.MAX_VALUE;

	// first call stores the repeat number, later calls flip the sign to mark further repeats
	public void advanceRepeat(int repeatCount) {
		if (repeatCount == Integer.MAX_VALUE) {
			count = Integer.MAX_VALUE;
			return;
		}

		if (this.count == Integer.MAX_VALUE) {
			this.count = repeatCount + 1;
		} else if (this.count > 0) {
			this.count *= -1;
		}
	}

	public void setId(int id) {
		setIndex(id);
	}

	private int getRepeatIndex() {
		return Math.abs(this.count) - 1;
	}

	/**
	 * advanceRepeat(2) stores 3, and this gives "[3]"; a second call makes it -3 and "[3+]";
	 * advanceRepeat(Integer.MAX_VALUE) resets it to an empty string.
	 */
	public String describe() {
		if (this.count == Integer.MAX_VALUE) {
			return "";
		}
		if (this.count > 0) {
			return String.format(Locale.US, "[%d]", getRepeatIndex() + 1);
		} else {
			return String.format(Locale.US, "[%d+]", getRepeatIndex() + 1);
		}
	}
}
