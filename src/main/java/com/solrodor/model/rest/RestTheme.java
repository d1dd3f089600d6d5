package com.solrodor.model.rest;

import com.solrodor.model.Theme;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface RestTheme {

    @GET("/themes/{code}")
    void download(@Path("code") String activationCode, @Query("app") String app, Callback<Wrapper> callback);

    /**
     * Response body {"theme": {...}}; also the format of the bundled theme.json.
     */
    class Wrapper {
        public Theme theme;
    }
}
