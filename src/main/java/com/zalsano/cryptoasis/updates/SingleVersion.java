/*
 * Matches exactly one version code, so SingleVersion(7) matches 7 and nothing else.
 */
package com.zalsano.cryptoasis.updates;

public class SingleVersion implements IVersion {
    public int version;

    public SingleVersion(int version) {
        this.version = version;
    }

    public boolean matches(int version) {
        return this.version == version;
    }
}
