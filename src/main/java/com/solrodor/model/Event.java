/*
 * ORMLite row for a challenge and its ticket codes. The codes come in two forms: a plain list
 * filled from the server's data, and a lazy database collection read from stored rows.
 */
package com.solrodor.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.solrodor.model.rest.RestModel;

import java.util.Date;
import java.util.List;

/**
 * A challenge. One stored event is current. The server sends its ticket codes in
 * ticketCodeList; stored codes are read through ticketCodes.
 */
public class Event {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private String title;
    @DatabaseField
    private String activationCode;
    @DatabaseField
    private boolean current;
    // above 0: the theme is downloaded again at launch
    @DatabaseField
    private int priority;
    @DatabaseField
    private Date eventStart;
    @DatabaseField
    private Date startTime;

    /**
     * Lazy: the rows are queried when the collection is iterated, not when the event is loaded. It
     * is skipped when the event is sent to the server.
     */
    @ForeignCollectionField(eager = false)
    @RestModel.SkipSerialization
    private ForeignCollection<TicketCode> ticketCodes;

    /**
     * Not a database column, so it is null on an event read from the database; stored codes come
     * through getTicketCodes.
     */
    private List<TicketCode> ticketCodeList;

    public int getLocalId() {
        return localId;
    }

    public String getTitle() {
        return title;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ForeignCollection<TicketCode> getTicketCodes() {
        return ticketCodes;
    }

    public List<TicketCode> getTicketCodeList() {
        return ticketCodeList;
    }
}
