/*
 * Holds the reply to a one-time-password request: success, message and a string data payload, each
 * returned through StringUtils.nonNull. The class is final, so it cannot be subclassed.
 */
package com.it.vipguardapp.data.rest.accounts.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.utils.StringUtils;

public final class OTPResponse implements BaseResponse
{
    /**
     * Unlike the account replies that read status, this field is bound to the success key, so a
     * reply that sends only status leaves it unset.
     */
    @SerializedName("success")
    @Expose
    private String success;

    @SerializedName("msg")
    @Expose
    private String msg;

    @SerializedName("data")
    @Expose
    private String data;


    @Override
    @NonNull
    public String getSuccess()
    {
        return StringUtils.nonNull(success);
    }

    public void setSuccess(String success)
    {
        this.success = success;
    }

    @Override
    @NonNull
    public String getMsg()
    {
        return StringUtils.nonNull(msg);
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    @NonNull
    public String getData()
    {
        return StringUtils.nonNull(data);
    }

    public void setData(String data)
    {
        this.data = data;
    }
}
