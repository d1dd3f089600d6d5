package com.solrodor.model.rest;

import retrofit.Callback;
import retrofit.http.GET;

public interface RestGroupRanking {

    // One entry per group of the session user's event.
    @GET("/group_rankings")
    void get(Callback<RestRanking.RankingList> callback);
}
