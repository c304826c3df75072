/*
 * Hosts the game center web page in a WebView and carries out the app actions the page asks for
 * through a JavaScript bridge. onCreate reads launch extras into state fields, builds POST data
 * from them and posts it to the cloud page. The page then calls JsBridge methods, which set the
 * same fields and start installs, launches, store visits or service requests. An install resolves
 * the final download URL over the network, queues the file with DownloadManager and records it by
 * package in downloadMap and shared preferences. A background poller then pushes percent progress
 * back into the page each second, while install stats and affiliate intents share attemptId, which
 * is reused or regenerated per package.
 */
package com.mirino.gamecenter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mirino.gamecenter.network.StatsApi;
import com.mirino.gamecenter.network.StatsClient;
import com.mirino.gamecenter.receiver.PackageInstallReceiver;
import com.mirino.gamecenter.util.AppPrefs;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.DownloadEntry;
import app.download.DownloadInfo;
import property.PropertyReader;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppCenterActivity extends Activity {

    /**
     * Set in onCreate to the newest activity; the progress poller posts its JavaScript calls
     * through this reference rather than through the outer instance, and sendStatsEvent passes it
     * to PropertyReader.
     */
    public static AppCenterActivity instance;

    private static final String TAG = "com.mirino.gamecenter" + AppCenterActivity.class.getSimpleName();

    /**
     * Read in onCreate before configureWebView, which enables WebView contents debugging only when
     * this is true.
     */
    static boolean debugMode = false;

    /**
     * Its methods are exposed to page script as gmApi. WebView calls them on its own background
     * thread, not the main thread, so downloadApk's blocking network work can run directly here.
     * The fields they write on the activity are read later by sendStatsEvent, sendAffiliateIntent,
     * onPageFinished and onNewIntent.
     */
    static class JsBridge {

        AppCenterActivity activity;

        JsBridge(AppCenterActivity activity) {
            this.activity = activity;

        }

        @JavascriptInterface
        public void gmBackButtonPressed() {
            AppPrefs.logDebug(TAG, "gmBackButtonPressed() called");
            // backPressedFlag makes the next onNewIntent recreate the screen unconditionally, and
            // the empty packageName makes onNewIntent compare against the launch intent's package
            // instead.
            activity.backPressedFlag = true;
            activity.backButtonPressed = true;
            activity.packageName = "";
            activity.sourceTracking = TrackingSource.STORE;
        }

        @JavascriptInterface
        public String gmGetInstalledApps() {
            AppPrefs.logDebug(TAG, "gmGetInstalledApps() called");
            // Built fresh on each call from the package manager.
            return activity.getInstalledAppsJson();
        }

        @JavascriptInterface
        public String gmGetUnsupportedApps() {
            AppPrefs.logDebug(TAG, "gmGetUnsupportedApps() called");
            // Returns the list last read from the unsupported-packages file, or [] if it has not
            // been loaded yet.
            return activity.getUnsupportedAppsJson();
        }


        @JavascriptInterface
        public void gmInstallAppGoogle(String appIcon, String appName, String storeLink, String packageName) {
            AppPrefs.logDebug(TAG, "gmInstallAppGoogle() called with: appIcon = [" + appIcon + "], appName = [" + appName + "], playStoreUrl = [" + storeLink + "], packageName = [" + packageName + "]");
            // Clearing autoInstall stops a later onPageFinished from starting an install on its
            // own; trackAttempt false means openMarket sends the affiliate intent without an
            // attempt id.
            activity.autoInstall = false;
            activity.installOrOpenPackage(packageName, false);
        }

        @JavascriptInterface
        public void gmMessageLogcat(String message) {
            AppPrefs.logDebug(TAG, "message :" + message);
        }

        @JavascriptInterface
        public void gmOpenGoogleSearch(String query) {
            AppPrefs.logDebug(TAG, "gmOpenGoogleSearch() called with: query = [" + query + "]");
            activity.searchGooglePlay(query);
        }

        @JavascriptInterface
        public void gmSetAppSpecificPageInfo(String packageNameJS, String appLabelJS) {
            AppPrefs.logDebug(TAG, "gmSetAppSpecificPageInfo() called with: packageNameJS = [" + packageNameJS + "], appLabelJS = [" + appLabelJS + "]");
            // Records which app page the user is on without installing anything; these fields
            // steer onNewIntent's package comparison and any later automatic steps.
            activity.backPressedFlag = false;
            activity.backButtonPressed = false;
            activity.sourceTracking = TrackingSource.STORE;
            activity.section = "ApkInstallation";
            activity.packageName = packageNameJS;
            activity.appLabel = appLabelJS;
            activity.autoInstall = false;
        }

        @JavascriptInterface
        public void gmSetCurrentApkInstallationPkg(String pkgName) {
            AppPrefs.logDebug(TAG, "gmSetCurrentApkInstallation() called with: pkgName = [" + pkgName + "]");
            String source = "";
            // The affiliate source string follows how the screen was reached, e.g. a launch with
            // from_dock true gives GameCenterApkInstallationDock. google_account and the attempt
            // flag are both true here, so sendAffiliateIntent also attaches an attempt id.
            switch (activity.sourceTracking) {
                case STORE:
                    source = "GameCenterApkInstallationStore";
                    break;
                case DOCK:
                    source = "GameCenterApkInstallationDock";
                    break;
                case EXITPOPUP:
                    source = "GameCenterApkInstallationExitPopup";
                    break;
            }
            activity.sendAffiliateIntent(pkgName, source, true, true);
        }

        @JavascriptInterface
        public void gmShowUnsupportedAppPopup(String pkgName) {
            AppPrefs.logDebug(TAG, "gmShowUnsupportedAppPopup() called with: pkgName = [" + pkgName + "]");
            // Unsupported packages are handed to the external command service instead of being
            // installed here.
            activity.launchDifferentImageService(pkgName);
        }

        @JavascriptInterface
        public void installApk(String packageNameJS, String appLabelJS, String attemptId, String source) {

            AppPrefs.logDebug(TAG, "installApk() called with: packageNameJS = [" + packageNameJS + "], appLabelJS = [" + appLabelJS + "], attemptId = [" + attemptId + "], source = [" + source + "]");
            // Packages listed in the unsupported-packages file never reach the download path; the
            // comparison ignores case.
            if (activity.isDifferentImagePkg(packageNameJS)) {
                activity.launchDifferentImageService(packageNameJS);
                return;
            }
            // Stored before the install starts so that sendStatsEvent tags apk_download_started
            // with the page's attempt id and source; an empty attemptId is replaced by a random
            // UUID there.
            activity.attemptId = attemptId;
            activity.source = source;

            activity.backPressedFlag = false;
            activity.backButtonPressed = false;
            activity.sourceTracking = TrackingSource.STORE;
            activity.section = "ApkInstallation";
            activity.packageName = packageNameJS;
            activity.appLabel = appLabelJS;
            activity.autoInstall = false;
            // Launches the app if it is installed and enabled, otherwise downloads it unless a
            // download for the package is already recorded.
            activity.installApk(packageNameJS, appLabelJS);
        }

        /**
         * Same flow as the four-argument form, but the attemptId and source left from earlier
         * calls or launch extras are kept for the stats event.
         */
        @JavascriptInterface
        public void installApk(String packageNameJS, String appLabelJS) {
            AppPrefs.logDebug(TAG, "installApk() called with: packageNameJS = [" + packageNameJS + "], appLabelJS = [" + appLabelJS + "]");

            if (activity.isDifferentImagePkg(packageNameJS)) {
                activity.launchDifferentImageService(packageNameJS);
                return;
            }

            activity.backPressedFlag = false;
            activity.backButtonPressed = false;
            activity.sourceTracking = TrackingSource.STORE;
            activity.section = "ApkInstallation";
            activity.packageName = packageNameJS;
            activity.appLabel = appLabelJS;
            activity.autoInstall = false;
            activity.installApk(packageNameJS, appLabelJS);

        }

        @JavascriptInterface
        public void openGuestUrl(String url) {
            AppPrefs.logDebug(TAG, "openGuestUrl() called with: url = [" + url + "]");
            // The URL opens in whatever local app handles it; nothing happens if no app does.
            activity.openExternalUrl(url);
        }

        @JavascriptInterface
        public void openUrl(String url) {
            AppPrefs.logDebug(TAG, "openUrl() called with: url = [" + url + "]");
            // Unlike openGuestUrl, the URL is passed to the external command service, which
            // decides how to open it.
            activity.sendUrlToService(url);
        }

        @JavascriptInterface
        public void setWebAppVersion(String version) {
            AppPrefs.logDebug(TAG, "setWebAppVersion() called with: url = [" + version + "]");
            // Saved in the same preferences file that enqueueDownload writes download_data to.
            activity.getSharedPreferences("com.mirino.gamecenter", MODE_PRIVATE).edit().putString("app_center_web_app_version", version).apply();
        }

        // for update apk
        @JavascriptInterface
        public void updateApk(String packageNameJS, String appLabelJS) {
            AppPrefs.logDebug(TAG, "updateApk() called with: packageNameJS = [" + packageNameJS + "], appLabelJS = [" + appLabelJS + "]");
            if (activity.isDifferentImagePkg(packageNameJS)) {
                activity.launchDifferentImageService(packageNameJS);
                return;
            }
            // Updates bypass installApk: there is no installed-and-enabled check and no
            // downloadMap check, so each call resolves and queues a new download once the URL
            // resolves.
            activity.downloadApk(packageNameJS, appLabelJS);
        }

        @JavascriptInterface
        public void updateApk(String packageNameJS, String appLabelJS, String attemptId, String source) {
            AppPrefs.logDebug(TAG, "updateApk() called with: packageNameJS = [" + packageNameJS + "], appLabelJS = [" + appLabelJS + "], attemptId = [" + attemptId + "], source = [" + source + "]");
            if (activity.isDifferentImagePkg(packageNameJS)) {
                activity.launchDifferentImageService(packageNameJS);
                return;
            }
            // Kept for the stats event that downloadApk sends after handing the download to the UI
            // thread.
            activity.attemptId = attemptId;
            activity.source = source;
            activity.downloadApk(packageNameJS, appLabelJS);
        }

    }


    /**
     * Switches the screen between the page, the loading view and the no-internet view, and resumes
     * install work once a page has fully loaded.
     */
    class AppWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            AppPrefs.logDebug(TAG, "view.getProgress() : " + view.getProgress());
            // onPageFinished can fire more than once per load; only a call at 100 percent progress
            // on a load without an error shows the page. pageError is cleared only by retryLoad,
            // so after a failed load this block stays skipped until the reload button is used.
            if (view.getProgress() == 100) {
                if (!pageError) {
                    //Page is loaded successfully

                    swipeRefresh.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.VISIBLE);
                    noInternetLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    if (autoInstall) {
                        // installApk may block on the network in downloadApk, so it runs off the
                        // main thread, using the package and label taken from the launch extras or
                        // set by the page.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                installApk(packageName, appLabel);
                            }
                        });
                    }
                    // Replaces the in-memory map with the downloads saved in preferences, so
                    // downloads queued before the activity was recreated are tracked again. The
                    // poller is started only if none is running, and return skips the log line
                    // below.
                    downloadMap = AppPrefs.getDownloadData(getApplicationContext());
                    if (!downloadMap.isEmpty() && (downloadThread == null || !downloadThread.isAlive())) {
                        downloadThread = new Thread(downloadProgressTask);
                        downloadThread.start();
                        return;
                    }
                }
            }

            AppPrefs.logDebug(TAG, "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AppPrefs.logDebug(TAG, "onPageStarted() called with: view = [" + view + "], url = [" + url + "], favicon = [" + favicon + "]");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            AppPrefs.logDebug(TAG, "onReceivedError() called with: view = [" + view + "], request = [" + request + "], error = [" + error + "]");
            swipeRefresh.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            // While set, onPageFinished keeps the page hidden even when a later load reaches 100
            // percent.
            pageError = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Only logs; the decision on the connection is left to the base WebViewClient.
            super.onReceivedSslError(view, handler, error);
            AppPrefs.logDebug(TAG, "onReceivedSslError() called with: view = [" + view + "], handler = [" + handler + "], error = [" + error + "]");
        }
    }

    /**
     * Must run after debugMode is read. The bridge is registered as gmApi before the first postUrl
     * in onCreate, so page script can reach it on its first load. LOAD_NO_CACHE makes every load
     * and reload fetch the page from the network, and file URLs get no cross-origin access.
     */
    private void configureWebView() {
        webView.setWebViewClient(new AppWebViewClient());

        if (debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.addJavascriptInterface(new JsBridge(this), "gmApi");
        webView.clearFormData();
        webView.setBackgroundColor(Color.parseColor("#21243B"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

    }

    /**
     * Sends an explicit startService intent to the command service in another package, with action
     * differentImagePkgLaunch and the package under the pkg extra.
     */
    private void launchDifferentImageService(String pkg) {
        Intent service = new Intent();
        service.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
        service.setAction("differentImagePkgLaunch");
        service.putExtra("pkg", pkg);
        startService(service);
    }

    /**
     * Blocking: resolves the download URL over the network, so it must not run on the main thread;
     * callers are the JavaScript bridge thread and the AsyncTask in onPageFinished. The CDN
     * endpoint is opened and its input stream requested so that redirects are followed, then the
     * connection's final URL becomes the download location and the body is not read. A malformed
     * URL or I/O failure ends the call with nothing queued and no stats sent.
     */
    public void downloadApk(String pkgName, String appNameGiven) {
        String location = "";
        URL url;
        URLConnection conn;

        String urlString = buildApkCdnUrl(pkgName);
        AppPrefs.logDebug(TAG, "url : " + urlString);
        try {
            url = new URL(urlString);
            conn = url.openConnection();
            conn.setDoOutput(true);
            AppPrefs.logDebug(TAG, "orignal url: " + conn.getURL());
            conn.connect();
            AppPrefs.logDebug(TAG, "connected url: " + conn.getURL());
            InputStream is = conn.getInputStream();
            AppPrefs.logDebug(TAG, "redirected url: " + conn.getURL());
            // After getInputStream, getURL reports the address reached after any redirects.
            location = conn.getURL().toString();
            AppPrefs.logDebug(TAG, "location : " + location);
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        } catch (IOException e2) {
            e2.printStackTrace();
            return;
        }

        if (location.equals("")) {
            return;
        }
        // The final URL's suffix picks the file type: a location ending in .xapk is saved as
        // Download/<package>.xapk and recorded as InstallType.ZIP, anything else as
        // Download/<package>.apk and APK.
        boolean isXapk = location.endsWith(".xapk");
        String filePath = isXapk ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + pkgName + ".xapk" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + pkgName + ".apk";
        // Removes a file left at the same path by an earlier download before the new one is
        // queued.
        deleteExistingFile(filePath);
        // An empty or blank label falls back to the app_name launch extra when present; otherwise
        // appLabel keeps its previous value. The label becomes the download notification title and
        // is sent with stats.
        if (appNameGiven == null || appNameGiven.trim().isEmpty()) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("app_name")) {
                    appNameGiven = getIntent().getExtras().getString("app_name");
                    appLabel = appNameGiven;
                }
            }
        } else {
            appLabel = appNameGiven;
        }
        String finalLocation = location;
        // DownloadManager is queued on the main thread; finalLocation is a copy because the lambda
        // needs an effectively final variable.
        runOnUiThread(() -> enqueueDownload(finalLocation, isXapk, pkgName));
        // Runs right after posting the enqueue, so the started event can go out before the
        // download is actually queued.
        sendStatsEvent(pkgName, "apk_download_started");
    }

    // sends one install stats event for the package when bst.feature.app_install_stats is 1
    private void sendStatsEvent(String pkgName, String eventType) {
        int appInstallStatsState = PropertyReader.getInt(instance, "bst.feature.app_install_stats", 1);
        if (appInstallStatsState == 1) {
            // An empty attemptId gets a random UUID, which stays in the field and so is shared by
            // later stats events and affiliate intents until something replaces it.
            if (TextUtils.isEmpty(attemptId)) {
                attemptId = UUID.randomUUID().toString();
            }
            // The event details travel in the Retrofit instance StatsClient builds; the call is
            // asynchronous and its result is only logged, so a failed event is not retried.
            StatsApi statsApi = StatsClient.createRetrofit(this, pkgName, eventType, appLabel, attemptId, source).create(StatsApi.class);
            Call<String> statsCall = statsApi.getInstallStats();
            statsCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        AppPrefs.logDebug(TAG, "success for " + eventType + " stats event api call");
                    } else {
                        AppPrefs.logDebug(TAG, "unsuccessful response for " + eventType + " stats event api call : " + response);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    AppPrefs.logDebug(TAG, "failure for " + eventType + " stats event api call");

                }
            });
        }
    }


    /**
     * Runs on the main thread. Every queued download is recorded twice in preferences: the whole
     * downloadMap as JSON under download_data, and one DownloadInfo per package in the
     * download_info file.
     */
    private void enqueueDownload(String location, boolean isXapk, String pkgName) {
        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        String fileName = "";

        String filePath = "";
        Uri uri = Uri.parse(location);
        // The notification stays visible while downloading and is titled with the current
        // appLabel.
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("Downloading " + appLabel);
        request.setDescription("");
        if (isXapk) {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + pkgName + ".xapk";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pkgName + ".xapk");
        } else {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + pkgName + ".apk";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pkgName + ".apk");
        }
        // The id returned by enqueue identifies the download for later DownloadManager queries and
        // is stored in the DownloadEntry.
        long downloadID = downloadManager.enqueue(request);
        InstallType installType = isXapk ? InstallType.ZIP : InstallType.APK;
        // Keyed by package, so a second download of the same package replaces the earlier entry;
        // installApk checks this key to avoid queuing a duplicate.
        downloadMap.put(pkgName, new DownloadEntry(appLabel, pkgName, downloadID, filePath, installType, 0));

        String mapToString = new Gson().toJson(downloadMap);
        AppPrefs.logDebug(TAG, "mapToString : " + mapToString);
        // commit writes synchronously on the main thread, unlike the apply used for download_info
        // below.
        getSharedPreferences("com.mirino.gamecenter", MODE_PRIVATE).edit().putString("download_data", mapToString).commit();
        // the restore service finds unfinished downloads here, by package
        String info = new Gson().toJson(new DownloadInfo(pkgName, location, filePath, appLabel, installType, downloadID, filePath));
        getSharedPreferences("download_info", MODE_PRIVATE).edit().putString(pkgName, info).apply();
        // one poller reports every recorded download
        if (downloadThread == null || !downloadThread.isAlive()) {
            downloadThread = new Thread(downloadProgressTask);
            downloadThread.start();
        }
    }

    /**
     * Sends the affiliate intent first, with source AndroidGameCenter and google_account false,
     * then opens the package's store page; trackAttempt decides whether an attempt id is attached.
     */
    private void openMarket(String packageName, boolean trackAttempt) {
        String source = "AndroidGameCenter";
        try {
            sendAffiliateIntent(packageName, source, false, trackAttempt);

            // show the app in the Play Store app
            Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent1);
        } catch (ActivityNotFoundException anfe) {

            // no market app, fall back to the Play Store website
            Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
        }
    }

    /**
     * Uses the same external command service as launchDifferentImageService, with action openUrl
     * and the URL as the url extra.
     */
    private void sendUrlToService(String url) {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
        intent.setAction("openUrl");
        intent.putExtra("url", url);
        startService(intent);


    }

    private void openExternalUrl(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // A null from resolveActivity means no app can show the URL, so the call does nothing
        // instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);

        }
    }

    private void searchGooglePlay(String query) {
        try {
            // The query is percent-encoded, e.g. car race becomes car%20race; without a market app
            // the web search is opened with c=apps.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=" + Uri.encode(query)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(query) + "&c=apps"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * Never returns null. The file's lines are joined without separators and parsed as a JSON
     * array; a missing or unreadable file leaves the text empty, which fails to parse and yields
     * an empty array, and malformed content does the same.
     */
    private JSONArray readDifferentImageData() {
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            File diferentImageFile = new File(differentImagesFilePath);
            FileInputStream fis = new FileInputStream(diferentImageFile);
            BufferedReader bf = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = bf.readLine()) != null) {
                jsonStringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONArray returnJson;
        try {
            returnJson = new JSONArray(jsonStringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            returnJson = new JSONArray();
        }
        return returnJson;
    }

    /**
     * Called once in onCreate and undone in onDestroy, so each activity instance holds one
     * registration.
     */
    private void registerPackageReceiver() {

        packageReceiver = new PackageInstallReceiver();//here is the receiver for package installs
        registerReceiver(packageReceiver, packageFilter);
    }

    /**
     * Runs on an AsyncTask thread because the Play services advertising id call blocks; until it
     * finishes, or if it fails, mAdvertisingId stays null.
     */
    private void loadAdvertisingId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this);
            mAdvertisingId = info != null ? info.getId() : null;
            AppPrefs.logDebug(TAG, "mAdvertisingId : " + mAdvertisingId);
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    // reports the outcome of an install, as (package, "install", "success" or "fail")
    public void notifyInstallStatus(String packageName, String action, String outcome) {
        // For example, action install with outcome success gives the stats event
        // apk_install_success.
        sendStatsEvent(packageName, "apk_" + action + "_" + outcome);
    }

    // the package finished installing: handled as the package-added broadcast handles it
    public void handleAppInstall(String packageName, Map<String, DownloadEntry> downloads, Context context) {
        // Delegates to the static receiver handler with the map and context passed to this call,
        // not the activity's own fields.
        PackageInstallReceiver.handlePackageAdded(context, packageName, downloads);
    }

    /**
     * Sends a service intent to another package with the target package, the source and
     * google_account. When stats_app_install_attempt is true an attempt id is attached, kept only
     * if the launch intent's package_name matches this package. For example, a screen launched for
     * com.example.a reuses its id for com.example.a, while a call for com.example.b gets a new
     * UUID that also replaces the field.
     */
    private void sendAffiliateIntent(String packageName, String source, boolean google_account, boolean stats_app_install_attempt) {
        String intentPackageName = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("package_name")) {
                intentPackageName = getIntent().getExtras().getString("package_name");
            }
        }

        Intent intent2 = new Intent();
        intent2.setPackage("com.mirino.home");
        intent2.setAction("com.mirino.home.AFFILIATE_HANDLER_HTML");
        intent2.putExtra("app_pkg", packageName);
        intent2.putExtra("WINDOWS_SOURCE", source);
        intent2.putExtra("google_account", google_account);

        if (stats_app_install_attempt) {

            // reuse the attempt id only when it was handed over for this same package
            if (TextUtils.isEmpty(intentPackageName) || !intentPackageName.equals(packageName) || attemptId.isEmpty()) {
                attemptId = UUID.randomUUID().toString();
            }
            intent2.putExtra("attempt_id", attemptId);
        }

        startService(intent2);
    }

    private boolean isDifferentImagePkg(String pkgName) {

        // Linear scan ignoring case; an element that cannot be read is skipped. The array can be
        // swapped by the file observer, and each access reads whatever the field holds at that
        // moment.
        for (int i = 0; i < differentImagesData.length(); i++) {
            String pkg = null;
            try {
                pkg = differentImagesData.getString(i);
                if (pkg.equalsIgnoreCase(pkgName)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void deleteExistingFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile()) {
            file.delete();
        }
    }

    private byte[] buildPostData() {

        // The install body carries the package, the auto-install and update flags and the attempt
        // id when section is ApkInstallation in any letter case; any other section sends only the
        // base parameters. Called once in onCreate, so field changes the page makes later do not
        // alter retry or refresh requests.
        if (section.equalsIgnoreCase("ApkInstallation")) {
            AppPrefs.logDebug(TAG, "inside apk installation flow ");
            return AppPrefs.buildApkInstallBody(this, packageName, autoInstall, isPackageUpdate, attemptId);
        } else {
            return AppPrefs.getBaseParamsBytes(this);
        }
    }

    private String getInstalledAppsJson() {
        PackageManager pm = getPackageManager();
        // Each non-system app becomes one object, giving e.g.
        // [{"app_package":"com.example.game"}]; a JSONException on an entry only drops that entry.
        List<ApplicationInfo> appsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        JSONArray returnArray = new JSONArray();

        for (ApplicationInfo appInfo : appsList) {
            JSONObject appJSON = new JSONObject();
            try {
                if (AppPrefs.isNotSystemApp(appInfo)) {
                    appJSON.put("app_package", appInfo.packageName);
                    returnArray.put(appJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AppPrefs.logDebug(TAG, "installed apps " + returnArray.toString());

        return returnArray.toString();
    }

    private String getUnsupportedAppsJson() {
        // Covers bridge calls that arrive before onCreate has read the file, since the page load
        // starts first.
        if (differentImagesData == null) return "[]"; // just in case
        AppPrefs.logDebug(TAG, "unsupported apps " + differentImagesData.toString());
        return differentImagesData.toString();
    }

    /**
     * The package name and advertising id are appended without URL encoding; if the advertising id
     * has not been loaded yet, string concatenation writes null into the query.
     */
    private String buildApkCdnUrl(String pkg) {
        return AppPrefs.getCloudUrl(this) +
                "/app_player/apk_cdn_url" +
                "?cdn_app_package_name=" + pkg +
                "&" + AppPrefs.getQueryString(this) +
                "&android_google_ad_id=" + mAdvertisingId;
    }


    /**
     * Installed and enabled packages are launched. Anything else, including an installed but
     * disabled package, is downloaded unless downloadMap already holds the package, which keeps a
     * second tap during a download from queuing it twice.
     */
    public void installApk(String packageNameJS, String appLabelJS) {
        AppPrefs.logDebug(TAG, "installApk() called with: packageNameJS = [" + packageNameJS + "], appLabelJS = [" + appLabelJS + "]");
        if (isPackageEnabled(packageNameJS, getPackageManager())) {
            launchApp(packageNameJS);
        } else {
            // start the download only if it is not already running
            if (downloadMap.containsKey(packageNameJS)) {
                AppPrefs.logDebug(TAG, "map already containskey hence not starting download");
            } else {
                downloadApk(packageNameJS, appLabelJS);
            }
        }

    }

    void launchApp(String packageName) {
        try {
            // getLaunchIntentForPackage returns null for a package without a launcher activity;
            // the resulting NullPointerException is caught and only logged, so nothing opens.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }


    /**
     * Opens the app when it is installed, enabled and launchable; otherwise, including a null
     * launch intent or a failed start, it falls through to the store page.
     */
    void installOrOpenPackage(String packageName, boolean trackAttempt) {
        if (isPackageEnabled(packageName, getPackageManager())) {
            try {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                return;
            } catch (Exception ex) {
                // could not launch it, fall back to the store page
            }
        }

        openMarket(packageName, trackAttempt);
    }

    public boolean isPackageEnabled(String packageName, PackageManager pm) {
        try {
            // Only a package that exists and is enabled returns true; an unknown name returns
            // false rather than throwing.
            return pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Clears pageError before reposting so the next onPageFinished can show the page; the POST
     * body built in onCreate is sent again.
     */
    private void retryLoad(Animation anim, View v) {

        pageError = false;
        v.startAnimation(anim);
        webView.postUrl(pageUrl, postData);
    }

    private void reloadPage() {
        // Unlike retryLoad, this leaves pageError unchanged.
        webView.postUrl(pageUrl, postData);
    }

    /**
     * Set by onReceivedError and cleared only by retryLoad; while true, onPageFinished keeps the
     * page hidden.
     */
    boolean pageError = false;
    boolean backButtonPressed;
    /**
     * While true, onNewIntent recreates the activity for any new intent; set by
     * gmBackButtonPressed and cleared when the page reports an app page or an install.
     */
    boolean backPressedFlag = false;
    public String appLabel = "";
    /**
     * Becomes true only from the is_auto_install launch extra; onPageFinished then installs
     * packageName automatically, and install or store actions from the page clear it.
     */
    boolean autoInstall = false;
    boolean isPackageUpdate = false;

    /**
     * ZIP marks a download whose final URL ended in .xapk; APK covers all other downloads.
     */
    public enum InstallType {
        APK, ZIP
    }

    /**
     * Picks the affiliate source in gmSetCurrentApkInstallationPkg; set from launch extras and
     * reset to STORE by page navigation and back presses.
     */
    enum TrackingSource {
        STORE, DOCK, EXITPOPUP
    }

    TrackingSource sourceTracking = TrackingSource.STORE;

    String pageUrl;
    String section = "";
    /**
     * Starts empty; sendStatsEvent and sendAffiliateIntent replace an empty value with a random
     * UUID, and launch extras and the page may overwrite it.
     */
    String attemptId = "";
    String source = "";
    /**
     * Built once in onCreate by buildPostData and reused by every retry and refresh.
     */
    byte[] postData;

    public GameCenterWebView webView;
    LinearLayout progressLayout;
    FrameLayout mainLayout;
    RelativeLayout noInternetLayout;
    Button reloadButton;
    SwipeRefreshLayout swipeRefresh;
    ImageView glowIcon;

    private PackageInstallReceiver packageReceiver;

    private static final IntentFilter packageFilter;

    /**
     * The watched file of unsupported package names, read as a JSON array.
     */
    String differentImagesFilePath = "/data/downloads/.different_image_pkgs";

    static {
        // Package broadcasts carry a package: URI as their data, so the filter needs the package
        // scheme to match them; it is built once for all instances.
        packageFilter = new IntentFilter();
        packageFilter.addDataScheme("package");
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
    }


    // the poller reads it while downloads are added and dropped on other threads
    public Map<String, DownloadEntry> downloadMap = new ConcurrentHashMap<>();

    // packages whose icon is hidden: their finished installs are not handled
    public final Set<String> hiddenAppList = new HashSet<>();

    // polls the download manager every second and reports progress to the page
    Runnable downloadProgressTask = new Runnable() {
        @Override
        public void run() {
            boolean runProgressTask = true;
            try {
                // Each pass sleeps one second, then asks DownloadManager about every entry in
                // downloadMap. An interrupt from onStop ends the loop: during sleep it breaks at
                // once, otherwise the interrupted check stops it after the current pass. An empty
                // map keeps the thread looping without work.
                while (runProgressTask) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        runProgressTask = false;
                    }
                    DownloadManager.Query mDownQuery = new DownloadManager.Query();
                    DownloadManager mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    for (Map.Entry<String, DownloadEntry> data : downloadMap.entrySet()) {
                        String key = data.getKey();
                        // The query filter uses the value from the entry's getSize() as the
                        // DownloadManager id.
                        mDownQuery.setFilterById(data.getValue().getSize());
                        Cursor c = mDownloadManager.query(mDownQuery);
                        if (!c.moveToFirst()) {
                            // the download manager no longer knows this download
                            c.close();
                            continue;
                        }
                        double bytes_downloaded = c.getDouble(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        double bytes_total = c.getDouble(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        AppPrefs.logDebug(TAG, "package : " + key);
                        AppPrefs.logDebug(TAG, "bytes_total : " + bytes_total);
                        AppPrefs.logDebug(TAG, "bytes_downloaded : " + bytes_downloaded);
                        // A total of 0 sends nothing. Otherwise progress is an integer percent,
                        // e.g. 512 of 2048 bytes gives (512 * 100) / 2048 = 25, delivered to the
                        // page as setFleDownloadProgress(25, '<package>').
                        if (bytes_total != 0) {
                            int dl_progress = (int) ((bytes_downloaded * 100) / bytes_total);
                            AppPrefs.logDebug(TAG, "dl_progress : " + dl_progress);
                            // WebView must be used on the main thread; the call goes through
                            // instance, the most recently created activity, rather than through
                            // this one.
                            runOnUiThread(() -> {
                                if (instance != null) {
                                    if (instance.webView != null) {
                                        AppPrefs.logDebug(TAG, "dl_progress runOnUiThread: " + dl_progress + "   key : " + key);
                                        instance.webView.evaluateJavascript("setFleDownloadProgress(" + dl_progress + ", '" + key + "')", null);
                                    }
                                }
                            });
                        }
                        c.close();
                    }

                }
                AppPrefs.logDebug(TAG, "thread is exited");

            } catch (Exception e) {
                // Any other exception, such as a failed cursor query, ends the poller; a later
                // page load with saved downloads, or a new download, starts a fresh one.
                e.printStackTrace();
            }

        }
    };

    /**
     * Replaced from the FileObserver thread whenever the file changes; bridge calls read whichever
     * array is current.
     */
    JSONArray differentImagesData;

    /**
     * Started by enqueueDownload or onPageFinished only when null or no longer alive, both on the
     * main thread, so one poller runs per activity at a time; onStop interrupts it.
     */
    Thread downloadThread = null;
    FileObserver fileObserver;
    String mAdvertisingId;

    /**
     * Package of the app page currently shown, from the package_name extra or the page; empty
     * after going back, which makes onNewIntent compare against the launch intent's package
     * instead.
     */
    String packageName;

    @Override
    public void onBackPressed() {

        // Back first walks the page's own history, resetting the tracking source and current
        // package; only when no history is left does the activity close.
        if (webView.canGoBack()) {
            webView.goBack();
            sourceTracking = TrackingSource.STORE;
            packageName = "";
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before configureWebView, which depends on it.
        debugMode = PropertyReader.getBoolean(getApplicationContext(), "bst.debug.gamecenter", false);
        AppPrefs.logDebug(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_main);
        instance = this;
        webView = (GameCenterWebView) findViewById(R.id.appCenterView);
        progressLayout = (LinearLayout) findViewById(R.id.progressBarLayout);
        mainLayout = (FrameLayout) findViewById(R.id.mainLayout);

        noInternetLayout = (RelativeLayout) findViewById(R.id.noInternetLayout);

        reloadButton = (Button) findViewById(R.id.reloadWebview);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshWidget);
        glowIcon = (ImageView) findViewById(R.id.glowIcon);

        // One OEM value gets its own background colour and glow; for the others the background
        // changes only in portrait.
        String oem = AppPrefs.getOem(this);

        if (oem.equalsIgnoreCase("msi5")) {
            mainLayout.setBackgroundColor(getColor(R.color.background_color));
            glowIcon.setBackground(getDrawable(R.drawable.icon_glow_msi));
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mainLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_port));
            }
        }

        configureWebView();

        // Launch extras are applied in order, so later ones win: attempt_id, then the extras JSON,
        // then section. In the extras JSON a missing key throws, and fields set before the throw
        // stay set; e.g. JSON with app_name and is_auto_install but no attempt_id sets the label
        // and auto-install yet leaves section unchanged.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("attempt_id")) {
                attemptId = getIntent().getExtras().getString("attempt_id");
                AppPrefs.logDebug(TAG, "mAttemptId " + attemptId);
            }

            if (getIntent().getExtras().containsKey("extras")) {
                try {
                    JSONObject extras = new JSONObject(getIntent().getExtras().getString("extras"));
                    appLabel = extras.getString("app_name");
                    autoInstall = extras.getBoolean("is_auto_install");
                    attemptId = extras.getString("attempt_id");
                    AppPrefs.logDebug(TAG, "mAttemptId " + attemptId);
                    section = "ApkInstallation";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (getIntent().getExtras().containsKey("is_package_update")) {
                isPackageUpdate = getIntent().getExtras().getBoolean("is_package_update");
            }
            if (getIntent().getExtras().containsKey("section")) {
                section = getIntent().getExtras().getString("section");
            }

            if (getIntent().getExtras().containsKey("package_name")) {
                packageName = getIntent().getExtras().getString("package_name");
                AppPrefs.logDebug(TAG, "mPackageName " + packageName);
            }
            // is_exit_popup is consulted only when from_dock is present: from_dock true with
            // is_exit_popup true gives EXITPOPUP, and from_dock false with is_exit_popup true also
            // gives EXITPOPUP.
            if (getIntent().getExtras().containsKey("from_dock")) {
                if (getIntent().getExtras().getBoolean("from_dock")) {
                    sourceTracking = TrackingSource.DOCK;
                    AppPrefs.logDebug(TAG, "mSourceTracking " + sourceTracking.name());
                }
                if (getIntent().getExtras().containsKey("is_exit_popup")) {
                    if (getIntent().getExtras().getBoolean("is_exit_popup")) {
                        sourceTracking = TrackingSource.EXITPOPUP;
                    }
                    AppPrefs.logDebug(TAG, "mSourceTracking " + sourceTracking.name());
                }
            }
        }

        pageUrl = AppPrefs.getCloudUrl(this) + "/app_player/get_game_center_html";

        // Needs the section, package and attempt fields parsed above, so it must come after the
        // extras.
        postData = buildPostData();
        if (debugMode) {
            AppPrefs.logDebug(TAG, "Loading URL :" + pageUrl);
        }
        webView.postUrl(pageUrl, postData);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.bounce);

        reloadButton.setOnClickListener(view -> retryLoad(anim, view));

        swipeRefresh.setOnRefreshListener(() -> reloadPage());

        // Loaded in the background; a download resolved before it finishes sends null as the
        // advertising id.
        AsyncTask.execute(() -> loadAdvertisingId());

        FirebaseAnalytics.getInstance(this);

        registerPackageReceiver();
        // Read after the page load has started, so early bridge calls may see a null array, which
        // getUnsupportedAppsJson guards against.
        differentImagesData = readDifferentImageData();
        AppPrefs.logDebug(TAG, "mDifferentImagesData : " + differentImagesData.toString());

        // Any create, delete, move or finished write on the file rereads the whole list on the
        // observer's thread.
        fileObserver = new FileObserver(differentImagesFilePath, FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM
                | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE) {
            @Override
            public void onEvent(int event, String file) {
                AppPrefs.logDebug(TAG, "event : " + event + "  file : " + file);
                differentImagesData = readDifferentImageData();
                AppPrefs.logDebug(TAG, "mDifferentImagesData : " + differentImagesData.toString());

            }
        };
        fileObserver.startWatching();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and file watch made in onCreate; the download poller is stopped
        // separately in onStop.
        unregisterReceiver(packageReceiver);
        fileObserver.stopWatching();
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppPrefs.logDebug(TAG, "onNewIntent");

        // Recreates the screen when the page reported a back press, or when exactly one of the old
        // and new intents has extras; e.g. an old launch without extras followed by one carrying
        // package_name recreates.
        if (backPressedFlag || (getIntent().getExtras() == null ? intent.getExtras() != null : intent.getExtras() == null)) {
            setIntent(intent);
            recreate();
        } else if (getIntent().getExtras() != null && intent.getExtras() != null) {
            boolean oldIntentPackagePresent = getIntent().getExtras().containsKey("package_name");
            AppPrefs.logDebug(TAG, "oldIntentPackagePresent " + oldIntentPackagePresent);
            boolean newIntentPackagePresent = intent.getExtras().containsKey("package_name");
            AppPrefs.logDebug(TAG, "newIntentPackagePresent " + newIntentPackagePresent);
            // the page's current package, else the one the screen was launched for
            String currentPackage = packageName != null && !packageName.equals("") ? packageName : getIntent().getExtras().getString("package_name");
            String newPackage = intent.getExtras().getString("package_name");
            // Recreates when only one intent has package_name or when the packages differ ignoring
            // case; e.g. a current package com.example.game and a new intent for COM.EXAMPLE.GAME
            // keep the page as it is. Two intents without extras fall through both branches and
            // change nothing.
            if (!(oldIntentPackagePresent == newIntentPackagePresent) || !(currentPackage == null ? newPackage == null : currentPackage.equalsIgnoreCase(newPackage))) {
                setIntent(intent);
                recreate();
            }
        }
    }

    @Override
    protected void onStop() {
        // Interrupting stops the poller while the activity is off screen; a later page load or a
        // new download starts another.
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        super.onStop();
    }

}
