package app.stats;

import retrofit2.Call;
import retrofit2.http.POST;

/**
 * Stats client to update statistics about app installs.
 */

public interface InstallStatsApi {

    /**
     * Takes no arguments, so every report field must come from the sending client.
     */
    @POST("/app_player/appinstall_stats_v2")
    Call<String> sendInstallStats();
}
