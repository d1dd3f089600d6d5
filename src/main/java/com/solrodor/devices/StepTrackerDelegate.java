package com.solrodor.devices;

import com.solrodor.model.StepTrackerSteps;

import java.util.Date;
import java.util.List;

/**
 * Receives what a StepTracker reads, on the main thread.
 */
public interface StepTrackerDelegate {

    void batteryPowerUpdated(StepTracker tracker, int status, int percent);

    void realTimeStepsUpdated(StepTracker tracker, int steps, int distance, int calories);

    void historyStepsProgress(StepTracker tracker, double percent, int bytesRead);

    // lastSyncDate: when the tracker was read; returns false when the steps could not be stored
    boolean historyStepsExtracted(StepTracker tracker, List<StepTrackerSteps> historySteps, Date lastSyncDate);

    void writeCompleted();
}
