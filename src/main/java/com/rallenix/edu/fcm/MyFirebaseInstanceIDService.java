/*
 * Handles Firebase Cloud Messaging token refreshes: on each new token it reads the current
 * registration token from FirebaseInstanceId and records the service as its context.
 */
package com.rallenix.edu.fcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    Context context;
    private static final String REG_TOKEN = "REG_TOKEN";

    @Override
    public void onNewToken(String token) {
        String recent_token = FirebaseInstanceId.getInstance().getToken();
        context = this;
    }
}
