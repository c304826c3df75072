/*
 * Runs on a worker thread started by the install result receiver. Result code 1001 makes the
 * activity download the APK for the receiver's package and app name; any other code launches that
 * package instead.
 */
package com.mirino.gamecenter;

class AppCenterActivity$JsBridge$InstallResultReceiver$InstallResultRunnable
implements Runnable {
    final AppCenterActivity$JsBridge$InstallResultReceiver receiver;
    final int resultCode;

    AppCenterActivity$JsBridge$InstallResultReceiver$InstallResultRunnable(AppCenterActivity$JsBridge$InstallResultReceiver receiver, int resultCode) {
        this.receiver = receiver;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (this.resultCode == 1001) {
            this.receiver.bridge.activity.downloadApk(this.receiver.packageName, this.receiver.appName);
        } else {
            this.receiver.bridge.activity.launchApp(this.receiver.packageName);
        }
    }
}
