package com.solrodor.model.rest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface RestSession {

    // A successful login answers with the session cookie that later calls send back.
    @POST("/session")
    void login(@Body LoginRequest loginRequest, Callback<LoginResponse> callback);
}
