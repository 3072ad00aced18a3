/*
 * Top-level geocoding reply as Gson maps it: a results list and a status string. AddressDataSource
 * compares the status with "ok" ignoring case and then uses only the first result. The getters
 * pass values through the nonNull helpers before returning them.
 */
package com.it.vipguardapp.data.rest.google.address.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class GoogleAddressApiResponse implements Serializable {

    @Expose
    @SerializedName("results")
    private List<AddressResult> addressResults;
    @Expose
    @SerializedName("status")
    private String status;

    @NonNull
    public List<AddressResult> getAddressResults() {
        return CollectionUtils.nonNull(addressResults);
    }

    public void setAddressResults(List<AddressResult> addressResults) {
        this.addressResults = addressResults;
    }

    @NonNull
    public String getStatus() {
        return StringUtils.nonNull(status);
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
