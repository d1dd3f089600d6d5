package com.solrodor.model.rest;

import com.solrodor.model.User;

/**
 * Request body {"user": {email, password | access_token, activation_code}}.
 */
public class LoginRequest {
    private final User user;

    public LoginRequest(User user) {
        this.user = user;
    }
}
