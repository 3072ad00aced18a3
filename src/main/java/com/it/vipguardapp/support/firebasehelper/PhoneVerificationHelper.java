/*
 * Steps of one phone verification: request a code for a number, check a typed code, or resend to
 * the same number.
 */
package com.it.vipguardapp.support.firebasehelper;

import android.app.Activity;

import androidx.annotation.NonNull;

interface PhoneVerificationHelper {

    void requestOTP(@NonNull String countryCode, @NonNull String phoneNumber, @NonNull Activity activity);

    void verifyOTP(@NonNull String otp);

    void resendOTP(@NonNull Activity activity);
}
