/*
 * Wraps a one-shot request for the fused provider's last known location behind a small builder. A
 * caller creates a Provider, may set success and failure listeners, then calls start. The
 * listeners are stored on the single FusedLocation instance and read only when the asynchronous
 * task completes, so a listener that is unset at that point drops its result. start first checks
 * that both coarse and fine location permissions are granted. If either is missing, it throws
 * PermissionException naming the missing ones instead of sending the request.
 */
package com.it.vipguardapp.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

/**
 * Constructed only through Provider, so its listener fields can be set only by Provider's chained
 * setters.
 */
final class FusedLocation {
    private final FusedLocationProviderClient mClient;
    @Nullable
    private OnSuccessListener mOnSuccessListener;
    @Nullable
    private OnFailureListener mOnFailureListener;
    private FusedLocation(@NonNull Context context) {
        mClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @SuppressLint("MissingPermission")
    private void start()
            throws PermissionException {
        // The permission check uses the client's application context, so it does not depend on
        // which context the Provider was built with.
        final Context applicationContext = mClient.getApplicationContext();
        final boolean hasPermissionCoarse = hasPermission(applicationContext,
                                                          Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean hasPermissionFine = hasPermission(applicationContext,
                                                        Manifest.permission.ACCESS_FINE_LOCATION);
        // Both permissions are required; with either one missing no location request is made at
        // all.
        if (hasPermissionCoarse && hasPermissionFine) {
            // getLastLocation returns a cached fix and does not request a new one; both callbacks
            // fire later, on the task's completion, not inside start.
            mClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (mOnSuccessListener != null) {
                            mOnSuccessListener.onSuccess(location);
                        }
                    })
                    .addOnFailureListener(e -> {
                        if (mOnFailureListener != null) {
                            mOnFailureListener.onFailure(e);
                        }
                    });
        } else {
            // Each missing permission adds a space and its name, so with only fine missing the
            // message is "Permission Denied:  android.permission.ACCESS_FINE_LOCATION", with two
            // spaces after the colon.
            String message = "Permission Denied: ";
            if (!hasPermissionCoarse) {
                message = message.concat(" ")
                        .concat(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (!hasPermissionFine) {
                message = message.concat(" ")
                        .concat(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            throw new PermissionException(message);
        }
    }

    private boolean hasPermission(Context context,
                                  String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @FunctionalInterface
    public interface OnSuccessListener {
        // Null when the device has no last known location, e.g. right after a reboot.
        void onSuccess(@Nullable Location location);
    }

    @FunctionalInterface
    public interface OnFailureListener {
        /**
         * Receives the exception the location task failed with; never called for the permission
         * case, which throws from start instead.
         */
        void onFailure(Exception e);
    }

    /**
     * Each Provider owns one fresh FusedLocation, and the setters return this so calls can be
     * chained before start.
     */
    public static class Provider {
        private final FusedLocation mFusedLocation;

        public Provider(@NonNull Context context) {
            mFusedLocation = new FusedLocation(context);
        }

        public Provider setOnSuccessListener(@NonNull OnSuccessListener onSuccessListener) {
            mFusedLocation.mOnSuccessListener = onSuccessListener;
            return this;
        }

        public Provider setOnFailureListener(@NonNull OnFailureListener onFailureListener) {
            mFusedLocation.mOnFailureListener = onFailureListener;
            return this;
        }

        public void start()
                throws PermissionException {
            mFusedLocation.start();
        }
    }
    /**
     * Checked and with a private constructor, so it is created only by start when a permission is
     * missing.
     */
    static final class PermissionException
            extends Exception {

        private PermissionException(@NonNull String message) {
            super(message);
        }
    }
}
