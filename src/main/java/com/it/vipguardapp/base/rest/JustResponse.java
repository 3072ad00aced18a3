/*
 * Gson fills the fields from the JSON keys status and msg; @Expose keeps them when Gson handles
 * only exposed fields.
 */
package com.it.vipguardapp.base.rest;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

/**
 * A reply that carries nothing but its status and message.
 */
public class JustResponse implements BaseResponse {

    @Expose
    @SerializedName("status")
    private String success;

    @Expose
    @SerializedName("msg")
    private String msg;

    @Override
    @NonNull
    public String getSuccess() {
        // A status missing from the reply becomes a non-null value here.
        return StringUtils.nonNull(success);
    }

    @Override
    @NonNull
    public String getMsg() {
        return StringUtils.nonNull(msg);
    }
}
