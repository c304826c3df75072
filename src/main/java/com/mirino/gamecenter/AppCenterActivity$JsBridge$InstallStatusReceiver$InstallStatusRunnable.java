/*
 * Runs on a worker thread started by the install status receiver. Status code 1001 makes the
 * activity download the APK for the receiver's package and app name; any other code launches that
 * package instead.
 */
package com.mirino.gamecenter;

class AppCenterActivity$JsBridge$InstallStatusReceiver$InstallStatusRunnable
implements Runnable {
    final AppCenterActivity$JsBridge$InstallStatusReceiver receiver;
    final int resultCode;

    AppCenterActivity$JsBridge$InstallStatusReceiver$InstallStatusRunnable(AppCenterActivity$JsBridge$InstallStatusReceiver receiver, int resultCode) {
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
