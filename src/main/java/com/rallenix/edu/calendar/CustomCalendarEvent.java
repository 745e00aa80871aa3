package com.rallenix.edu.calendar;

import com.github.tibolte.agendacalendarview.models.BaseCalendarEvent;

import java.util.Calendar;

/**
 * A calendar event that also carries the drawable shown beside its title (present, absent, holiday).
 */
public class CustomCalendarEvent extends BaseCalendarEvent {
    private final int drawableId;

    public CustomCalendarEvent(String title, String description, String location, int color,
                               Calendar startTime, Calendar endTime, boolean allDay, int drawableId) {
        super(title, description, location, color, startTime, endTime, allDay);
        this.drawableId = drawableId;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
