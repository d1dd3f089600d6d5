/*
 * ORMLite row holding the user's rank and step count in the event. localId is the key ORMLite
 * generates, and id is kept alongside it.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * The user's own place in the event.
 */
public class PersonalRanking {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private int rank;
    @DatabaseField
    private int stepCount;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }
}
