package com.solrodor.model;

/**
 * The server the app talks to. Its address is a setting: the system property
 * "heka.backend.url", a server on this machine by default.
 */
public enum HekaBackend {
    DEFAULT;

    public String restUrl() {
        return System.getProperty("heka.backend.url", "http://localhost:8080");
    }
}
