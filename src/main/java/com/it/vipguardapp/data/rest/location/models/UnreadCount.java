/*
 * Carries only the unread control-room message count, read from the same controlroom_unread_msg
 * key that LocationSyncResponse maps, and exposes it both as a @NonNull string and as an int with
 * 0 as the fallback.
 */
package com.it.vipguardapp.data.rest.location.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

public class UnreadCount implements Serializable {
    private static final String TAG = "UnreadCount";

    @Expose
    @SerializedName("controlroom_unread_msg")
    private String controlRoomMsgCount;

    @NonNull
    public String getControlRoomMsgCount() {
        return StringUtils.nonNull(controlRoomMsgCount);
    }

    public void setControlRoomMsgCount(String controlRoomMsgCount) {
        this.controlRoomMsgCount = controlRoomMsgCount;
    }

    public int controlRoomMsgCount() {
        return StringUtils.getIntValue(getControlRoomMsgCount(), 0);
    }
}
