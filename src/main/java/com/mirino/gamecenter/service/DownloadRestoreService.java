/*
 * Restores app downloads that were interrupted, and starts installation for downloads that are
 * finished, whenever the service receives a start command. Each start puts a foreground
 * notification up at once, then queues one pass on a single background thread. The pass first
 * walks the "download_info" records. For each one it checks the file on disk and the
 * DownloadManager task, then starts ApkInstallService, leaves the task to DownloadManager, or
 * flags the package in "pending_downloads" for the activity. When the intent asks for it, the pass
 * then scans "completed_downloads" and installs any file still present. Progress replaces the text
 * of notification 3002, and the pass ends with stopSelf for its own start id.
 */
package com.mirino.gamecenter.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.mirino.gamecenter.AppCenterActivity;
import com.mirino.gamecenter.R;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.download.AppCenterParams;
import app.download.DownloadInfo;

import com.google.gson.reflect.TypeToken;

import androidx.core.app.NotificationCompat;

public class DownloadRestoreService extends Service {
    private static final String logTag = "com.mirino.gamecenter" + DownloadRestoreService.class.getSimpleName();
    /**
     * Single-thread executor created in onCreate and shut down in onDestroy. Because it has only
     * one thread, passes from several start commands run one after another and never edit the same
     * preferences at the same time.
     */
    private ExecutorService executor;

    // 检查已完成但未安装的下载任务
    private void checkCompletedDownloads() {
        AppCenterParams.logDebug(logTag, "[📱AutoApp] Checking completed but uninstalled downloads");
        // Uses the same notification id as startForeground, so this replaces the text of the
        // foreground notification rather than posting a new one.
        showStatusNotification("Checking completed downloads...");
        
        try {
            SharedPreferences completedPrefs = getSharedPreferences("completed_downloads", MODE_PRIVATE);
            // Keys are package names and values are JSON strings holding at least "filePath" and
            // "fileType".
            Map<String, ?> allCompletedTasks = completedPrefs.getAll();
            AppCenterParams.logDebug(logTag, "[📱AutoApp] Found " + allCompletedTasks.size() + " completed downloads pending installation");
            
            if (allCompletedTasks.isEmpty()) {
                AppCenterParams.logDebug(logTag, "[📱AutoApp] No completed downloads pending installation");
                return;
            }
            
            // 打印已完成等待安装的任务列表
            AppCenterParams.logDebug(logTag, "[📱AutoApp] --- Completed Tasks Pending Installation List ---");
            for (Map.Entry<String, ?> entry : allCompletedTasks.entrySet()) {
                String packageName = entry.getKey();
                AppCenterParams.logDebug(logTag, "[📱AutoApp] Package name: " + packageName);
            }
            AppCenterParams.logDebug(logTag, "[📱AutoApp] ------------------------------");
            
            int newInstallations = 0;
            
            for (Map.Entry<String, ?> entry : allCompletedTasks.entrySet()) {
                String packageName = entry.getKey();
                // Every value is expected to be a string. The cast sits outside the inner try, so
                // a failure here reaches the outer catch instead of being skipped per entry.
                String infoJson = (String) entry.getValue();

                if (infoJson == null) {
                    continue;
                }

                try {
                    // The JSON is read as a generic map, so only the two string fields are used. A
                    // record lacking either field fails the check below and is left untouched in
                    // completed_downloads.
                    Map<String, Object> infoMap = new Gson().fromJson(infoJson, new TypeToken<Map<String, Object>>() {}.getType());

                    String filePath = (String) infoMap.get("filePath");
                    String fileType = (String) infoMap.get("fileType");

                    if (filePath != null && fileType != null) {
                        // 检查文件是否存在
                        File file = new File(filePath);
                        // Either way the entry leaves completed_downloads: startInstallation
                        // removes it after starting the install service, and the else branch
                        // removes it because the file is gone.
                        if (file.exists()) {
                            AppCenterParams.logDebug(logTag, "[📱AutoApp] Completed download file exists: " + filePath);
                            
                            AppCenterActivity.InstallType type = AppCenterActivity.InstallType.APK; // 默认
                            try {
                                // valueOf needs the exact constant name and is case-sensitive. For
                                // example "APK" resolves, but "apk" throws and the default APK is
                                // kept.
                                type = AppCenterActivity.InstallType.valueOf(fileType);
                            } catch (IllegalArgumentException e) {
                                AppCenterParams.logDebug(logTag, "[📱AutoApp] Invalid file type: " + fileType);
                            }
                            
                            startInstallation(packageName, filePath, type);
                            // Counts install starts that were requested. startInstallation catches
                            // its own errors, so a start that failed inside it is still counted
                            // here.
                            newInstallations++;
                        } else {
                            AppCenterParams.logDebug(logTag, "[📱AutoApp] Completed download file doesn't exist: " + filePath);
                            // 文件不存在，从completed_downloads中移除
                            completedPrefs.edit().remove(packageName).apply();
                        }
                    }
                    
                } catch (Exception e) {
                    // A record that cannot be parsed is only logged and stays in
                    // completed_downloads, so every later check with check_completed retries it.
                    AppCenterParams.logDebug(logTag, "[📱AutoApp] Error processing completed download info: " + e.getMessage());
                }
            }
            
            showStatusNotification("Started installation of " + newInstallations + " apps");
            AppCenterParams.logDebug(logTag, "[📱AutoApp] Started installation of " + newInstallations + " apps");
            
        } catch (Exception e) {
            AppCenterParams.logDebug(logTag, "[📱AutoApp] Error checking completed downloads: " + e.getMessage());
            e.printStackTrace();
        }
    }
    //每次启动服务时在后台线程执行恢复下载的操作。
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppCenterParams.logDebug(logTag, "DownloadRestoreService onStartCommand");
        // The foreground notification goes up before any work is queued, so the service is already
        // in the foreground while the background pass runs. START_NOT_STICKY means a killed
        // service is not recreated until something starts it again.
        startForeground(3002, buildNotification("Restoring downloads..."));
        // Only queues the pass, so this method returns at once and the main thread is not blocked
        // by preference, file or DownloadManager work.
        executor.submit(() -> handleRestoreIntent(intent, startId));
        return START_NOT_STICKY;
    }

    /**
     * Binds the service.
     *
     * @param intent This parameter is not used in this implementation.
     * @return Always returns null as this service does not support binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the service is first created.
     * Performs necessary initialization.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppCenterParams.logDebug(logTag, "DownloadRestoreService onCreate");
        createNotificationChannel();
        // onCreate always runs before onStartCommand, so the executor and the notification channel
        // exist before the first pass is submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Called when the service is being destroyed.
     * Cleans up resources used by the service.
     */
    @Override
    public void onDestroy() {
        AppCenterParams.logDebug(logTag, "DownloadRestoreService onDestroy");
        // shutdownNow discards queued passes that have not started and interrupts the one that is
        // running.
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs on the executor thread. Unfinished downloads are restored first: any install started
     * there also clears that package from completed_downloads, so the completed check that follows
     * does not start the same package a second time.
     */
    private void handleRestoreIntent(Intent intent, int startId) {
        try {
            // 检查并恢复未完成的下载
            restoreUnfinishedDownloads();

            // 检查并安装已完成但未安装的下载
            boolean isCheckCompleted = intent != null && intent.getBooleanExtra("check_completed", false);
            if (isCheckCompleted) {
                checkCompletedDownloads();
            }
            // stopSelf(startId) stops the service only when no later start command has arrived.
            finishService(startId);
        } catch (Exception e) {
            AppCenterParams.logDebug(logTag, "Error during download restore: " + e.getMessage());
            showStatusNotification("Error during download restore: " + e.getMessage());
            e.printStackTrace();
            // Stopping is queued on the same executor, so it runs only after the current task has
            // returned.
            executor.submit(() -> finishService(startId));
        }
    }

    /**
     * 恢复未完成的下载任务
     * 1. 读取 download_info 中保存的下载信息
     * 2. 检查本地文件是否存在且非空
     * 3. 检查 DownloadManager 中对应任务的状态
     * 已完成的任务开始安装，失败或无法确认的任务标记到 pending_downloads 交给Activity处理，
     * 暂停的任务通过广播触发DownloadManager重试
     */
    private void restoreUnfinishedDownloads() {
        AppCenterParams.logDebug(logTag, "[📱AutoApp] Starting to restore unfinished downloads");
        showStatusNotification("Restoring unfinished downloads...");

        try {
            // 1. 从SharedPreferences获取所有未完成的下载信息
            SharedPreferences preferences = getSharedPreferences("download_info", MODE_PRIVATE);
            // Keys are package names and values are DownloadInfo JSON. The records are the source
            // of truth for this pass, and the DownloadManager is only consulted for each one.
            Map<String, ?> allEntries = preferences.getAll();

            AppCenterParams.logDebug(logTag, "[📱AutoApp] Found " + allEntries.size() + " unfinished download info entries");

            if (allEntries.isEmpty()) {
                AppCenterParams.logDebug(logTag, "[📱AutoApp] No unfinished downloads to restore");
                return;
            }

            // 打印未完成的下载任务列表
            AppCenterParams.logDebug(logTag, "[📱AutoApp] --- Unfinished Download Task List ---");
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String packageName = entry.getKey();
                AppCenterParams.logDebug(logTag, "[📱AutoApp] Package Name: " + packageName);
            }
            AppCenterParams.logDebug(logTag, "[📱AutoApp] -----------------------------");

            // 2. 获取DownloadManager
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // restoredCount counts install starts, failedCount counts packages flagged for the
            // activity, and retryCount counts paused tasks. Running, pending and unknown states
            // fall into none of these three.
            int restoredCount = 0;
            int processedCount = 0;
            int failedCount = 0;
            int retryCount = 0;

            // 3. 检查每个持久化的下载任务
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Incremented before the null check, so a null value still counts as processed.
                // For that reason the reported total can exceed the sum of the other counts.
                processedCount++;
                String packageName = entry.getKey();
                String infoJson = (String) entry.getValue();

                if (infoJson == null) {
                    continue;
                }

                try {
                    // Gson returns null for empty input, which leads to the branch below rather
                    // than to the JsonSyntaxException catch.
                    DownloadInfo downloadInfo = new Gson().fromJson(infoJson, DownloadInfo.class);
                    if (downloadInfo == null) {
                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Failed to parse download info for package: " + packageName);
                        failedCount++;
                        // 标记为待处理，让Activity处理
                        SharedPreferences pendingPrefs = getSharedPreferences("pending_downloads", MODE_PRIVATE);
                        // pending_downloads holds only a true flag per package. The download_info
                        // record is kept here so the activity can still read its details.
                        pendingPrefs.edit().putBoolean(packageName, true).apply();
                        continue;
                    }
                    
                    // 检查文件是否存在
                    File downloadFile = new File(downloadInfo.getFileName());
                    boolean fileExists = downloadFile.exists();
                    long fileSize = fileExists ? downloadFile.length() : 0;
                    
                    AppCenterParams.logDebug(logTag, "[📱AutoApp] Checking download: " + packageName +
                          ", File exists: " + fileExists +
                          ", File size: " + fileSize);
                    
                    // An empty file is treated the same as a missing one. For example, a 0-byte
                    // file goes to the else branch, where it is flagged and its record deleted.
                    if (fileExists && fileSize > 0) {
                        // 文件存在，检查DownloadManager状态
                        long downloadId = findDownloadId(packageName, downloadInfo.getFileName());
                        
                        if (downloadId != -1) {
                            // DownloadManager中存在对应任务，检查当前状态
                            AppCenterParams.logDebug(logTag, "[📱AutoApp] Found existing download task: " + downloadId + ", checking status");
                            
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            Cursor cursor = downloadManager.query(query);
                            
                            if (cursor != null && cursor.moveToFirst()) {
                                // The cursor was filtered by id, so its first row is the only row
                                // for this task.
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                
                                switch (status) {
                                    case DownloadManager.STATUS_SUCCESSFUL:
                                        // 任务已完成，开始安装
                                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Download complete, starting installation: " + packageName);
                                        // The record's state is passed as the install type.
                                        // startInstallation also drops the package from
                                        // completed_downloads.
                                        startInstallation(packageName, downloadInfo.getFileName(), downloadInfo.getState());
                                        restoredCount++;
                                        // 只有在触发安装后才清理SharedPreferences
                                        preferences.edit().remove(packageName).apply();
                                        break;
                                        
                                    case DownloadManager.STATUS_RUNNING:
                                    case DownloadManager.STATUS_PENDING:
                                        // 任务正在下载或等待，让DownloadManager自动恢复
                                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Download task status: " + status + ", DownloadManager will handle");
                                        // 不清理SharedPreferences，保留数据以防恢复失败
                                        break;
                                        
                                    // Only counted here. One retry broadcast is sent after the
                                    // loop, however many tasks are paused.
                                    case DownloadManager.STATUS_PAUSED:
                                        // 任务暂停，让DownloadManager自动恢复
                                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Download task status: " + status + ", DownloadManager will handle");
                                        retryCount++;
                                        // 不清理SharedPreferences
                                        break;
                                        
                                    case DownloadManager.STATUS_FAILED:
                                        // 任务失败，让Activity处理
                                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Download failed, marking for Activity handling: " + packageName);
                                        // 先移除DownloadManager中的失败任务
                                        downloadManager.remove(downloadId);
                                        failedCount++;
                                        // 然后标记为待处理
                                        SharedPreferences failedPrefs = getSharedPreferences("pending_downloads", MODE_PRIVATE);
                                        failedPrefs.edit().putBoolean(packageName, true).apply();
                                        break;
                                        
                                    // Any other status changes nothing and leaves the record in
                                    // place.
                                    default:
                                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Download task status: " + status + ", DownloadManager will handle");
                                        break;
                                }
                            } else {
                                // An empty cursor means the id found a moment ago no longer
                                // returns a row.
                                AppCenterParams.logDebug(logTag, "[📱AutoApp] Could not query DownloadManager task status for ID: " + downloadId);
                                failedCount++;
                                // 标记为待处理，让Activity处理
                                SharedPreferences pendingPrefs = getSharedPreferences("pending_downloads", MODE_PRIVATE);
                                pendingPrefs.edit().putBoolean(packageName, true).apply();
                            }
                            
                            // Closed after both branches, so the cursor is released whether or not
                            // it had a row.
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            // 文件存在但DownloadManager中没有任务，让Activity处理
                            AppCenterParams.logDebug(logTag, "[📱AutoApp] File exists but no active download, marking for Activity handling: " + packageName);
                            failedCount++;
                            SharedPreferences pendingPrefs = getSharedPreferences("pending_downloads", MODE_PRIVATE);
                            pendingPrefs.edit().putBoolean(packageName, true).apply();
                        }
                    } else {
                        // 文件不存在或大小为0，让Activity处理
                        AppCenterParams.logDebug(logTag, "[📱AutoApp] File doesn't exist or is empty, marking for Activity handling: " + packageName);
                        failedCount++;
                        SharedPreferences pendingPrefs = getSharedPreferences("pending_downloads", MODE_PRIVATE);
                        pendingPrefs.edit().putBoolean(packageName, true).apply();
                        // 清理SharedPreferences中的旧数据
                        preferences.edit().remove(packageName).apply();
                    }
                    
                } catch (JsonSyntaxException e) {
                    AppCenterParams.logDebug(logTag, "[📱AutoApp] Error parsing download info JSON for package: " + packageName + ", Error: " + e.getMessage());
                    failedCount++;
                    // 标记为待处理，让Activity处理
                    SharedPreferences pendingPrefs = getSharedPreferences("pending_downloads", MODE_PRIVATE);
                    pendingPrefs.edit().putBoolean(packageName, true).apply();
                }
            }

            // For example, three records that are successful, paused and failed give "3 tasks, 1
            // installations started, 1 need Activity handling", and retryCount is 1, so the
            // broadcast below is sent.
            String resultMessage = String.format(
                    "Restore check complete: %d tasks, %d installations started, %d need Activity handling",
                    processedCount, restoredCount, failedCount);
            
            showStatusNotification(resultMessage);
            AppCenterParams.logDebug(logTag, "[📱AutoApp] " + resultMessage);

            // 如果有任务需要重试，通过系统广播触发DownloadManager自动恢复下载
            if (retryCount > 0) {
                // Explicit broadcast aimed at the system downloads provider's receiver. It is sent
                // once per pass, only when at least one paused task was seen.
                Intent retryIntent = new Intent("android.provider.downloads.action.RETRY_DOWNLOADS");
                retryIntent.setComponent(new ComponentName(
                        "com.android.providers.downloads",
                        "com.android.providers.downloads.DownloadReceiver"));
                sendBroadcast(retryIntent);
            }

        } catch (Exception e) {
            AppCenterParams.logDebug(logTag, "[📱AutoApp] Error restoring unfinished downloads: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 查找下载任务ID
    private long findDownloadId(String packageName, String filePath) {
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // A Query with no filter returns all downloads visible to this app, so the cost grows
            // with the size of the download history.
            Cursor cursor = downloadManager.query(query);

            long foundDownloadId = -1; // 用于存储根据标题找到的ID

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));

                    String downloadPathFromUri = null;
                    if (localUri != null) {
                        try {
                            // 将本地Uri解析为文件路径
                            downloadPathFromUri = Uri.parse(localUri).getPath();
                        } catch (Exception e) {
                            AppCenterParams.logDebug(logTag, "[📱AutoApp] Failed to parse localUri: " + localUri + ", Error: " + e.getMessage());
                        }
                    }

                    // 优先通过文件路径匹配
                    if (filePath != null && downloadPathFromUri != null && filePath.equals(downloadPathFromUri)) {
                        foundDownloadId = id; // 找到精确匹配的ID
                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Found download ID by file path: " + foundDownloadId + " for package: " + packageName + ", path: " + downloadPathFromUri);
                        break; // 找到精确匹配，直接跳出
                    }

                    // 如果通过文件路径没找到，则尝试通过标题匹配包名
                    // 这确保了如果文件路径匹配不上，仍然有机会通过包名来识别任务
                    // the package must stand as a whole word: another package it begins does not count
                    if (title != null && Arrays.asList(title.split(" ")).contains(packageName)) {
                        AppCenterParams.logDebug(logTag, "[📱AutoApp] Found download ID by title: " + id + " for package: " + packageName + ", title: " + title);
                        if (foundDownloadId == -1) {
                            foundDownloadId = id; // 只记录第一个通过标题找到的ID
                        }
                        // 注意：这里不用break，因为可能还有其他任务的文件路径能精确匹配
                    }

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
            
            if (foundDownloadId == -1) {
                AppCenterParams.logDebug(logTag, "[📱AutoApp] Could not find download ID for package " + packageName + " (path: " + filePath + ")");
            }
            // -1 is also returned from the catch below, so callers cannot tell "not found" apart
            // from "lookup failed".
            return foundDownloadId; // 返回找到的最佳ID
        } catch (Exception e) {
            AppCenterParams.logDebug(logTag, "[📱AutoApp] Error finding download ID: " + e.getMessage());
            return -1;
        }
    }

    // 开始安装任务
    private void startInstallation(String packageName, String filePath, AppCenterActivity.InstallType installType) {
        try {
            AppCenterParams.logDebug(logTag, "[📱AutoApp] Starting installation: " + packageName + ", file: " + filePath);
            
            // 启动安装服务
            Intent serviceIntent = new Intent(this, ApkInstallService.class);
            serviceIntent.putExtra("package_name", packageName);
            serviceIntent.putExtra("file_path", filePath);
            serviceIntent.putExtra("file_type", installType.name());
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, a service started this way must call startForeground soon after
                // it starts, or the system stops it.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // 清理completed_downloads中的数据
            SharedPreferences completedPrefs = getSharedPreferences("completed_downloads", MODE_PRIVATE);
            // The completed record is removed as soon as the install service is started, not when
            // installation finishes. If starting throws, the removal is skipped and the record
            // remains for a later check.
            completedPrefs.edit().remove(packageName).apply();
        } catch (Exception e) {
            AppCenterParams.logDebug(logTag, "[📱AutoApp] Error starting install service: " + e.getMessage());
        }
    }

    /**
     * Builds the notification for the service.
     *
     * @param text The text to display in the notification.
     * @return The built notification.
     */
    private Notification buildNotification(String text) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens AppCenterActivity. FLAG_IMMUTABLE is required for PendingIntents on Android
        // 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, AppCenterActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel id must match the one registered in createNotificationChannel, or the
        // notification has no channel on Android O and later.
        return new NotificationCompat.Builder(this, "download_restore_service_channel")
                .setContentTitle("Download Restore Service")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    /**
     * Creates the notification channel for the service.
     * This is required for Android Oreo (API 26) and above.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel id that already exists does not reset its importance, so
            // calling this on every onCreate is harmless.
            NotificationChannel channel = new NotificationChannel("download_restore_service_channel", "Download Restore Service", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Used for restoring downloads in background");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void showStatusNotification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Id 3002 matches startForeground, so each status update rewrites the foreground
            // notification instead of adding another one.
            manager.notify(3002, buildNotification(message));
        }
    }
    
    private void finishService(int startId) {
        // Stops only for this pass's start id, so a pass queued by a newer start command still
        // runs.
        stopSelf(startId);
    }
}
