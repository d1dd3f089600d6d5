package com.solrodor.devices;

/**
 * A tracker with a clock that can be set to the phone's time.
 */
public interface TimeSynchronized {

    void synchronizeTime();
}
