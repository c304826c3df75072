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
    private static final String TAG = ("com.mirino.gamecenter" + ApkInstallResponseReceiver.class.getSimpleName());
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        AppCenterParams.logDebug(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        // Only the install-response action is handled. Other broadcasts are ignored.
        if (intent.getAction().equals("com.mirino.action.INSTALL_APK_RESPONSE")) {
            Map<String, DownloadEntry> downloadData2 = AppCenterParams.loadDownloadData(context);
            // These are declared outside the try so the code after the catch can still clean up
            // the matched entry.
            long j = -1;
            String str = "";
            try {
                if (intent.getExtras() == null) {
                    return;
                }
                // Stays -1 when rval is absent, so a missing result is treated as a failure below.
                int i = -1;
                if (intent.getExtras().containsKey("rval")) {
                    i = intent.getExtras().getInt("rval");
                    AppCenterParams.logDebug(TAG, "rval " + i);
                }
                // Stays empty when path is absent. Then only an entry with an empty path can
                // match.
                String string = "";
                if (intent.getExtras().containsKey("path")) {
                    string = intent.getExtras().getString("path");
                    AppCenterParams.logDebug(TAG, "path " + string);
                }
                // Any nonzero rval is a failure. Every entry whose path matches is cleaned up, not
                // just the first.
                if (i != 0) {
                    for (DownloadEntry downloadEntry : downloadData2.values()) {
                        AppCenterParams.logDebug(TAG, "Apkinstall path : " + downloadEntry.getPath() + "  package :" + downloadEntry.getUrl());
                        if (downloadEntry.getPath().equals(string)) {
                            str = downloadEntry.getUrl();
                            j = downloadEntry.getSize();
                            String string2 = context.getString(R.string.installation_failed_toast);
                            final DownloadEntry downloadEntry2 = downloadEntry;
                            final Context context2 = context;
                            Toast.makeText(context2, String.format(string2, new Object[]{downloadEntry.getName()}), 1).show();
                            // Clears the pending-install flag so the package is no longer treated
                            // as in progress.
                            context.getSharedPreferences("pending_installs", 0).edit().remove(str).apply();
                            AppCenterParams.logDebug(TAG, "Installation failed (rval=" + i + "), cleared pending_installs flag for: " + str);
                            if (AppCenterActivity.instance != null) {
                                // WebView calls must run on the UI thread. The captured finals
                                // keep the entry and context for the deferred run.
                                AppCenterActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCenterActivity.instance.webView.evaluateJavascript("setFleInstallationState('cancelled','" + downloadEntry2.getUrl() + "');", null);
                                        AppCenterParams.logDebug(TAG, "setFleInstallationState completed: " + downloadEntry2.getUrl());
                                        if (AppCenterParams.isChinaBuild(context2)) {
                                            AppCenterActivity.instance.notifyInstallStatus(downloadEntry2.getUrl(), "install", "fail");
                                        }
                                    }
                                });
                            }
                            if (AppCenterActivity.instance != null) {
                                AppCenterActivity.instance.downloadMap.remove(downloadEntry2.getUrl());
                            }
                            // Drops the stored download record together with its size.
                            AppCenterParams.removeDownload(context2, downloadData2, downloadEntry2.getUrl(), downloadEntry2.getSize());
                        }
                    }
                    return;
                }
                for (DownloadEntry downloadEntry3 : downloadData2.values()) {
                    AppCenterParams.logDebug(TAG, "Apkinstall path : " + downloadEntry3.getPath() + "  package :" + downloadEntry3.getUrl());
                    if (downloadEntry3.getPath().equals(string)) {
                        str = downloadEntry3.getUrl();
                        j = downloadEntry3.getSize();
                        context.getSharedPreferences("pending_installs", 0).edit().remove(str).apply();
                        AppCenterParams.logDebug(TAG, "Installation successful, cleared pending_installs flag for: " + str);
                        // Packages on the hidden list, or arriving while the activity is gone, are
                        // not handed to handleAppInstall2.
                        if (AppCenterActivity.instance != null && !AppCenterActivity.instance.hiddenAppList.contains(str)) {
                            AppCenterParams.logDebug(TAG, "Calling handleAppInstall for package: " + str);
                            AppCenterActivity.instance.handleAppInstall2(str, downloadData2, context);
                            continue;
                        }
                        AppCenterParams.logDebug(TAG, "Package in hide list or activity is null, skipping: " + str);
                    }
                }
                // Returning here skips the fallback cleanup, which is meant only for the exception
                // path.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // only reached after an exception: treat the matched package as a failed install
            if (!str.equals("")) {
                if (AppCenterActivity.instance != null) {
                    AppCenterActivity.instance.downloadMap.remove(str);
                    if (AppCenterParams.isChinaBuild(context)) {
                        AppCenterActivity.instance.notifyInstallStatus(str, "install", "fail");
                    }
                }
                AppCenterParams.removeDownload(context, downloadData2, str, j);
            }
        }
    }
}
