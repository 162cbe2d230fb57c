package com.pelmeren.aimp.rc.model.range;

/**
 * Equality and hash use only lower and upper, and both start at Integer.MAX_VALUE unless a
 * subclass gives them. Only subclasses or this package can construct it.
 */
public class Range {

    private int lower = Integer.MAX_VALUE;
    private int upper = Integer.MAX_VALUE;

    protected Range() {
    }

    protected Range(int lower, int upper) {
        this.lower = lower;
        this.upper = upper;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Range)) return false;

        Range range = (Range) o;

        if (lower != range.lower) return false;
        if (upper != range.upper) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = lower;
        result = 31 * result + upper;
        return result;
    }
}
