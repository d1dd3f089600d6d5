package com.solrodor.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.solrodor.model.rest.RestModel;

/**
 * A code of an event that grants tickets when scanned: value tickets each time, at most max
 * times, dailyMax times a day, and not again within throttleMinutes. boosters is a
 * comma-separated list of extra values, one per earlier scan.
 */
public class TicketCode {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private String code;
    @DatabaseField
    private String name;
    @DatabaseField
    private String descr;
    @DatabaseField
    private int value;
    @DatabaseField
    private int max;
    @DatabaseField
    private int throttleMinutes;
    @DatabaseField
    private int dailyMax;
    @DatabaseField
    private String boosters;
    @DatabaseField
    private String twitterHandle;
    @DatabaseField
    private String twitterHashtag;

    // not sent: a back reference (the event holds the code list)
    @DatabaseField(foreign = true)
    @RestModel.SkipSerialization
    private Event event;

    @ForeignCollectionField(eager = false)
    @RestModel.SkipSerialization
    private ForeignCollection<Ticket> tickets;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public int getValue() {
        return value;
    }

    public int getMax() {
        return max;
    }

    public int getThrottleMinutes() {
        return throttleMinutes;
    }

    public int getDailyMax() {
        return dailyMax;
    }

    public String getBoosters() {
        return boosters;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public String getTwitterHashtag() {
        return twitterHashtag;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public ForeignCollection<Ticket> getTickets() {
        return tickets;
    }
}
