package com.solrodor.model.rest;

import com.solrodor.model.Ranking;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;

public interface RestRanking {

    // Users of the session user's event, by steps.
    @GET("/rankings")
    void get(Callback<RankingList> callback);

    /**
     * Response body {"rankings": [...]}; RestGroupRanking answers the same.
     */
    class RankingList {
        public List<Ranking> rankings;
    }
}
