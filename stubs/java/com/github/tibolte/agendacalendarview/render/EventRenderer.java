// Stand-in for AgendaCalendarView's EventRenderer: draws the agenda rows of one event class in its own layout.
package com.github.tibolte.agendacalendarview.render;

import android.view.View;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;

import java.lang.reflect.ParameterizedType;

public abstract class EventRenderer<T extends CalendarEvent> {
    public abstract void render(View view, T event);

    public abstract int getEventLayout();

    /** The event class this renderer draws: the type argument its subclass gives. */
    @SuppressWarnings("unchecked")
    public Class<T> getRenderType() {
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
