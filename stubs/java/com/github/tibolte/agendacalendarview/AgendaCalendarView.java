// Stand-in for AgendaCalendarView (tibolte): the events as a list, one row per day that has events
// followed by a row per event (drawn by a renderer of its class, else its title), under a row of day
// names whose id is the app's cal_day_names. Taps on rows go to the CalendarPickerController.
package com.github.tibolte.agendacalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.github.tibolte.agendacalendarview.render.EventRenderer;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library, which shows a calendar of weeks above an agenda of every day from minDate to
 * maxDate, this stub has only a row of weekday names, starting on the locale's first day of the
 * week, above a ListView built by init. The list holds the in-range events sorted by start time,
 * each day that has events as a DayItem row followed by its events, and days without events get no
 * row. The list opens on the first day on or after today, or else on the last day. An event row
 * uses the first renderer whose type matches, or else shows the title, and getView builds each row
 * anew.
 */
public class AgendaCalendarView extends LinearLayout {
    private final ListView listView;
    private final List<Object> rows = new ArrayList<>();
    private final List<EventRenderer<?>> renderers = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private CalendarPickerController controller;
    private DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL);
    private String shownMonth;

    public AgendaCalendarView(Context context) {
        this(context, null);
    }

    public AgendaCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout dayNames = new LinearLayout(context);
        dayNames.setId(getResources().getIdentifier("cal_day_names", "id", context.getPackageName()));
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        int first = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[(first - 1 + i) % 7 + 1]);
            dayNames.addView(name, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        addView(dayNames, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (controller == null) return;
            Object row = rows.get(position);
            if (row instanceof DayItem) {
                controller.onDaySelected((DayItem) row);
            } else {
                controller.onEventSelected((CalendarEvent) row);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (controller != null && firstVisibleItem < rows.size()) showMonthOf(rows.get(firstVisibleItem));
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void init(List<CalendarEvent> events, Calendar minDate, Calendar maxDate, Locale locale,
                     CalendarPickerController controller) {
        this.controller = controller;
        dayFormat = DateFormat.getDateInstance(DateFormat.FULL, locale);
        List<CalendarEvent> sorted = new ArrayList<>();
        for (CalendarEvent event : events) {
            if (!event.getStartTime().before(minDate) && !event.getStartTime().after(maxDate)) sorted.add(event);
        }
        sorted.sort(Comparator.comparingLong(event -> event.getStartTime().getTimeInMillis()));
        rows.clear();
        SimpleDateFormat dayKey = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        DayItem day = null;
        int todayRow = -1, lastDayRow = -1;
        String today = dayKey.format(Calendar.getInstance().getTime());
        for (CalendarEvent event : sorted) {
            String key = dayKey.format(event.getStartTime().getTime());
            if (day == null || !key.equals(dayKey.format(day.getDate()))) {
                day = new DayItem(event.getStartTime().getTime());
                lastDayRow = rows.size();
                if (todayRow < 0 && key.compareTo(today) >= 0) todayRow = lastDayRow;
                rows.add(day);
            }
            event.setDayReference(day);
            rows.add(event);
        }
        // The list opens on today, or on the last day with events when all of them are past.
        int startRow = todayRow >= 0 ? todayRow : lastDayRow;
        shownMonth = null;
        adapter.notifyDataSetChanged();
        if (startRow >= 0) listView.setSelection(startRow);
        showMonthOf(startRow >= 0 ? rows.get(startRow) : new DayItem(Calendar.getInstance().getTime()));
    }

    public void addEventRenderer(EventRenderer<?> renderer) {
        renderers.add(renderer);
        adapter.notifyDataSetChanged();
    }

    private void showMonthOf(Object row) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(row instanceof DayItem ? ((DayItem) row).getDate() : ((CalendarEvent) row).getStartTime().getTime());
        String month = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH);
        if (!month.equals(shownMonth)) {
            shownMonth = month;
            controller.onScrollToDate(calendar);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private View eventRow(CalendarEvent event, ViewGroup parent) {
        for (EventRenderer renderer : renderers) {
            if (renderer.getRenderType().isInstance(event)) {
                View view = LayoutInflater.from(getContext()).inflate(renderer.getEventLayout(), parent, false);
                renderer.render(view, event);
                return view;
            }
        }
        return textRow(event.getTitle());
    }

    private TextView textRow(String text) {
        TextView row = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        return row;
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof CalendarEvent) return eventRow((CalendarEvent) row, parent);
            TextView day = textRow(dayFormat.format(((DayItem) row).getDate()));
            day.setTypeface(Typeface.DEFAULT_BOLD);
            day.setBackgroundColor(Color.rgb(238, 238, 238));
            return day;
        }
    }
}
