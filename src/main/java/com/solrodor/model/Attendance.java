package com.solrodor.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.solrodor.model.rest.RestModel;

import java.util.List;

/**
 * The user's taking part in an event. The server sends its tickets in ticketList; stored
 * tickets are read through tickets.
 */
public class Attendance {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Event event;

    @ForeignCollectionField(eager = false)
    @RestModel.SkipSerialization
    private ForeignCollection<Ticket> tickets;

    private List<Ticket> ticketList;

    public int getId() {
        return id;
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

    public List<Ticket> getTicketList() {
        return ticketList;
    }
}
