package com.solrodor.walkingchallenge.app;

/**
 * Base of the screens that talk to a tracker. StepTrackerService and DeviceManager take it as
 * their context, and its fragments reach the tracker through it.
 */
public class BluetoothActivity extends ThemeableActivity {
}
