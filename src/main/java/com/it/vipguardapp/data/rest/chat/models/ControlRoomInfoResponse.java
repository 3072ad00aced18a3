/*
 * Gson-mapped reply holding a status string, a message and a nested control room record.
 * getSuccess and getMsg meet the BaseResponse contract by returning the status and message fields
 * as parsed, and getInfo exposes the nested record.
 */
package com.it.vipguardapp.data.rest.chat.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.data.rest.location.models.ControlRoomInfo;

public class ControlRoomInfoResponse implements BaseResponse {

    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("msg")
    private String message;
    /**
     * Read from the control_room_info key; Gson leaves it null when the reply has no such key.
     */
    @Expose
    @SerializedName("control_room_info")
    private ControlRoomInfo controlRoomInfo;

    //region gets & sets
    @Override
    @NonNull
    public String getSuccess() {
        return status;
    }

    @SuppressWarnings("unused")
    public void setSuccess(String status) {
        this.status = status;
    }

    @Override
    @NonNull
    public String getMsg() {
        return message;
    }

    public void setMsg(String msg) {
        this.message = msg;
    }

    public ControlRoomInfo getInfo() {
        return controlRoomInfo;
    }

    public void setInfo(ControlRoomInfo controlRoomInfo) {
        this.controlRoomInfo = controlRoomInfo;
    }
    //endregion
}
