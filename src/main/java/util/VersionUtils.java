/*
 * Reports whether the running platform's API level reaches Android O or, separately, KitKat.
 */
package util;

import android.os.Build;

public class VersionUtils {

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
