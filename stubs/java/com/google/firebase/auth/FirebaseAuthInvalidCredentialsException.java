// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (wrong password, bad code, bad input).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
