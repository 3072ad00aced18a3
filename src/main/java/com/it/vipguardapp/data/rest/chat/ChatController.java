/*
 * Turns ChatApi calls into callbacks on the app's Request type. Each method builds a Retrofit call
 * from the shared static API instance, enqueues it asynchronously and reports the reply body's
 * outcome through onSuccess or onFailure. The two uploads share one callback helper and are not
 * stored, so they cannot be cancelled here. The control-room lookup keeps its call in a field, so
 * a new lookup or cancelControlRoomRequestCall can cancel the one in flight.
 */
package com.it.vipguardapp.data.rest.chat;

import androidx.annotation.NonNull;

import com.it.vipguardapp.base.BaseController;
import com.it.vipguardapp.base.rest.JustResponse;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.data.rest.ApiClient;
import com.it.vipguardapp.data.rest.chat.models.ControlRoomInfoResponse;
import com.it.vipguardapp.data.rest.location.models.ControlRoomInfo;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Responsible for making Network Requests related to the various Chat-Rooms.
 *
 * @see com.it.vipguardapp.base.rest.Request
 */
public final class ChatController extends BaseController
{
    /**
     * Created once when the class loads, from the Gson-configured client, and shared by every
     * controller instance.
     */
    private static final ChatApi API = ApiClient.getGsonClient().create(ChatApi.class);

    private Call<ControlRoomInfoResponse> mControlRoomInfoCall;


    /**
     * A reply counts as a success only when isSuccessful accepts its body. Otherwise onFailure
     * receives false for cancelled, true, and the body's message. On a transport failure this
     * helper passes false as the second argument, whereas the control-room lookup passes true.
     */
    private void uploadAttachment(@NonNull Call<JustResponse> call, @NonNull Request<Void> request)
    {
        call.enqueue(new Callback<JustResponse>()
        {
            @Override
            public void onResponse(Call<JustResponse> call, Response<JustResponse> response)
            {
                if (isSuccessful(response.body()))
                    request.onSuccess(null);
                else
                    request.onFailure(false, true, getMessage(response.body()));
            }

            @Override
            public void onFailure(Call<JustResponse> call, Throwable t)
            {
                request.onFailure(call.isCanceled(), false, t.getMessage());
            }
        });
    }

    /**
     * @see ChatApi#uploadControlRoomChatAttachment(RequestBody, RequestBody, MultipartBody.Part)
     */
    public void uploadControlChatRoomAttachment(@NonNull String guardId, @NonNull String controlRoomId,
                                                @NonNull File file, @NonNull Request<Void> request)
    {
        uploadAttachment(API.uploadControlRoomChatAttachment(getPart(guardId), getPart(controlRoomId),
                getPart(file, "attachment")), request);
    }

    /**
     * @see ChatApi#uploadPanicChatAttachment(RequestBody, RequestBody, MultipartBody.Part)
     */
    public void uploadPanicChatAttachment(@NonNull String guardId, @NonNull String clientId, @NonNull File file,
                                          @NonNull Request<Void> request)
    {
        uploadAttachment(API.uploadPanicChatAttachment(getPart(guardId), getPart(clientId),
                getPart(file, "attachment")), request);
    }

    /**
     * @see ChatApi#requestControlRoomInfo()
     */
    public void requestControlRoomInfo(@NonNull Request<ControlRoomInfo> request)
    {
        // Cancels any earlier lookup before replacing the field, so only one lookup is tracked at
        // a time. Retrofit reports the cancelled call through its onFailure, where isCanceled is
        // true.
        cancelCall(mControlRoomInfoCall);
        mControlRoomInfoCall = API.requestControlRoomInfo();
        mControlRoomInfoCall.enqueue(new Callback<ControlRoomInfoResponse>()
        {
            @Override
            public void onResponse(Call<ControlRoomInfoResponse> call, Response<ControlRoomInfoResponse> response)
            {
                if (isSuccessful(response.body()))
                    request.onSuccess(response.body().getInfo());
                else
                    request.onFailure(false, true, getMessage(response.body()));
            }

            @Override
            public void onFailure(Call<ControlRoomInfoResponse> call, Throwable t)
            {
                request.onFailure(call.isCanceled(), true, t.getMessage());
            }
        });
    }

    /**
     * Cancels only the tracked control-room lookup; uploads already enqueued keep running.
     */
    public void cancelControlRoomRequestCall()
    {
        cancelCall(mControlRoomInfoCall);
    }
}
