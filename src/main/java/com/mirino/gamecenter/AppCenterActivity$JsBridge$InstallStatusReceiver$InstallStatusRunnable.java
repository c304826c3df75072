package com.mirino.gamecenter;

/**
 * Started on a new thread for each result, so it never runs on the handler's thread.
 */
class AppCenterActivity$JsBridge$InstallStatusReceiver$InstallStatusRunnable
implements Runnable {
    final AppCenterActivity$JsBridge$InstallStatusReceiver this$1;
    final int val$resultCode;

    AppCenterActivity$JsBridge$InstallStatusReceiver$InstallStatusRunnable(AppCenterActivity$JsBridge$InstallStatusReceiver appCenterActivity$JsBridge$InstallStatusReceiver, int n) {
        this.this$1 = appCenterActivity$JsBridge$InstallStatusReceiver;
        this.val$resultCode = n;
    }

    @Override
    public void run() {
        // Result code 1001 starts the APK download. Any other code launches the package.
        if (this.val$resultCode == 1001) {
            this.this$1.this$0.activity.downloadApk(this.this$1.val$packageName, this.this$1.val$url);
        } else {
            this.this$1.this$0.activity.launchApp(this.this$1.val$packageName);
        }
    }
}
