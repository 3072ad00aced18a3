/*
 * Parses the reply of a location sync: the status and message that BaseResponse requires, the
 * unread control-room message count as a string, and a nested ControlRoomInfo.
 */
package com.it.vipguardapp.data.rest.location.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.utils.StringUtils;

public class LocationSyncResponse implements BaseResponse {
    /**
     * The JSON key status lands in a field named success, and getSuccess returns it through
     * nonNull.
     */
    @Expose
    @SerializedName("status")
    private String success;

    @Expose
    @SerializedName("msg")
    private String msg;

    @Expose
    @SerializedName("controlroom_unread_msg")
    private String controlRoomMsgCount;

    @Expose
    @SerializedName("control_room_info")
    private ControlRoomInfo controlRoomInfo;

    @Override
    @NonNull
    public String getSuccess() {
        return StringUtils.nonNull(success);
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    @Override
    @NonNull
    public String getMsg() {
        return StringUtils.nonNull(msg);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @NonNull
    public ControlRoomInfo getControlRoomInfo() {
        // A missing control_room_info yields a fresh empty object that is not stored, so callers
        // need no null check but changes made through that object are lost.
        return controlRoomInfo == null ? new ControlRoomInfo() : controlRoomInfo;
    }

    public void setControlRoomInfo(ControlRoomInfo controlRoomInfo) {
        this.controlRoomInfo = controlRoomInfo;
    }

    @NonNull
    public String getControlRoomMsgCount() {
        return StringUtils.nonNull(controlRoomMsgCount);
    }

    public void setControlRoomMsgCount(String controlRoomMsgCount) {
        this.controlRoomMsgCount = controlRoomMsgCount;
    }

    public int controlRoomMsgCount() {
        // Converts the string count with 0 as the fallback argument to getIntValue; a reply of "4"
        // gives 4.
        return StringUtils.getIntValue(getControlRoomMsgCount(), 0);
    }
}
