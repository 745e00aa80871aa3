package com.rallenix.edu.helper;

/**
 * Called once the task or dialog it was handed to is over.
 */
public interface GetUserCallback {
    void done();
}
