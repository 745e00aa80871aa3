package com.rallenix.edu.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;

/**
 * Web payment of a fee; opened from UserFeeActivity with the gateway "URL", the transaction "key" and the
 * amount in "otpCode". The gateway's page runs here; when it sends the page on to its response address
 * (the surl or furl given in "URL"), UserShowPayment opens with that address as the outcome.
 */
public class ProcessPayment extends AppCompatActivity {

    private String url, key, otpCode;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_payment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        url = getIntent().getStringExtra("URL");
        key = getIntent().getStringExtra("key");
        otpCode = getIntent().getStringExtra("otpCode");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);

        Uri gateway = Uri.parse(url);
        final String surl = gateway.getQueryParameter("surl"), furl = gateway.getQueryParameter("furl");

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The gateway posts its answer to the response address, so the page start is watched (a POST never
        // reaches shouldOverrideUrlLoading).
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String address, Bitmap favicon) {
                if (!isFinishing() && (startsWith(address, surl) || startsWith(address, furl))) {
                    view.stopLoading();
                    Intent intent = new Intent(ProcessPayment.this, UserShowPayment.class);
                    intent.putExtra("URL", address);
                    intent.putExtra("key", key);
                    intent.putExtra("otpCode", otpCode);
                    startActivity(intent);
                    finish();
                } else {
                    MyUtils.showProgress(ProcessPayment.this, progressDialog);
                }
            }

            @Override
            public void onPageFinished(WebView view, String address) {
                MyUtils.hideProgress(ProcessPayment.this, progressDialog);
            }
        });
        webView.loadUrl(url);
    }

    private static boolean startsWith(String address, String prefix) {
        return address != null && prefix != null && !prefix.isEmpty() && address.startsWith(prefix);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyUtils.hideProgress(this, progressDialog);
    }
}
