/*
 * Reacts to the system's package-removed broadcast by erasing the stored download and install
 * records for that package. The package name comes from the intent's data URI. Cleanup then edits
 * a JSON map of download entries, cancels the matching system download task, and deletes the
 * package's key from four separate preferences files. Each step touches only the entry for that
 * one name, so records for other packages are kept.
 */
package com.mirino.gamecenter.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import com.google.gson.Gson;

import app.download.DownloadEntry;
import app.download.AppCenterParams;

public class PackageRemovedReceiver extends BroadcastReceiver {

    /**
     * The tag joins a fixed prefix and the simple class name with no separator between them.
     */
    private static final String packageRemovedLogTag = "com.mirino.gamecenter" + PackageRemovedReceiver.class.getSimpleName();

    /**
     * Performs cleanup tasks when a package is removed.
     * Removes download/install records related to the package from SharedPreferences and DownloadManager.
     * @param context Application Context
     * @param packageName Name of the removed package
     */
    private void cleanupRemovedPackage(Context context, String packageName) {
        android.util.Log.i(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Cleaning up download info for removed package: " + packageName);

        // The download map is stored as a single JSON string under download_data in this
        // preferences file, so deleting an entry means rewriting the whole string.
        SharedPreferences prefsDownloads = context.getSharedPreferences("com.mirino.gamecenter", Context.MODE_PRIVATE);
        Map<String, DownloadEntry> map = AppCenterParams.loadDownloadData(context);
        DownloadEntry downloadEntry = map.get(packageName);
        if (downloadEntry != null) {
            // The entry's size field is used here as the system download ID, and -1 means there is
            // no task to cancel.
            long downloadId = downloadEntry.getSize();
            android.util.Log.d(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Found active download record (ID: " + downloadId + "). Removing from map and cancelling download.");
            // Removing the entry from the in-memory map has no lasting effect until the map is
            // re-serialized and written back below; apply() saves asynchronously.
            map.remove(packageName);
            String json = new Gson().toJson(map);
            prefsDownloads.edit().putString("download_data", json).apply();
            if (downloadId != -1) {
                try {
                    DownloadManager downloadManagerService = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // remove returns how many tasks were removed, so 0 means no task with that ID
                    // still existed.
                    int removed = downloadManagerService.remove(downloadId);
                    android.util.Log.d(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Removed DownloadManager task (ID: " + downloadId + "). Count: " + removed);
                } catch (Exception e) {
                    android.util.Log.e(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Error removing DownloadManager task (ID: " + downloadId + "): " + e.getMessage());
                }
            }
        } else {
            android.util.Log.d(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] No active download record found in main map for " + packageName);
        }

        // Each of these four files keeps a per-package key, and the contains check means nothing
        // is written when the key is absent.
        SharedPreferences prefsInfo = context.getSharedPreferences("download_info", Context.MODE_PRIVATE);
        if (prefsInfo.contains(packageName)) {
            android.util.Log.d(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Removing entry from download_info SharedPreferences.");
            prefsInfo.edit().remove(packageName).apply();
        }

        SharedPreferences prefsPending = context.getSharedPreferences("pending_downloads", Context.MODE_PRIVATE);
        if (prefsPending.contains(packageName)) {
            android.util.Log.d(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Removing entry from pending_downloads SharedPreferences.");
            prefsPending.edit().remove(packageName).apply();
        }

        SharedPreferences prefsPendingInstall = context.getSharedPreferences("pending_installs", Context.MODE_PRIVATE);
        if (prefsPendingInstall.contains(packageName)) {
            android.util.Log.d(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Removing entry from pending_installs SharedPreferences.");
            prefsPendingInstall.edit().remove(packageName).apply();
        }

        SharedPreferences prefsCompleted = context.getSharedPreferences("completed_downloads", Context.MODE_PRIVATE);
        if (prefsCompleted.contains(packageName)) {
            android.util.Log.d(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Removing entry from completed_downloads SharedPreferences.");
            prefsCompleted.edit().remove(packageName).apply();
        }

        android.util.Log.i(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Finished cleanup for removed package: " + packageName);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            String packageName = null;
            if (intent.getData() != null) {
                // For a data URI such as package:com.example.game, the scheme-specific part is
                // com.example.game.
                packageName = intent.getData().getSchemeSpecificPart();
            }

            if (packageName != null) {
                android.util.Log.i(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Package removed: " + packageName);
                cleanupRemovedPackage(context, packageName);
            } else {
                android.util.Log.w(packageRemovedLogTag, "[\ud83d\udcf1AutoApp] Received PACKAGE_REMOVED broadcast with null package name.");
            }
        }
    }
}
