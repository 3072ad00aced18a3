/*
 * Stand-in for Firebase Auth phone sign-in (com.google.firebase.auth, artifact firebase-auth),
 * which no registry here serves. Written from the app's calls only (PhoneVerificationHelperImpl),
 * not from the library. It is a plain sign-in service kept in the process: it "sends" a code by
 * printing it and accepts only that code.
 */
package com.google.firebase.auth;

/**
 * Outcome of a successful sign-in. The app only waits for it, so it carries nothing.
 */
public final class AuthResult {

    AuthResult() {
    }
}
