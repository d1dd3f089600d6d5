package com.solrodor.model;

import java.util.Date;

/**
 * Steps a tracker reports: count steps from date over duration seconds.
 */
public class StepTrackerSteps {
    public Date date;
    public int count;
    public int duration;

    public StepTrackerSteps(Date date, int count, int duration) {
        this.date = date;
        this.count = count;
        this.duration = duration;
    }
}
