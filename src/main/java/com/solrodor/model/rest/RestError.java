package com.solrodor.model.rest;

/**
 * Error body {"message": ...} that the server sends with a failed call.
 */
public class RestError {
    private String message;

    public String getMessage() {
        return message;
    }
}
