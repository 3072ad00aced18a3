/*
 * Holds the logout reply, which carries only a status, exposed as getSuccess, and a message; both
 * are returned through StringUtils.nonNull.
 */
package com.it.vipguardapp.data.rest.accounts.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.utils.StringUtils;

public class LogoutResponse implements BaseResponse
{
    /**
     * Bound to the status key, as in the other account replies that use it.
     */
    @SerializedName("status")
    @Expose
    private String success;

    @SerializedName("msg")
    @Expose
    private String msg;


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
}
