// Stand-in for Firebase Auth (the SDK is not served here): accounts live in memory in this process,
// and results and auth state callbacks arrive on the main looper, as with the real service.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> usersByPhone = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Held only in memory, so after the process restarts no one is signed in, while the real SDK
     * keeps the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** Forgets every account, the signed-in user, the listeners and the codes sent, so a test starts clean. */
    public static void resetForTests() {
        instance.usersByEmail.clear();
        instance.passwords.clear();
        instance.usersByPhone.clear();
        instance.listeners.clear();
        instance.currentUser = null;
        PhoneAuthProvider.forgetCodes();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return onMainLooper(() -> {
            String key = emailKey(email);
            if (password == null || password.length() < 6) {
                // The real service throws FirebaseAuthWeakPasswordException, a subclass of this
                // one, so code that catches that subclass never sees this stub's error.
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
            }
            if (usersByEmail.containsKey(key)) {
                // A plain FirebaseAuthException here, where the real service throws
                // FirebaseAuthUserCollisionException, so checks for that class fail against this
                // stub.
                throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(newUid(UUID.randomUUID()), email.trim(), null);
            usersByEmail.put(key, user);
            passwords.put(key, password);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return onMainLooper(() -> {
            String key = emailKey(email);
            if (!usersByEmail.containsKey(key)) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
            }
            if (!passwords.get(key).equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.");
            }
            return signIn(usersByEmail.get(key));
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return onMainLooper(() -> {
            if (!usersByEmail.containsKey(emailKey(email))) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
            }
            Log.i("FirebaseAuth", "password reset link sent to " + email);
            return null;
        });
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return onMainLooper(() -> {
            String phone = PhoneAuthProvider.phoneNumberOf(credential);
            FirebaseUser user = usersByPhone.get(phone);
            if (user == null) {
                user = new FirebaseUser(newUid(UUID.nameUUIDFromBytes(phone.getBytes())), null, phone);
                usersByPhone.put(phone, user);
            }
            return signIn(user);
        });
    }

    public void signOut() {
        currentUser = null;
        new Handler(Looper.getMainLooper()).post(this::notifyListeners);
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return () -> user;
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    private static String emailKey(String email) throws FirebaseAuthInvalidCredentialsException {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid(UUID uuid) {
        return uuid.toString().replace("-", "").substring(0, 28);
    }

    /** Runs the work on the main looper and completes the task there with its result or its exception. */
    static <T> Task<T> onMainLooper(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
