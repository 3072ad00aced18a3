/*
 * Models a reply that carries a status, a message and one list of PanicRequest under the JSON key
 * "data", unlike the pending and accepted lists of AllPanicRequestsResponse. Gson fills the
 * fields, and the getters wrap them through StringUtils and CollectionUtils so each can be
 * declared @NonNull.
 */
package com.it.vipguardapp.data.rest.panics.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.util.List;

public class PanicRequestsResonse implements BaseResponse {

    @Expose
    @SerializedName("status")
    private String success;
    @Expose
    @SerializedName("msg")
    private String msg;
    @Expose
    @SerializedName("data")
    private List<PanicRequest> panicRequests;

    @Override
    @NonNull
    public String getSuccess() { return StringUtils.nonNull(success); }

    public void setSuccess(String success) { this.success = success; }

    @Override
    @NonNull
    public String getMsg() { return StringUtils.nonNull(msg); }

    public void setMsg(String msg) { this.msg = msg; }

    @NonNull
    public List<PanicRequest> getPanicRequests() { return CollectionUtils.nonNull(panicRequests); }

    public void setPanicRequests(List<PanicRequest> panicRequests) { this.panicRequests = panicRequests; }
}
