/*
 * Declares the Retrofit endpoints for chat: one GET that fetches control-room details and two
 * multipart POSTs that upload a guard's attachment. Both uploads target the same path and differ
 * only in the named part that identifies the recipient: control_room_user_id for control-room chat
 * and client_id for panic chat. Every path carries a fixed company_id query value.
 */
package com.it.vipguardapp.data.rest.chat;

import androidx.annotation.NonNull;

import com.it.vipguardapp.base.rest.JustResponse;
import com.it.vipguardapp.data.rest.chat.models.ControlRoomInfoResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Package-private, so only classes in this package, such as ChatController, can build it.
 */
interface ChatApi
{
    /**
     * Get the control room information.
     */
    @GET("common/get_controlroom_info?company_id=5")
    Call<ControlRoomInfoResponse> requestControlRoomInfo();

    /**
     * Upload attachment to control room chat.
     */
    @Multipart
    @POST("chat/send_attachment_by_guard?company_id=5")
    Call<JustResponse> uploadControlRoomChatAttachment(@Part("guard_id") @NonNull RequestBody guardId,
                                                       @Part("control_room_user_id") @NonNull RequestBody controlRoomUserId,
                                                       @Part @NonNull MultipartBody.Part attachment);

    /**
     * Upload attachment to panic chat.
     */
    @Multipart
    @POST("chat/send_attachment_by_guard?company_id=5")
    Call<JustResponse> uploadPanicChatAttachment(@Part("guard_id") @NonNull RequestBody guardId,
                                                 @Part("client_id") @NonNull RequestBody clientId,
                                                 @Part @NonNull MultipartBody.Part attachment);
}
