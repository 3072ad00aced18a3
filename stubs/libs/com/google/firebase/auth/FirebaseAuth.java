/*
 * Stand-in for Firebase Auth phone sign-in (com.google.firebase.auth, artifact firebase-auth),
 * which no registry here serves. Written from the app's calls only (PhoneVerificationHelperImpl),
 * not from the library. It is a plain sign-in service kept in the process: it "sends" a code by
 * printing it and accepts only that code.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

/**
 * Signs in with a phone credential. The result is an already completed Task, so its listeners are
 * called on the main thread, as with the real service.
 */
public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Succeeds only when the credential holds the code that PhoneAuthProvider sent for its
     * verification id; that code is then used up. Any other code, an unknown or replaced
     * verification id, or another kind of credential fails with a FirebaseException.
     */
    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        if (!(credential instanceof PhoneAuthCredential)) {
            return Tasks.forException(new FirebaseException("This sign-in method is not supported."));
        }
        final PhoneAuthCredential phoneCredential = (PhoneAuthCredential) credential;
        if (PhoneAuthProvider.getInstance().redeem(phoneCredential.verificationId, phoneCredential.smsCode)) {
            return Tasks.forResult(new AuthResult());
        }
        return Tasks.forException(new FirebaseException("The verification code is invalid."));
    }
}
