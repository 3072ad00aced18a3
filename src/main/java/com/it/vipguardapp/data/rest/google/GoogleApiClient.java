package com.it.vipguardapp.data.rest.google;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of Google's Maps web services (directions, geocode); the API paths are relative to its
 * base URL, which must end in "/". The system property "googleapis.url" points it elsewhere.
 */
public final class GoogleApiClient {

    public static final String BASE_URL = System.getProperty("googleapis.url", "https://maps.googleapis.com/");

    @Nullable
    private static Retrofit sClient;

    private GoogleApiClient() {

    }

    @NonNull
    public static Retrofit getClient() {
        if (sClient == null) {
            sClient = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return sClient;
    }
}
