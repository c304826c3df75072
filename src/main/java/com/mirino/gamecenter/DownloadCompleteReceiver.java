/*
 * Reacts to the system download-complete broadcast by matching the download ID against saved
 * download records. It then either starts APK installation, reports a failure, or cleans up a
 * record whose file is gone. onReceive finds the record, asks DownloadManager for the status and
 * dispatches to handleSuccessfulDownload or the failure cleanup; a download still in progress is
 * ignored. State is shared through three SharedPreferences stores: the download records read via
 * AppCenterParams, pending_installs flags keyed by package name that stop a package being
 * processed twice, and completed_downloads JSON entries written around the install-service start.
 * When AppCenterActivity.instance exists, its WebView is updated on the UI thread, and its
 * attemptId and source feed the stats request and the service intent.
 */
package com.mirino.gamecenter;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mirino.gamecenter.service.ApkInstallService;
import com.google.gson.Gson;

import app.download.AppCenterParams;
import app.download.DownloadEntry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.stats.InstallStatsApi;
import app.stats.StatsClient;

import property.PropertyReader;

/**
 * 下载完成广播接收器，处理下载完成事件并在完成后自动安装，同时发送统计。
 * 当广播的下载ID对应的包已标记为正在安装（pending_installs）时直接跳过不处理，并打印日志。
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    /**
     * There is no separator, so the tag reads "com.mirino.gamecenterDownloadCompleteReceiver".
     */
    private static final String logTag = "com.mirino.gamecenter" + DownloadCompleteReceiver.class.getSimpleName(); // 日志标签
    
    /**
     * 下载完成数据模型类
     * 通过 JSON 反序列化读取 completed_downloads 中的数据
     */
    public static class CompletedDownload {
        // 字段名即已保存 JSON 中的键名，不可更改
        private long a;
        
        /**
         * Returns the value stored under the JSON key "a", which handleSuccessfulDownload writes
         * from the download ID, so a parsed entry can be compared with a broadcast ID.
         */
        public long getDownloadId() {
            return a;
        }
    }
    
    /**
     * 根据DownloadManager的下载ID (long) 查找对应的包名 (String)。
     * 此方法同时检查SharedPreferences和completed_downloads。
     * @param context 上下文
     * @param downloadId 要查找的下载ID
     * @return 包名，如果未找到则为null
     */
    private String findPackageByDownloadId(Context context, long downloadId) {
        // 首先，检查SharedPreferences中是否有匹配项
        Map<String, DownloadEntry> downloadData = AppCenterParams.loadDownloadData(context);
        // Returns the first entry, in the map's iteration order, whose getSize() equals the ID.
        // This is the same comparison onReceive uses to pick the record, so both lookups agree on
        // the package.
        for (Map.Entry<String, DownloadEntry> entry : downloadData.entrySet()) {
            if (entry.getValue().getSize() == downloadId) {
                return entry.getKey(); // 返回包名
            }
        }

        // 其次，检查completed_downloads
        SharedPreferences completedDownloads = context.getSharedPreferences("completed_downloads", Context.MODE_PRIVATE);
        // Keys are package names and values are JSON strings written by handleSuccessfulDownload.
        // An entry stays here when starting the install service threw, since the catch block there
        // does not remove it.
        Map<String, ?> entries = completedDownloads.getAll();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            try {
                // A value that is not a String throws ClassCastException, and malformed JSON
                // throws from Gson. Both land in the catch and are logged, and the loop moves on
                // to the next entry instead of aborting the whole lookup.
                String json = (String) entry.getValue();
                CompletedDownload completedDownload = new Gson().fromJson(json, CompletedDownload.class);
                // The null check covers Gson returning null for a null JSON string.
                if (completedDownload != null && completedDownload.getDownloadId() == downloadId) {
                    return entry.getKey(); // 返回包名
                }
            } catch (Exception e) {
                Log.e(logTag, "[📱AutoApp] Error parsing completed_downloads for ID: " + downloadId, e);
            }
        }
        // Null makes onReceive skip its early duplicate filter and go on to the normal record
        // lookup.
        return null; // 在任何地方都未找到
    }

    /**
     * 获取下载失败的原因描述
     * @param context 上下文
     * @param reason 失败原因代码
     * @return 失败原因描述文本
     */
    private String getFailureReason(Context context, int reason) {
        String baseMessage;
        // Maps a DownloadManager COLUMN_REASON code to a localized message and appends the raw
        // code. For example, ERROR_INSUFFICIENT_SPACE (1006) gives the insufficient-space text
        // followed by " (Code: 1006)".
        switch (reason) {
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                baseMessage = context.getString(R.string.download_fail_reason_insufficient_space);
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                baseMessage = context.getString(R.string.download_fail_reason_device_not_found);
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                baseMessage = context.getString(R.string.download_fail_reason_file_already_exists);
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                baseMessage = context.getString(R.string.download_fail_reason_file_error);
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                baseMessage = context.getString(R.string.download_fail_reason_too_many_redirects);
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                baseMessage = context.getString(R.string.download_fail_reason_unhandled_http_code);
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                baseMessage = context.getString(R.string.download_fail_reason_http_data_error);
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                baseMessage = context.getString(R.string.download_fail_reason_cannot_resume);
                break;
            case DownloadManager.ERROR_UNKNOWN:
            // ERROR_UNKNOWN and every unlisted code share the unknown message; an HTTP status such
            // as 404 reported as the reason is one example. The appended code still tells these
            // cases apart in the toast.
            default:
                baseMessage = context.getString(R.string.download_fail_reason_unknown);
                break;
        }
        // 附带错误码
        return baseMessage + " (Code: " + reason + ")";
    }

    /**
     * 获取下载状态的描述
     * @param status 状态代码
     * @return 状态描述文本
     */
    private String describeStatus(int status) {
        // The DownloadManager status constants are the bit values 1, 2, 4, 8 and 16, so an
        // unmatched value like 3 yields "Unknown status(3)". The result is only used in log text
        // here.
        switch (status) {
            case DownloadManager.STATUS_PAUSED: 
                return "Paused";
            case DownloadManager.STATUS_PENDING: 
                return "Pending";
            case DownloadManager.STATUS_RUNNING: 
                return "Running";
            case DownloadManager.STATUS_SUCCESSFUL: 
                return "Success";
            case DownloadManager.STATUS_FAILED: 
                return "Failed";
            default: 
                return "Unknown status(" + status + ")";
        }
    }

    /**
     * 处理下载成功后的逻辑
     * 包括显示通知、更新UI状态、发送统计日志、启动服务。
     * @param context 上下文
     * @param packageName 包名
     * @param appName 应用名称
     * @param filePath 文件路径
     * @param fileType 文件类型
     * @param downloadId 下载ID
     */
    private void handleSuccessfulDownload(Context context, String packageName, String appName,
                                          String filePath, AppCenterActivity.InstallType fileType, long downloadId) {
        Log.i(logTag, "[📱AutoApp] Handling successful download: Package=" + packageName + ", AppName=" + appName + ", Path=" + filePath + ", Type=" + fileType + ", ID=" + downloadId);

        // pending_installs maps a package name to a boolean. It is set before any check below and
        // cleared on each failure path in this method, so a second call for the same package while
        // one is in flight is dropped.
        SharedPreferences pendingInstallsPrefs = context.getSharedPreferences("pending_installs", Context.MODE_PRIVATE);

        // 再次检查，如果已经在安装流程中，则忽略 (双重保险)
        if (pendingInstallsPrefs.getBoolean(packageName, false)) {
            Log.w(logTag, "[📱AutoApp] Package " + packageName + " is already in installation process (handleSuccessfulDownload entry check), skipping duplicate call.");
            return;
        }

        // 标记为正在安装
        pendingInstallsPrefs.edit().putBoolean(packageName, true).apply();
        Log.i(logTag, "[📱AutoApp] Marked package " + packageName + " as installing (handleSuccessfulDownload, pending_installs=true)");

        // 创建下载完成通知
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 用户可见的重要性级别，如 IMPORTANCE_DEFAULT。
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // API 26+ 所需的通知渠道配置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not reset user settings, so running
            // this on every download only re-registers the same channel.
            NotificationChannel notificationChannel = new NotificationChannel("download_complete_channel", "Download Complete Channel", importance);
            mNotifyManager.createNotificationChannel(notificationChannel);
            Log.d(logTag, "[📱AutoApp] Created notification channel: download_complete_channel");
        }

        // 点击通知时通过 deep link 打开应用详情页
        Intent packageIntent = new Intent(Intent.ACTION_VIEW);
        // The redirect parameter is the cloud URL plus the app-details path for this package. It
        // is percent-encoded with Uri.encode so its own ?, & and = characters survive inside the
        // outer deep-link query.
        packageIntent.setData(Uri.parse("bluestacks://gamecenter?redirect=" + Uri.encode(AppCenterParams.getCloudUrl(context)+"/app_player/get_game_center_html?section=appDetails&pkg=" + packageName)));
        // NEW_TASK is required because the activity is started from outside an Activity context.
        // CLEAR_TOP reuses an existing instance of the target and drops the activities above it
        // instead of stacking another one.
        packageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // 以包名哈希作为请求码，避免不同包的 PendingIntent 冲突
        PendingIntent contentIntent = PendingIntent.getActivity(context, packageName.hashCode(), packageIntent,  PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        
        String message = String.format(context.getString(R.string.installation_starting_notification), appName);

        // 创建一个新的通知构建器
        final NotificationCompat.Builder builder=
		new NotificationCompat.Builder(context,"download_complete_channel")
		.setPriority(NotificationCompat.PRIORITY_LOW)
		.setVibrate(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L}) // 设置震动模式
		.setSound(null)
		.setContentTitle(context.getString(R.string.download_complete)) // 标题为下载完成，正文为安装即将开始
		.setContentText(message)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message)) // 完整内容
		.setDefaults(0) // 不使用系统默认的声音/震动/灯光
		.setSmallIcon(R.mipmap.ic_launcher)
		.setContentIntent(contentIntent) // 包含重定向URI
		.setAutoCancel(true); // 点击时自动取消

        // 发出通知
        int notificationId = packageName.hashCode(); // 为每个包使用唯一ID
        // The ID is packageName.hashCode(), the same value as the PendingIntent request code. A
        // newer notification for the same package therefore replaces the older one, and two
        // packages with colliding hashes would share one slot.
        mNotifyManager.notify(notificationId, builder.build());
        Log.d(logTag, "[📱AutoApp] Displayed download complete notification, ID: " + notificationId);

        // 在启动安装服务前发送统计
        sendInstallStats(context, packageName);

        // 确保如果应用处于活跃状态，在启动服务前更新UI状态
        if (AppCenterActivity.instance != null) {
            // The WebView may only be touched on the main thread, so showInstallingProgress is
            // posted through runOnUiThread. It is posted before the file checks below, so the page
            // switches to installing ahead of them.
            Log.d(logTag, "[📱AutoApp] App active, updating UI state to installing");
            // 首先显示安装进度
            AppCenterActivity.instance.runOnUiThread(() -> showInstallingProgress(packageName));
        }

        // 启动安装服务
        // 首先验证文件是否存在并可访问
        File apkFile = new File(filePath);
        // Each failure path toasts the reason and removes the pending flag, so a later broadcast
        // or retry for the package is not dropped as a duplicate.
        if (!apkFile.exists()) {
            Log.e(logTag, "[📱AutoApp] File does not exist, cannot install: " + filePath);
            Toast.makeText(context, context.getString(R.string.install_error_file_not_found) + filePath, Toast.LENGTH_LONG).show();
            // 文件未找到，清理pending_installs标志
            pendingInstallsPrefs.edit().remove(packageName).apply();
            Log.w(logTag, "[📱AutoApp] Installation failed, cleared pending_installs flag for " + packageName);
            return;
        }
        long fileSize = apkFile.length();
        // File.length() returns 0 both for an empty file and when the length cannot be read, so
        // both cases end here. For example, a 0-byte download toasts the size-zero message
        // followed by "0 bytes".
        if (fileSize <= 0) {
            Log.e(logTag, "[📱AutoApp] File size abnormal, cannot install: " + fileSize + " bytes");
            Toast.makeText(context, context.getString(R.string.install_error_file_size_zero) + fileSize + " bytes", Toast.LENGTH_LONG).show();
            // 文件大小异常，清理pending_installs标志
            pendingInstallsPrefs.edit().remove(packageName).apply();
            Log.w(logTag, "[📱AutoApp] Installation failed, cleared pending_installs flag for " + packageName);
            return;
        }
        Log.i(logTag, "[📱AutoApp] File check passed, size: " + fileSize + " bytes. Preparing to start installation service.");

        // The file type travels as the enum constant's name string, for example "APK".
        Intent serviceIntent = new Intent(context, ApkInstallService.class);
        serviceIntent.putExtra("package_name", packageName);
        serviceIntent.putExtra("file_path", filePath);
        serviceIntent.putExtra("file_type", fileType.name());
        serviceIntent.putExtra("app_label", appName);

        // 如果可用，传递 attemptId 和 source
        if (AppCenterActivity.instance != null) {
            String attemptId = AppCenterActivity.instance.attemptId;
            String source = AppCenterActivity.instance.source;
            if (attemptId != null && !attemptId.isEmpty()) {
                serviceIntent.putExtra("attempt_id", attemptId);
            }
            if (source != null && !source.isEmpty()) {
                serviceIntent.putExtra("source", source);
            } else {
                serviceIntent.putExtra("source", "GameCenter_DownloadComplete"); // 提供默认 source
            }
        } else {
            // 如果活动实例不存在，仍然提供默认 source
             serviceIntent.putExtra("source", "GameCenter_DownloadComplete_NoActivity");
        }

        // Recorded until the service has started: the restore service installs what is left here.
        Map<String, Object> completed = new HashMap<>();
        // The key "a" matches the CompletedDownload field name, which lets findPackageByDownloadId
        // parse this JSON back and map the download ID to the package key.
        completed.put("a", downloadId);
        completed.put("filePath", filePath);
        completed.put("fileType", fileType.name());
        // Written before the start call, so the entry already exists if starting throws. It is
        // keyed by package name, so a repeat for the same package overwrites the earlier entry.
        context.getSharedPreferences("completed_downloads", Context.MODE_PRIVATE).edit().putString(packageName, new Gson().toJson(completed)).apply();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26+
                 // On API 26+ a service started while the app may be in the background must be
                 // started as a foreground service. Android then requires that service to call
                 // startForeground shortly after; the older branch uses a plain start.
                 context.startForegroundService(serviceIntent);
                 Log.i(logTag, "[📱AutoApp] Started installation service via startForegroundService for " + packageName);
            } else {
                 context.startService(serviceIntent);
                 Log.i(logTag, "[📱AutoApp] Started installation service via startService for " + packageName);
            }
            // 服务已成功启动。清理completed_downloads中的条目。
            context.getSharedPreferences("completed_downloads", Context.MODE_PRIVATE).edit().remove(packageName).apply();
            Log.d(logTag, "[📱AutoApp] Cleared " + packageName + " from completed_downloads");

        } catch (Exception e) {
            // Exceptions such as the platform refusing a background service start land here. The
            // pending flag is cleared, but the completed_downloads entry written above is kept.
            Log.e(logTag, "[📱AutoApp] Failed to start installation service for " + packageName + ": " + e.getMessage(), e);
            Toast.makeText(context, context.getString(R.string.install_error_service_start_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
            // 安装服务启动失败，清理pending_installs标志
            pendingInstallsPrefs.edit().remove(packageName).apply();
            Log.w(logTag, "[📱AutoApp] Installation service start failed, cleared pending_installs flag for " + packageName);
        }

        Log.i(logTag, "[📱AutoApp] Successfully processed download and started installation service: " + packageName);
    }

    /**
     * 使用WebView通知JavaScript UI元素开始安装。
     * @param packageName 要安装的包名
     */
    private static void notifyUiInstalling(String packageName) {
        // Checked again here because this runs 200 ms after being posted, and the instance or
        // WebView may differ from the one seen when it was scheduled.
        if (AppCenterActivity.instance != null && AppCenterActivity.instance.webView != null) {
            // Calls the page's setFleInstallationState with the literal state 'installing' and the
            // package name as a quoted JavaScript string. The null callback discards the script's
            // result.
            AppCenterActivity.instance.webView.evaluateJavascript("setFleInstallationState('installing','" + packageName + "');", null);
            Log.d(logTag, "[📱AutoApp] UI state updated to installing: " + packageName);
        }
    }

    /**
     * 显示安装进度动画。首先显示100%下载进度，然后转换到安装中状态。
     * @param packageName 要安装的包名
     */
    private static void showInstallingProgress(String packageName) {
        // Reached only through runOnUiThread after a null check of AppCenterActivity.instance, so
        // the Handler below is bound to the main thread's Looper and the delayed call also runs
        // there.
        WebView webView = AppCenterActivity.instance.webView;
        // Progress is set to 100 first and the installing state follows 200 ms later, so the page
        // shows a completed bar before switching. With no WebView, neither step runs.
        if (webView != null) {
            // 添加下载完成100%进度
            webView.evaluateJavascript("setFleDownloadProgress(100, '" + packageName + "')", null);
            // 延迟更新为安装中状态
            new Handler().postDelayed(()->{notifyUiInstalling(packageName);}, 200);
        }
    }

    /**
     * 使用WebView通知JavaScript UI元素下载失败或取消。
     * @param packageName 要安装的包名
     */
    private static void notifyUiCancelled(String packageName) {
        // Runs through runOnUiThread from the failed-download branch of onReceive and sets the
        // page state to 'cancelled' for the package.
        WebView webView = AppCenterActivity.instance.webView;
        if (webView != null) {
            webView.evaluateJavascript("setFleInstallationState('cancelled','" + packageName + "');", null);
            Log.d(logTag, "[📱AutoApp] UI state updated to cancelled: " + packageName);
        }
    }

    /**
     * 文件缺失时使用WebView通知JavaScript UI元素下载已取消。
     * @param packageName 要安装的包名
     */
    private static void notifyUiCancelledOnMissingFile(String packageName) {
        // Runs the same script as notifyUiCancelled, but is used in the branch where both the
        // DownloadManager row and the downloaded file are missing.
        WebView webView = AppCenterActivity.instance.webView;
        if (webView != null) {
            webView.evaluateJavascript("setFleInstallationState('cancelled','" + packageName + "');", null);
            Log.d(logTag, "[📱AutoApp] UI state updated to cancelled: " + packageName);
        }
    }

    /**
     * 发送下载完成统计。
     * @param context			上下文
     * @param packageName		包名
     */
    void sendInstallStats(Context context, String packageName) {
        // Stats are sent only when PropertyReader returns 1 for bst.feature.app_install_stats,
        // with 1 passed as the fallback argument.
        if (PropertyReader.getInt(context, "bst.feature.app_install_stats", 1) == 1) {
            try {
                // 1. 准备StatsClient构建参数
                String appName = "";
                String attemptId = "";
                String sourceFromActivity = "";
                if (AppCenterActivity.instance != null) {
                    appName = AppCenterActivity.instance.appLabel;
                    attemptId = AppCenterActivity.instance.attemptId;
                    sourceFromActivity = AppCenterActivity.instance.source;
                }

                // 如果活动不可用或appName为空，从AppCenterParams加载
                if (appName == null || appName.isEmpty()) {
                    // The activity's label wins when it is set. Otherwise the name stored in this
                    // package's download record is used, and if neither exists the name stays
                    // empty.
                    Map<String, DownloadEntry> downloadData = AppCenterParams.loadDownloadData(context);
                    DownloadEntry downloadEntry = downloadData.get(packageName);
                    if (downloadEntry != null) {
                        appName = downloadEntry.getName();
                    }
                }
                // Nulls become empty strings before they reach the request builder. An empty or
                // null source falls back to "GameCenter_DownloadComplete", the same default the
                // service intent uses.
                appName = appName == null ? "" : appName;
                attemptId = attemptId == null ? "" : attemptId;
                final String statsSource = (sourceFromActivity == null || sourceFromActivity.isEmpty()) ? "GameCenter_DownloadComplete" : sourceFromActivity;
                final String finalAppName = appName;

                Log.d(logTag, "[📱AutoApp] Sending download complete stats: Package=" + packageName +
                              ", AppName=" + finalAppName + ", AttemptID=" + attemptId +
                              ", Source=" + statsSource);

                // 2. 使用提供的参数构建StatsClient
                StatsClient.buildRetrofit(context, packageName, "apk_download_completed", finalAppName, attemptId, statsSource)
                        .create(InstallStatsApi.class).sendInstallStats().enqueue(new Callback<String>() {
                    // enqueue runs the request asynchronously, so handleSuccessfulDownload goes on
                    // to start the install service without waiting for it. Both callbacks only
                    // log.
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Log.e(logTag, "[📱AutoApp] Download complete stats send failed for " + packageName + ": " + t.getMessage(), t);
                    }

                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // isSuccessful covers HTTP 200–299. Any other HTTP status still arrives in
                        // onResponse, not onFailure, and is logged with its code and message.
                        if (response.isSuccessful()) {
                            Log.i(logTag, "[📱AutoApp] Download complete stats send successful for " + packageName);
                        } else {
                            Log.w(logTag, "[📱AutoApp] Download complete stats send failed for " + packageName + ", status: " + response.code() + " - " + response.message());
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception while building or enqueuing is caught here, so a stats problem
                // does not stop the download-complete handling that follows.
                Log.e(logTag, "[📱AutoApp] Error sending download complete stats for " + packageName + ": " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(logTag, "[📱AutoApp] Received broadcast: " + (intent.getAction() != null ? intent.getAction() : "No action"));
        // Only ACTION_DOWNLOAD_COMPLETE is handled. Other actions, and broadcasts without extras,
        // return before any preferences are read.
        if(intent.getAction() == null || !intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
            Log.w(logTag, "[📱AutoApp] Not a download complete broadcast, ignoring");
            return;
        }else{
            if(intent.getExtras() == null){
                Log.e(logTag, "[📱AutoApp] Broadcast has no extras data");
                return;
            }
        }
        
        // -1 is the value returned when EXTRA_DOWNLOAD_ID is absent, and it is used as the marker
        // for an unusable broadcast.
        final long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (completedDownloadId == -1) {
            Log.e(logTag, "[📱AutoApp] Invalid download ID");
            return;
        }
        Log.i(logTag, "[📱AutoApp] Received download complete event, download ID: " + completedDownloadId);

        // 首先，检查此下载ID是否已在处理中
        SharedPreferences prefs = context.getSharedPreferences("pending_installs", Context.MODE_PRIVATE);

        // --- 早期过滤：检查此下载ID是否已映射到正在安装的包 --- 
        // 这对于重复检查防御起重要作用
        String associatedPackageName = findPackageByDownloadId(context, completedDownloadId);
        // If the ID maps to a package, through either the download records or a leftover
        // completed_downloads entry, and that package is flagged in pending_installs, the
        // broadcast is a repeat and is dropped.
        if (associatedPackageName != null && prefs.getBoolean(associatedPackageName, false)) {
            Log.w(logTag, "[📱AutoApp] Download ID " + completedDownloadId + " (package name: " + associatedPackageName + ") is marked as installing, ignoring duplicate complete broadcast.");
            return;
        }
        // --- 结束早期过滤 ---

        final Map<String, DownloadEntry> map = AppCenterParams.loadDownloadData(context);
        Log.d(logTag, "[📱AutoApp] Read download mapping from SharedPreferences, contains " + map.size() + " records");

        // 初始化变量以保存匹配的下载信息
        String packageName = "";
        // These defaults are overwritten when a matching record is found. Otherwise the method
        // returns before they are used.
        long downloadIdInMap = -1; // 避免与completedDownloadId混淆
        String appName = "";
        AppCenterActivity.InstallType fileType = AppCenterActivity.InstallType.APK;
        String filePath = "";

        boolean found = false;
        // Matches the same way findPackageByDownloadId does, but also copies the name, install
        // type and path from the record. For instance, a record whose getSize() is 42 matches a
        // broadcast for ID 42.
        for (Map.Entry<String, DownloadEntry> umap : map.entrySet()) {
            // 根据正在完成的id直接匹配到对应的downloadEntry
            if (umap.getValue().getSize() == completedDownloadId) {
                downloadIdInMap = umap.getValue().getSize(); // 存储在映射中找到的ID
                packageName = umap.getKey();
                appName = umap.getValue().getName();
                fileType = umap.getValue().getState();
                filePath = umap.getValue().getPath();
                Log.i(logTag, "[📱AutoApp] Found matching download record: Package=" + packageName + ", AppName=" + appName + ", FileType=" + fileType + ", Path=" + filePath);
                found = true;
                break;
            }
        }

        // Only the download records are searched here, so an ID known only from
        // completed_downloads still ends the handling without touching the UI.
        if (!found) {
            if (associatedPackageName != null && prefs.getBoolean(associatedPackageName, false)){
                Log.w(logTag, "[📱AutoApp] Download ID " + completedDownloadId + " not found in map, but marked as installing (package name: " + associatedPackageName + "), ignoring broadcast.");
                return;
            }
            Log.e(logTag, "[📱AutoApp] Download ID not found in records: " + completedDownloadId + ", cannot process this download complete event");
            return;
        }

        // An effectively final copy is needed for the lambdas passed to runOnUiThread, because
        // packageName is reassigned in the loop above.
        final String matchedPackageName = packageName;

        // 查询DownloadManager以查看成功/失败状态
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // Filtering by a single ID yields at most one row.
        query.setFilterById(completedDownloadId); // 使用原始完成的下载ID进行查询
        Log.d(logTag, "[📱AutoApp] Query download status, ID: " + completedDownloadId);

        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            // moveToFirst is false for an empty result, as when the download was removed from
            // DownloadManager. That case leads to the file-existence fallback below.
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int status = cursor.getInt(statusIndex);
                String statusDesc = describeStatus(status);
                Log.i(logTag, "[📱AutoApp] Download status: " + statusDesc + " (" + status + ")");

                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.i(logTag, "[📱AutoApp] Download successful: " + packageName);
                        // Passes the broadcast ID, which equals downloadIdInMap at this point
                        // because the record matched on it.
                        handleSuccessfulDownload(context, packageName, appName, filePath, fileType, completedDownloadId);
                        break;

                    case DownloadManager.STATUS_FAILED:
                        // For a failed download, COLUMN_REASON holds either an ERROR_* constant or
                        // an HTTP status code. getFailureReason turns both into text.
                        int reason = cursor.getInt(reasonIndex);
                        Log.e(logTag, "[📱AutoApp] Download failed: " + packageName + ", Reason code: " + reason);
                        String reasonText = getFailureReason(context, reason);
                        // 格式化包含原因的新Toast消息
                        String failedToastMessage = String.format(context.getString(R.string.download_failed_toast_with_reason), appName, reasonText);
                        Toast.makeText(context, failedToastMessage, Toast.LENGTH_LONG).show();
                        Log.d(logTag, "[📱AutoApp] Clean download record: " + packageName);
                        // 从 SharedPreferences 中移除下载条目
                        AppCenterParams.removeDownload(context, map, packageName, downloadIdInMap);
                        if (AppCenterActivity.instance == null){
                            Log.d(logTag, "[📱AutoApp] App not active, cannot update UI");
                        } else{
                            Log.d(logTag, "[📱AutoApp] App active, updating UI state to cancelled");
                            // The activity's in-memory downloadMap is trimmed, and the page is
                            // told the download was cancelled whether or not the map held the
                            // package.
                            if (AppCenterActivity.instance.downloadMap.containsKey(packageName)) { // 检查packageName
                                AppCenterActivity.instance.downloadMap.remove(packageName); // 仅当存在时移除
                            }
                            // 通知UI失败状态
                            AppCenterActivity.instance.runOnUiThread(() -> notifyUiCancelled(matchedPackageName));
                        }
                        break;

                    // 所有其他状态都表示下载未完成。
                    // 不要将未完成的下载视为失败，因为broadcastReceiver可能在成功通知可用之前触发。
                    default:
                        Log.w(logTag, "[📱AutoApp] Received download complete broadcast, but status is not successful or failed but: " + statusDesc + " (" + status + "). It might be timing issue, temporarily ignoring this broadcast.");
                        // Returning here leaves the record and pending flags unchanged, so a later
                        // broadcast for the same ID can still be processed. The finally block
                        // still closes the cursor.
                        return;
                }
            } else {
                // With no row for the ID, the file on disk decides between installing and cleanup.
                Log.w(logTag, "[📱AutoApp] Cannot query download information, ID: " + completedDownloadId + ". It might be deleted by user or system.");
                // 如果cursor为null或empty，仍然需要检查文件是否最终存在。
                File downloadedFile = new File(filePath);
                Log.d(logTag, "[📱AutoApp] Check file existence: " + downloadedFile.getAbsolutePath());
                if (downloadedFile.exists()) {
                    Log.w(logTag, "[📱AutoApp] File exists but download record query ID: " + completedDownloadId + ". File path: " + downloadedFile.getAbsolutePath() + ". It might happen after restart or DownloadManager cleanup? Try processing as successful.");
                    // Passes the file's absolute path. handleSuccessfulDownload still repeats its
                    // own existence and size checks on it.
                    handleSuccessfulDownload(context, packageName, appName, downloadedFile.getAbsolutePath(), fileType, completedDownloadId);
                } else {
                    Log.e(logTag, "[📱AutoApp] File does not exist: " + downloadedFile.getAbsolutePath() + ". Clean record.");
                    // 下载记录不存在且文件也不存在。
                    AppCenterParams.removeDownload(context, map, packageName, downloadIdInMap);
                    if (AppCenterActivity.instance != null && AppCenterActivity.instance.downloadMap.containsKey(packageName)) {
                        Log.d(logTag, "[📱AutoApp] App active, file does not exist, updating UI state to cancelled");
                        AppCenterActivity.instance.downloadMap.remove(packageName); // 移除正在下载的标志
                        AppCenterActivity.instance.runOnUiThread(() -> notifyUiCancelledOnMissingFile(matchedPackageName)); // 更新UI
                    }
                }
            }
        } finally {
            // Closes the cursor on every exit from the try block, including the return in the
            // default case.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
