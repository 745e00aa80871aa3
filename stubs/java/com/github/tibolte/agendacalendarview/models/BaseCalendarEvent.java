// Stand-in for AgendaCalendarView's BaseCalendarEvent: a titled event with colour, start and end.
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

public class BaseCalendarEvent implements CalendarEvent {
    private final String title, description, location;
    private final int color;
    private final Calendar startTime, endTime;
    private final boolean allDay;
    private DayItem dayReference;

    public BaseCalendarEvent(String title, String description, String location, int color,
                             Calendar startTime, Calendar endTime, boolean allDay) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.color = color;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public int getColor() {
        return color;
    }

    @Override
    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public DayItem getDayReference() {
        return dayReference;
    }

    @Override
    public void setDayReference(DayItem dayItem) {
        dayReference = dayItem;
    }

    @Override
    public String toString() {
        return "BaseCalendarEvent{" + title + " at " + startTime.getTime() + "}";
    }
}
