/*
 * ORMLite row for a pushed message. Only the title and body can be read; localId, id and createdAt
 * are stored but have no getters.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * A message that the server pushed to the app.
 */
public class Message {

    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;

    @DatabaseField
    private String title;
    @DatabaseField
    private String body;
    @DatabaseField
    private Date createdAt;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
