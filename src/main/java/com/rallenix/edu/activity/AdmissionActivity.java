package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Admission form for a signed-out visitor; opened from OutActivity's and UserDashboardActivityOld's drawers.
 */
public class AdmissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
