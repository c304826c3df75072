/*
 * Wraps a Context to answer permission, package-metadata and caller-identity questions through
 * PackageManager, AppOpsManager and Binder. The caller checks read Binder.getCallingUid, so they
 * describe the IPC caller only while a binder call is being handled; outside one they see this
 * process's own uid.
 */
package app.context;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import util.VersionUtils;

public class PackageAccess {

    protected final Context context;

    public PackageAccess(Context context) {
        this.context = context;
    }


    public int checkPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Fetches ApplicationInfo with flags 0, then asks for its label; throws NameNotFoundException
     * if the package is not installed.
     */
    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager()
                .getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean isCallerInstantApp() {
        // A caller with our own uid is this app itself, so the cached local check applies.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppChecker.isInstantApp(this.context);
        }
        if (VersionUtils.isAtLeastO()) {
            // Below Android O, or when the uid has no package name, the caller is reported as not
            // an instant app.
            String name = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (name != null) {
                return this.context.getPackageManager().isInstantApp(name);
            }
        }
        return false;
    }

    /**
     * checkPackage throws SecurityException when the uid does not own the package, and that maps
     * to false. A missing AppOpsManager raises NullPointerException, which is not caught here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOwnedByUid(int uid, String packageName) {
        if (VersionUtils.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context
                        .APP_OPS_SERVICE);
                if (appOpsManager != null) {
                    appOpsManager.checkPackage(uid, packageName);
                    return true;
                }
                throw new NullPointerException("context.getSystemService(Context" + ".APP_OPS_SERVICE) is null");
            } catch (SecurityException e) {
                return false;
            }
        } else {
            // Before KitKat, the package list for the uid is scanned; a null package name or an
            // unknown uid yields false.
            String[] packageNames = this.context.getPackageManager().getPackagesForUid(uid);
            if (!(packageName == null || packageNames == null)) {
                for (int i = 0; i < packageNames.length; i++) {
                    if (packageName.equals(packageNames[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
