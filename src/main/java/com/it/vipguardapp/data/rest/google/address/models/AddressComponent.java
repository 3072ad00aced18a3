/*
 * One named part of a geocoded address, read from long_name and short_name. The getters return an
 * empty string in place of null, and getName picks one of the two names.
 */
package com.it.vipguardapp.data.rest.google.address.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

public class AddressComponent implements Serializable {
    @Expose
    @SerializedName("long_name")
    private String longName;
    @Expose
    @SerializedName("short_name")
    private String shortName;

    @NonNull
    public String getLongName() {
        return StringUtils.nonNull(longName);
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    @NonNull
    public String getShortName() {
        return StringUtils.nonNull(shortName);
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @NonNull
    public String getName() {
        // Prefers the long name and falls back to the short one only when the long is empty; if
        // both are empty, the result is empty.
        return getLongName()
                .isEmpty() ? getShortName() : getLongName();
    }
}
