package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;

/**
 * Web payment of a fee; opened from UserFeeActivity with the gateway "URL", the transaction "key", the amount in "otpCode" and "schoolCode".
 */
public class ProcessPayment extends AppCompatActivity {

    private String url, key, otpCode, schoolCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_payment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        url = getIntent().getStringExtra("URL");
        key = getIntent().getStringExtra("key");
        otpCode = getIntent().getStringExtra("otpCode");
        schoolCode = getIntent().getStringExtra("schoolCode");
    }
}
