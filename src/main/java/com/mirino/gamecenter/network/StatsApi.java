/*
 * Declares one Retrofit POST whose response body comes back as a String.
 */
package com.mirino.gamecenter.network;

import retrofit2.http.POST;
import retrofit2.Call;

public interface StatsApi {

    @POST("/app_player/appinstall_stats_v2")
    Call<String> getInstallStats();

}
