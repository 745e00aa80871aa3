/*
 * Opens the address passed in the "URL" extra in a WebView with JavaScript on, and closes at once
 * with a toast when that extra is missing or empty.
 */
package com.rallenix.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.HelloWebViewClient;

/**
 * Shows the web page whose address is in "URL" (center links, receipts, terms and policy pages).
 */
public class WebViewActivity extends AppCompatActivity {

    private String url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        url = getIntent().getStringExtra("URL");
        // Null and "" both end the screen here, before the WebView is looked up, so loadUrl never
        // receives an empty address.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, getString(R.string.nothing_to_show), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this WebView rather than in a browser.
        webView.setWebViewClient(new HelloWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of opening a parent screen.
        finish();
        return true;
    }
}
