/*
 * Matches version codes from start to end inclusive: with start 5 and end 8, codes 5 through 8
 * match.
 */
package com.zalsano.cryptoasis.updates;

public class RangeVersion implements IVersion {
    public int start;
    public int end;

    public RangeVersion(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean matches(int version) {
        return start <= version && end >= version;
    }
}
