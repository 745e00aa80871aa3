/*
 * Fills an agenda row from a CustomCalendarEvent with its title text and its icon drawable.
 */
package com.rallenix.edu.calendar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenix.edu.R;
import com.github.tibolte.agendacalendarview.render.EventRenderer;

/**
 * Draws each CustomCalendarEvent of the agenda as its drawable beside its title.
 */
public class CalendarEventRenderer extends EventRenderer<CustomCalendarEvent> {

    @Override
    public void render(View view, CustomCalendarEvent event) {
        TextView textViewTitle = view.findViewById(R.id.textViewEventTitle);
        ImageView imageViewIcon = view.findViewById(R.id.imageViewEventIcon);
        textViewTitle.setText(event.getTitle());
        imageViewIcon.setImageResource(event.getDrawableId());
    }

    @Override
    public int getEventLayout() {
        // This layout must contain textViewEventTitle and imageViewEventIcon, the two views render
        // looks up.
        return R.layout.view_agenda_event;
    }
}
