/*
 * Wraps the PanicsApi calls for a guard's availability and panic alerts and reports each result to
 * a Request listener. The three enqueued methods keep their last Call in a field and pass it to
 * cancelCall before starting another of the same kind. A cancelled Retrofit call still reaches
 * onFailure, with isCanceled true. requestPanicAlertNotifications instead blocks on the calling
 * thread and returns the parsed body, which fits the AlertsHelper polling thread.
 */
package com.it.vipguardapp.data.rest.panics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.it.vipguardapp.base.BaseController;
import com.it.vipguardapp.base.rest.JustResponse;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.data.rest.ApiClient;
import com.it.vipguardapp.data.rest.panics.models.AllPanicRequestsResponse;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.data.rest.panics.models.PanicRequestsResonse;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PanicsController extends BaseController {
    /**
     * Created once and shared by every controller instance.
     */
    private static final PanicsApi API = ApiClient.getGsonClient().create(PanicsApi.class);

    private Call<JustResponse> mUpdateGuardAvailabilityCall;
    private Call<PanicRequestsResonse> mPanicRequestsCall;
    private Call<JustResponse> mUpdatePanicRequestCall;

    public void updateAvailability(@NonNull String guardId,
                                   boolean status,
                                   @NonNull Request<String> listener) {
        cancelCall(mUpdateGuardAvailabilityCall);
        mUpdateGuardAvailabilityCall = API.updateGuardAvailability(guardId, status ? 1 : 0);
        mUpdateGuardAvailabilityCall.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                // On an HTTP error status Retrofit gives a null body, which is handed to
                // getMessage and isSuccessful as it is.
                String message = getMessage(response.body());
                if (isSuccessful(response.body())) {
                    listener.onSuccess(message);
                } else {
                    // The flags here are false and true, against isCanceled() and false on a
                    // transport failure, so the listener can tell a server refusal from a dropped
                    // or cancelled call.
                    listener.onFailure(false, true, message);
                }
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable t) {
                listener.onFailure(call.isCanceled(), false, t.getMessage());
            }
        });
    }

    public void requestPanicRequests(@NonNull String guardId,
                                     @NonNull String status,
                                     int page,
                                     @NonNull Request<List<PanicRequest>> listener) {
        cancelCall(mPanicRequestsCall);
        mPanicRequestsCall = API.requestPanicRequests(guardId, status, page);
        mPanicRequestsCall.enqueue(new Callback<PanicRequestsResonse>() {
            @Override
            public void onResponse(Call<PanicRequestsResonse> call, Response<PanicRequestsResonse> response) {
                if (isSuccessful(response.body())) {
                    // Reached only when isSuccessful accepted the body; the list is passed on as
                    // getPanicRequests returns it.
                    listener.onSuccess(response.body().getPanicRequests());
                } else {
                    listener.onFailure(false, true, getMessage(response.body()));
                }
            }

            @Override
            public void onFailure(Call<PanicRequestsResonse> call, Throwable t) {
                listener.onFailure(call.isCanceled(), false, t.getMessage());
            }
        });
    }

    public void updatePanicRequest(@NonNull String guardId,
                                   @NonNull String panicId,
                                   @NonNull String status,
                                   @NonNull Request<String> listener) {
        cancelCall(mUpdatePanicRequestCall);
        mUpdatePanicRequestCall = API.updatePanicRequest(guardId, panicId, status);
        mUpdatePanicRequestCall.enqueue(new Callback<JustResponse>() {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response) {
                String message = getMessage(response.body());
                if (isSuccessful(response.body())) {
                    listener.onSuccess(message);
                } else {
                    listener.onFailure(false, true, message);
                }
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable t) {
                listener.onFailure(call.isCanceled(), false, t.getMessage());
            }
        });
    }

    @Nullable
    @WorkerThread
    public AllPanicRequestsResponse requestPanicAlertNotifications(@NonNull String guardId) throws IOException {
        // execute() blocks until the reply arrives. Network errors reach the caller as
        // IOException, and an HTTP error status gives null.
        return API.requestAllPanicRequests(guardId).execute().body();
    }

    public void cancelPanicsRequest() {
        // Only the paged alert request is cancelled; availability and accept/reject updates keep
        // running.
        cancelCall(mPanicRequestsCall);
    }
}
