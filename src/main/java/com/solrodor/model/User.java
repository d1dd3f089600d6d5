/*
 * Describes the logged-in user in two roles: as an ORMLite table row and as the user object inside
 * login and account request and response bodies. Only the fields marked @DatabaseField become
 * columns. The active attendance and the paired device are foreign rows that ORMLite loads
 * together with the user. The accessors pass values straight through, with no checks and no
 * copies.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * The logged-in user; only one is stored. password, activationCode, accessToken and stepCount
 * travel to and from the server but are never stored.
 */
public class User {

    /**
     * This local primary key is generated by the database and is separate from id. Neither id nor
     * stepCount has a setter here, so they change only by direct field filling.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private String email;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private String group;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String jobTitle;
    @DatabaseField
    private String country;
    /**
     * custom1 to custom5 are free-text columns, and this class gives them no fixed meaning.
     */
    @DatabaseField
    private String custom1;
    @DatabaseField
    private String custom2;
    @DatabaseField
    private String custom3;
    @DatabaseField
    private String custom4;
    @DatabaseField
    private String custom5;
    // custom labels, comma separated
    @DatabaseField
    private String customLabels;

    private String password;
    private String activationCode;
    private String accessToken;
    // the user's step total on the server
    private int stepCount;

    /**
     * foreignAutoRefresh makes ORMLite query the attendance row whenever the user is read, so its
     * fields are filled and not just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Attendance activeAttendance;
    /**
     * This row is loaded with the user in the same way. DeviceService sets it when pairing and
     * then updates the user row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Device pairedDevice;

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public String getCustom5() {
        return custom5;
    }

    public void setCustom5(String custom5) {
        this.custom5 = custom5;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getStepCount() {
        return stepCount;
    }

    public Attendance getActiveAttendance() {
        return activeAttendance;
    }

    /**
     * Setting it changes only this object. A DAO update is needed to store it, as DeviceService
     * does for pairedDevice.
     */
    public void setActiveAttendance(Attendance activeAttendance) {
        this.activeAttendance = activeAttendance;
    }

    public Device getPairedDevice() {
        return pairedDevice;
    }

    public void setPairedDevice(Device pairedDevice) {
        this.pairedDevice = pairedDevice;
    }
}
