/*
 * Receives the outcome of an async directions request: on success, the path and labels; for a
 * rejected or non-OK response, the HTTP message and code; on transport failure, the throwable.
 */
package com.it.vipguardapp.data.rest.google.directions;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface DirectionsResponseCallback {

    void onDirectionsResponseReceived(@NonNull List<LatLng> path, @NonNull String start,
            @NonNull String end, @NonNull String distance, @NonNull String duration);

    void invalidResponse(@NonNull String message, int reqCode, int code);

    void apiFailure(@NonNull Throwable t, int reqCode);

}
