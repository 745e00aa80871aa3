package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * A student's profile (staff side); opened from StudentListActivity and StudentSelectFeeActivity with the student key in "key".
 */
public class StudentProfileActivity extends AppCompatActivity {

    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        key = getIntent().getStringExtra("key");
    }
}
