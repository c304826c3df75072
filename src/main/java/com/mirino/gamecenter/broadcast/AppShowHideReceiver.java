/*
 * Handles a broadcast that changes whether a package is hidden, keyed by the int extra show_icon:
 * 0 adds the package to the activity's hidden list, 1 removes it and passes it to the activity's
 * install handling along with freshly loaded download data, and -1 removes it and drops matching
 * download records. Every branch dereferences AppCenterActivity.instance, so the activity must
 * already exist when the broadcast arrives.
 */
package com.mirino.gamecenter.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirino.gamecenter.AppCenterActivity;

import java.util.Map;

import app.download.DownloadEntry;
import app.download.AppCenterParams;

public class AppShowHideReceiver extends BroadcastReceiver {
    public static final String appShowHideLogTag = "com.mirino.gamecenter." + AppShowHideReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppCenterParams.logDebug(appShowHideLogTag, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        // Both extras must be present, or the broadcast is ignored; a show_icon value other than
        // 0, 1 or -1 also does nothing.
        if (intent.hasExtra("show_icon") && intent.hasExtra("pkg_name")) {
            int showIcon = intent.getExtras().getInt("show_icon");
            String pkgName = intent.getExtras().getString("pkg_name");
            AppCenterParams.logDebug(appShowHideLogTag, "showIcon : " + showIcon + " pkgName : " + pkgName);
                if (showIcon == 0) {
                    AppCenterActivity.instance.hiddenAppList.add(pkgName);
                } else if (showIcon == 1) {
                    AppCenterActivity.instance.hiddenAppList.remove(pkgName);
                    Map<String, DownloadEntry> downloads = AppCenterParams.loadDownloadData(context);
                    AppCenterActivity.instance.handleAppInstall(pkgName,downloads,context);
                }else if (showIcon == -1) {
                    AppCenterActivity.instance.hiddenAppList.remove(pkgName);
                    Map<String, DownloadEntry> downloads = AppCenterParams.loadDownloadData(context);
                for (DownloadEntry entry : downloads.values()) {
                    // A record matches when its URL string equals the package name, and that
                    // record's size field is what is passed to the removal call.
                    if (entry.getUrl().equals(pkgName)) {
                        AppCenterParams.removeDownload(context,downloads,pkgName,entry.getSize());
                    }
                }
            }
        }

    }
}
