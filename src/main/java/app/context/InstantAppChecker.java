/*
 * Answers whether the app runs as an instant app and caches the answer in static fields, keyed on
 * the application context. The method is synchronized, so reading and filling the shared cache
 * happen as one step.
 */
package app.context;

import android.content.Context;

import util.VersionUtils;

public class InstantAppChecker {

    private static Boolean cachedResult;
    private static Context appContext;

    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();

        if (appContext == null || cachedResult == null || appContext != applicationContext) {
            boolean instantApp;
            // Cleared first so that if the lookup below throws, the next call finds no cached
            // result and retries.
            cachedResult = null;

            // Determine whether this app is running as an instant app.
            if (VersionUtils.isAtLeastO())
                instantApp = applicationContext.getPackageManager().isInstantApp();
            else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps" +
                            ".supervisor.InstantAppsRuntime");
                    instantApp = true;
                } catch (ClassNotFoundException e) {
                    instantApp = false;
                }
            }
            cachedResult = instantApp;
            appContext = applicationContext;
        }
        return cachedResult;
    }
}
