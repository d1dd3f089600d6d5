package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.solrodor.model.rest.RestModel;

import java.util.Date;

/**
 * Steps counted from start over duration seconds. A block is synced once the server has it;
 * id is then the server's id.
 */
public class StepsBlock {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private Date start;
    @DatabaseField
    private int count;
    @DatabaseField
    private int duration;
    @DatabaseField
    private boolean synced;

    // not sent: the server files blocks under the session user
    @DatabaseField(foreign = true)
    @RestModel.SkipSerialization
    private Attendance attendance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }
}
