/*
 * Carries one attendance entry through the Firebase Database mapper, which builds it with the
 * empty constructor and fills it through the setters, and adds a display date derived from the
 * stored milliseconds.
 */
package com.rallenix.edu.model;

import com.google.firebase.database.Exclude;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One attendance record of center/{c}/student/attendance/{student} or center/{c}/staff/attendance/{uid}.
 */
public class AttendanceModel {

    private long date;
    private String description;
    private boolean status;
    private String lecturer;

    public AttendanceModel() {
    }

    public AttendanceModel(long date, String description, boolean status, String lecturer) {
        this.date = date;
        this.description = description;
        this.status = status;
        this.lecturer = lecturer;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Named getStatus rather than isStatus; it still maps to the status property.
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getLecturer() {
        return lecturer;
    }

    public void setLecturer(String lecturer) {
        this.lecturer = lecturer;
    }

    /**
     * Excluded from mapping so the derived text is never stored; d gives the day without a leading
     * zero, MMM the short month name in the default locale and yyyy the four-digit year, so the
     * ninth day of a month shows as 9, not 09.
     */
    @Exclude
    public String getFormattedDate() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(date));
    }
}
