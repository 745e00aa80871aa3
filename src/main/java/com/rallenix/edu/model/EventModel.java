/*
 * Adds start and end dates, start and end times and a place to the post model, each a plain
 * property with a getter and setter; title, description, media, link, key and the formatted date
 * come from CircularModel.
 */
package com.rallenix.edu.model;

/**
 * One event, center/{c}/batch/event/{batch}/{event}: a post with its dates, times and place. Dates and
 * times are epoch milliseconds.
 */
public class EventModel extends CircularModel {

    /**
     * Primitive longs that read 0 when unset; nothing checks that an end follows its start.
     */
    private long startDate;
    private long endDate;
    private long startTime;
    private long endTime;
    private String place;

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }
}
