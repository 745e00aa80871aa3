package com.rallenix.edu.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.rallenix.edu.R;

/**
 * Tells whether the device has a connected network, and tells the user when it is lost. It keeps
 * the application context it was registered with, so isConnected() needs no argument; before the
 * first registration (MyUtils.internetStateListener) it answers true.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static Context appContext;

    static void register(Context context) {
        Context app = context.getApplicationContext();
        if (app == appContext) return;
        appContext = app;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(new ConnectivityReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(new ConnectivityReceiver(), filter);
        }
    }

    public static boolean isConnected() {
        return appContext == null || isConnected(appContext);
    }

    static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isConnected(context)) {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }
}
