/*
 * Gathers the app's settings and device identifiers in one place. Most getters read a named system
 * property through PropertyReader with an empty-string default. The web app version and the
 * download records come from the private SharedPreferences file com.mirino.gamecenter. The
 * builders join these values into form-style key=value strings for web requests. getDownloadData
 * and removeDownload load and rewrite the JSON-stored map of pending downloads that
 * PackageInstallReceiver consumes, and logDebug gates logging on the activity's debug mode.
 */
package com.mirino.gamecenter.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.mirino.gamecenter.AppCenterActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import property.PropertyReader;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.download.DownloadEntry;

public class AppPrefs {

    private static final String TAG = "com.mirino.gamecenter" + AppPrefs.class.getSimpleName();

    /**
     * Returns the common parameters as one string in a fixed order; getBaseParamsBytes and
     * buildApkInstallBody repeat this order and then add the web app version.
     */
    public static String getQueryString(AppCenterActivity activity) {
        return "oem=" + getOem(activity) + "&player_version=" + getPlayerVersion(activity) +
                "&hypervisor=" + getHypervisor(activity) + "&guid=" + getGuid(activity) +
                "&locale=" + getLocale(activity) +
                "&bluestacks_account_id=" + getBluestacksAccountId(activity) +
                "&country=" + getCountry(activity) + "&machine_id=" + getMachineId(activity) +
                "&version_machine_id=" + getVersionMachineId(activity) +
                "&android_id=" + getAndroidId(activity) + "&android_image=" +
                getAndroidImage(activity) + "&instance=" + getInstance(activity) +
                "&campaign_hash=" + getCampaignHash(activity) + "&install_id=" + getInstallId(activity);
    }

    public static String getVersionMachineId(Context context) {
        return PropertyReader.getString(context, "bst.version_machine_id", "");
    }

    public static String getAndroidGoogleAdId(Context context) {
        return PropertyReader.getString(context, "bst.android_google_ad_id", "");
    }

    public static String getAndroidId(Context context) {
        return PropertyReader.getString(context, "bst.android_id", "");
    }

    public static String getAndroidImage(Context context) {
        return PropertyReader.getString(context, "bst.android_image", "");
    }

    public static String getWebAppVersion(Context context) {
        // Reads the saved SharedPreferences value instead of a property, and returns an empty
        // string when nothing was saved.
        return context.getSharedPreferences("com.mirino.gamecenter", Context.MODE_PRIVATE).getString("app_center_web_app_version", "");
    }

    public static String getBluestacksAccountId(Context context) {
        return PropertyReader.getString(context, "bst.bluestacks_account_id", "");
    }

    public static String getCampaignHash(Context context) {
        return PropertyReader.getString(context, "bst.campaign_hash", "");
    }

    public static String getCampaignName(Context context) {
        return PropertyReader.getString(context, "bst.campaign_name", "");
    }

    public static String getCountry(Context context) {
        return PropertyReader.getString(context, "bst.country", "");
    }

    /**
     * Base parameters plus the install section, CDN package name and attempt ID, then optional
     * flags; with both flags false the tail is
     * &section=ApkInstallation&cdn_app_package_name=X&attempt_id=Y, and with both true it
     * continues &is_auto_install=true&is_package_update=true in that order.
     */
    public static byte[] buildApkInstallBody(AppCenterActivity activity, String cdnPackageName, boolean willEnableAppsAndInstallFLE, boolean checkPackageVersion, String attemptId) {
        String parameters = "oem=" + getOem(activity) + "&player_version=" + getPlayerVersion(activity) +
                "&hypervisor=" + getHypervisor(activity) + "&guid=" + getGuid(activity) +
                "&locale=" + getLocale(activity) +
                "&bluestacks_account_id=" + getBluestacksAccountId(activity) +
                "&country=" + getCountry(activity) + "&machine_id=" + getMachineId(activity) +
                "&version_machine_id=" + getVersionMachineId(activity) +
                "&android_id=" + getAndroidId(activity) + "&android_image=" +
                getAndroidImage(activity) + "&instance=" + getInstance(activity) +
                "&campaign_hash=" + getCampaignHash(activity) + "&install_id=" + getInstallId(activity) +
                "&game_center_webapp_version=" + getWebAppVersion(activity);


        parameters += "&section=ApkInstallation";
        parameters += "&cdn_app_package_name=" + cdnPackageName;
        parameters += "&attempt_id=" + attemptId;
        if (willEnableAppsAndInstallFLE) {
            parameters += "&is_auto_install=true";
            Log.d(TAG, "inside fle flow");
        }
        if (checkPackageVersion) {
            parameters += "&is_package_update=true";
            Log.d(TAG, "inside package update flow");
        }
        // Encoded as UTF-8, the same byte form that getBaseParamsBytes returns.
        return parameters.getBytes(StandardCharsets.UTF_8);

    }

    /**
     * Same string as getQueryString plus game_center_webapp_version, returned as UTF-8 bytes.
     */
    public static byte[] getBaseParamsBytes(AppCenterActivity activity) {
        String parameters = "oem=" + getOem(activity) + "&player_version=" + getPlayerVersion(activity) +
                "&hypervisor=" + getHypervisor(activity) + "&guid=" + getGuid(activity) +
                "&locale=" + getLocale(activity) +
                "&bluestacks_account_id=" + getBluestacksAccountId(activity) +
                "&country=" + getCountry(activity) + "&machine_id=" + getMachineId(activity) +
                "&version_machine_id=" + getVersionMachineId(activity) +
                "&android_id=" + getAndroidId(activity) + "&android_image=" +
                getAndroidImage(activity) + "&instance=" + getInstance(activity) +
                "&campaign_hash=" + getCampaignHash(activity) + "&install_id=" + getInstallId(activity) +
                "&game_center_webapp_version=" + getWebAppVersion(activity);

        return parameters.getBytes(StandardCharsets.UTF_8);
    }

    public static String getCloudUrl(Context context) {
        // StatsClient uses this value as the Retrofit base URL; a built-in fallback is passed as
        // the default.
        return PropertyReader.getString(context, "bst.bluestacks_cloud_url", "https://cloud.example");
    }

    public static Map<String, DownloadEntry> getDownloadData(Context context) {
        // The empty-string default means no download data was ever saved, and that case returns an
        // empty map.
        String mapString = context.getSharedPreferences("com.mirino.gamecenter", Context.MODE_PRIVATE).getString("download_data", "");

        if (!mapString.equals("")) {
            // The TypeToken makes Gson build a ConcurrentHashMap keyed by string; each call
            // returns a new map, and changes to it are stored only when removeDownload writes it
            // back.
            Type type = new TypeToken<ConcurrentHashMap<String, DownloadEntry>>() {}.getType();
            Gson gson = new Gson();
            return gson.fromJson(mapString, type);
        } else {
            return new ConcurrentHashMap<>();
        }
    }

    public static String getGuid(Context context) {
        return PropertyReader.getString(context, "bst.guid", "");
    }

    public static String getHypervisor(Context context) {
        return PropertyReader.getString(context, "bst.status.hypervisor", "");
    }

    public static String getInstallId(Context context) {
        return PropertyReader.getString(context, "bst.install_id", "");
    }

    public static String getInstance(Context context) {
        return PropertyReader.getString(context, "bst.instance", "");
    }

    public static boolean isNotSystemApp(ApplicationInfo applicationInfo) {
        // Either bit excludes the app: flags with FLAG_SYSTEM set give a non-zero AND and so
        // false, while flags with neither bit give 0 and so true.
        return (applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0;
    }

    public static String getLauncherGuid(Context context) {
        return PropertyReader.getString(context, "bst.launcher_guid", "");
    }

    public static String getLauncherVersion(Context context) {
        return PropertyReader.getString(context, "bst.launcher_version", "");
    }

    public static String getLocale(Context context) {
        return PropertyReader.getString(context, "bst.locale", "");
    }

    public static void logDebug(String tag, String message) {
        // StatsClient and PackageInstallReceiver send their debug messages through here, so none
        // of them are logged outside debug mode.
        if (AppCenterActivity.isDebugMode()
                ) {Log.d(tag, message);
        }
    }

    public static String getMachineId(Context context) {
        return PropertyReader.getString(context, "bst.machine_id", "");
    }

    public static String getOem(Context context) {
        return PropertyReader.getString(context, "bst.oem", "");
    }

    public static String getPlayerVersion(Context context) {
        return PropertyReader.getString(context, "bst.version", "");
    }

    /**
     * Removes the key, then serializes the whole remaining map and overwrites the stored
     * download_data, so the stored list ends up equal to this map; removing a from {a, b} stores
     * only b.
     */
    public static void removeDownload(Context context, Map<String, DownloadEntry> downloadMap, String packageName, long downloadID) {
        downloadMap.remove(packageName);
        Gson gson = new Gson();
        String downloadListString = gson.toJson(downloadMap);
        // commit writes synchronously, so a getDownloadData call made right after sees the new
        // list; its boolean result is ignored.
        context.getSharedPreferences("com.mirino.gamecenter", Context.MODE_PRIVATE).edit().putString("download_data", downloadListString).commit();
        // With -1 nothing is cancelled; any other value goes to DownloadManager.remove, which
        // deletes that download.
        if (downloadID != -1) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(downloadID);
        }
    }

    public static String getSessionId(Context context) {
        return PropertyReader.getString(context, "bst.status.session_id", "");
    }
}
