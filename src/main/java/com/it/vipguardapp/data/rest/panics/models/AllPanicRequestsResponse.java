/*
 * Models a panic-request listing reply that Gson fills from JSON. It holds the status and message
 * that BaseResponse requires, plus two separate lists of PanicRequest: one under the "pending" key
 * and one under "accepted". Each getter passes its field through StringUtils or CollectionUtils,
 * so it can be declared @NonNull even when a key is missing from the JSON.
 */
package com.it.vipguardapp.data.rest.panics.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.util.List;

public class AllPanicRequestsResponse implements BaseResponse {

    /**
     * Named success in Java but bound to the JSON key "status"; getSuccess exposes it to
     * BaseResponse callers.
     */
    @Expose
    @SerializedName("status")
    private String success;
    @Expose
    @SerializedName("msg")
    private String msg;
    @Expose
    @SerializedName("pending")
    private List<PanicRequest> pendingPanicRequests;
    @Expose
    @SerializedName("accepted")
    private List<PanicRequest> acceptedPanicRequests;

    @Override
    @NonNull
    public String getSuccess() { return StringUtils.nonNull(success); }

    public void setSuccess(String success) { this.success = success; }

    @Override
    @NonNull
    public String getMsg() { return StringUtils.nonNull(msg); }

    public void setMsg(String msg) { this.msg = msg; }

    @NonNull
    public List<PanicRequest> getPendingPanicRequests() { return CollectionUtils.nonNull(pendingPanicRequests); }

    public void setPendingPanicRequests(List<PanicRequest> pendingPanicRequests) { this.pendingPanicRequests = pendingPanicRequests; }

    @NonNull
    public List<PanicRequest> getAcceptedPanicRequests() { return CollectionUtils.nonNull(acceptedPanicRequests); }

    public void setAcceptedPanicRequests(List<PanicRequest> acceptedPanicRequests) { this.acceptedPanicRequests = acceptedPanicRequests; }
}
