/*
 * Robolectric tests that call the JavaScript interface the screen registers as "gmApi" directly
 * and check what it starts: activities and services recorded by the shadow application. Each test
 * launches the screen through Screens.launch with a different-image list file holding one package
 * and a cloud URL on the local host. Started activities and started services are kept in separate
 * queues, and getNextStarted* removes the head. So each assertion reads the intent produced by the
 * bridge call just before it, and the tests must consume intents in the order they were started.
 */
package com.mirino.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /**
     * The component that the service intents for openUrl and for the unsupported-app popup must
     * name, checked against getComponent.
     */
    private static final ComponentName COMMAND_PROCESSOR = new ComponentName("com.mirino.BstCommandProcessor",
            "com.mirino.BstCommandProcessor.BstCommandProcessorService");

    /**
     * Gives each test a fresh directory that is deleted afterwards, so one test's different-image
     * list never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ShadowApplication shadowApp;
    /**
     * Path handed to every launch; Screens.launch sets it on the activity before setup runs.
     */
    private File differentImages;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        differentImages = new File(folder.getRoot(), "different_image_pkgs");
        // A JSON array with the single entry "com.game.other". gmGetUnsupportedApps returns it,
        // and installApk routes that package to the command processor.
        Files.write(differentImages.toPath(), "[\"com.game.other\"]".getBytes(StandardCharsets.UTF_8));
    }

    private AppCenterActivity.JsBridge bridge(AppCenterActivity activity) {
        // The cast assumes the object registered under "gmApi" is a JsBridge; any other registered
        // type fails here with ClassCastException.
        return (AppCenterActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("gmApi");
    }

    private AppCenterActivity launch(Intent intent) {
        // Runs the controller's full setup before returning the activity, so its WebView and
        // postData exist when a test reads them.
        return Screens.launch(intent, differentImages, "http://127.0.0.1:9").get();
    }

    /**
     * Registers an activity for ACTION_VIEW on https with CATEGORY_DEFAULT. Implicit startActivity
     * resolution requires the default category, so without it https intents would still resolve to
     * nothing.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void stateCallsReachTheNextBodyAndTheNewIntentDecision() {
        // RecordingScreen is used instead of the plain activity because the test reads its
        // recreated, section and appLabel fields.
        ActivityController<AppCenterActivityTest.RecordingScreen> screen = Screens.launch(AppCenterActivityTest.RecordingScreen.class,
                new Intent().putExtra("package_name", "com.game.one"), differentImages, "http://127.0.0.1:9");
        AppCenterActivity.JsBridge bridge = bridge(screen.get());

        bridge.setWebAppVersion("3.1");
        // The check runs on a second, separately launched screen, so the version set through the
        // first screen's bridge must outlive that bridge. For "3.1", the new body ends with
        // "&game_center_webapp_version=3.1".
        assertTrue(new String(launch(new Intent()).postData, StandardCharsets.UTF_8).endsWith("&game_center_webapp_version=3.1"));

        // After the back-button call, a new intent for the same package is expected to recreate
        // the screen.
        bridge.gmBackButtonPressed();
        screen.newIntent(new Intent().putExtra("package_name", "com.game.one"));
        assertTrue(screen.get().recreated);

        // Cleared so the next assertFalse reflects only the second newIntent and not the first.
        screen.get().recreated = false;
        // Once page info names the same package, the same newIntent must not recreate. The call
        // also records section "ApkInstallation" and the given label.
        bridge.gmSetAppSpecificPageInfo("com.game.one", "One");
        assertEquals("ApkInstallation", screen.get().section);
        assertEquals("One", screen.get().appLabel);
        screen.newIntent(new Intent().putExtra("package_name", "com.game.one"));
        assertFalse(screen.get().recreated);
    }

    @Test
    public void installedAppsLeaveOutSystemPackagesAndUnsupportedAppsComeFromTheList() throws Exception {
        Screens.install(app, "com.game.user", false);
        Screens.install(app, "com.android.system", true);
        AppCenterActivity.JsBridge bridge = bridge(launch(new Intent()));

        // The result is JSON text holding an object per app, such as
        // {"app_package":"com.game.user"}. The FLAG_SYSTEM package must be absent.
        String installed = bridge.gmGetInstalledApps();
        assertTrue(installed.contains("{\"app_package\":\"com.game.user\"}"));
        assertFalse(installed.contains("com.android.system"));
        assertEquals("com.game.other", new JSONArray(bridge.gmGetUnsupportedApps()).getString(0));
    }

    @Test
    public void installAppGoogleLaunchesAnInstalledAppElseOpensTheStoreWithTheAffiliateIntent() {
        Screens.install(app, "com.game.one", false);
        AppCenterActivity.JsBridge bridge = bridge(launch(new Intent()));

        // The package is installed with a launcher activity, so the call starts that package and
        // no store intent is expected.
        bridge.gmInstallAppGoogle("icon", "One", "store", "com.game.one");
        assertEquals("com.game.one", shadowApp.getNextStartedActivity().getComponent().getPackageName());

        bridge.gmInstallAppGoogle("icon", "Two", "store", "com.game.two");
        // For a package that is not installed, a service intent goes out first. Services and
        // activities are queued separately, so reading it before the market activity does not
        // shift either queue.
        Intent affiliate = shadowApp.getNextStartedService();
        assertEquals("com.mirino.home", affiliate.getPackage());
        assertEquals("com.mirino.home.AFFILIATE_HANDLER_HTML", affiliate.getAction());
        assertEquals("com.game.two", affiliate.getStringExtra("app_pkg"));
        assertEquals("AndroidGameCenter", affiliate.getStringExtra("WINDOWS_SOURCE"));
        // The launch intent carried no attempt_id, so none may be forwarded.
        assertFalse(affiliate.hasExtra("attempt_id"));
        assertEquals("market://details?id=com.game.two", shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void storeSearchFallsBackToTheWebWithoutAStoreApp() {
        installBrowser();
        AppCenterActivity.JsBridge bridge = bridge(launch(new Intent()));
        // From here on, startActivity throws when no activity resolves. Only https is handled, so
        // the test expects the first recorded activity to be the web search URL built from
        // "racing".
        shadowApp.checkActivities(true);

        bridge.gmOpenGoogleSearch("racing");

        assertEquals("https://play.google.com/store/search?q=racing&c=apps", shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void guestUrlOpensOnlyWhenSomethingHandlesIt() {
        AppCenterActivity.JsBridge bridge = bridge(launch(new Intent()));
        // No browser is installed yet, so no activity may be recorded.
        bridge.openGuestUrl("https://guest.example/page");
        assertNull(shadowApp.getNextStartedActivity());

        installBrowser();
        bridge.openGuestUrl("https://guest.example/page");
        assertEquals("https://guest.example/page", shadowApp.getNextStartedActivity().getDataString());
    }

    @Test
    public void urlsAndUnsupportedAppsGoToTheCommandProcessor() {
        AppCenterActivity.JsBridge bridge = bridge(launch(new Intent()));

        bridge.openUrl("https://store.example/x");
        Intent open = shadowApp.getNextStartedService();
        assertEquals(COMMAND_PROCESSOR, open.getComponent());
        assertEquals("openUrl", open.getAction());
        assertEquals("https://store.example/x", open.getStringExtra("url"));

        bridge.gmShowUnsupportedAppPopup("com.game.other");
        Intent popup = shadowApp.getNextStartedService();
        assertEquals(COMMAND_PROCESSOR, popup.getComponent());
        assertEquals("differentImagePkgLaunch", popup.getAction());
        assertEquals("com.game.other", popup.getStringExtra("pkg"));
    }

    @Test
    public void currentInstallationSendsTheTrackingSourceAndReusesTheHandedAttemptId() {
        // The launch intent names com.game.one, attempt id "a1" and the dock flag. These three
        // decide the tracking source and whether the attempt id is reused.
        AppCenterActivity.JsBridge dock = bridge(launch(new Intent().putExtra("package_name", "com.game.one")
                .putExtra("attempt_id", "a1").putExtra("from_dock", true)));
        dock.gmSetCurrentApkInstallationPkg("com.game.one");
        Intent fromDock = shadowApp.getNextStartedService();
        assertEquals("GameCenterApkInstallationDock", fromDock.getStringExtra("WINDOWS_SOURCE"));
        assertTrue(fromDock.getBooleanExtra("google_account", false));
        assertEquals("a1", fromDock.getStringExtra("attempt_id"));

        // A package other than the launched one must not reuse "a1".
        dock.gmSetCurrentApkInstallationPkg("com.game.two");
        assertNotEquals("a1", shadowApp.getNextStartedService().getStringExtra("attempt_id"));

        // With both dock and exit-popup flags set, the exit-popup source wins.
        AppCenterActivity.JsBridge exit = bridge(launch(new Intent().putExtra("from_dock", true).putExtra("is_exit_popup", true)));
        exit.gmSetCurrentApkInstallationPkg("com.game.one");
        assertEquals("GameCenterApkInstallationExitPopup", shadowApp.getNextStartedService().getStringExtra("WINDOWS_SOURCE"));

        // With neither flag set, the source is the store one.
        AppCenterActivity.JsBridge store = bridge(launch(new Intent()));
        store.gmSetCurrentApkInstallationPkg("com.game.one");
        assertEquals("GameCenterApkInstallationStore", shadowApp.getNextStartedService().getStringExtra("WINDOWS_SOURCE"));
    }

    @Test
    public void installApkHandsDifferentImagePackagesOnAndLaunchesInstalledOnes() {
        Screens.install(app, "com.game.one", false);
        AppCenterActivity.JsBridge bridge = bridge(launch(new Intent()));

        // com.game.other is in the different-image list, so the four-argument call hands it to the
        // command processor instead of installing.
        bridge.installApk("com.game.other", "Other", "a1", "store");
        assertEquals("differentImagePkgLaunch", shadowApp.getNextStartedService().getAction());

        // The two-argument overload with an installed package starts that package.
        bridge.installApk("com.game.one", "One");
        assertEquals("com.game.one", shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void installResultOtherThanDownloadLaunchesThePackage() throws Exception {
        Screens.install(app, "com.game.one", false);
        AppCenterActivity.JsBridge bridge = bridge(launch(new Intent()));

        // send delivers through the main-looper handler, so nothing runs until the looper is
        // driven. waitFor idles it in 20 ms steps until an activity is recorded or five seconds
        // pass.
        new AppCenterActivity$JsBridge$InstallResultReceiver(bridge, new Handler(Looper.getMainLooper()), "com.game.one", "One").send(0, null);
        assertTrue(Screens.waitFor(() -> shadowApp.peekNextStartedActivity() != null));
        assertEquals("com.game.one", shadowApp.getNextStartedActivity().getComponent().getPackageName());

        // Same check for the status receiver, this time with result code 1 and not 0.
        new AppCenterActivity$JsBridge$InstallStatusReceiver(bridge, new Handler(Looper.getMainLooper()), "com.game.one", "One").send(1, null);
        assertTrue(Screens.waitFor(() -> shadowApp.peekNextStartedActivity() != null));
        assertEquals("com.game.one", shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }
}
