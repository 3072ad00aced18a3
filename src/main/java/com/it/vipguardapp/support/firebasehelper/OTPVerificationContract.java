/*
 * Callbacks a host fragment or activity implements to receive the sheet's OTP result.
 */
package com.it.vipguardapp.support.firebasehelper;

import androidx.annotation.NonNull;

public interface OTPVerificationContract {

    void onOTPVerified(@NonNull String phoneNumber);

    void onOTPVerificationFailed(@NonNull Exception exception);
}
