/*
 * Collects device and launcher settings, mostly from the property store through PropertyReader
 * under bst.* keys, and turns them into ampersand-joined key=value strings for web requests. The
 * query-string, web-app, request and intent builders share the same fixed run of fields. The three
 * body builders add the stored web app version and return UTF-8 bytes, and the request and intent
 * builders add their own optional parameters after it. It also keeps a JSON map of download
 * entries in private shared preferences, read by loadDownloadData and rewritten by removeDownload.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.mirino.gamecenter.AppCenterActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import property.PropertyReader;

public class AppCenterParams {
    /**
     * The prefix and the class name are joined with no separator, giving
     * "com.mirino.gamecenterAppCenterParams".
     */
    private static final String TAG =
            "com.mirino.gamecenter" + AppCenterParams.class.getSimpleName();
    /**
     * Preferences file holding the web app version and the download map; removeDownload writes the
     * same name as a literal, so the two must stay equal.
     */
    private static final String SHARED_PREFERENCES = "com.mirino.gamecenter";

    public AppCenterParams() {
    }

    public static String getOem(Context context) {
        // Most property getters below share this empty default; only the cloud URL getter supplies
        // a non-empty fallback.
        return PropertyReader.getString(context, "bst.oem", "");
    }

    public static String getPlayerVersion(Context context) {
        return PropertyReader.getString(context, "bst.version", "");
    }

    public static String getVersionMachineId(Context context) {
        return PropertyReader.getString(context, "bst.version_machine_id", "");
    }

    public static String getGoogleAdId(Context context) {
        return PropertyReader.getString(context, "bst.android_google_ad_id", "");
    }

    public static String getAndroidId(Context context) {
        return PropertyReader.getString(context, "bst.android_id", "");
    }

    public static String getAndroidImage(Context context) {
        return PropertyReader.getString(context, "bst.android_image", "");
    }

    public static String getWebAppVersion(Context context) {
        // Read from the private preferences file rather than the property store; empty until
        // something has stored a value under this key.
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getString("app_center_web_app_version", "");
    }

    public static String getAccountId(Context context) {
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

    public static String getCloudUrl(Context context) {
        // Unlike the other string getters, falls back to a built-in URL when the property is
        // unset.
        return PropertyReader.getString(context, "bst.bluestacks_cloud_url", "https://cloud.platform.example");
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

    public static boolean isNxtMac2(Context context) {
        // Case-sensitive exact match, whereas isChinaBuild below ignores case, so an OEM of
        // NXT_MAC2 is false here.
        return getOem(context).equals("nxt_mac2");
    }

    public static boolean isChinaBuild(Context context) {
        // True for either of two OEM values in any letter case; the OEM property is read once per
        // comparison.
        return (getOem(context).equalsIgnoreCase("nxt_cn")
                || getOem(context).equalsIgnoreCase("msi5_cn"));
    }

    public static boolean isNowggLoginPopupEnabled(Context context) {
        // Enabled only when the property is exactly 1; an unset property returns the -1 default,
        // and 0 or any other value also means off.
        return PropertyReader.getInt(context, "bst.feature.nowgg_login_popup", -1) == 1;
    }

    public static boolean isUserApp(ApplicationInfo ai) {
        // A stock system app and an updated system app both fail the check; only a package with
        // neither flag counts as a user app.
        boolean isSysApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        boolean isSysUpdate = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        return !(isSysApp || isSysUpdate);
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

    public static String getMachineId(Context context) {
        return PropertyReader.getString(context, "bst.machine_id", "");
    }

    public static String getSessionId(Context context) {
        return PropertyReader.getString(context, "bst.status.session_id", "");
    }

    /**
     * Appends fourteen key=value pairs in a fixed order, with '&' after each but the last, so
     * there is no trailing separator. For example, an unset oem and player version give
     * oem=&player_version=&... at the start. Unlike the bodies, this string omits the web app
     * version.
     */
    public static String buildQueryString(AppCenterActivity activity) {
        StringBuilder encodedParams = new StringBuilder();

        encodedParams.append("oem").append('=').append(getOem(activity)).append('&');
        encodedParams.append("player_version").append('=').append(getPlayerVersion(activity)).append('&');
        encodedParams.append("hypervisor").append('=').append(getHypervisor(activity)).append('&');
        encodedParams.append("guid").append('=').append(getGuid(activity)).append('&');
        encodedParams.append("locale").append('=').append(getLocale(activity)).append('&');
        encodedParams.append("bluestacks_account_id").append('=').append(getAccountId(activity)).append('&');
        encodedParams.append("country").append('=').append(getCountry(activity)).append('&');
        encodedParams.append("machine_id").append('=').append(getMachineId(activity)).append('&');
        encodedParams.append("version_machine_id").append('=').append(getVersionMachineId(activity)).append('&');
        encodedParams.append("android_id").append('=').append(getAndroidId(activity)).append('&');
        encodedParams.append("android_image").append('=').append(getAndroidImage(activity)).append('&');
        encodedParams.append("instance").append('=').append(getInstance(activity)).append('&');
        encodedParams.append("campaign_hash").append('=').append(getCampaignHash(activity)).append('&');
        encodedParams.append("install_id").append('=').append(getInstallId(activity));

        return encodedParams.toString();
    }

    public static byte[] buildWebAppBody(AppCenterActivity activity) {
        // Same fourteen pairs as the query string, followed by game_center_webapp_version, encoded
        // as UTF-8 bytes for use as a form body.
        String encodedParams = "oem" + '=' + getOem(activity) + '&' +
                "player_version" + '=' + getPlayerVersion(activity) + '&' +
                "hypervisor" + '=' + getHypervisor(activity) + '&' +
                "guid" + '=' + getGuid(activity) + '&' +
                "locale" + '=' + getLocale(activity) + '&' +
                "bluestacks_account_id" + '=' + getAccountId(activity) + '&' +
                "country" + '=' + getCountry(activity) + '&' +
                "machine_id" + '=' + getMachineId(activity) + '&' +
                "version_machine_id" + '=' + getVersionMachineId(activity) + '&' +
                "android_id" + '=' + getAndroidId(activity) + '&' +
                "android_image" + '=' + getAndroidImage(activity) + '&' +
                "instance" + '=' + getInstance(activity) + '&' +
                "campaign_hash" + '=' + getCampaignHash(activity) + '&' +
                "install_id" + '=' + getInstallId(activity) + '&' +
                "game_center_webapp_version" + '=' + getWebAppVersion(activity);

        return encodedParams.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] buildRequestBody(AppCenterActivity activity, String CDNAppPackageName,
                                          boolean isAutoInstall, boolean isPackageUpdate,
                                          String attemptId, String section, String query) {
        // Fifteen shared pairs, then the package name and attempt id; string concatenation turns a
        // null argument into the text null rather than failing.
        String encodedParams = "oem" + '=' + getOem(activity) + '&' +
                "player_version" + '=' + getPlayerVersion(activity) + '&' +
                "hypervisor" + '=' + getHypervisor(activity) + '&' +
                "guid" + '=' + getGuid(activity) + '&' +
                "locale" + '=' + getLocale(activity) + '&' +
                "bluestacks_account_id" + '=' + getAccountId(activity) + '&' +
                "country" + '=' + getCountry(activity) + '&' +
                "machine_id" + '=' + getMachineId(activity) + '&' +
                "version_machine_id" + '=' + getVersionMachineId(activity) + '&' +
                "android_id" + '=' + getAndroidId(activity) + '&' +
                "android_image" + '=' + getAndroidImage(activity) + '&' +
                "instance" + '=' + getInstance(activity) + '&' +
                "campaign_hash" + '=' + getCampaignHash(activity) + '&' +
                "install_id" + '=' + getInstallId(activity) + '&' +
                "game_center_webapp_version" + '=' + getWebAppVersion(activity) + '&' +
                "cdn_app_package_name" + '=' + CDNAppPackageName + '&' +
                "attempt_id" + '=' + (attemptId);

        // Each flag is sent only when true; false leaves the parameter out instead of sending
        // =false.
        if (isAutoInstall) {
            encodedParams += "&" + "is_auto_install=true";
            Log.d(TAG, "inside fle flow");
        }
        if (isPackageUpdate) {
            encodedParams += "&" + "is_package_update=true";
            Log.d(TAG, "inside package update flow");
        }
        // section and query must be non-null because isEmpty is called on them; an empty string
        // omits the parameter.
        if (!section.isEmpty()) {
            encodedParams += "&" + "section=" + section;
        }
        if (!query.isEmpty()) {
            try {
                // Only the query value passes through URLEncoder; for example, puzzle games
                // becomes query=puzzle+games.
                encodedParams += "&" + "query=" + URLEncoder.encode(query,StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this checked exception cannot arise in practice;
                // wrapping it satisfies the compiler.
                throw new RuntimeException(e);
            }
        }

        return encodedParams.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] buildIntentBody(AppCenterActivity activity, Intent intent) {
        // Builds the same base as the web app body, then appends type, collection and section only
        // for extras the intent carries.
        String encodedParams = "oem" + '=' + getOem(activity) + '&' +
                "player_version" + '=' + getPlayerVersion(activity) + '&' +
                "hypervisor" + '=' + getHypervisor(activity) + '&' +
                "guid" + '=' + getGuid(activity) + '&' +
                "locale" + '=' + getLocale(activity) + '&' +
                "bluestacks_account_id" + '=' + getAccountId(activity) + '&' +
                "country" + '=' + getCountry(activity) + '&' +
                "machine_id" + '=' + getMachineId(activity) + '&' +
                "version_machine_id" + '=' + getVersionMachineId(activity) + '&' +
                "android_id" + '=' + getAndroidId(activity) + '&' +
                "android_image" + '=' + getAndroidImage(activity) + '&' +
                "instance" + '=' + getInstance(activity) + '&' +
                "campaign_hash" + '=' + getCampaignHash(activity) + '&' +
                "install_id" + '=' + getInstallId(activity) + '&' +
                "game_center_webapp_version" + '=' + getWebAppVersion(activity);
        if (intent.hasExtra("type")) {
            // getStringExtra returns null when the extra exists but is not a String, and that
            // would be appended as the text null.
            encodedParams += "&" + "type" + '=' + intent.getStringExtra("type");
        }
        if (intent.hasExtra("collection")) {
            encodedParams += "&" + "collection" + '=' + intent.getStringExtra("collection");
        }
        if (intent.hasExtra("section")) {
            encodedParams += "&" + "section" + '=' + intent.getStringExtra("section");
        }

        return encodedParams.getBytes(StandardCharsets.UTF_8);
    }

    public static Map<String, DownloadEntry> loadDownloadData(Context context) {
        String jsonData = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getString("download_data", "");
        Map<String, DownloadEntry> downloadMap;
        // The empty-string default marks that nothing has been saved, so a fresh empty map is
        // returned.
        if (!jsonData.equals("")) {
            // The anonymous TypeToken subclass captures the full generic type, so Gson builds a
            // ConcurrentHashMap of DownloadEntry values instead of raw maps; malformed JSON makes
            // Gson throw.
            Type type = new TypeToken<ConcurrentHashMap<String, DownloadEntry>>() {
            }.getType();
            downloadMap = new Gson().fromJson(jsonData, type);
            return downloadMap;
        }

        downloadMap = new ConcurrentHashMap<>();
        return downloadMap;
    }

    public static void removeDownload(Context context, Map<String, DownloadEntry>product,
                                      String packageName, long downloadID) {
        // Mutates the caller's map, then writes the whole remaining map back, so the stored JSON
        // matches what the caller now holds.
        product.remove(packageName);

        String jsonProduct = new Gson().toJson(product);
        // commit writes synchronously, so the entry is gone from storage before the download is
        // touched; its boolean result is ignored.
        context.getSharedPreferences("com.mirino.gamecenter",
                Context.MODE_PRIVATE).edit().putString("download_data",
                jsonProduct).commit();

        // -1 means there is no DownloadManager id; any other id is removed from DownloadManager
        // after the map is saved.
        if (downloadID != -1) {
            DownloadManager dmng = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dmng.remove(downloadID);
        }
    }

    public static void logDebug(String TAG, String logMessage) {
        // The TAG parameter shadows the class constant. Messages appear only while the activity
        // reports debug mode, unlike the direct Log.d calls in buildRequestBody.
        if (AppCenterActivity.isDebugMode()) {
            Log.d(TAG, logMessage);
        }
    }
}
