/*
 * Runs the two steps of a password reset against the server: asking for a reset token to be
 * emailed, then submitting the token with the new password. Both calls are asynchronous, and the
 * result comes back through the delegate's finished or failed callback.
 */
package com.solrodor.services.user;

import android.content.Context;

import com.solrodor.model.rest.RestPasswordReset;
import com.solrodor.services.AbstractService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PasswordResetService extends AbstractService {

    public PasswordResetService(Context context) {
        super(context);
    }

    public void emailResetToken(String email) {
        RestPasswordReset restPasswordReset = getRest().getRestPasswordReset();

        RestPasswordReset.TokenRequest tr = new RestPasswordReset.TokenRequest(email);
        restPasswordReset.emailResetToken(tr, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (getDelegate() != null) getDelegate().serviceFinished(PasswordResetService.this);
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure message comes from getErrorMessage with the status 401; the success
                // response body is ignored.
                if (getDelegate() != null) getDelegate().serviceFailed(PasswordResetService.this,
                        getErrorMessage(401, error));
            }
        });
    }

    /**
     * The two passwords are compared with equals before any request is made, so case and spaces
     * count. A mismatch fails at once, and the call that reports it does not check the delegate
     * for null the way the callbacks do.
     */
    public void resetPassword(String tokenString, String email, String password, String passwordConfirm) {
        if (!password.equals(passwordConfirm)) {
            getDelegate().serviceFailed(this, "Passwords do not match");
            return;
        }

        RestPasswordReset rpr = getRest().getRestPasswordReset();

        RestPasswordReset.ResetRequest re = new RestPasswordReset.ResetRequest(tokenString, email, password,
                passwordConfirm);
        rpr.resetPassword(re, new Callback<Response>() {
            @Override
            public void success(Response tokenResponse, Response response2) {
                if (getDelegate() != null) getDelegate().serviceFinished(PasswordResetService.this);
            }

            @Override
            public void failure(RetrofitError error) {
                // Every failure gives the same fixed message; the status and body of the error are
                // not looked at.
                if (getDelegate() != null) getDelegate().serviceFailed(PasswordResetService.this,
                        "Password Reset failed");
            }
        });
    }
}
