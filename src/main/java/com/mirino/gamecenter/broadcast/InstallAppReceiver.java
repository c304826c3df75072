/*
 * Starts either a download or an install of the package named in the pkg_name extra, delegating to
 * the running activity instance and passing its current app label.
 */
package com.mirino.gamecenter.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirino.gamecenter.AppCenterActivity;

import app.download.AppCenterParams;

public class InstallAppReceiver extends BroadcastReceiver {
    public static final String installAppLogTag = "com.mirino.gamecenter." + InstallAppReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppCenterParams.logDebug(installAppLogTag, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        // Without pkg_name nothing is started.
        if (!intent.hasExtra("pkg_name")) {
            return;
        }
        // The check and the delegated call run on a new thread rather than in the receiver
        // callback itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pkgName = intent.getStringExtra("pkg_name");
                AppCenterParams.logDebug(installAppLogTag, " pkgName : " + pkgName);
                // A package that the package manager reports as not enabled is downloaded; an
                // enabled one goes straight to installApk.
                if (!AppCenterActivity.instance.isPackageEnabled(pkgName, context.getPackageManager())) {
                    AppCenterActivity.instance.downloadApk(pkgName, AppCenterActivity.instance.appLabel);
                } else {
                    AppCenterActivity.instance.installApk(pkgName, AppCenterActivity.instance.appLabel);
                }
            }
        }).start();
    }
}
