/*
 * Stand-in for Firebase Auth phone sign-in (com.google.firebase.auth, artifact firebase-auth),
 * which no registry here serves. Written from the app's calls only (PhoneVerificationHelperImpl),
 * not from the library. It is a plain sign-in service kept in the process: it "sends" a code by
 * printing it and accepts only that code.
 */
package com.google.firebase.auth;

/**
 * Proof of identity handed to FirebaseAuth.signInWithCredential. The only kind here is
 * PhoneAuthCredential.
 */
public abstract class AuthCredential {

    AuthCredential() {
    }
}
