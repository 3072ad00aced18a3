/*
 * Wraps the rank-list reply: a status and message read through BaseResponse, and the ranks found
 * under the JSON data key.
 */
package com.it.vipguardapp.data.rest.accounts.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.util.List;

public class GuardRankResponse implements BaseResponse
{
    /**
     * Named success but bound to the status key; getSuccess returns this value to BaseResponse
     * callers.
     */
    @SerializedName("status")
    @Expose
    private String success;

    @SerializedName("msg")
    @Expose
    private String msg;

    @SerializedName("data")
    @Expose
    private List<GuardRank> guardRanks;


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
    public List<GuardRank> getGuardRanks()
    {
        return CollectionUtils.nonNull(guardRanks);
    }

    public void setGuardRanks(List<GuardRank> guardRanks)
    {
        this.guardRanks = guardRanks;
    }
}
