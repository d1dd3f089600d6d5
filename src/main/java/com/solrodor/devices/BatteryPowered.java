package com.solrodor.devices;

/**
 * A tracker with a battery; the level arrives at StepTrackerDelegate.batteryPowerUpdated.
 */
public interface BatteryPowered {

    void startReadBatteryStatus();
}
