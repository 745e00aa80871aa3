package com.rallenix.edu.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.rallenix.edu.R;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

/**
 * One day of a batch timetable: a row per period child of the day node (center/{c}/batch/timetable
 * /{batch}/{dayKey}/{periodKey}), in key order, each with its time (start and end, times of day as
 * long), its subject (key into subjectKeyName) and its staff (key into staffKeyName). A key with no
 * name in its map is shown as it is.
 */
public class TimetableFragment extends Fragment {
    private DataSnapshot daySnapshot;
    private HashMap<String, String> subjectKeyName;
    private HashMap<String, String> staffKeyName;

    public void setupTimetableFragment(Context context, DataSnapshot daySnapshot, HashMap<String, String> subjectKeyName, HashMap<String, String> staffKeyName) {
        this.daySnapshot = daySnapshot;
        this.subjectKeyName = subjectKeyName;
        this.staffKeyName = staffKeyName;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timetable, container, false);
        LinearLayout linearLayoutPeriods = view.findViewById(R.id.linearLayoutPeriods);
        if (daySnapshot == null) return view;
        for (DataSnapshot period : daySnapshot.getChildren()) {
            View row = inflater.inflate(R.layout.row_period, linearLayoutPeriods, false);
            Long start = period.child("start").getValue(Long.class);
            Long end = period.child("end").getValue(Long.class);
            TextView textViewTime = row.findViewById(R.id.textViewTime);
            TextView textViewSubject = row.findViewById(R.id.textViewSubject);
            TextView textViewStaff = row.findViewById(R.id.textViewStaff);
            textViewTime.setText(start == null || end == null ? "" : MyUtils.get12Time(start) + " - " + MyUtils.get12Time(end));
            textViewSubject.setText(nameOf(subjectKeyName, period.child("subject").getValue(String.class)));
            textViewStaff.setText(nameOf(staffKeyName, period.child("staff").getValue(String.class)));
            linearLayoutPeriods.addView(row);
        }
        return view;
    }

    private static String nameOf(HashMap<String, String> keyName, String key) {
        if (key == null) return "";
        if (keyName != null && keyName.get(key) != null) return keyName.get(key);
        return key;
    }
}
