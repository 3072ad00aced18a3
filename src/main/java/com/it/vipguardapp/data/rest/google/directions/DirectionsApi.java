package com.it.vipguardapp.data.rest.google.directions;

import androidx.annotation.NonNull;

import com.it.vipguardapp.data.rest.google.directions.models.Directions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Abstraction of Google Directions REST Api.
 */
public interface DirectionsApi {

    /**
     * Request to fetch directions in JSON.
     * @param origin "lat,lng" of the origin.
     * @param dest "lat,lng" of the destination.
     * @param apiKey Google Client API key.
     * @return Directions.
     */
    @GET("maps/api/directions/json?sensor=true&mode=driving")
    Call<Directions> requestDirections(
            @Query("origin") @NonNull String origin,
            @Query("destination") @NonNull String dest,
            @Query("key") @NonNull String apiKey);

}
