package com.solrodor.services;

/**
 * Receives the results of a service. Java, so that Kotlin implementations may declare the
 * parameters with or without '?'.
 */
public interface ServiceDelegate {

    void serviceFinished(AbstractService service);

    void serviceFailed(AbstractService service, String message);

    void serviceProgress(AbstractService service, int progress);
}
