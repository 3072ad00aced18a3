/*
 * Stand-in for Firebase Auth phone sign-in (com.google.firebase.auth, artifact firebase-auth),
 * which no registry here serves. Written from the app's calls only (PhoneVerificationHelperImpl),
 * not from the library. It is a plain sign-in service kept in the process: it "sends" a code by
 * printing it and accepts only that code.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

/**
 * A typed SMS code together with the verification id of the send it answers. Built by
 * PhoneAuthProvider.getCredential.
 */
public class PhoneAuthCredential extends AuthCredential {

    @NonNull
    final String verificationId;
    @NonNull
    final String smsCode;

    PhoneAuthCredential(@NonNull String verificationId, @NonNull String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
