/*
 * Retrofit calls for the two steps of a password reset. The first posts only an email. The second
 * puts the received token together with the email and the new password twice. Both callbacks get
 * the raw Retrofit Response, so no body is converted.
 */
package com.solrodor.model.rest;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;

public interface RestPasswordReset {

    // Mails a reset code to the address.
    @POST("/password_resets")
    void emailResetToken(@Body TokenRequest tokenRequest, Callback<Response> callback);

    @PUT("/password_resets")
    void resetPassword(@Body ResetRequest resetRequest, Callback<Response> callback);

    class TokenRequest {
        private final String email;

        public TokenRequest(String email) {
            this.email = email;
        }
    }

    class ResetRequest {
        private final String token;
        private final String email;
        private final String password;
        /**
         * The confirmation is sent as given; nothing here checks that it matches password.
         */
        private final String passwordConfirmation;

        public ResetRequest(String token, String email, String password, String passwordConfirmation) {
            this.token = token;
            this.email = email;
            this.password = password;
            this.passwordConfirmation = passwordConfirmation;
        }
    }
}
