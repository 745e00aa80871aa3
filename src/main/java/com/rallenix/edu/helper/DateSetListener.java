/*
 * Writes the date picked in a DatePickerDialog into the EditText given at construction, as
 * day-month-year text, and clears any error shown on that field.
 */
package com.rallenix.edu.helper;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

public class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private EditText editText;

    public DateSetListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, hence the +1. There is no zero padding, so day 5 and
        // month 2 give "5-3-" followed by the year.
        editText.setText(String.valueOf(day + "-" + (month + 1) + "-" + year));
        editText.setError(null);
    }
}
