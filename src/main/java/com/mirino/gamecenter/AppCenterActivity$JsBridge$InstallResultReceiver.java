package com.mirino.gamecenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Keeps the package name and url so the result can lead to a download or a launch.
 */
class AppCenterActivity$JsBridge$InstallResultReceiver
extends ResultReceiver {
    final AppCenterActivity.JsBridge this$0;
    final String val$packageName;
    final String val$url;

    AppCenterActivity$JsBridge$InstallResultReceiver(AppCenterActivity.JsBridge jsBridge, Handler handler, String string, String string2) {
        super(handler);
        this.this$0 = jsBridge;
        this.val$packageName = string;
        this.val$url = string2;
    }

    @Override
    protected void onReceiveResult(int n, Bundle bundle) {
        // The Handler passed to super decides where results arrive. The follow-up work moves to a
        // fresh thread each time.
        new Thread(new AppCenterActivity$JsBridge$InstallResultReceiver$InstallResultRunnable(this, n)).start();
    }
}
