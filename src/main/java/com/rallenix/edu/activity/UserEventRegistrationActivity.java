package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Registers the student for an event; opened from UserEventDetailsActivity with the event key in "key".
 */
public class UserEventRegistrationActivity extends AppCompatActivity {

    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_event_registration);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        key = getIntent().getStringExtra("key");
    }
}
