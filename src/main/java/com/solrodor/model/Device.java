/*
 * ORMLite row for the paired tracker. Its name picks the tracker kind by prefix, and its address
 * is what the band connects to.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * The step tracker paired with the user.
 */
public class Device {

    /**
     * Local primary key, set by ORMLite on insert. id is the server's and stays 0 on a Device
     * built from a scan.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private String name;
    @DatabaseField
    private String address;
    @DatabaseField
    private Date lastSync;
    /**
     * A percent read from the tracker; lastBatteryUpdate records when it was read.
     */
    @DatabaseField
    private int batteryPercent;
    @DatabaseField
    private Date lastBatteryUpdate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public Date getLastBatteryUpdate() {
        return lastBatteryUpdate;
    }

    public void setLastBatteryUpdate(Date lastBatteryUpdate) {
        this.lastBatteryUpdate = lastBatteryUpdate;
    }
}
