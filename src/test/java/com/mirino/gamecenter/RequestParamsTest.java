/*
 * Tests for the request-parameter helpers, run with fourteen bst.* properties overridden and a
 * stored web app version of "w7". Several cases compare AppCenterParams with AppPrefs on the same
 * input, so the two must produce identical text. Other cases cover OEM checks, property defaults,
 * the user-app test, shared download records and debug logging.
 */
package com.mirino.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.mirino.gamecenter.util.AppPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.download.AppCenterParams;
import app.download.DownloadEntry;
import property.PropertyReader;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    /**
     * Property name and value pairs. Each expected pair below takes its value from here, and
     * bst.version appears as player_version.
     */
    private static final String[][] PROPERTIES = {
            {"bst.oem", "nxt"}, {"bst.version", "5.1"}, {"bst.status.hypervisor", "hv"}, {"bst.guid", "g"},
            {"bst.locale", "en"}, {"bst.bluestacks_account_id", "acc"}, {"bst.country", "DE"},
            {"bst.machine_id", "m"}, {"bst.version_machine_id", "vm"}, {"bst.android_id", "aid"},
            {"bst.android_image", "img"}, {"bst.instance", "i1"}, {"bst.campaign_hash", "ch"}, {"bst.install_id", "inst"}};
    /**
     * Expected prefix, in the order the helpers must emit it. None of the values needs URL
     * encoding, so raw and encoded text match.
     */
    private static final String PAIRS = "oem=nxt&player_version=5.1&hypervisor=hv&guid=g&locale=en&bluestacks_account_id=acc"
            + "&country=DE&machine_id=m&version_machine_id=vm&android_id=aid&android_image=img&instance=i1"
            + "&campaign_hash=ch&install_id=inst";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCenterActivity activity;

    @Before
    public void setUp() {
        for (String[] property : PROPERTIES) {
            ShadowSystemProperties.override(property[0], property[1]);
        }
        // The path lies in a fresh temp folder and is never written, so no different-image list
        // exists for these tests.
        activity = Screens.launch(new Intent(), new File(folder.getRoot(), "different_image_pkgs"), "http://127.0.0.1:9").get();
        // commit returns only after the write, so "w7" is stored before any test body runs.
        activity.getSharedPreferences("com.mirino.gamecenter", Context.MODE_PRIVATE).edit()
                .putString("app_center_web_app_version", "w7").commit();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void bodiesAndQueryStringsCarryThePropertiesInOrder() {
        // The query string stops at the property pairs, while the bodies below also append the web
        // app version.
        assertEquals(PAIRS, AppCenterParams.buildQueryString(activity));
        assertEquals(PAIRS, AppPrefs.getQueryString(activity));
        assertEquals(PAIRS + "&game_center_webapp_version=w7", text(AppCenterParams.buildWebAppBody(activity)));
        assertEquals(PAIRS + "&game_center_webapp_version=w7", text(AppPrefs.getBaseParamsBytes(activity)));
        // Arguments "com.game.one", true, false, "a1" add the section, package, attempt_id and
        // is_auto_install=true. The false flag adds nothing.
        assertEquals(PAIRS + "&game_center_webapp_version=w7&section=ApkInstallation&cdn_app_package_name=com.game.one"
                + "&attempt_id=a1&is_auto_install=true", text(AppPrefs.buildApkInstallBody(activity, "com.game.one", true, false, "a1")));
        // The intent's type and section extras are appended in that order, after the version.
        assertEquals(PAIRS + "&game_center_webapp_version=w7&type=t&section=s", text(AppCenterParams.buildIntentBody(activity,
                new Intent().putExtra("type", "t").putExtra("section", "s"))));
    }

    @Test
    public void requestBodyAddsOnlyTrueFlagsAndEncodesOnlyTheQuery() {
        String base = PAIRS + "&game_center_webapp_version=w7&cdn_app_package_name=com.game.one&attempt_id=";

        // A null attempt id is written as the text "null", and false flags and empty section and
        // query add no pairs.
        assertEquals(base + "null", text(AppCenterParams.buildRequestBody(activity, "com.game.one", false, false, null, "", "")));
        // Only the query is encoded: "a b&c" becomes "a+b%26c", a space turning into "+" and "&"
        // into "%26". The flags add is_auto_install and is_package_update.
        assertEquals(base + "a1&is_auto_install=true&is_package_update=true&section=Search&query=a+b%26c",
                text(AppCenterParams.buildRequestBody(activity, "com.game.one", true, true, "a1", "Search", "a b&c")));
    }

    @Test
    public void oemRulesAndFeatureFlags() {
        // "MSI5_CN" is expected to count as a China build but not as NXT_MAC2.
        ShadowSystemProperties.override("bst.oem", "MSI5_CN");
        assertTrue(AppCenterParams.isChinaBuild(activity));
        assertFalse(AppCenterParams.isNxtMac2(activity));
        // Upper case "NXT_MAC2" is rejected and only "nxt_mac2" matches, so the comparison is
        // case-sensitive.
        ShadowSystemProperties.override("bst.oem", "NXT_MAC2");
        assertFalse(AppCenterParams.isNxtMac2(activity));
        ShadowSystemProperties.override("bst.oem", "nxt_mac2");
        assertTrue(AppCenterParams.isNxtMac2(activity));
        assertFalse(AppCenterParams.isChinaBuild(activity));

        // The popup flag is off when unset and when "2", and on only for "1".
        assertFalse(AppCenterParams.isNowggLoginPopupEnabled(activity));
        ShadowSystemProperties.override("bst.feature.nowgg_login_popup", "2");
        assertFalse(AppCenterParams.isNowggLoginPopupEnabled(activity));
        ShadowSystemProperties.override("bst.feature.nowgg_login_popup", "1");
        assertTrue(AppCenterParams.isNowggLoginPopupEnabled(activity));
    }

    @Test
    public void unsetOrUnreadablePropertiesGiveTheDefault() {
        assertEquals("", AppCenterParams.getLauncherGuid(activity));
        ShadowSystemProperties.override("bst.feature.app_install_stats", "yes");
        // "yes" is not an integer, so the default 1 comes back instead of an exception.
        assertEquals(1, PropertyReader.getInt(activity, "bst.feature.app_install_stats", 1));
        assertTrue(PropertyReader.getBoolean(activity, "bst.unset.flag", true));
    }

    @Test
    public void updatedSystemAppsAreNotUserApps() {
        // A fresh ApplicationInfo has flags 0 and counts as a user app.
        ApplicationInfo app = new ApplicationInfo();
        assertTrue(AppCenterParams.isUserApp(app));
        assertTrue(AppPrefs.isNotSystemApp(app));
        // FLAG_UPDATED_SYSTEM_APP alone is enough for both helpers to reject the app.
        app.flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertFalse(AppCenterParams.isUserApp(app));
        assertFalse(AppPrefs.isNotSystemApp(app));
    }

    @Test
    public void downloadDataIsSharedByBothReadersAndRemovedWithItsTask() {
        assertTrue(AppCenterParams.loadDownloadData(activity).isEmpty());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueuing creates a real shadow request, so its id can later be checked for removal.
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:9/one.apk")));
        Map<String, DownloadEntry> downloads = AppCenterParams.loadDownloadData(activity);
        downloads.put("com.game.one", new DownloadEntry("One", "com.game.one", id, "/one.apk", AppCenterActivity.InstallType.APK, 0));
        downloads.put("com.game.two", new DownloadEntry("Two", "com.game.two", -1L, "/two.apk", AppCenterActivity.InstallType.ZIP, 0));
        // A key that is not present removes nothing, yet AppPrefs then sees com.game.two with
        // state ZIP. That shows this call stores the map that both readers share.
        AppCenterParams.removeDownload(activity, downloads, "none", -1);

        assertEquals(AppCenterActivity.InstallType.ZIP, AppPrefs.getDownloadData(activity).get("com.game.two").getState());
        // Removing com.game.one by its id must drop the entry, leaving one, and also delete the
        // DownloadManager request.
        AppPrefs.removeDownload(activity, AppPrefs.getDownloadData(activity), "com.game.one", id);

        assertEquals(1, AppCenterParams.loadDownloadData(activity).size());
        assertNull(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
    }

    @Test
    public void debugLoggingFollowsTheDebugProperty() {
        // With the debug property unset, nothing is logged under the tag.
        AppCenterParams.logDebug("params-test", "quiet");
        assertTrue(ShadowLog.getLogsForTag("params-test").isEmpty());

        // The property is set and a fresh screen is launched before logging, after which both
        // helpers are expected to log once each.
        ShadowSystemProperties.override("bst.debug.gamecenter", "true");
        Screens.launch(new Intent(), new File(folder.getRoot(), "different_image_pkgs"), "http://127.0.0.1:9");
        AppCenterParams.logDebug("params-test", "heard");
        AppPrefs.logDebug("params-test", "heard too");
        assertEquals(2, ShadowLog.getLogsForTag("params-test").size());
    }
}
