package app.stats;

import g4.b_2;

import i4.o_2;

/**
 * Stats client to update statistics about app installs.
 */

public interface InstallStatsApi {

    /**
     * Takes no arguments, so every report field must come from the sending client.
     */
    @o_2("/app_player/appinstall_stats_v2")
    b_2<String> sendInstallStats();
}
