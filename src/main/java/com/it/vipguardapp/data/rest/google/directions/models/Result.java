/*
 * A Gson model holding a single "formatted_address" value, whose getter runs the field through
 * StringUtils.nonNull before returning it.
 */
package com.it.vipguardapp.data.rest.google.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

public class Result implements Serializable {

    @Expose
    @SerializedName("formatted_address")
    private String formattedAddress;

    public String getFormattedAddress() {
        return StringUtils.nonNull(formattedAddress);
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

}
