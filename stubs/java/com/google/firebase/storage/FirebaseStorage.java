// Stand-in for Cloud Storage for Firebase: no storage server is here, so the bucket is a folder in
// this app's files. See StorageReference.
package com.google.firebase.storage;

import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    final Application application;
    final File bucket;

    private FirebaseStorage(Application application) {
        this.application = application;
        bucket = new File(application.getFilesDir(), "storage-bucket");
    }

    /** The real one takes its context from the default FirebaseApp; this one from the running application. */
    public static FirebaseStorage getInstance() {
        try {
            return new FirebaseStorage((Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
