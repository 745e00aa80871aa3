package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Adds a student, or edits the one whose key is in "key"; opened from StudentListActivity and StudentSelectFeeActivity.
 */
public class StudentAddActivity extends AppCompatActivity {

    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_add);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        key = getIntent().getStringExtra("key");
        if (key != null)
            setTitle("Edit student");
    }
}
