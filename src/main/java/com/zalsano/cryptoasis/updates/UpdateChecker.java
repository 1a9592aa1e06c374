/*
 * Decides whether to tell the user about an update. checkForUpdates first shows any reminder saved
 * in the Crypt preferences for a version that is not older than the installed one. Otherwise a
 * background thread downloads the JSON feed and picks the notice that matches the installed
 * version code. If that notice's text differs from the last one seen, it saves the notice as a
 * reminder and posts a dialog back to the calling thread, where Update opens the store page and
 * Later dismisses it.
 */
package com.zalsano.cryptoasis.updates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateChecker {

    private static final String REMINDER_VERSION = "ReminderVersion";
    private Context context;

    public void checkForUpdates(Context context) {
        this.context = context;

        // A reminder shown now skips the network check for this call.
        if (!showReminder()) {
            downloadNotifications();
        }
    }

    private void downloadNotifications() {
        Thread t = new Thread("updatesChecker") {
            // This is created while the thread object is built, on the thread calling
            // checkForUpdates, so anything posted to it runs there rather than on the download
            // thread.
            final Handler handler = new Handler();

            @Override
            public void run() {
                try {
                    // Any error in the download, the parsing or the version lookup ends the thread
                    // with nothing shown.
                    performDownload(handler);
                } catch (Throwable e) {
                }
            }
        };
        t.start();
    }

    protected void performDownload(Handler handler) throws Throwable {
        // The system property cryptoasis.updates.url points the check at another server.
        URL url = new URL(System.getProperty("cryptoasis.updates.url", "http://updates.example/ancientcryptograms/updates.json"));
        URLConnection con = url.openConnection();
        InputStream is = con.getInputStream();

        NotificationList list;
        try {
            list = new NotificationList(context, is);
        } finally {
            // Closing in finally releases the stream even when parsing throws.
            is.close();
        }
        final VersionNotification update = list.getMatchingUpdate();
        // The notice is saved as a reminder before it is displayed, so the next check shows it
        // once more while the app has not been upgraded.
        if (update != null && updateIsNew(update)) {
            storeReminder(update);
            displayNotification(update, handler);
        }
    }

    private boolean updateIsNew(VersionNotification update) {
        SharedPreferences prefs = context.getSharedPreferences("Crypt", Context.MODE_PRIVATE);

        String prevMessage = prefs.getString("PrevUpdateMessage", null);
        // A notice counts as new only when its text differs from the last stored one, so the same
        // text on a later download is not shown again.
        return prevMessage == null || !prevMessage.equals(update.getMessage());
    }

    private void displayNotification(final VersionNotification update, Handler handler) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    displayNotificationUI(update.getMessage());
                } catch (Throwable e) {
                }
            }
        });
    }

    private void storeReminder(VersionNotification update) throws NameNotFoundException {
        SharedPreferences prefs = context.getSharedPreferences("Crypt", Context.MODE_PRIVATE);

        // Stores the installed version code with the message. showReminder compares against this
        // code, and PrevUpdateMessage feeds updateIsNew.
        prefs.edit()
                .putInt(REMINDER_VERSION, getVersion())
                .putString("Reminder", update.getMessage())
                .putString("PrevUpdateMessage", update.getMessage())
                .commit();
    }

    private boolean showReminder() {
        SharedPreferences prefs = context.getSharedPreferences("Crypt", Context.MODE_PRIVATE);

        // Example: a reminder stored at code 5 is shown and removed while code 5 is still
        // installed, but after an upgrade to 6 it is only removed and the download runs. With
        // nothing stored, the default of -1 fails the match for any nonnegative code.
        int version = prefs.getInt(REMINDER_VERSION, -1);
        if (matchesVersion(version)) {
            String reminder = prefs.getString("Reminder", null);
            if (reminder != null) {
                prefs.edit().remove(REMINDER_VERSION).remove("Reminder").
                        commit();

                displayNotificationUI(reminder);
                return true;
            }
        }

        // Reaching here means the reminder is stale or absent, so both keys are cleared before the
        // network check.
        prefs.edit().remove(REMINDER_VERSION).remove("Reminder").
                commit();
        return false;
    }

    private void displayNotificationUI(String reminder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(reminder)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openMarketUpdate();
                    }

                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    protected void openMarketUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme URI opens this package's store page in whichever app handles it.
        intent.setData(Uri.parse("market://details?id=com.zalsano.cryptoasis"));
        context.startActivity(intent);
    }

    private int getVersion() throws NameNotFoundException {
        PackageManager man = context.getPackageManager();
        if (man == null)
            throw new IllegalStateException();
        PackageInfo pack = man.getPackageInfo("com.zalsano.cryptoasis", PackageManager.GET_META_DATA);
        return pack.versionCode;
    }

    // True while the installed version is not newer than the one the reminder was stored for.
    private boolean matchesVersion(int version) {
        PackageManager man = context.getPackageManager();
        // A failed lookup or a missing PackageManager counts as no match.
        try {
            if (man != null) {
                PackageInfo pack = man.getPackageInfo("com.zalsano.cryptoasis", PackageManager.GET_META_DATA);
                return pack.versionCode <= version;
            }
        } catch (Exception e) {
        }
        return false;
    }


}
