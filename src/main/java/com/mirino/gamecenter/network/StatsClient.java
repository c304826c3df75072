/*
 * Builds a Retrofit client that reports one app event to the cloud stats endpoint. Each call makes
 * a new OkHttpClient whose first interceptor rewrites every outgoing request. It appends device
 * and launcher identifiers, read from AppPrefs when the request is sent, and adds the package,
 * event type, label, attempt and source captured from the arguments. It also sets a fixed
 * browser-style User-Agent. A shared logging interceptor then sees the rewritten request, and the
 * scalars converter lets a service such as StatsApi return the raw body as a String.
 */
package com.mirino.gamecenter.network;

import android.content.Context;

import com.mirino.gamecenter.AppCenterActivity;
import com.mirino.gamecenter.util.AppPrefs;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.util.concurrent.TimeUnit;

public class StatsClient {

    private static final String TAG = "com.mirino.gamecenter" + StatsClient.class.getSimpleName();

    /**
     * Shared by every client this class builds; its callback hands each log line to
     * AppPrefs.logDebug only in debug mode, so nothing reaches logcat otherwise.
     */
    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
        if (AppCenterActivity.isDebugMode()) {
            AppPrefs.logDebug(TAG, message);
        }
    });

    static {
        // BODY logs request and response lines, headers and bodies; it is set once when the class
        // loads, before any client can use the interceptor.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    public static Retrofit createRetrofit(Context context,
                                          String packageName,
                                          String eventType,
                                          String appName,
                                          String attemptId,
                                          String runningSource) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Runs before the logging interceptor and before the request goes out; query values are
        // read from AppPrefs on each request, not when the client is built.
        clientBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            HttpUrl.Builder urlBuilder = original.url().newBuilder();

            // addQueryParameter appends and never replaces, so a name already in the URL would
            // appear twice; OkHttp percent-encodes each value.
            urlBuilder.addQueryParameter("oem", AppPrefs.getOem(context));
            urlBuilder.addQueryParameter("player_version", AppPrefs.getPlayerVersion(context));
            urlBuilder.addQueryParameter("guid", AppPrefs.getGuid(context));
            urlBuilder.addQueryParameter("locale", AppPrefs.getLocale(context));
            urlBuilder.addQueryParameter("machine_id", AppPrefs.getMachineId(context));
            urlBuilder.addQueryParameter("version_machine_id", AppPrefs.getVersionMachineId(context));
            urlBuilder.addQueryParameter("android_id", AppPrefs.getAndroidId(context));
            urlBuilder.addQueryParameter("android_image", AppPrefs.getAndroidImage(context));
            urlBuilder.addQueryParameter("instance", AppPrefs.getInstance(context));
            urlBuilder.addQueryParameter("install_id", AppPrefs.getInstallId(context));
            urlBuilder.addQueryParameter("country", AppPrefs.getCountry(context));
            urlBuilder.addQueryParameter("hypervisor", AppPrefs.getHypervisor(context));
            urlBuilder.addQueryParameter("session_id", AppPrefs.getSessionId(context));
            urlBuilder.addQueryParameter("android_google_ad_id", AppPrefs.getAndroidGoogleAdId(context));


            urlBuilder.addQueryParameter("image_name", AppPrefs.getAndroidImage(context));
            urlBuilder.addQueryParameter("campaign_hash", AppPrefs.getCampaignHash(context));
            urlBuilder.addQueryParameter("bluestacks_account_id", AppPrefs.getBluestacksAccountId(context));

            // These five come from the createRetrofit arguments and stay fixed for this client, so
            // every call through it reports the same event.
            urlBuilder.addQueryParameter("app_package", packageName);
            urlBuilder.addQueryParameter("event_type", eventType);
            urlBuilder.addQueryParameter("app_label", appName);
            urlBuilder.addQueryParameter("attempt_id", attemptId);
            urlBuilder.addQueryParameter("source", runningSource);
            urlBuilder.addQueryParameter("campaign_name", AppPrefs.getCampaignName(context));

            urlBuilder.addQueryParameter("launcher_guid", AppPrefs.getLauncherGuid(context));
            urlBuilder.addQueryParameter("launcher_version", AppPrefs.getLauncherVersion(context));

            HttpUrl url = urlBuilder.build();

            Request.Builder builder = original.newBuilder();
            builder.header("USER-AGENT", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0 HomeServices/62");
            builder.method(original.method(), original.body());
            builder.url(url);

            Request request = builder.build();
            return chain.proceed(request);
        });

        // Added after the rewriting interceptor, so the log shows the final URL with all appended
        // parameters.
        clientBuilder.addInterceptor(loggingInterceptor);

        clientBuilder
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);

        OkHttpClient okHttpClient = clientBuilder.build();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // StatsApi's path starts with a slash, so Retrofit resolves it against the host root and
        // ignores any path in this base URL.
        retrofitBuilder.baseUrl(AppPrefs.getCloudUrl(context));
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBuilder.client(okHttpClient);

        return retrofitBuilder.build();
    }

}
