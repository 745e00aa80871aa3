package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Posts a staff circular; opened from StaffCircularActivity's add action.
 */
public class AddStaffCircularActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_staff_circular);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
