// Stand-in for Firebase Auth's FirebaseUser: an account kept in memory by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String phoneNumber;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String email, String phoneNumber) {
        this.uid = uid;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // Only this object changes, while the real call also saves the profile to the account on
        // the server.
        return FirebaseAuth.onMainLooper(() -> {
            if (request.setsName) displayName = request.displayName;
            if (request.setsPhoto) photoUrl = request.photoUri;
            return null;
        });
    }
}
