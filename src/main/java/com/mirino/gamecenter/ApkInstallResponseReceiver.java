/*
 * Handles the install-result broadcast. It reads a result code (rval) and an APK path from the
 * extras, finds every stored download entry whose path matches, and clears that entry's
 * pending_installs flag. A nonzero rval means failure: it shows a toast, updates the WebView on
 * the UI thread, and drops the entry from the activity's download map and the stored data. A zero
 * rval hands the package to the activity's handleAppInstall. If an exception is thrown, a fallback
 * cleanup treats the last matched package as a failed install.
 */
package com.mirino.gamecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Map;

import app.download.AppCenterParams;
import app.download.DownloadEntry;

public class ApkInstallResponseReceiver extends BroadcastReceiver {
    private static final String TAG = "com.mirino.gamecenter" + ApkInstallResponseReceiver.class.getSimpleName();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        AppCenterParams.logDebug(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.mirino.action.INSTALL_APK_RESPONSE")) {
            Map<String, DownloadEntry> downloadData = AppCenterParams.loadDownloadData(context);
            // Declared outside the try so the fallback after the catch can still clean up; an
            // empty packageName means no entry had matched when the exception was thrown.
            long downloadId = -1;
            String packageName = "";
            try {
                if (intent.getExtras() == null) {
                    return;
                }
                // The -1 default means a broadcast without rval is handled as a failure.
                int rval = -1;
                if (intent.getExtras().containsKey("rval")) {
                    rval = intent.getExtras().getInt("rval");
                    AppCenterParams.logDebug(TAG, "rval " + rval);
                }
                // With no path extra, only entries whose stored path is empty can match.
                String path = "";
                if (intent.getExtras().containsKey("path")) {
                    path = intent.getExtras().getString("path");
                    AppCenterParams.logDebug(TAG, "path " + path);
                }
                if (rval != 0) {
                    // Every entry with this path is handled, not only the first.
                    for (DownloadEntry downloadEntry : downloadData.values()) {
                        AppCenterParams.logDebug(TAG, "Apkinstall path : " + downloadEntry.getPath() + "  package :" + downloadEntry.getUrl());
                        if (downloadEntry.getPath().equals(path)) {
                            packageName = downloadEntry.getUrl();
                            // In this code an entry's URL serves as the package name, and its size
                            // is the id later passed to removeDownload.
                            downloadId = downloadEntry.getSize();
                            Toast.makeText(context, String.format(context.getString(R.string.installation_failed_toast), downloadEntry.getName()), Toast.LENGTH_LONG).show();
                            // The pending flag is keyed by package name and is cleared whether the
                            // install fails or succeeds.
                            context.getSharedPreferences("pending_installs", Context.MODE_PRIVATE).edit().remove(packageName).apply();
                            AppCenterParams.logDebug(TAG, "Installation failed (rval=" + rval + "), cleared pending_installs flag for: " + packageName);
                            if (AppCenterActivity.instance != null) {
                                // WebView calls must run on the UI thread.
                                AppCenterActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Tells the page that the install was cancelled for this
                                        // package.
                                        AppCenterActivity.instance.webView.evaluateJavascript("setFleInstallationState('cancelled','" + downloadEntry.getUrl() + "');", null);
                                        AppCenterParams.logDebug(TAG, "setFleInstallationState completed: " + downloadEntry.getUrl());
                                        // China builds also report the failure through
                                        // notifyInstallStatus.
                                        if (AppCenterParams.isChinaBuild(context)) {
                                            AppCenterActivity.instance.notifyInstallStatus(downloadEntry.getUrl(), "install", "fail");
                                        }
                                    }
                                });
                            }
                            if (AppCenterActivity.instance != null) {
                                AppCenterActivity.instance.downloadMap.remove(downloadEntry.getUrl());
                            }
                            // Removes the entry from the stored download data, so it is no longer
                            // tracked.
                            AppCenterParams.removeDownload(context, downloadData, downloadEntry.getUrl(), downloadEntry.getSize());
                        }
                    }
                    return;
                }
                // Success path: the same path match is used, but the entry is left to
                // handleAppInstall instead of being removed here.
                for (DownloadEntry downloadEntry : downloadData.values()) {
                    AppCenterParams.logDebug(TAG, "Apkinstall path : " + downloadEntry.getPath() + "  package :" + downloadEntry.getUrl());
                    if (downloadEntry.getPath().equals(path)) {
                        packageName = downloadEntry.getUrl();
                        downloadId = downloadEntry.getSize();
                        context.getSharedPreferences("pending_installs", Context.MODE_PRIVATE).edit().remove(packageName).apply();
                        AppCenterParams.logDebug(TAG, "Installation successful, cleared pending_installs flag for: " + packageName);
                        // Packages on the hidden list, or arriving while the activity is gone, are
                        // not handed to handleAppInstall.
                        if (AppCenterActivity.instance != null && !AppCenterActivity.instance.hiddenAppList.contains(packageName)) {
                            AppCenterParams.logDebug(TAG, "Calling handleAppInstall for package: " + packageName);
                            AppCenterActivity.instance.handleAppInstall(packageName, downloadData, context);
                            continue;
                        }
                        AppCenterParams.logDebug(TAG, "Package in hide list or activity is null, skipping: " + packageName);
                    }
                }
                // Returning here skips the exception fallback below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // only reached after an exception: treat the matched package as a failed install
            if (!packageName.equals("")) {
                if (AppCenterActivity.instance != null) {
                    AppCenterActivity.instance.downloadMap.remove(packageName);
                    if (AppCenterParams.isChinaBuild(context)) {
                        AppCenterActivity.instance.notifyInstallStatus(packageName, "install", "fail");
                    }
                }
                // Removes the package using the id captured from the matched entry.
                AppCenterParams.removeDownload(context, downloadData, packageName, downloadId);
            }
        }
    }
}
