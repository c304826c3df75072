package com.mirino.gamecenter;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The start (see README): launches the game center screen in Robolectric as a launcher does, with
 * the bst.* device properties and the launch extras (extra.NAME=value, true/false for flags) given
 * as -D options, then prints what the screen shows. The test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent();
        for (String name : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(name);
            if (name.startsWith("bst.")) {
                ShadowSystemProperties.override(name, value);
            } else if (name.startsWith("extra.")) {
                String key = name.substring("extra.".length());
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        File differentImages = File.createTempFile("different_image_pkgs", "");
        AppCenterActivity screen = Screens.launch(intent, differentImages,
                System.getProperty("bst.bluestacks_cloud_url", "http://127.0.0.1:8080")).get();
        System.out.println("page shown:       " + (screen.swipeRefresh.getVisibility() == View.VISIBLE));
        System.out.println("progress shown:   " + (screen.progressLayout.getVisibility() == View.VISIBLE));
        System.out.println("no-internet shown: " + (screen.noInternetLayout.getVisibility() == View.VISIBLE));
        System.out.println("page url:  " + screen.pageUrl);
        System.out.println("POST body: " + new String(screen.postData, StandardCharsets.UTF_8));
    }
}
