// Stand-in for AgendaCalendarView's CalendarEvent: an event the agenda lists under its start day.
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

public interface CalendarEvent {
    String getTitle();

    Calendar getStartTime();

    DayItem getDayReference();

    void setDayReference(DayItem dayItem);
}
