package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Posts study material to a batch; opened from StudyMaterialsActivity's add action.
 */
public class StudyMaterialsAddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_materials_add);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
