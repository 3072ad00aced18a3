/*
 * Sends a guard's position and address to the backend through two Retrofit proxies built from one
 * interface. The scalars proxy backs the blocking, synchronized syncLocation, which returns the
 * raw body only when its JSON status is "1". The Gson proxy backs the async requestUnreadCount,
 * which keeps one call in flight and reports the control-room message count or a failure through a
 * Request.
 */
package com.it.vipguardapp.data.rest.location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.vipguardapp.base.BaseController;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.data.rest.ApiClient;
import com.it.vipguardapp.data.rest.location.models.LocationSyncResponse;
import com.it.vipguardapp.support.Debug;

import java.io.IOException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationController extends BaseController {

    private static final String TAG = LocationController.class.getSimpleName();

    private static final LocationApi GSON_API = ApiClient.getGsonClient()
            .create(LocationApi.class);
    private static final LocationApi SCALARS_API = ApiClient.getScalarsClient()
            .create(LocationApi.class);

    private Call<LocationSyncResponse> mUnreadCountCall;

    @Nullable
    public synchronized String syncLocation(@NonNull String guard_id, double guard_lat, double guard_lng, @NonNull String address)
            throws IOException {

        // This blocks the caller, and network errors escape as IOException. A non-2xx response can
        // leave the body null, which ends in the catch below and returns null.
        String responseBody = SCALARS_API.syncLocation(guard_id, guard_lat, guard_lng, address).execute().body();

        boolean isSuccess;

        try {
            // Only an exact "1" counts: {"status":"0"} returns null, as does a body with no status
            // or one that is not a JSON object.
            isSuccess = new JSONObject(responseBody).getString("status").equals("1");
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            return null;
        }

        if (isSuccess) {
            return responseBody;
        }

        return null;
    }

    public void requestUnreadCount(@NonNull String guard_id, double guard_lat, double guard_lng,
                                    @NonNull String guard_address, final @NonNull Request<Integer> request) {
        // Cancelling replaces any pending call, and the cancelled call then reports through
        // onFailure with its cancelled flag true, so callers can tell it apart from the latest
        // request.
        cancelCall(mUnreadCountCall);
        mUnreadCountCall = GSON_API.requestUnreadCount(guard_id, guard_lat, guard_lng, guard_address);
        mUnreadCountCall.enqueue(new Callback<LocationSyncResponse>() {
            @Override
            public void onResponse(Call<LocationSyncResponse> call, Response<LocationSyncResponse> r) {
                if (isSuccessful(r.body())) {
                    request.onSuccess(r.body().controlRoomMsgCount());
                } else {
                    // The flags (false, true) mark a response that arrived but was not successful,
                    // in contrast to the transport-failure call below.
                    request.onFailure(false, true, getMessage(r.body()));
                }
            }

            @Override
            public void onFailure(Call<LocationSyncResponse> call, Throwable t) {
                // The first flag reports whether the failure came from cancellation, for example
                // when a newer request replaced this one.
                request.onFailure(call.isCanceled(), false, t.getMessage());
            }
        });
    }

}
