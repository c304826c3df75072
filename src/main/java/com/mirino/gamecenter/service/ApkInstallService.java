/*
 * Runs as a short-lived foreground service that hands a downloaded file to a service in another
 * package for installation. onStartCommand goes foreground with a status notification and checks
 * that the file named in the start intent exists. It then records the package as a pending install
 * and sends either an unzip request or an install request, depending on the file type. Progress
 * and failure notifications all use the same ID, so each one replaces the foreground notification
 * instead of stacking. The service stops itself after each start request, because the actual work
 * happens in the other service.
 */
package com.mirino.gamecenter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.mirino.gamecenter.AppCenterActivity;
import com.mirino.gamecenter.R;

import androidx.core.app.NotificationCompat;

import java.io.File;

import app.download.AppCenterParams;

/**
 * Service for APK installation in the background
 */
public class ApkInstallService extends Service {

    private static final String apkInstallLogTag = "com.mirino.gamecenter" + ApkInstallService.class.getSimpleName();

    /**
     * Builds the notification for every status message; tapping it opens AppCenterActivity, and
     * the big-text style keeps long error messages readable.
     */
    private Notification buildNotification(String text) {

        Intent openAppIntent = new Intent(this, AppCenterActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE
        );
        
        // This channel ID must match the one created in createNotificationChannel; on Android 8.0
        // and later, a notification on a channel that does not exist is not shown.
        return new NotificationCompat.Builder(this, "apk_install_service_channel")
            .setContentTitle("App Installation Service")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setPriority(Notification.PRIORITY_LOW)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .build();
    }
    
    private void createNotificationChannel() {
        // Channels exist only from API 26 on, and creating a channel again with the same ID does
        // not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "apk_install_service_channel",
                "APK Installation Service",
                NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Used for installing APK files in background");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Sends the install request with the full file path; attemptId is added only when it is
     * non-empty, and a null or empty source falls back to a fixed default label.
     */
    private void startApkInstall(String filePath, String attemptId, String source) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                "com.mirino.BstCommandProcessor",
                "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
            intent.setAction("installApk");
            
            if (attemptId != null && !attemptId.isEmpty()) {
                intent.putExtra("attemptId", attemptId);
            }
            
            intent.putExtra("source", source != null && !source.isEmpty() ? source : "GameCenter");
            intent.putExtra("path", filePath);
            
            AppCenterParams.logDebug(apkInstallLogTag, "Starting APK installation: " + filePath);
            // An exception while handing the request to the other service is turned into a failure
            // notification instead of crashing this service.
            startService(intent);
        } catch (Exception ex) {
            AppCenterParams.logDebug(apkInstallLogTag, "Error installing APK: " + ex.getMessage());
            showInstallNotification("Installation failed: " + ex.getMessage());
        }
    }
    
    /**
     * Unlike the APK path, the unzip request carries only the file name, without its directory,
     * together with the package name.
     */
    private void startZipExtraction(String pkgName, String filePath, String attemptId, String source) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                "com.mirino.BstCommandProcessor",
                "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
            intent.setAction("unzipFile");
            
            if (attemptId != null && !attemptId.isEmpty()) {
                intent.putExtra("attemptId", attemptId);
            }
            
            intent.putExtra("source", source != null && !source.isEmpty() ? source : "GameCenter");
            File file = new File(filePath);
            intent.putExtra("fileName", file.getName());
            intent.putExtra("pkgName", pkgName);
            
            AppCenterParams.logDebug(apkInstallLogTag, "Starting ZIP extraction: " + filePath);
            startService(intent);
        } catch (Exception ex) {
            AppCenterParams.logDebug(apkInstallLogTag, "Error extracting ZIP: " + ex.getMessage());
            showInstallNotification("Installation failed: " + ex.getMessage());
        }
    }
    
    private void showInstallNotification(String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // ID 3001 is the one passed to startForeground, so this call updates the current
            // foreground notification rather than posting a second one.
            notificationManager.notify(3001, buildNotification(message));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        AppCenterParams.logDebug(apkInstallLogTag, "ApkInstallService onCreate");
        
    
        // onCreate runs before any onStartCommand, so the channel already exists when
        // startForeground posts the first notification.
        createNotificationChannel();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppCenterParams.logDebug(apkInstallLogTag, "ApkInstallService onStartCommand");
        
 
        // Goes foreground at once, before any validation, with a placeholder message that later
        // notifications replace.
        startForeground(3001, buildNotification("Preparing for installation..."));
        
        // A null intent skips all work, and the service simply stops below.
        if (intent != null) {
            final String pkgName = intent.getStringExtra("package_name");
            final String filePath = intent.getStringExtra("file_path");
            final String fileType = intent.getStringExtra("file_type");
            final String attemptId = intent.getStringExtra("attempt_id");
            final String source = intent.getStringExtra("source");
            final String appLabel = intent.getStringExtra("app_label");
            
            // If the package name or file path is missing, nothing is installed, and the
            // placeholder notification is left unchanged until the service stops.
            if (pkgName != null && filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    AppCenterParams.logDebug(apkInstallLogTag, "Starting installation: " + pkgName + ", File: " + filePath);
                    

                    // Falls back to the package name, giving for example "Installing
                    // com.example.game..." when no label was sent.
                    String displayName = appLabel != null ? appLabel : pkgName;
                    showInstallNotification(String.format("Installing %s...", displayName));
                    
            
                    // The file_type extra must exactly match an InstallType constant name such as
                    // ZIP; an unknown or missing value keeps APK.
                    AppCenterActivity.InstallType installType = AppCenterActivity.InstallType.APK;
                    if (fileType != null) {
                        try {
                            installType = AppCenterActivity.InstallType.valueOf(fileType);
                        } catch (IllegalArgumentException e) {
                            AppCenterParams.logDebug(apkInstallLogTag, "Invalid file type: " + fileType + ", using default APK");
                        }
                    }
                    
          
                    // Marks the package as pending before the request goes out;
                    // PackageRemovedReceiver deletes this key when the package is later removed.
                    SharedPreferences sharedPreferences = getSharedPreferences("pending_installs", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean(pkgName, true).apply();
                    

                    // Only ZIP is sent for extraction; every other install type takes the APK
                    // install path.
                    if (installType == AppCenterActivity.InstallType.ZIP) {
                        startZipExtraction(pkgName, filePath, attemptId, source);
                    } else {
                        startApkInstall(filePath, attemptId, source);
                    }
                } else {
                    AppCenterParams.logDebug(apkInstallLogTag, "File does not exist: " + filePath);
                    showInstallNotification("Installation failed: File not found");
                    // the message outlives the service, which stops below
                    stopForeground(STOP_FOREGROUND_DETACH);
                }
            } else {
                AppCenterParams.logDebug(apkInstallLogTag, "Missing required parameters");
            }
        }
        
        // stopSelf(startId) stops the service only if no newer start request has arrived, so
        // overlapping requests are each handled before it stops.
        stopSelf(startId);
        // If the process is killed, the system does not recreate the service unless new start
        // requests are pending.
        return START_NOT_STICKY;
    }

}
