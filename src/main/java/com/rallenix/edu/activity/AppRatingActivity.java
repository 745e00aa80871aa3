package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Asks the user to rate the app; opened from the dashboards.
 */
public class AppRatingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rating);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
