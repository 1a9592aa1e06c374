/*
 * Parses an update feed and picks the notice aimed at the installed app. The constructor reads the
 * whole stream as text, expects a JSON array of objects that each hold a versions array and a
 * message string, and builds one notice per object. getMatchingUpdate then reads the installed
 * version code of the package and returns the first notice that matches it.
 */
package com.zalsano.cryptoasis.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationList {
    private final Context context;
    private final Collection<VersionNotification> notifications = new ArrayList<VersionNotification>();

    public NotificationList(Context context, InputStream is) throws JSONException, IOException {
        this.context = context;
        JSONArray json = new JSONArray(readString(is));
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);
            // A missing versions or message key throws JSONException, and the whole constructor
            // fails.
            JSONArray versions = obj.getJSONArray("versions");
            String message = obj.getString("message");

            notifications.add(new VersionNotification(versions, message));
        }
    }

    /**
     * Reads 1024-byte chunks until read returns -1, then decodes them with the platform default
     * charset. The stream is left open, and the caller closes it.
     */
    private String readString(InputStream is) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (true) {
            int len = is.read(buf);
            if (len == -1)
                break;
            byteBuffer.write(buf, 0, len);
        }
        return new String(byteBuffer.toByteArray());
    }


    public VersionNotification getMatchingUpdate() throws NameNotFoundException {
        int version = getVersion();

        // Notices are checked in feed order, so an earlier match wins, and no match returns null.
        for (VersionNotification note : notifications) {
            if (note.matches(version)) {
                return note;
            }
        }

        return null;
    }

    private int getVersion() throws NameNotFoundException {
        PackageManager man = context.getPackageManager();
        // Without a PackageManager there is no version to compare against, so the lookup fails
        // outright.
        if (man == null)
            throw new IllegalStateException();
        PackageInfo pack = man.getPackageInfo("com.zalsano.cryptoasis", PackageManager.GET_META_DATA);
        return pack.versionCode;
    }
}
