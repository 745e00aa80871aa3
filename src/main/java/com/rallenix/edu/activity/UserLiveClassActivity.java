package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * The student's live classes; opened from the student dashboards and the live class notification, which passes the class key in "key".
 */
public class UserLiveClassActivity extends AppCompatActivity {

    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_live_class);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        key = getIntent().getStringExtra("key");
    }
}
