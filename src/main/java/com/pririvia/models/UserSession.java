/*
 * A mutable holder of nine string fields, each with a plain getter and setter that do no checks or
 * conversion. Counts, times and coordinates are all text, so rows can be stored and sent as is,
 * but any arithmetic needs parsing first. A field that was never set reads as null.
 */
package com.pririvia.models;

/**
 * One walking session as kept in the UserSessions table until the server takes it.
 */
public class UserSession {
    private String id;
    private String steps;
    private String credits;
    private String calories;
    private String start_time;
    private String end_time;
    private String type;
    /**
     * Both coordinates share this one string field.
     */
    private String lat_lon;
    private String date;

    /**
     * Returns null until setId has been called.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getCalories() {
        return calories;
    }

    public void setCalories(String calories) {
        this.calories = calories;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLat_lon() {
        return lat_lon;
    }

    public void setLat_lon(String lat_lon) {
        this.lat_lon = lat_lon;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
