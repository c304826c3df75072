package com.mirino.gamecenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Keeps the package name and app name so the result can lead to a download or a launch.
 */
class AppCenterActivity$JsBridge$InstallResultReceiver
extends ResultReceiver {
    final AppCenterActivity.JsBridge bridge;
    final String packageName;
    final String appName;

    AppCenterActivity$JsBridge$InstallResultReceiver(AppCenterActivity.JsBridge bridge, Handler handler, String packageName, String appName) {
        super(handler);
        this.bridge = bridge;
        this.packageName = packageName;
        this.appName = appName;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The Handler passed to super decides where results arrive. The follow-up work moves to a
        // fresh thread each time.
        new Thread(new AppCenterActivity$JsBridge$InstallResultReceiver$InstallResultRunnable(this, resultCode)).start();
    }
}
