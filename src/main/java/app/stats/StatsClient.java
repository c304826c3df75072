/*
 * Builds Retrofit clients for install statistics that attach device, app and event details to
 * every request as query parameters. buildRetrofit captures the caller's event values in an
 * interceptor. On each call, interceptRequest reads the device values from AppCenterParams,
 * rewrites the URL and sets the user agent. The logger is added after that interceptor, so debug
 * logs show the final URL.
 */
package app.stats;

import android.content.Context;

import com.mirino.gamecenter.AppCenterActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import app.download.AppCenterParams;

/**
 * Install stats. Builds the client that adds device and app parameters to each report.
 */

public class StatsClient {
    /**
     * No separator is added, so the tag reads com.example.gamecenterStatsClient.
     */
    private static final String logTag = "com.example.gamecenter" + StatsClient.class.getSimpleName();

    /**
     * One logger is shared by every client built here and is set to log full bodies. The callback
     * drops each line unless AppCenterActivity.isDebugMode() is true at that moment.
     */
    private static HttpLoggingInterceptor logger = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            if (AppCenterActivity.isDebugMode())
                AppCenterParams.logDebug(logTag, message);
        }
    }).setLevel(HttpLoggingInterceptor.Level.BODY);

    /**
     * The five event arguments are fixed for the returned instance, so each distinct event needs
     * its own call. The base URL from getCloudUrl must end in a slash or Retrofit's builder throws
     * IllegalArgumentException.
     */
    public static Retrofit buildRetrofit(final Context context, final String packageName,
                                    final String eventType, final String appLabel,
                                    final String attemptId, final String source) {
        // Interceptors run in the order added, so the logger sees the rewritten request. Connect,
        // read and write each time out after 5 seconds, and a slow server fails the call with an
        // IOException.
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        return interceptRequest(context, packageName,
                                eventType, appLabel, attemptId, source, chain);
                    }
                })
                .addInterceptor(logger)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
        // The scalars converter turns the plain-text reply into the String that Call<String>
        // expects.
        return new Retrofit.Builder()
                .baseUrl(AppCenterParams.getCloudUrl(context))
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .build();
    }

    /**
     * Runs for each request, so every AppCenterParams value is read at send time rather than when
     * the client is built. Query parameters already on the original URL are kept, and these are
     * appended after them.
     */
    private static Response interceptRequest(Context context, String packageName, String eventType,
                                         String appLabel, String attemptId, String source, Interceptor.Chain chain) throws IOException {
        final Request original = chain.request();
        final HttpUrl.Builder urlBuilder = original.url().newBuilder();
        // addQueryParameter percent-encodes each value, and a null value is written as the bare
        // name with no '='.
        urlBuilder.addQueryParameter("oem", AppCenterParams.getOem(context));
        urlBuilder.addQueryParameter("player_version", AppCenterParams.getPlayerVersion(context));
        urlBuilder.addQueryParameter("guid", AppCenterParams.getGuid(context));
        urlBuilder.addQueryParameter("locale", AppCenterParams.getLocale(context));
        urlBuilder.addQueryParameter("machine_id", AppCenterParams.getMachineId(context));
        urlBuilder.addQueryParameter("version_machine_id", AppCenterParams.getVersionMachineId(context));
        urlBuilder.addQueryParameter("android_id", AppCenterParams.getAndroidId(context));
        urlBuilder.addQueryParameter("android_image", AppCenterParams.getAndroidImage(context));
        urlBuilder.addQueryParameter("instance", AppCenterParams.getInstance(context));
        urlBuilder.addQueryParameter("install_id", AppCenterParams.getInstallId(context));
        urlBuilder.addQueryParameter("country", AppCenterParams.getCountry(context));
        urlBuilder.addQueryParameter("hypervisor", AppCenterParams.getHypervisor(context));
        urlBuilder.addQueryParameter("session_id", AppCenterParams.getSessionId(context));
        urlBuilder.addQueryParameter("android_google_ad_id", AppCenterParams.getGoogleAdId(context));
        // image_name carries the same getAndroidImage value as android_image.
        urlBuilder.addQueryParameter("image_name", AppCenterParams.getAndroidImage(context));
        urlBuilder.addQueryParameter("campaign_hash", AppCenterParams.getCampaignHash(context));
        urlBuilder.addQueryParameter("bluestacks_account_id", AppCenterParams.getAccountId(context));
        urlBuilder.addQueryParameter("app_package", packageName);
        urlBuilder.addQueryParameter("event_type", eventType);
        urlBuilder.addQueryParameter("app_label", appLabel);
        urlBuilder.addQueryParameter("attempt_id", attemptId);
        urlBuilder.addQueryParameter("source", source);
        urlBuilder.addQueryParameter("campaign_name", AppCenterParams.getCampaignName(context));
        urlBuilder.addQueryParameter("launcher_guid", AppCenterParams.getLauncherGuid(context));
        urlBuilder.addQueryParameter("launcher_version", AppCenterParams.getLauncherVersion(context));


        final HttpUrl url = urlBuilder.build();

        // header() replaces any USER-AGENT already set, so every report goes out with this fixed
        // string. The original method and body pass through unchanged.
        return chain.proceed(original.newBuilder()
                .header("USER-AGENT",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0 HomeServices/104.2")
                .method(original.method(), original.body())
                .url(url).build());
    }
}
