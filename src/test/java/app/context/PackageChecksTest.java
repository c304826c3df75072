/*
 * Robolectric tests for instant-app detection, app labels, uid ownership and asset reading, each
 * checked against what the shadowed package manager or the test assets hold. The install helper
 * registers a fake PackageInfo with a label and an optional instant flag. Each test then asks
 * InstantAppChecker, PackageAccess or AssetReader and compares the answer with what was installed.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import app.download.AssetReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with the shadow package manager; instant sets PRIVATE_FLAG_INSTANT in
     * privateFlags, otherwise privateFlags stay zero, and the label is non-localized so it can
     * come back verbatim.
     */
    private void install(String packageName, String label, boolean instant) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.privateFlags = instant ? ApplicationInfo.PRIVATE_FLAG_INSTANT : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void instantAppCheckIsCachedForTheSameApplication() {
        assertFalse(InstantAppChecker.isInstantApp(app));

        // The app's own package is marked instant only after the first check, so both the static
        // checker and a new PackageAccess still answering false shows the first result is kept per
        // Application.
        install(app.getPackageName(), "Game Center", true);

        assertFalse(InstantAppChecker.isInstantApp(app));
        assertFalse(new PackageAccess(app).isCallerInstantApp());
    }

    @Test
    public void labelsAndOwnershipComeFromThePackageManager() throws Exception {
        install("com.game.one", "One", false);
        PackageAccess access = new PackageAccess(app);

        assertEquals("One", access.getAppLabel("com.game.one").toString());
        try {
            access.getAppLabel("com.game.missing");
            throw new AssertionError("a missing package has no label");
        } catch (PackageManager.NameNotFoundException expected) {
            // passed through to the caller
        }
        // The app's package belongs to the test process's uid, so that uid is expected to own it
        // and the next uid up, myUid() + 1, is not.
        assertTrue(access.isPackageOwnedByUid(Process.myUid(), app.getPackageName()));
        assertFalse(access.isPackageOwnedByUid(Process.myUid() + 1, app.getPackageName()));
    }

    @Test
    public void assetIsReadLineByLineAndAMissingOneGivesNothing() {
        // Each line is expected to keep its trailing newline, and an asset that does not exist
        // gives an empty string rather than an exception.
        assertEquals("first line\nsecond line\n", AssetReader.readAsset(app, "sample.txt"));
        assertEquals("", AssetReader.readAsset(app, "missing.txt"));
    }
}
