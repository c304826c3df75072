/*
 * Finishes the download record for each package that is installed or replaced. onReceive takes the
 * package name from the broadcast and passes the stored download map to handlePackageAdded. For
 * each matching record, handlePackageAdded shows a toast, tells the open AppCenterActivity page
 * that the install completed, and posts a notification that launches the app. It then removes the
 * record from both the activity's in-memory map and the stored map. A failure along the way still
 * removes the record.
 */
package com.mirino.gamecenter.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mirino.gamecenter.AppCenterActivity;
import com.mirino.gamecenter.R;
import com.mirino.gamecenter.util.AppPrefs;
import java.util.Map;

import app.download.DownloadEntry;

public class PackageInstallReceiver extends BroadcastReceiver {

    public static final String TAG = "com.mirino.gamecenter." + PackageInstallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPrefs.logDebug(TAG, "onReceive");
        // Only added or replaced broadcasts that carry a data URI are handled; that URI has the
        // form package:<name>, so its scheme-specific part is the package name.
        if (intent.getAction() != null &&
                (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
                && intent.getData() != null) {
            String packageName = intent.getData().getSchemeSpecificPart();
            // getDownloadData returns a ConcurrentHashMap, so handlePackageAdded can remove
            // entries from it during iteration without a ConcurrentModificationException.
            handlePackageAdded(context, packageName, AppPrefs.getDownloadData(context));
        }
    }

    /**
     * The package finished installing: reports it for each of the given download records that
     * names it, then drops the record. AppCenterActivity.handleAppInstall hands installs on here.
     */
    public static void handlePackageAdded(Context context, String packageName, Map<String, DownloadEntry> downloadMap) {
        for (final DownloadEntry downloadInfo : downloadMap.values()) {
            AppPrefs.logDebug(TAG, "Apkinstall path : " + downloadInfo.getPath() + "  package :" + downloadInfo.getUrl());
            // Here the entry's getUrl value holds a package name, and the removals below also pass
            // it as the map key.
            if (downloadInfo.getUrl().equals(packageName)) {
                try {
                    Toast.makeText(context, String.format(context.getString(R.string.installation_success_toast), downloadInfo.getName()), Toast.LENGTH_LONG).show();
                    Activity activity = AppCenterActivity.instance;
                    if (activity != null) {
                        // WebView calls must run on the UI thread, so the page update and the
                        // install report are posted there; they run later, after this method has
                        // moved on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The package name is placed between single quotes inside the
                                // script string.
                                AppCenterActivity.instance.webView.evaluateJavascript("setFleInstallationState('completed','" + downloadInfo.getUrl() + "');", null);
                                AppPrefs.logDebug(TAG, "setFleInstallationState completed: " + downloadInfo.getUrl());
                                AppCenterActivity.instance.notifyInstallStatus(downloadInfo.getUrl(), "install", "success");
                            }
                        });

                    }
                    PackageManager packageManager = context.getPackageManager();

                    Intent open = null;
                    if (packageManager != null) {
                        try {
                            // A NameNotFoundException means the package is absent again; the
                            // entry is dropped, no notification is posted, and the return ends
                            // handlePackageAdded, so later entries are not checked.
                            context.getPackageManager().getApplicationInfo(downloadInfo.getUrl(), 0);
                            open = packageManager.getLaunchIntentForPackage(downloadInfo.getUrl());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            if (AppCenterActivity.instance != null) {
                                AppCenterActivity.instance.downloadMap.remove(downloadInfo.getUrl());
                            }
                            AppPrefs.removeDownload(context, downloadMap, downloadInfo.getUrl(), downloadInfo.getSize());
                            return;
                        }
                    }

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification channels exist only from API 26; creating a channel whose ID
                    // already exists does not add a second one, so repeating this on each install
                    // leaves one channel.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        String CHANNEL_ID = "4655";
                        String description = "bst.gamecenter";
                        int importance = NotificationManager.IMPORTANCE_LOW;

                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, description, importance);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.enableVibration(true);
                        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                        notificationManager.createNotificationChannel(mChannel);
                    }

                    // a package without a launch intent gets a notification that opens nothing
                    PendingIntent pendingIntent = open == null ? null : PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
                    // Uses the same channel ID as above; below API 26 NotificationCompat ignores
                    // the channel.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "4655");

                    Notification notification = builder
                            .setColor(Color.WHITE)
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                            .setSound(null)
                            .setContentText(String.format(context.getString(R.string.installation_success_notification), downloadInfo.getName()))
                            .setDefaults(0)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();

                    // Every install notification uses ID 0, so a new one replaces any earlier one
                    // still showing.
                    notificationManager.notify(0, notification);

                    // Drops the record from the activity's in-memory map and from the stored map;
                    // removeDownload also asks DownloadManager to remove a download unless the
                    // number it gets is -1.
                    if (AppCenterActivity.instance != null) {
                        AppCenterActivity.instance.downloadMap.remove(downloadInfo.getUrl());
                    }
                    AppPrefs.removeDownload(context, downloadMap, downloadInfo.getUrl(), downloadInfo.getSize());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (AppCenterActivity.instance != null) {
                        AppCenterActivity.instance.downloadMap.remove(downloadInfo.getUrl());
                    }
                    AppPrefs.removeDownload(context, downloadMap, downloadInfo.getUrl(), downloadInfo.getSize());
                }
            }
        }
    }
}
