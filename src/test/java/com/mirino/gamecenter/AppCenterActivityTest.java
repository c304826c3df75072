package com.mirino.gamecenter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppCenterActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCenterActivity launch(Intent intent) {
        return Screens.launch(intent, new File(folder.getRoot(), "different_image_pkgs"), "http://127.0.0.1:9").get();
    }

    @Test
    public void launchWithExtrasPostsTheInstallBodyToTheCloud() {
        ShadowSystemProperties.override("bst.oem", "nxt");
        AppCenterActivity activity = launch(new Intent()
                .putExtra("package_name", "com.game.one")
                .putExtra("extras", "{\"app_name\":\"One\",\"is_auto_install\":true,\"attempt_id\":\"a1\"}"));

        assertEquals("http://127.0.0.1:9/app_player/get_game_center_html", activity.pageUrl);
        assertEquals("oem=nxt&player_version=&hypervisor=&guid=&locale=&bluestacks_account_id=&country="
                + "&machine_id=&version_machine_id=&android_id=&android_image=&instance=&campaign_hash="
                + "&install_id=&game_center_webapp_version=&section=ApkInstallation"
                + "&cdn_app_package_name=com.game.one&attempt_id=a1&is_auto_install=true",
                new String(activity.postData, StandardCharsets.UTF_8));
    }
}
