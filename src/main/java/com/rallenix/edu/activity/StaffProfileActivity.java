package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * A staff member's profile; opened from StaffDashboardActivity with the staff uid in "key".
 */
public class StaffProfileActivity extends AppCompatActivity {

    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        key = getIntent().getStringExtra("key");
    }
}
