package com.rallenix.edu.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.LocalDB;

import java.util.Locale;

/**
 * Choice of the app's language; opened from OutActivity's and the drawers. The choice is kept with
 * LocalDB.setDefaultLanguage and applied at once, as IntroActivity applies it at the start.
 */
public class LanguageActivity extends AppCompatActivity {

    private LocalDB localDB;
    private RadioGroup radioGroupLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        localDB = new LocalDB(this);
        radioGroupLanguage = findViewById(R.id.radioGroupLanguage);

        // The stored language is checked; none stored yet means English.
        View current = radioGroupLanguage.findViewWithTag(localDB.getDefaultLanguage());
        radioGroupLanguage.check(current != null ? current.getId() : R.id.radioButtonEnglish);

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String language = (String) findViewById(radioGroupLanguage.getCheckedRadioButtonId()).getTag();
                localDB.setDefaultLanguage(language);
                Locale locale = new Locale(language);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getApplicationContext().getResources().updateConfiguration(config, null);
                finish();
            }
        });
    }
}
