/*
 * Package-private events the verification helper reports: code sent, verified with the phone
 * number, or failed.
 */
package com.it.vipguardapp.support.firebasehelper;

import androidx.annotation.NonNull;

interface PhoneVerificationCallback {

    void onCodeSent();

    void onVerificationCompleted(@NonNull String phoneNumber);

    void onVerificationFailed(@NonNull Exception exception);

}
