/*
 * Stand-in for Firebase Auth phone sign-in (com.google.firebase.auth, artifact firebase-auth),
 * which no registry here serves. Written from the app's calls only (PhoneVerificationHelperImpl),
 * not from the library. It is a plain sign-in service kept in the process: it "sends" a code by
 * printing it and accepts only that code.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Sends verification codes. Each send makes a random 6-digit code under a new verification id,
 * keeps it, and "delivers" it by printing it (standard output and the log, tag PhoneAuthProvider),
 * the way an SMS would reach the phone; then it calls onCodeSent. A later send to the same number,
 * a resend included, replaces the earlier code. Callbacks run on the main thread, and not at all
 * once the given activity is destroyed.
 */
public final class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";

    /**
     * An optional "+", then 7 to 15 digits once spaces, dashes, dots and brackets are removed.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9]{7,15}");

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    /**
     * Codes sent and not yet used, by verification id.
     */
    private final Map<String, SentCode> mSentCodes = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private PhoneAuthProvider() {
    }

    @NonNull
    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * @return a credential for FirebaseAuth.signInWithCredential: the code the user typed for the
     * send with verificationId
     */
    @NonNull
    public static PhoneAuthCredential getCredential(@NonNull String verificationId, @NonNull String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * Sends a new code to phoneNumber and calls callbacks.onCodeSent, or
     * callbacks.onVerificationFailed when the number is not a phone number. No code is read back
     * from the phone automatically here, so timeout has nothing to end and onVerificationCompleted
     * is not called.
     */
    public void verifyPhoneNumber(@NonNull String phoneNumber,
                                  long timeout,
                                  @NonNull TimeUnit unit,
                                  @NonNull Activity activity,
                                  @NonNull OnVerificationStateChangedCallbacks callbacks) {
        send(phoneNumber, activity, callbacks);
    }

    /**
     * Resend: the same as a first send, with a new code that replaces the one sent before.
     */
    public void verifyPhoneNumber(@NonNull String phoneNumber,
                                  long timeout,
                                  @NonNull TimeUnit unit,
                                  @NonNull Activity activity,
                                  @NonNull OnVerificationStateChangedCallbacks callbacks,
                                  @Nullable ForceResendingToken forceResendingToken) {
        send(phoneNumber, activity, callbacks);
    }

    private void send(@NonNull String phoneNumber,
                      @NonNull Activity activity,
                      @NonNull OnVerificationStateChangedCallbacks callbacks) {
        final String number = phoneNumber.replaceAll("[\\s().-]", "");
        if (!PHONE_NUMBER.matcher(number).matches()) {
            final FirebaseException error =
                    new FirebaseException("The phone number is not valid: " + phoneNumber);
            postTo(activity, () -> callbacks.onVerificationFailed(error));
            return;
        }

        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1_000_000));
        synchronized (mSentCodes) {
            mSentCodes.values().removeIf(sent -> sent.phoneNumber.equals(number));
            mSentCodes.put(verificationId, new SentCode(number, code));
        }

        final String sms = "SMS to " + number + ": your verification code is " + code
                + " (verification id " + verificationId + ")";
        System.out.println(TAG + ": " + sms);
        Log.i(TAG, sms);

        postTo(activity, () -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /**
     * Uses up the code sent under verificationId when smsCode is that code.
     *
     * @return true when it was
     */
    boolean redeem(@NonNull String verificationId, @NonNull String smsCode) {
        synchronized (mSentCodes) {
            final SentCode sent = mSentCodes.get(verificationId);
            if (sent == null || !sent.code.equals(smsCode.trim())) {
                return false;
            }
            mSentCodes.remove(verificationId);
            return true;
        }
    }

    private void postTo(@NonNull Activity activity, @NonNull Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed()) {
                callback.run();
            }
        });
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Handed over with onCodeSent; passing it back to verifyPhoneNumber asks for a resend.
     */
    public static final class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    /**
     * What a send reports.
     */
    public abstract static class OnVerificationStateChangedCallbacks {

        /**
         * The number was verified without the user typing the code.
         */
        public abstract void onVerificationCompleted(@NonNull PhoneAuthCredential credential);

        public abstract void onVerificationFailed(@NonNull FirebaseException exception);

        /**
         * The code went out; the user types it and it is checked with getCredential and
         * FirebaseAuth.signInWithCredential.
         */
        public void onCodeSent(@NonNull String verificationId, @NonNull ForceResendingToken token) {
        }
    }

    private static final class SentCode {
        @NonNull
        final String phoneNumber;
        @NonNull
        final String code;

        SentCode(@NonNull String phoneNumber, @NonNull String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }
    }
}
