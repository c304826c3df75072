/*
 * Robolectric tests for AppCenterActivity. They cover the POST body it builds from launch extras
 * and system properties, its OEM-dependent background and the watched different-image package
 * list. They also cover page-finished and page-error handling, back navigation, recreation on new
 * intents and receiver cleanup. Each test launches the screen through Screens.launch with a
 * per-test list file and a local cloud address, drives the WebViewClient, views or lifecycle
 * directly, then reads the activity's fields. Where a background thread is involved,
 * Screens.waitFor polls until the expected state appears.
 */
package com.mirino.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mirino.gamecenter.receiver.PackageInstallReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.download.DownloadEntry;

@RunWith(RobolectricTestRunner.class)
public class AppCenterActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * File the screen reads the different-image package list from; it lies in the temporary
     * folder, so each test starts without it unless the test writes one.
     */
    private File differentImages;
    /**
     * Kept so tests can drive the lifecycle (pause, stop, destroy) of the screen launched last.
     */
    private ActivityController<AppCenterActivity> controller;

    @Before
    public void setUp() {
        differentImages = new File(folder.getRoot(), "different_image_pkgs");
    }

    private AppCenterActivity launch(Intent intent) {
        // The tests check the URL and body the screen builds from this base address, not any
        // answer from it.
        controller = Screens.launch(intent, differentImages, "http://127.0.0.1:9");
        return controller.get();
    }

    /** A page view whose load has reached 100, which Robolectric's WebView never reports. */
    private static WebView loadedView(AppCenterActivity activity) {
        return new WebView(activity) {
            @Override
            public int getProgress() {
                return 100;
            }
        };
    }

    /**
     * The client the screen installed on its web view, so tests can fire page events the way the
     * WebView itself would.
     */
    private static WebViewClient client(AppCenterActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /** Records what the screen posts to its page. */
    private static List<String> recordPosts(AppCenterActivity activity) {
        List<String> posts = new ArrayList<>();
        // Replacing the screen's web view field sends later reloads to this postUrl, which records
        // the URL and the body decoded as UTF-8, joined by a space, instead of loading anything.
        activity.webView = new GameCenterWebView(activity, null) {
            @Override
            public void postUrl(String url, byte[] postData) {
                posts.add(url + " " + new String(postData, StandardCharsets.UTF_8));
            }
        };
        return posts;
    }

    @Test
    public void launchWithExtrasPostsTheInstallBodyToTheCloud() {
        // The overridden oem property is expected to appear as the body's first field, oem=nxt.
        ShadowSystemProperties.override("bst.oem", "nxt");
        AppCenterActivity activity = launch(new Intent()
                .putExtra("package_name", "com.game.one")
                .putExtra("extras", "{\"app_name\":\"One\",\"is_auto_install\":true,\"attempt_id\":\"a1\"}"));

        // The page is requested from the fixed get_game_center_html path under the cloud base URL,
        // with postData as its body.
        assertEquals("http://127.0.0.1:9/app_player/get_game_center_html", activity.pageUrl);
        // Values with no source come out as empty fields in a fixed order; the extras JSON then
        // adds section=ApkInstallation, the package as cdn_app_package_name, and attempt_id and
        // is_auto_install from its own keys.
        assertEquals("oem=nxt&player_version=&hypervisor=&guid=&locale=&bluestacks_account_id=&country="
                + "&machine_id=&version_machine_id=&android_id=&android_image=&instance=&campaign_hash="
                + "&install_id=&game_center_webapp_version=&section=ApkInstallation"
                + "&cdn_app_package_name=com.game.one&attempt_id=a1&is_auto_install=true",
                new String(activity.postData, StandardCharsets.UTF_8));
        // The page's script bridge is registered under the name gmApi, which the other tests use
        // to reach it.
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("gmApi"));
    }

    @Test
    public void launchWithoutSectionPostsTheBaseBodyAndAnUpdateFlag() {
        // Without a section or extras only the base fields are posted, so the body ends with the
        // empty game_center_webapp_version.
        AppCenterActivity plain = launch(new Intent().putExtra("package_name", "com.game.one"));
        assertTrue(new String(plain.postData, StandardCharsets.UTF_8).endsWith("&install_id=&game_center_webapp_version="));

        // With section given as a plain extra, attempt_id is copied from the intent and
        // is_package_update=true is appended after it.
        AppCenterActivity update = launch(new Intent().putExtra("section", "ApkInstallation")
                .putExtra("attempt_id", "a2").putExtra("package_name", "com.game.one")
                .putExtra("is_package_update", true));
        assertTrue(new String(update.postData, StandardCharsets.UTF_8)
                .endsWith("&cdn_app_package_name=com.game.one&attempt_id=a2&is_package_update=true"));
    }

    @Test
    public void backgroundFollowsTheOem() {
        // With oem set to msi5 the glow icon gets a background; with any other value tested here,
        // such as nxt, it has none.
        ShadowSystemProperties.override("bst.oem", "msi5");
        AppCenterActivity msi = launch(new Intent());
        assertNotNull(msi.glowIcon.getBackground());

        ShadowSystemProperties.override("bst.oem", "nxt");
        AppCenterActivity other = launch(new Intent());
        assertEquals(null, other.glowIcon.getBackground());
    }

    @Test
    public void differentImagePackagesAreReadAndWatched() throws Exception {
        // The list is written as a JSON array before launch, so it has to be read during startup
        // to show up in differentImagesData.
        Files.write(differentImages.toPath(), "[\"com.game.old\"]".getBytes(StandardCharsets.UTF_8));
        AppCenterActivity activity = launch(new Intent());
        assertEquals("[\"com.game.old\"]", activity.differentImagesData.toString());

        // the list is replaced by a move, which the observer's mask takes (Robolectric reports no CLOSE_WRITE)
        File replacement = new File(folder.getRoot(), "replacement");
        Files.write(replacement.toPath(), "[\"com.game.new\"]".getBytes(StandardCharsets.UTF_8));
        Files.move(replacement.toPath(), differentImages.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The file watcher reacts on another thread, so the test polls until the new array has
        // replaced the old one.
        assertTrue(Screens.waitFor(() -> activity.differentImagesData.toString().equals("[\"com.game.new\"]")));
    }

    @Test
    public void finishedPageIsShownAndAutoInstallRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package has to be installed for the auto-install flag to end in an activity of it
        // being started.
        Screens.install(app, "com.game.one", false);
        AppCenterActivity activity = launch(new Intent().putExtra("package_name", "com.game.one")
                .putExtra("extras", "{\"app_name\":\"One\",\"is_auto_install\":true,\"attempt_id\":\"a1\"}"));
        // Until the page finishes loading, the progress layout is the one shown.
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());

        // A finished load at progress 100 with no recorded error is expected to show the swipe
        // layout holding the page and hide both the progress and the no-internet layouts.
        client(activity).onPageFinished(loadedView(activity), activity.pageUrl);

        assertEquals(View.VISIBLE, activity.swipeRefresh.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        assertEquals(View.GONE, activity.noInternetLayout.getVisibility());
        ShadowApplication shadowApp = shadowOf(app);
        // The installed package's activity is started off the test thread, hence the polling
        // before it is read.
        assertTrue(Screens.waitFor(() -> shadowApp.peekNextStartedActivity() != null));
        assertEquals("com.game.one", shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void finishedPageResumesProgressPollingForRecordedDownloads() throws Exception {
        AppCenterActivity activity = launch(new Intent());
        // A download record saved under download_data in the app's preferences, as Gson JSON of a
        // package-to-entry map.
        Map<String, DownloadEntry> downloads = Collections.singletonMap("com.game.one",
                new DownloadEntry("One", "com.game.one", 7L, "/sdcard/Download/com.game.one.apk", AppCenterActivity.InstallType.APK, 0));
        // commit writes synchronously, so the record is stored before the page-finished event
        // reads it.
        activity.getSharedPreferences("com.mirino.gamecenter", 0).edit().putString("download_data", new Gson().toJson(downloads)).commit();

        client(activity).onPageFinished(loadedView(activity), activity.pageUrl);

        // Finishing the page is expected to load saved downloads into downloadMap and start the
        // progress thread for them.
        assertTrue(activity.downloadMap.containsKey("com.game.one"));
        assertTrue(activity.downloadThread.isAlive());
        // Pausing and stopping the screen has to end the polling thread; join waits up to two
        // seconds for it to exit.
        controller.pause().stop();
        activity.downloadThread.join(2000);
        assertFalse(activity.downloadThread.isAlive());
    }

    @Test
    public void loadErrorShowsNoInternetAndReloadPostsAgain() throws Exception {
        AppCenterActivity activity = launch(new Intent());
        // A minimal main-frame POST request for the page URL, enough for the client's error
        // callback.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(activity.pageUrl); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        // The error arrives before the finish event, so the finish is expected to show the
        // no-internet layout instead of the page.
        client(activity).onReceivedError(activity.webView, request, error);
        client(activity).onPageFinished(loadedView(activity), activity.pageUrl);

        assertEquals(View.VISIBLE, activity.noInternetLayout.getVisibility());
        assertEquals(View.GONE, activity.swipeRefresh.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());

        // The recording view replaces the screen's view before the reload, so the resend is
        // captured rather than loaded.
        List<String> posts = recordPosts(activity);
        String expected = activity.pageUrl + " " + new String(activity.postData, StandardCharsets.UTF_8);
        // The reload button is expected to clear the error flag and post the same URL and body
        // again.
        activity.reloadButton.performClick();
        assertFalse(activity.pageError);

        // SwipeRefreshLayout does not expose its listener, so reflection reads the private
        // mListener field to fire a pull-to-refresh by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefresh)).onRefresh();

        // The button and the pull each post exactly the original URL and body, once each.
        assertEquals(List.of(expected, expected), posts);
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        AppCenterActivity activity = launch(new Intent());
        // When the page can go back, back is spent on the page and the screen stays; otherwise the
        // screen finishes.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Records whether the screen asked to be recreated. */
    public static class RecordingScreen extends AppCenterActivity {
        /**
         * Set by recreate instead of tearing the screen down, so the test can read the decision;
         * the test resets it between checks.
         */
        boolean recreated;

        @Override
        public void recreate() {
            recreated = true;
        }
    }

    @Test
    public void newIntentRecreatesOnlyWhenExtrasOrPackageDiffer() {
        Intent launchIntent = new Intent().putExtra("package_name", "com.game.one");
        ActivityController<RecordingScreen> screen = Screens.launch(RecordingScreen.class, launchIntent, differentImages, "http://127.0.0.1:9");

        // An intent for the same package as at launch keeps the screen as it is.
        screen.newIntent(new Intent().putExtra("package_name", "com.game.one"));
        assertFalse(screen.get().recreated);

        // A different package, or an intent with no package after a launch with one, asks for
        // recreation.
        screen.newIntent(new Intent().putExtra("package_name", "com.game.two"));
        assertTrue(screen.get().recreated);

        screen.get().recreated = false;
        screen.newIntent(new Intent());
        assertTrue(screen.get().recreated);

        // extras without a package on both sides: the same screen
        Intent home = new Intent().putExtra("section", "Home");
        ActivityController<RecordingScreen> plain = Screens.launch(RecordingScreen.class, home, differentImages, "http://127.0.0.1:9");
        plain.newIntent(new Intent(home));
        assertFalse(plain.get().recreated);

        // the page has moved on to another app: a new intent for the launched one reloads it
        ActivityController<RecordingScreen> moved = Screens.launch(RecordingScreen.class, launchIntent, differentImages, "http://127.0.0.1:9");
        ((AppCenterActivity.JsBridge) shadowOf(moved.get().webView).getJavascriptInterface("gmApi")).gmSetAppSpecificPageInfo("com.game.two", "Two");
        // The bridge call reported that the page now shows com.game.two, so an intent for the
        // launched com.game.one no longer matches what is displayed and recreates the screen.
        moved.newIntent(new Intent().putExtra("package_name", "com.game.one"));
        assertTrue(moved.get().recreated);
    }

    @Test
    public void destroyUnregistersThePackageReceiver() {
        AppCenterActivity activity = launch(new Intent());
        ShadowApplication app = shadowOf(activity.getApplication());
        // Launching registers a PackageInstallReceiver on the application; destroy has to remove
        // it so no receiver outlives the screen.
        assertTrue(app.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof PackageInstallReceiver));

        controller.pause().stop().destroy();

        assertFalse(app.getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof PackageInstallReceiver));
    }
}
