/*
 * Robolectric tests of the download and install flow, from the page's installApk call through the
 * JsBridge to the installed app. Along the way they cover the CDN redirect served by a
 * MockWebServer cloud, the DownloadManager request and the records kept in SharedPreferences. They
 * also cover progress reports to the page, completion and failure broadcasts, install-service
 * commands, install responses, package added and removed broadcasts, icon show and hide, and the
 * restore service. ShadowDownloads fakes the manager's rows, which helpers mark finished or failed
 * before sending broadcasts. Screens.waitFor lets background work settle before assertions.
 */
package com.mirino.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.mirino.gamecenter.broadcast.AppShowHideReceiver;
import com.mirino.gamecenter.broadcast.InstallAppReceiver;
import com.mirino.gamecenter.service.ApkInstallService;
import com.mirino.gamecenter.service.DownloadRestoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.download.AppCenterParams;
import app.download.DownloadEntry;
import app.download.DownloadInfo;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The download and install flow against a local cloud that redirects the CDN request to a file of
 * the same name, with Android's part played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloads.class)
public class DownloadFlowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The local cloud whose port becomes the screen's base URL, so each request the flow makes can
     * be taken and inspected in arrival order.
     */
    private final MockWebServer cloud = new MockWebServer();
    private Application app;
    private ShadowApplication shadowApp;
    private DownloadManager downloads;
    private ActivityController<AppCenterActivity> controller;
    private AppCenterActivity screen;
    /**
     * Extension the dispatcher appends to the redirect target; a test sets .xapk before
     * downloading to get a zip-typed entry instead of an APK.
     */
    private String extension = ".apk";

    @Before
    public void setUp() throws Exception {
        cloud.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The package comes from the cdn_app_package_name query parameter; requests
                // without it get null, which only the redirect branch uses.
                String pkg = request.getRequestUrl().queryParameter("cdn_app_package_name");
                if (request.getPath().startsWith("/app_player/apk_cdn_url")) {
                    return new MockResponse().setResponseCode(302).setHeader("Location", "/files/" + pkg + extension);
                }
                return new MockResponse().setBody("ok");
            }
        });
        cloud.start();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // on a device the public Downloads folder lies in external storage, as the app assumes
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Launched for every test, so the bridge, receivers and poller of one screen exist
        // throughout; tearDown destroys it.
        controller = Screens.launch(new Intent(), new File(folder.getRoot(), "different_image_pkgs"),
                "http://127.0.0.1:" + cloud.getPort());
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed before the cloud shuts down, so it is gone before the address it
        // posts to disappears.
        controller.pause().stop().destroy();
        cloud.shutdown();
    }

    private AppCenterActivity.JsBridge bridge() {
        return (AppCenterActivity.JsBridge) shadowOf(screen.webView).getJavascriptInterface("gmApi");
    }

    /** The page asks for an install; the bridge runs off the main thread, as in a WebView. */
    private DownloadEntry download(String pkg, String label) throws Exception {
        // installApk is called with attempt id a1 and source store; join only waits for the call
        // to return, so the saved record is polled for afterwards.
        Thread page = new Thread(() -> bridge().installApk(pkg, label, "a1", "store"));
        page.start();
        page.join();
        assertTrue(Screens.waitFor(() -> AppCenterParams.loadDownloadData(app).containsKey(pkg)));
        // The entry's size field holds the DownloadManager id, which the helpers below use to find
        // the manager row, request and completion.
        return AppCenterParams.loadDownloadData(app).get(pkg);
    }

    private RecordedRequest nextRequest() throws InterruptedException {
        return cloud.takeRequest(5, TimeUnit.SECONDS);
    }

    private RecordedRequest statsEvent(String event) throws InterruptedException {
        // Takes requests in arrival order, consuming and skipping others, until one has the wanted
        // event_type; a five-second gap gives null, meaning the event never came.
        for (RecordedRequest request = nextRequest(); request != null; request = nextRequest()) {
            if (event.equals(request.getRequestUrl().queryParameter("event_type"))) {
                return request;
            }
        }
        return null;
    }

    private File finish(DownloadEntry entry) throws Exception {
        // Writes three bytes at the entry's path and marks its manager row successful, leaving the
        // state a completed download would.
        File file = new File(entry.getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ShadowDownloads.row(downloads, entry.getSize()).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return file;
    }

    private void sendComplete(long id) throws InterruptedException {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // waitFor on a condition that is already true serves as a settle step before the caller
        // checks what the broadcast caused.
        Screens.waitFor(() -> true);
    }

    private Intent nextServiceTo(Class<?> service) throws InterruptedException {
        // Started services are recorded by the shadow application, and the class check makes a
        // start of any other service fail the test.
        assertTrue(Screens.waitFor(() -> shadowApp.peekNextStartedService() != null));
        Intent started = shadowApp.getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        return started;
    }

    private DownloadManager.Request requestOf(long id) {
        // The request the flow enqueued under that id, or null once the download has been removed
        // from the manager.
        return ((ShadowDownloadManager) Shadow.extract(downloads)).getRequest(id);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String lastScript() {
        return shadowOf(screen.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void installApkDownloadsTheRedirectedXapkAndRecordsIt() throws Exception {
        // The redirect now points at an .xapk file, so the entry is expected to be typed ZIP and
        // saved as Download/com.game.one.xapk.
        extension = ".xapk";
        DownloadEntry entry = download("com.game.one", "One");

        // The first two requests are the CDN lookup, carrying the package and an install_id, and
        // then the redirected file fetch.
        RecordedRequest cdn = nextRequest();
        assertEquals("/app_player/apk_cdn_url", cdn.getRequestUrl().encodedPath());
        assertEquals("com.game.one", cdn.getRequestUrl().queryParameter("cdn_app_package_name"));
        assertNotNull(cdn.getRequestUrl().queryParameter("install_id"));
        assertEquals("/files/com.game.one.xapk", nextRequest().getPath());

        assertEquals(AppCenterActivity.InstallType.ZIP, entry.getState());
        assertEquals("One", entry.getName());
        assertTrue(entry.getPath().endsWith("/Download/com.game.one.xapk"));
        // The manager request is looked up by the entry's size field and has to target the
        // redirected URL and the entry's path.
        DownloadManager.Request request = requestOf(entry.getSize());
        assertEquals(Uri.parse("http://127.0.0.1:" + cloud.getPort() + "/files/com.game.one.xapk"), shadowOf(request).getUri());
        assertEquals(entry.getPath(), shadowOf(request).getDestination().getPath());
        // A second record, download_info keyed by package, keeps the same path and type as JSON.
        DownloadInfo info = new Gson().fromJson(prefs("download_info").getString("com.game.one", null), DownloadInfo.class);
        assertEquals(entry.getPath(), info.getFileName());
        assertEquals(AppCenterActivity.InstallType.ZIP, info.getState());

        // The started event is a POST to appinstall_stats_v2 whose attempt id, source and label
        // ride as query parameters.
        RecordedRequest started = statsEvent("apk_download_started");
        assertEquals("POST", started.getMethod());
        assertEquals("/app_player/appinstall_stats_v2", started.getRequestUrl().encodedPath());
        assertEquals("a1", started.getRequestUrl().queryParameter("attempt_id"));
        assertEquals("store", started.getRequestUrl().queryParameter("source"));
        assertEquals("One", started.getRequestUrl().queryParameter("app_label"));

        // Asking again for a package already downloading sends no further request to the cloud.
        int requests = cloud.getRequestCount();
        bridge().installApk("com.game.one", "One");
        assertEquals("a package that is downloading is not downloaded again", requests, cloud.getRequestCount());
    }

    @Test
    public void apkDownloadReplacesTheOldFileAndSendsNoStatsWhenTheFeatureIsOff() throws Exception {
        // With the stats property set to 0, only the CDN lookup and the file fetch reach the
        // cloud; a third request within a second would fail the test.
        ShadowSystemProperties.override("bst.feature.app_install_stats", "0");
        File old = new File(Environment.getExternalStorageDirectory(), "Download/com.game.two.apk");
        old.getParentFile().mkdirs();
        // A file left at the same Download path is expected to be deleted, and the new entry
        // reuses that path.
        Files.write(old.toPath(), new byte[] {9});

        DownloadEntry entry = download("com.game.two", "Two");

        assertEquals(AppCenterActivity.InstallType.APK, entry.getState());
        assertEquals(old.getAbsolutePath(), entry.getPath());
        assertFalse(old.exists());
        nextRequest();
        nextRequest();
        assertNull(cloud.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void oneProgressPollerReportsEachRecordedDownloadToThePage() throws Exception {
        // a record whose download the manager no longer knows stops no polling
        screen.downloadMap.put("com.game.gone", new DownloadEntry("Gone", "com.game.gone", 999L, "/gone.apk", AppCenterActivity.InstallType.APK, 0));
        // The poller started by this first download is kept, to check that a later download reuses
        // it.
        DownloadEntry entry = download("com.game.one", "One");
        Thread poller = screen.downloadThread;
        // With a total of 200 and 50 bytes so far the page gets 50 * 100 / 200 = 25 percent; 100
        // bytes so far gives 50.
        ShadowDownloads.row(downloads, entry.getSize()).setTotalSize(200);
        ShadowDownloads.row(downloads, entry.getSize()).setBytesSoFar(50);

        assertTrue(Screens.waitFor(() -> "setFleDownloadProgress(25, 'com.game.one')".equals(lastScript())));
        ShadowDownloads.row(downloads, entry.getSize()).setBytesSoFar(100);
        assertTrue(Screens.waitFor(() -> "setFleDownloadProgress(50, 'com.game.one')".equals(lastScript())));

        // A second download starts no new poller: the same thread object stays in downloadThread.
        download("com.game.two", "Two");
        assertSame(poller, screen.downloadThread);
    }

    @Test
    public void completedDownloadStartsTheInstallServiceOnce() throws Exception {
        DownloadEntry entry = download("com.game.one", "One");
        // With the file written and the row successful, the completion broadcast is expected to
        // hand the file to the install service.
        File file = finish(entry);

        sendComplete(entry.getSize());

        // The install intent carries the package, file path, type APK, label, attempt id and
        // source of the original request.
        Intent install = nextServiceTo(ApkInstallService.class);
        assertEquals("com.game.one", install.getStringExtra("package_name"));
        assertEquals(file.getPath(), install.getStringExtra("file_path"));
        assertEquals("APK", install.getStringExtra("file_type"));
        assertEquals("One", install.getStringExtra("app_label"));
        assertEquals("a1", install.getStringExtra("attempt_id"));
        assertEquals("store", install.getStringExtra("source"));
        // The package is flagged in pending_installs and not kept among completed downloads, and a
        // notification is posted under the package name's hashCode.
        assertTrue(prefs("pending_installs").getBoolean("com.game.one", false));
        assertFalse(prefs("completed_downloads").contains("com.game.one"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification("com.game.one".hashCode()));
        assertTrue(Screens.waitFor(() -> "setFleInstallationState('installing','com.game.one');".equals(lastScript())));
        // The completed stats event is searched for among the requests that follow.
        assertNotNull(statsEvent("apk_download_completed"));

        // A second completion for the same id starts no service, so each download is installed
        // once.
        sendComplete(entry.getSize());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void failedDownloadToastsTheReasonAndDropsTheRecord() throws Exception {
        DownloadEntry entry = download("com.game.one", "One");
        // The row fails with ERROR_INSUFFICIENT_SPACE, whose reason text and code the toast is
        // expected to show.
        ShadowDownloads.fail(downloads, entry.getSize(), DownloadManager.ERROR_INSUFFICIENT_SPACE);

        // A completion for an id the flow never recorded (the real id + 100) is ignored and shows
        // no toast.
        sendComplete(entry.getSize() + 100);
        assertNull(ShadowToast.getTextOfLatestToast());

        sendComplete(entry.getSize());

        assertEquals("Download of One failed: Not enough storage space (Code: 1006)", ShadowToast.getTextOfLatestToast());
        // After the failure the record leaves both the saved data and the screen's map, and the
        // page is told the install was cancelled.
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.one"));
        assertFalse(screen.downloadMap.containsKey("com.game.one"));
        assertEquals("setFleInstallationState('cancelled','com.game.one');", lastScript());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void downloadUnknownToTheManagerInstallsAnExistingFileElseIsDropped() throws Exception {
        DownloadEntry kept = download("com.game.one", "One");
        File file = finish(kept);
        // Removing the row makes the manager forget the download while the file stays, so
        // completion has to fall back to the file on disk.
        downloads.remove(kept.getSize());
        Files.write(file.toPath(), new byte[] {1});

        sendComplete(kept.getSize());
        assertEquals(file.getAbsolutePath(), nextServiceTo(ApkInstallService.class).getStringExtra("file_path"));

        // With neither a row nor a file behind it, the record is dropped and no install starts.
        DownloadEntry lost = download("com.game.two", "Two");
        downloads.remove(lost.getSize());
        sendComplete(lost.getSize());
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.two"));
        assertNull(shadowApp.getNextStartedService());
    }

    /**
     * Runs ApkInstallService for a single start and returns the service it started, or null when
     * it started none.
     */
    private Intent runInstallService(String fileType, File file) {
        Intent start = new Intent(app, ApkInstallService.class).putExtra("package_name", "com.game.one")
                .putExtra("file_path", file.getPath()).putExtra("file_type", fileType).putExtra("attempt_id", "a1");
        Robolectric.buildService(ApkInstallService.class, start).create().startCommand(0, 1);
        return shadowApp.getNextStartedService();
    }

    @Test
    public void installServiceSendsApksToInstallAndZipsToUnzip() throws Exception {
        File apk = folder.newFile("com.game.one.apk");
        File xapk = folder.newFile("com.game.one.xapk");
        // Both install and unzip commands go to this command processor service, told apart by the
        // intent action.
        ComponentName processor = new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService");

        Intent install = runInstallService("APK", apk);
        assertEquals(processor, install.getComponent());
        assertEquals("installApk", install.getAction());
        assertEquals(apk.getPath(), install.getStringExtra("path"));
        assertEquals("a1", install.getStringExtra("attemptId"));
        assertEquals("GameCenter", install.getStringExtra("source"));
        // Sending the install command also flags the package in pending_installs.
        assertTrue(prefs("pending_installs").getBoolean("com.game.one", false));

        Intent unzip = runInstallService("ZIP", xapk);
        assertEquals("unzipFile", unzip.getAction());
        // Unzip passes only the file name, with the package under pkgName.
        assertEquals("com.game.one.xapk", unzip.getStringExtra("fileName"));
        assertEquals("com.game.one", unzip.getStringExtra("pkgName"));

        // A path with no file behind it starts nothing.
        assertNull(runInstallService("APK", new File(folder.getRoot(), "missing.apk")));
    }

    private void respond(int rval, String path) {
        // The response broadcast holds only rval and the downloaded file's path, so the path is
        // the only link back to the package; these tests use 0 for success and 1 for failure.
        app.sendBroadcast(new Intent("com.mirino.action.INSTALL_APK_RESPONSE").putExtra("rval", rval).putExtra("path", path));
    }

    @Test
    public void failedInstallResponseToastsAndReportsOnChinaBuilds() throws Exception {
        // With oem set to nxt_cn, a failed install is expected to toast, clear pending_installs
        // and the record, tell the page cancelled and send apk_install_fail.
        ShadowSystemProperties.override("bst.oem", "nxt_cn");
        DownloadEntry entry = download("com.game.one", "One");
        prefs("pending_installs").edit().putBoolean("com.game.one", true).commit();

        respond(1, entry.getPath());
        Screens.waitFor(() -> true);

        assertEquals("Installation of One failed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("pending_installs").contains("com.game.one"));
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.one"));
        assertEquals("setFleInstallationState('cancelled','com.game.one');", lastScript());
        assertNotNull(statsEvent("apk_install_fail"));
    }

    @Test
    public void successfulInstallResponseIsHandledUnlessTheIconIsHidden() throws Exception {
        DownloadEntry shown = download("com.game.one", "One");
        DownloadEntry hidden = download("com.game.two", "Two");
        Screens.install(app, "com.game.one", false);
        Screens.install(app, "com.game.two", false);
        // Hiding com.game.two's icon puts it in hiddenAppList, so its success response is expected
        // to leave its record while com.game.one's is completed.
        showIcon("com.game.two", 0);
        assertTrue(screen.hiddenAppList.contains("com.game.two"));

        respond(0, shown.getPath());
        respond(0, hidden.getPath());
        Screens.waitFor(() -> true);

        assertEquals("One was installed", ShadowToast.getTextOfLatestToast());
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.one"));
        assertTrue(AppCenterParams.loadDownloadData(app).containsKey("com.game.two"));
        assertNotNull(statsEvent("apk_install_success"));
    }

    @Test
    public void addedPackageCompletesItsDownloadAndNotifies() throws Exception {
        DownloadEntry entry = download("com.game.one", "One");
        Screens.install(app, "com.game.one", false);

        // A package-added broadcast for a recorded package completes it: toast, page state
        // completed, a notification that opens the package, and the manager request removed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.one")));
        Screens.waitFor(() -> true);

        assertEquals("One was installed", ShadowToast.getTextOfLatestToast());
        assertEquals("setFleInstallationState('completed','com.game.one');", lastScript());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is read under id 0, unlike the download notification keyed
        // by the package name's hashCode.
        Notification done = shadowOf(notifications).getNotification(0);
        assertEquals("com.game.one", shadowOf(done.contentIntent).getSavedIntent().getComponent().getPackageName());
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.one"));
        assertNull(requestOf(entry.getSize()));
        assertNotNull(statsEvent("apk_install_success"));
    }

    private void showIcon(String pkg, int show) throws InterruptedException {
        // The show/hide receiver is addressed by component; show_icon 0 hides, 1 shows, and -1 has
        // its own outcome, checked in the next test.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, AppShowHideReceiver.class))
                .putExtra("show_icon", show).putExtra("pkg_name", pkg));
        Screens.waitFor(() -> true);
    }

    @Test
    public void showingAnIconHandlesTheInstallAndMinusOneDropsTheDownload() throws Exception {
        download("com.game.one", "One");
        DownloadEntry dropped = download("com.game.two", "Two");
        Screens.install(app, "com.game.one", false);
        // Both icons are hidden first, so the show and -1 cases start from hidden packages.
        showIcon("com.game.one", 0);
        showIcon("com.game.two", 0);

        // Showing an installed package's icon removes it from the hidden list and completes its
        // install like a success response.
        showIcon("com.game.one", 1);
        assertFalse(screen.hiddenAppList.contains("com.game.one"));
        assertEquals("One was installed", ShadowToast.getTextOfLatestToast());
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.one"));

        // -1 removes the package from the hidden list, drops its record and removes its manager
        // request.
        showIcon("com.game.two", -1);
        assertFalse(screen.hiddenAppList.contains("com.game.two"));
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.two"));
        assertNull(requestOf(dropped.getSize()));
    }

    @Test
    public void installRequestDownloadsAMissingPackageAndOpensAnInstalledOne() throws Exception {
        Screens.install(app, "com.game.one", false);
        Intent request = new Intent().setComponent(new ComponentName(app, InstallAppReceiver.class));

        // An installed package has its activity started; a missing one instead gets a download
        // record and a CDN lookup.
        app.sendBroadcast(new Intent(request).putExtra("pkg_name", "com.game.one"));
        assertTrue(Screens.waitFor(() -> shadowApp.peekNextStartedActivity() != null));
        assertEquals("com.game.one", shadowApp.getNextStartedActivity().getComponent().getPackageName());

        app.sendBroadcast(new Intent(request).putExtra("pkg_name", "com.game.two"));
        assertTrue(Screens.waitFor(() -> AppCenterParams.loadDownloadData(app).containsKey("com.game.two")));
        assertEquals("com.game.two", nextRequest().getRequestUrl().queryParameter("cdn_app_package_name"));
    }

    @Test
    public void installResultDownloadRequestDownloadsThePackage() throws Exception {
        // Built with the bridge and a main-thread handler; the test expects code 1001 with no data
        // to start a download for the given package and label.
        new AppCenterActivity$JsBridge$InstallResultReceiver(bridge(), new Handler(Looper.getMainLooper()), "com.game.one", "One").send(1001, null);

        assertTrue(Screens.waitFor(() -> AppCenterParams.loadDownloadData(app).containsKey("com.game.one")));
        assertEquals("One", AppCenterParams.loadDownloadData(app).get("com.game.one").getName());
    }

    @Test
    public void removedPackageDropsEveryRecordAndItsDownload() throws Exception {
        DownloadEntry entry = download("com.game.one", "One");
        // Each keyed preferences store gets an entry for the package, so removal can be checked
        // across all of them.
        for (String name : new String[] {"pending_downloads", "pending_installs", "completed_downloads"}) {
            prefs(name).edit().putString("com.game.one", "x").commit();
        }

        // Robolectric matches the manifest receiver to the broadcast but does not deliver it
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.one"));
        for (BroadcastReceiver receiver : shadowApp.getReceiversForIntent(removed)) {
            receiver.onReceive(app, removed);
        }

        // Removal is expected to clear the download data, all four stores and the manager request.
        assertFalse(AppCenterParams.loadDownloadData(app).containsKey("com.game.one"));
        for (String name : new String[] {"download_info", "pending_downloads", "pending_installs", "completed_downloads"}) {
            assertFalse(name, prefs(name).contains("com.game.one"));
        }
        assertNull(requestOf(entry.getSize()));
    }

    @Test
    public void restoreInstallsFinishedDownloadsAndFlagsLostOnes() throws Exception {
        // Three downloads end in three states: finished with a successful row, paused with a file,
        // and still running without a file.
        DownloadEntry finished = download("com.game.one", "One");
        finish(finished);
        DownloadEntry paused = download("com.game.two", "Two");
        finish(paused);
        // The second row is set back to paused after finish marked it successful.
        ShadowDownloads.row(downloads, paused.getSize()).setStatus(DownloadManager.STATUS_PAUSED);
        download("com.game.three", "Three");

        // A plain restore start is expected to install the finished download and drop its
        // download_info, flag the running one in pending_downloads, keep the paused one and
        // broadcast a retry of downloads.
        Robolectric.buildService(DownloadRestoreService.class, new Intent()).create().startCommand(0, 1);

        Intent install = nextServiceTo(ApkInstallService.class);
        assertEquals("com.game.one", install.getStringExtra("package_name"));
        assertEquals(finished.getPath(), install.getStringExtra("file_path"));
        assertTrue(Screens.waitFor(() -> !prefs("download_info").contains("com.game.one")));
        assertTrue(Screens.waitFor(() -> prefs("pending_downloads").getBoolean("com.game.three", false)));
        assertTrue(prefs("download_info").contains("com.game.two"));
        assertTrue(Screens.waitFor(() -> shadowApp.getBroadcastIntents().stream()
                .anyMatch(i -> "android.provider.downloads.action.RETRY_DOWNLOADS".equals(i.getAction()))));
    }

    @Test
    public void restoreWithCheckCompletedInstallsCompletedDownloadsWhoseFileExists() throws Exception {
        File file = folder.newFile("com.game.one.xapk");
        Files.write(file.toPath(), new byte[] {1});
        Map<String, Object> completed = new HashMap<>();
        // Each completed record holds a value under a, the file path and the file type;
        // com.game.gone points at a file that does not exist.
        completed.put("a", 7L);
        completed.put("filePath", file.getPath());
        completed.put("fileType", "ZIP");
        prefs("completed_downloads").edit().putString("com.game.one", new Gson().toJson(completed))
                .putString("com.game.gone", "{\"a\":8,\"filePath\":\"/missing.apk\",\"fileType\":\"APK\"}").commit();

        // a plain start, then one that asks for the check while the first pass may still run
        ServiceController<DownloadRestoreService> service = Robolectric.buildService(DownloadRestoreService.class, new Intent())
                .create().startCommand(0, 1);
        // The second start carries check_completed and start id 2.
        service.withIntent(new Intent().putExtra("check_completed", true)).startCommand(0, 2);

        Intent install = nextServiceTo(ApkInstallService.class);
        assertEquals(file.getPath(), install.getStringExtra("file_path"));
        assertEquals("ZIP", install.getStringExtra("file_type"));
        // The completed store ends empty: the existing file is installed and the record whose file
        // is missing is removed too.
        assertTrue(Screens.waitFor(() -> prefs("completed_downloads").getAll().isEmpty()));
        // each pass stops the service only for its own start, so the last one stops it
        assertTrue(Screens.waitFor(() -> shadowOf(service.get()).getStopSelfId() == 2));
    }
}
