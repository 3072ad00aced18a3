/*
 * Holds a control room's id, mobile number and picture, filled by Gson from the JSON keys named on
 * each field. Getters pass every stored value through StringUtils.nonNull, and setters store
 * exactly what they are given. Serializable lets the object travel as a Java-serialized value.
 */
package com.it.vipguardapp.data.rest.location.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

public class ControlRoomInfo implements Serializable {
    @Expose
    @SerializedName("control_room_id")
    private String controlRoomId;

    @Expose
    @SerializedName("mobile")
    private String mobileNumber;

    @Expose
    @SerializedName("cov_picture")
    private String avatar;

    @NonNull
    public String getControlRoomId() {
        return StringUtils.nonNull(controlRoomId);
    }

    public void setControlRoomId(String controlRoomId) {
        this.controlRoomId = controlRoomId;
    }

    public String getMobileNumber() {
        return StringUtils.nonNull(mobileNumber);
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getAvatar() {
        return StringUtils.nonNull(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
