package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * One line of a leaderboard: a user, or a group when group is set.
 */
public class Ranking {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private int rank;
    @DatabaseField
    private String name;
    @DatabaseField
    private int stepCount;
    @DatabaseField
    private boolean group;

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public int getStepCount() {
        return stepCount;
    }
}
