// Stand-in for Firebase Auth's PhoneAuthProvider: "sends" a 6-digit code by logging it and keeping
// it for tests (getLastCodeSent); only that code signs in.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final Map<String, String[]> sentByVerificationId = new HashMap<>();
    private static final Map<String, String> lastCodeByPhone = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        String phone = options.phoneNumber;
        if (phone == null || !phone.matches("\\+[0-9]{8,15}")) {
            main.post(() -> options.callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        sentByVerificationId.put(verificationId, new String[]{phone, code});
        lastCodeByPhone.put(phone, code);
        Log.i("PhoneAuthProvider", "verification code " + code + " sent to " + phone);
        // onVerificationCompleted is never called here, unlike the real provider, which can verify
        // instantly or read the SMS itself, so a code must always be entered.
        main.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** The last code "sent" to this number (in the form verifyPhoneNumber got it, e.g. "+91..."), or null. */
    public static String getLastCodeSent(String phoneNumber) {
        return lastCodeByPhone.get(phoneNumber);
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    static String phoneNumberOf(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        String[] sent = sentByVerificationId.get(credential.verificationId);
        // Codes never expire here, unlike real ones.
        if (sent == null || !sent[1].equals(credential.code)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid.");
        }
        return sent[0];
    }

    static void forgetCodes() {
        sentByVerificationId.clear();
        lastCodeByPhone.clear();
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
