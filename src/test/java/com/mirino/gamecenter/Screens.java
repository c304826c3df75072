package com.mirino.gamecenter;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

/**
 * Launches the game center screen as a launcher does. The device's list of different-image
 * packages lives under /data on the emulator; here it is a file of the test's.
 */
final class Screens {

    static ActivityController<AppCenterActivity> launch(Intent intent, File differentImages, String cloudUrl) {
        ShadowSystemProperties.override("bst.bluestacks_cloud_url", cloudUrl);
        ActivityController<AppCenterActivity> controller = Robolectric.buildActivity(AppCenterActivity.class,
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        controller.get().differentImagesFilePath = differentImages.getPath();
        return controller.setup();
    }
}
