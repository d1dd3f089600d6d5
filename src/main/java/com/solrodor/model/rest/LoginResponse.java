package com.solrodor.model.rest;

import com.solrodor.model.User;

/**
 * Response body {"user": {...}} of a login.
 */
public class LoginResponse {
    private User user;

    public User getUser() {
        return user;
    }
}
