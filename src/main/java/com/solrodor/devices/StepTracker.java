package com.solrodor.devices;

import java.util.Date;

/**
 * A device that counts steps. Results arrive at the delegate on the main thread.
 */
public interface StepTracker {

    void setDelegate(StepTrackerDelegate delegate);

    // reads the steps since fromDate, then calls historyStepsExtracted
    void startReadPedometerHistory(Date fromDate);

    void stopReadPedometer();

    void reset();

    // true: the history comes as timed blocks; false: as one total per day
    boolean providesIntradaySteps();
}
