/*
 * Declares two form-encoded POSTs to the same endpoint with the same four guard fields and the
 * same fixed query parameters. They differ only in return type: String for the raw body read by a
 * scalars converter, and LocationSyncResponse for Gson parsing.
 */
package com.it.vipguardapp.data.rest.location;

import androidx.annotation.NonNull;

import com.it.vipguardapp.data.rest.location.models.LocationSyncResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LocationApi {

    @FormUrlEncoded
    @POST("guards/addGuardLatLng?submit=1&company_id=5")
    Call<String> syncLocation( @Field("guard_id") @NonNull String guard_id,
                                       @Field("guard_lat") double guard_lat,
                                       @Field("guard_lng") double guard_lng,
                               @Field("guard_address") @NonNull String guard_address);

    @FormUrlEncoded
    @POST("guards/addGuardLatLng?submit=1&company_id=5")
    Call<LocationSyncResponse> requestUnreadCount( @Field("guard_id") @NonNull String guard_id,
                               @Field("guard_lat") double guard_lat,
                               @Field("guard_lng") double guard_lng,
                                                   @Field("guard_address") @NonNull String guard_address);

}
