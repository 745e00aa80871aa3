// Stand-in for Cloud Storage for Firebase: only the snapshot type that an upload's task gives.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
