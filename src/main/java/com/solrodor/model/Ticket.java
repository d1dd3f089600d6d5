package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.solrodor.model.rest.RestModel;

import java.util.Date;

/**
 * Tickets granted by a scan of a ticket code. id is the server's id, 0 until the server has the
 * ticket. The server names the code by its id, ticketCodeId, which is stored and sent with the
 * ticket; stored tickets also link the code as ticketCode.
 */
public class Ticket {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private Date grantTime;
    @DatabaseField
    private int value;
    @DatabaseField
    private Integer booster;

    // not sent: back references
    @DatabaseField(foreign = true)
    @RestModel.SkipSerialization
    private Attendance attendance;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    @RestModel.SkipSerialization
    private TicketCode ticketCode;

    @DatabaseField
    private int ticketCodeId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getGrantTime() {
        return grantTime;
    }

    public void setGrantTime(Date grantTime) {
        this.grantTime = grantTime;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public Integer getBooster() {
        return booster;
    }

    public void setBooster(Integer booster) {
        this.booster = booster;
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }

    public TicketCode getTicketCode() {
        return ticketCode;
    }

    public void setTicketCode(TicketCode ticketCode) {
        this.ticketCode = ticketCode;
    }

    public int getTicketCodeId() {
        return ticketCodeId;
    }

    public void setTicketCodeId(int ticketCodeId) {
        this.ticketCodeId = ticketCodeId;
    }
}
