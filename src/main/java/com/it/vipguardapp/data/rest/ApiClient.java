package com.it.vipguardapp.data.rest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Both clients share one base URL, which is also hard-coded in CHAT_URLS and WEB_PAGE_URLS, so a
 * change must be made in all three. It must end in "/" or Retrofit.Builder.baseUrl throws.
 */
public final class ApiClient {


    @Nullable
    private static Retrofit sGsonClient;

    @Nullable
    private static Retrofit sScalarsClient;

    /**
     * Opts out from creating new instances of this class.
     */
    private ApiClient() {

    }

    @NonNull
    public static Retrofit getGsonClient() {
        if (sGsonClient == null) {
            sGsonClient = new Retrofit.Builder()
                    .baseUrl("https://guardservice.example/webservices/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return sGsonClient;
    }

    /**
     * Same host, but with the scalars converter, so bodies map to String and primitives instead of
     * Gson models.
     */
    @NonNull
    public static Retrofit getScalarsClient() {
        if (sScalarsClient == null) {
            sScalarsClient = new Retrofit.Builder()
                    .baseUrl("https://guardservice.example/webservices/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }
        return sScalarsClient;
    }
}
