package com.rallenix.edu.activity;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.rallenix.edu.R;
import com.rallenix.edu.helper.DateSetListener;
import com.rallenix.edu.helper.MyUtils;

import java.util.Calendar;
import java.util.Map;

/**
 * Adds a homework to the chosen batches of the staff member's roles:
 * center/{c}/batch/homework/{batch}/{key} (title, description, date, optional video, and for a homework
 * the students hand in, submittable with its last date), and a notification to each batch.
 */
public class StaffHomeworkAddActivity extends BatchPostActivity {

    private EditText editTextLastDate;
    private CheckBox checkBoxSubmittable;

    public StaffHomeworkAddActivity() {
        super(R.layout.activity_staff_homework_add, "homework", "homework", "homework", "Homework");
    }

    @Override
    protected void initFields() {
        editTextLastDate = findViewById(R.id.editTextLastDate);
        checkBoxSubmittable = findViewById(R.id.checkBoxSubmittable);

        editTextLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(context, new DateSetListener(editTextLastDate), calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private long lastDate() {
        return MyUtils.getLongDate(editTextLastDate.getText().toString());
    }

    @Override
    protected boolean valid(String title) {
        editTextLastDate.setError(null);
        if (!super.valid(title)) {
            return false;
        }
        // The students' screen offers the submission only until the last date, so a homework to
        // hand in needs one.
        if (checkBoxSubmittable.isChecked() && lastDate() == 0) {
            editTextLastDate.setError(getString(R.string.error_field_required));
            return false;
        }
        return true;
    }

    @Override
    protected void putFields(Map<String, Object> post, DatabaseReference refCenter) {
        boolean submittable = checkBoxSubmittable.isChecked();
        post.put("submittable", submittable);
        if (submittable) {
            // the whole last day counts
            post.put("lastDate", lastDate() + 86400000L - 1);
        }
    }
}
