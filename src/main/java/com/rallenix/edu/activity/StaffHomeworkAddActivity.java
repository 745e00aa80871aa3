package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Posts homework to a batch; opened from StaffHomeworkListActivity's add action.
 */
public class StaffHomeworkAddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_homework_add);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
