// Stand-in for AgendaCalendarView's DayItem: a day of the agenda.
package com.github.tibolte.agendacalendarview.models;

import java.text.DateFormat;
import java.util.Date;

public class DayItem {
    private final Date date;

    public DayItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "DayItem{" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + "}";
    }
}
