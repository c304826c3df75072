package com.mirino.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: launch the game center screen as a launcher does, install packages, and wait for
 * work that the app hands to other threads. The device's list of different-image packages lives
 * under /data on the emulator; here it is a file of the test's.
 */
final class Screens {

    static ActivityController<AppCenterActivity> launch(Intent intent, File differentImages, String cloudUrl) {
        return launch(AppCenterActivity.class, intent, differentImages, cloudUrl);
    }

    static <T extends AppCenterActivity> ActivityController<T> launch(Class<T> screen, Intent intent, File differentImages, String cloudUrl) {
        ShadowSystemProperties.override("bst.bluestacks_cloud_url", cloudUrl);
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        controller.get().differentImagesFilePath = differentImages.getPath();
        return controller.setup();
    }

    /** Installs a package with a launcher activity; system packages carry FLAG_SYSTEM. */
    static void install(Context context, String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper, its clock going with the time, until the condition holds, for five seconds at most. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
