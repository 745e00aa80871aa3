// Stand-in for Firebase Auth's UserProfileChangeRequest: only the fields set on the builder change.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Unlike the real class, there is no public getDisplayName or getPhotoUri, so only this package
 * reads these values.
 */
public class UserProfileChangeRequest {
    final String displayName;
    final Uri photoUri;
    final boolean setsName, setsPhoto;

    private UserProfileChangeRequest(Builder builder) {
        displayName = builder.displayName;
        photoUri = builder.photoUri;
        setsName = builder.setsName;
        setsPhoto = builder.setsPhoto;
    }

    public static class Builder {
        private String displayName;
        private Uri photoUri;
        private boolean setsName, setsPhoto;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            setsName = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            setsPhoto = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
