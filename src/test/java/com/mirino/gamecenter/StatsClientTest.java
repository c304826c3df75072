/*
 * Tests two separate install stats clients against a local mock server. setUp queues one "ok"
 * response, starts the server and overrides system properties, so both clients read the server's
 * address and fixed oem, session and image values. Each test builds a Retrofit for the same
 * install event, executes one call, then takes the recorded request and checks it with the shared
 * helper. The two tests differ only in the client class and the expected User-Agent.
 */
package com.mirino.gamecenter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mirino.gamecenter.network.StatsApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import app.stats.InstallStatsApi;
import app.stats.StatsClient;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Both install stats clients, sending to a local cloud. */
@RunWith(RobolectricTestRunner.class)
public class StatsClientTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server and
     * its own single queued response.
     */
    private final MockWebServer cloud = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        cloud.enqueue(new MockResponse().setBody("ok"));
        cloud.start();
        // The URL uses the port read after start(), so the clients send to this test's server.
        ShadowSystemProperties.override("bst.bluestacks_cloud_url", "http://127.0.0.1:" + cloud.getPort());
        ShadowSystemProperties.override("bst.oem", "nxt");
        ShadowSystemProperties.override("bst.status.session_id", "s9");
        ShadowSystemProperties.override("bst.android_image", "img");
    }

    @After
    public void tearDown() throws Exception {
        cloud.shutdown();
    }

    /**
     * Both clients must produce the same POST, path and query values; only the User-Agent is
     * passed in.
     */
    private static void assertCarriesTheReport(RecordedRequest request, String userAgent) {
        assertEquals("POST", request.getMethod());
        assertEquals(userAgent, request.getHeader("User-Agent"));
        HttpUrl url = request.getRequestUrl();
        assertEquals("/app_player/appinstall_stats_v2", url.encodedPath());
        assertEquals("nxt", url.queryParameter("oem"));
        assertEquals("s9", url.queryParameter("session_id"));
        assertEquals("img", url.queryParameter("image_name"));
        assertEquals("com.game.one", url.queryParameter("app_package"));
        assertEquals("apk_download_completed", url.queryParameter("event_type"));
        assertEquals("One", url.queryParameter("app_label"));
        assertEquals("a1", url.queryParameter("attempt_id"));
        assertEquals("store", url.queryParameter("source"));
        // Counts every query parameter, including those not checked above, so an added or dropped
        // parameter fails even when these eight match.
        assertEquals(25, url.querySize());
    }

    @Test
    public void installStatsClientSendsTheDeviceSessionAndEvent() throws Exception {
        StatsClient.buildRetrofit(app, "com.game.one", "apk_download_completed", "One", "a1", "store")
                .create(InstallStatsApi.class).sendInstallStats().execute();

        // takeRequest returns the one request the server received from the call above.
        assertCarriesTheReport(cloud.takeRequest(), "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0 HomeServices/104.2");
    }

    @Test
    public void networkStatsClientSendsTheDeviceSessionAndEvent() throws Exception {
        com.mirino.gamecenter.network.StatsClient.createRetrofit(app, "com.game.one", "apk_download_completed", "One", "a1", "store")
                .create(StatsApi.class).getInstallStats().execute();

        assertCarriesTheReport(cloud.takeRequest(), "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0 HomeServices/62");
    }
}
