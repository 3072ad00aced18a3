/*
 * Retrofit declaration of the reverse-geocoding GET. The latlng query is added to a fixed path
 * that already carries sensor=true, relative to the client's base URL.
 */
package com.it.vipguardapp.data.rest.google.address;

import androidx.annotation.NonNull;

import com.it.vipguardapp.data.rest.google.address.models.GoogleAddressApiResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface GoogleAddressApi {

    @GET("maps/api/geocode/json?sensor=true")
    Call<GoogleAddressApiResponse> requestAddress(@Query("latlng") @NonNull String latlng);
}
