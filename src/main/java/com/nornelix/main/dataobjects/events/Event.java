/*
 * Base for user activity events. Each event carries the acting user id, a type string, one
 * secondary id together with the field name it belongs under (playlistId or trackId), and a
 * creation timestamp. A subclass constructor calls super first, which records the user and stamps
 * the time, and then assigns the secondary id, field name and type directly. That works because
 * those fields are package-private.
 */
package com.nornelix.main.dataobjects.events;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Event {

    protected static final String FIELD_NAME_PLAYLIST = "playlistId";
    protected static final String FIELD_NAME_TRACK = "trackId";

    String userID;
    String secondaryFieldName;
    String secondaryID;
    String type;
    String timestamp;

    public Event(String userID) {
        this.userID = userID;
        // Always passes null, so the timestamp is the moment of construction, not the moment the
        // event is sent.
        this.timestamp = makeTimestamp(null);
    }

    public String getUserID() {
        return userID;
    }

    public String getSecondaryID() {
        return secondaryID;
    }

    public String getSecondaryFieldName() {
        return secondaryFieldName;
    }

    public String getType() {
        return type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    // ISO 8601 timestamp in UTC; uses the current time when no date is given
    private String makeTimestamp(Date timestamp) {
        // A new formatter is built on each call, so no SimpleDateFormat is shared between threads,
        // since that class is not thread-safe. The output has second precision and no zone suffix,
        // even though it is in UTC.
        DateFormat dfTimestampISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        dfTimestampISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));

        return (timestamp == null) ? dfTimestampISO8601.format(new Date()) : dfTimestampISO8601.format(timestamp);
    }

    @Override
    public String toString() {
        return "Event{" +
                "userID='" + userID + '\'' +
                ", secondaryFieldName='" + secondaryFieldName + '\'' +
                ", secondaryID='" + secondaryID + '\'' +
                ", type='" + type + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
