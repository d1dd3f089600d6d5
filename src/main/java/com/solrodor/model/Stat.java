package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Table kept for the schema; the app stores no stats.
 */
public class Stat {

    @DatabaseField(generatedId = true)
    private int localId;
}
