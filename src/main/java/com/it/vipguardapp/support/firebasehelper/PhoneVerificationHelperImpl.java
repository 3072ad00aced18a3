/*
 * Firebase phone-auth implementation of PhoneVerificationHelper that keeps a verification's state
 * across calls. requestOTP stores the full number and starts verifyPhoneNumber. Firebase then
 * calls firebaseCallback, whose onCodeSent saves the verification id and resend token. verifyOTP
 * pairs that id with the typed code to sign in, and resendOTP reuses the stored number and token.
 * Every outcome ends in the single PhoneVerificationCallback given at construction.
 */
package com.it.vipguardapp.support.firebasehelper;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

class PhoneVerificationHelperImpl implements PhoneVerificationHelper {

    /**
     * Filled in by onCodeSent and read by verifyOTP to build the credential.
     */
    @NonNull
    private String verificationId = "";

    @Nullable
    private PhoneAuthProvider.ForceResendingToken forceResendingToken = null;

    @NonNull
    private String phoneNumber = "";

    @NonNull
    private final PhoneVerificationCallback callback;


    public PhoneVerificationHelperImpl(@NonNull PhoneVerificationCallback callback) {
        this.callback = callback;
    }


    @Override
    public void requestOTP(@NonNull String countryCode, @NonNull String phoneNumber, @NonNull Activity activity) {
        // The parts are joined with no separator, so the country code must carry its own prefix:
        // "+1" and "5550100" give "+15550100".
        this.phoneNumber = (countryCode + phoneNumber);

        // Results come back on firebaseCallback; the activity ties the request to that activity's
        // lifecycle, and 60 seconds bounds automatic code retrieval.
        PhoneAuthProvider
                .getInstance()
                .verifyPhoneNumber(this.phoneNumber, 60, TimeUnit.SECONDS, activity, firebaseCallback);
    }


    @Override
    public void verifyOTP(@NonNull String otp) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, otp);

        // Success reports the number stored by requestOTP, not anything read from the auth result.
        FirebaseAuth.getInstance()
                .signInWithCredential(credential)
                .addOnSuccessListener(authResult -> callback.onVerificationCompleted(phoneNumber))
                .addOnFailureListener(callback::onVerificationFailed);
    }

    @Override
    public void resendOTP(@NonNull Activity activity) {

        // Without a token from an earlier onCodeSent, the call does nothing and the callback hears
        // nothing.
        if (forceResendingToken != null) {
            PhoneAuthProvider
                    .getInstance()
                    .verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, activity, firebaseCallback, forceResendingToken);
        }
    }


    /**
     * Field initializers all run in the constructor, so requestOTP and resendOTP always see this
     * non-null.
     */
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks firebaseCallback =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                    // An instantly verified or auto-retrieved code signs in as a typed one does.
                    FirebaseAuth.getInstance()
                            .signInWithCredential(phoneAuthCredential)
                            .addOnSuccessListener(authResult -> callback.onVerificationCompleted(phoneNumber))
                            .addOnFailureListener(callback::onVerificationFailed);
                }

                @Override
                public void onVerificationFailed(@NonNull FirebaseException e) {
                    callback.onVerificationFailed(e);
                }

                @Override
                public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                    // Both are overwritten on every send, resends included, so verifyOTP uses the
                    // latest id.
                    PhoneVerificationHelperImpl.this.verificationId = verificationId;
                    PhoneVerificationHelperImpl.this.forceResendingToken = forceResendingToken;

                    callback.onCodeSent();
                }
            };
}
