package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Posts a student circular; opened from StudentCircularActivity's add action.
 */
public class StudentCircularAddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_circular_add);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
