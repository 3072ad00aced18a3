/*
 * Builds full chat page URLs with StringUtils.buildUrl from the shared base URL. Each URL has a
 * company id and the guard id, plus either the control-room user id or the panicked client id.
 */
package com.it.vipguardapp.data.rest;

import androidx.annotation.NonNull;

import com.it.vipguardapp.utils.StringUtils;

import java.util.HashMap;

/**
 * Builds complete URLs outside Retrofit, so the company id "5" is repeated here and must stay in
 * step with API_URLS.
 */
public interface CHAT_URLS {

    @NonNull
    static String controlRoomChatUrl(@NonNull String guardId, @NonNull String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");
        params.put(KEYS.GUARD_ID, guardId);
        // KEYS.CONTROL_ROOM_USER_ID goes out as user_id, not as the control_room_user_id string
        // held by CONTROL_ROOM_USER_ATTACHMENT_ID.
        params.put(KEYS.CONTROL_ROOM_USER_ID, userId);
        return StringUtils.buildUrl(ApiClient.BASE_URL + "chat/guardWithControlRoomChat", params);
    }

    @NonNull
    static String panicChatUrl(@NonNull String guardId, @NonNull String panickedClientId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");
        params.put(KEYS.GUARD_ID, guardId);
        params.put(KEYS.PANICKED_CLIENT_ID, panickedClientId);
        return StringUtils.buildUrl(ApiClient.BASE_URL + "chat/guardWithClientChat", params);
    }
}
