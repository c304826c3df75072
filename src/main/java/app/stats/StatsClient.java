package app.stats;

import android.content.Context;

import com.mirino.gamecenter.AppCenterActivity;

import g4.y_2;

import h4.k_2;

import java.util.concurrent.TimeUnit;

import q3.b0_2;
import q3.d0_2;
import q3.v_2;
import q3.w_2;
import q3.z_2;

import app.download.AppCenterParams;

/**
 * Install stats. Builds the client that adds device and app parameters to each report.
 */

public class StatsClient {
    /**
     * No separator is added, so the tag reads "com.example.gamecenterStatsClient".
     */
    private static final String logTag = "com.example.gamecenter" + StatsClient.class.getSimpleName();

    private static d4.a_2 logger = new d4.a_2(new d4.a_2.b_2() {
        @Override
        public void a(String message) {
            // Checked on every message, so logging follows the current debug setting rather than
            // the one at class load.
            if (AppCenterActivity.isDebug())
                AppCenterParams.logDebug(logTag, message);
        }
    }).e(d4.a_2.a_3.BODY);

    /**
     * The six report values are captured, so one built client always sends the same package,
     * event, label, attempt and source.
     */
    public static y_2 buildRetrofit(final Context context, final String packageName,
                                    final String eventType, final String appLabel,
                                    final String attemptId, final String source) {
        // Every request through this client passes through interceptRequest, and all three limits
        // are 5 seconds.
        final z_2 client = new z_2.a_2()
                .a(new w_2() {
                    @Override
                    public d0_2 a(w_2.a_2 chain) {
                        return interceptRequest(context, packageName,
                                eventType, appLabel, attemptId, source, chain);
                    }
                })
                .a(logger)
                .c(5, TimeUnit.SECONDS)
                .H(5, TimeUnit.SECONDS)
                .L(5, TimeUnit.SECONDS)
                .b();
        // The base address is read from AppCenterParams once, when the client is built.
        return new y_2.b_2()
                .b(AppCenterParams.getCloudUrl(context))
                .a(k_2.f())
                .f(client)
                .d();
    }

    /**
     * Device values are read from AppCenterParams on each request; the six arguments stay fixed.
     */
    private static d0_2 interceptRequest(Context context, String packageName, String eventType,
                                         String appLabel, String attemptId, String source, w_2.a_2 chain) {
        final b0_2 original = chain.a();
        final v_2.a_2 aformbuilder = original.j().k();
        aformbuilder.a("oem", AppCenterParams.getOem(context));
        aformbuilder.a("player_version", AppCenterParams.getPlayerVersion(context));
        aformbuilder.a("guid", AppCenterParams.getGuid(context));
        aformbuilder.a("locale", AppCenterParams.getLocale(context));
        aformbuilder.a("machine_id", AppCenterParams.getMachineId(context));
        aformbuilder.a("version_machine_id", AppCenterParams.getVersionMachineId(context));
        aformbuilder.a("android_id", AppCenterParams.getAndroidId(context));
        aformbuilder.a("android_image", AppCenterParams.getAndroidImage(context));
        aformbuilder.a("instance", AppCenterParams.getInstance(context));
        aformbuilder.a("install_id", AppCenterParams.getInstallId(context));
        aformbuilder.a("country", AppCenterParams.getCountry(context));
        aformbuilder.a("hypervisor", AppCenterParams.getHypervisor(context));
        aformbuilder.a("session_id", AppCenterParams.getSessionId(context));
        aformbuilder.a("android_google_ad_id", AppCenterParams.getGoogleAdId(context));
        // Same value as android_image, sent under a second name.
        aformbuilder.a("image_name", AppCenterParams.getAndroidImage(context));
        aformbuilder.a("campaign_hash", AppCenterParams.getCampaignHash(context));
        aformbuilder.a("bluestacks_account_id", AppCenterParams.getAccountId(context));
        // These five come from buildRetrofit's arguments; fields are added in the order listed.
        aformbuilder.a("app_package", packageName);
        aformbuilder.a("event_type", eventType);
        aformbuilder.a("app_label", appLabel);
        aformbuilder.a("attempt_id", attemptId);
        aformbuilder.a("source", source);
        aformbuilder.a("campaign_name", AppCenterParams.getCampaignName(context));
        aformbuilder.a("launcher_guid", AppCenterParams.getLauncherGuid(context));
        aformbuilder.a("launcher_version", AppCenterParams.getLauncherVersion(context));


        final v_2 formbody = aformbuilder
                .c();

        // Every request carries this fixed user-agent string.
        final d0_2 modified = chain.b(original.h()
                .d("USER-AGENT",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0 HomeServices/104.2")
                .f(original.g(), original.a())
                .n(formbody).a());

        return modified;
    }
}
