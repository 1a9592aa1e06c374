/*
 * A test that decides whether an installed version code falls under an update notice.
 */
package com.zalsano.cryptoasis.updates;

public interface IVersion {
    boolean matches(int version);
}
