/*
 * Holds one update message together with the version codes it targets, parsed from a JSON array.
 * It matches when any listed single code or range contains the installed code.
 */
package com.zalsano.cryptoasis.updates;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class VersionNotification {
    private final Collection<IVersion> versions = new ArrayList<IVersion>();
    private String message;

    public VersionNotification(JSONArray versions, String message) throws JSONException {
        this.message = message;

        for (int i = 0; i < versions.length(); i++) {
            // Integer entries become single versions, and any other entry must be a two-element
            // array, so [3, [5, 8]] gives code 3 plus the range 5 to 8.
            if (versions.optInt(i, -1) != -1) {
                this.versions.add(new SingleVersion(versions.getInt(i)));
            } else {
                JSONArray arr = versions.getJSONArray(i);
                this.versions.add(new RangeVersion(arr.getInt(0), arr.getInt(1)));
            }
        }

    }

    public boolean matches(int version) {
        if (versions != null) {
            for (IVersion ver : versions) {
                if (ver.matches(version)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getMessage() {
        return message;
    }
}
