/*
 * Builds a Range from start and end and also keeps both in its own fields.
 */
package com.pelmeren.aimp.rc.model.range;

public class Interval extends Range {

    private int start;
    private int end;

    public Interval(int start, int end) {
        super(start, end);
        this.start = start;
        this.end = end;
    }
}
