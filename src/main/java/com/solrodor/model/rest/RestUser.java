/*
 * Retrofit calls for the user account: sign-up, profile update by id, activation, and a request
 * for a personal activation code. Each call sends the User inside Wrapper, and the last one
 * returns only the raw Response.
 */
package com.solrodor.model.rest;

import com.solrodor.model.User;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface RestUser {

    @POST("/users")
    void create(@Body Wrapper wrapper, Callback<Wrapper> callback);

    /**
     * The id goes into the path as a string.
     */
    @PUT("/users/{id}")
    void update(@Path("id") String id, @Body Wrapper wrapper, Callback<Wrapper> callback);

    @POST("/users/activate")
    void activate(@Body Wrapper wrapper, Callback<Wrapper> callback);

    @POST("/users/activation_code")
    void requestPersonalActivationCode(@Body Wrapper wrapper, Callback<Response> callback);

    /**
     * Request and response body {"user": {...}}.
     */
    class Wrapper {
        public User user;

        public Wrapper(User user) {
            this.user = user;
        }
    }
}
