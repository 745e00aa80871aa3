package com.rallenix.edu.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;

/**
 * Asks the user to rate the app; the dashboards open it on every 20th (staff: 40th) open until the
 * user has rated. Rating is recorded (LocalDB.setRating) and opens the app's store page, as the
 * dashboards' update dialogs do; "later" just closes it.
 */
public class AppRatingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_rating);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.buttonRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LocalDB(AppRatingActivity.this).setRating();
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AppRatingActivity.this, "Unable to find app on play store", Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
        findViewById(R.id.buttonLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
