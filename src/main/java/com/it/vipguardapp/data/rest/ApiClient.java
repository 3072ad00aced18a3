package com.it.vipguardapp.data.rest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Both clients share one base URL, which CHAT_URLS and WEB_PAGE_URLS read too. It must end in "/"
 * or Retrofit.Builder.baseUrl throws. The system property "guardservice.url" points it elsewhere.
 */
public final class ApiClient {

    public static final String BASE_URL = System.getProperty("guardservice.url", "https://guardservice.example/webservices/");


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
                    .baseUrl(BASE_URL)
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
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }
        return sScalarsClient;
    }
}
