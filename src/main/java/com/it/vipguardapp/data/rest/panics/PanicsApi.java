/*
 * Declares the Retrofit endpoints for guard availability and panic alerts. Each URL carries a
 * fixed company_id query value, and the two POSTs send form-encoded fields.
 */
package com.it.vipguardapp.data.rest.panics;

import androidx.annotation.NonNull;

import com.it.vipguardapp.base.rest.JustResponse;
import com.it.vipguardapp.data.rest.panics.models.AllPanicRequestsResponse;
import com.it.vipguardapp.data.rest.panics.models.PanicRequestsResonse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PanicsApi {
    @FormUrlEncoded
    @POST("guards/update_available?company_id=5")
    Call<JustResponse> updateGuardAvailability(@Field("guard_id") @NonNull String guardId, @Field("is_available") int status);

    @GET("panicalerts/getGuardPanicAlerts?sortorder=asc&company_id=5")
    Call<PanicRequestsResonse> requestPanicRequests(@Query("guard_id") @NonNull String guardId, @Query("status") @NonNull String status, @Query("page") int page);

    /**
     * Unpaged call that returns accepted and pending alerts together; the AlertsHelper poll uses
     * it.
     */
    @GET("panicalerts/getGuardallPanicAlerts?company_id=5")
    Call<AllPanicRequestsResponse> requestAllPanicRequests(@Query("guard_id") @NonNull String guardId);

    @FormUrlEncoded
    @POST("panicalerts/updateAcceptRejectPanicAlerts?submit=1&company_id=5")
    Call<JustResponse> updatePanicRequest(@Field("guard_id") @NonNull String guardId, @Field("panic_id") @NonNull String panicId, @Field("status") String status);
}
