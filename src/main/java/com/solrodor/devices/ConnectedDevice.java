package com.solrodor.devices;

/**
 * A tracker that DeviceManager has connected to.
 */
public interface ConnectedDevice {

    String getAddress();

    boolean isConnected();
}
