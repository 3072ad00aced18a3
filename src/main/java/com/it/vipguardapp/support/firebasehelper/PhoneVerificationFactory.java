/*
 * Returns the Firebase-backed helper typed as the interface, so callers depend only on
 * PhoneVerificationHelper.
 */
package com.it.vipguardapp.support.firebasehelper;

import androidx.annotation.NonNull;

public class PhoneVerificationFactory {

    @NonNull
    public static PhoneVerificationHelper create(@NonNull PhoneVerificationCallback callback) {
        return new PhoneVerificationHelperImpl(callback);
    }
}
