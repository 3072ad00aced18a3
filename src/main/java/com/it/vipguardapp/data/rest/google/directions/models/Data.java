/*
 * A Gson model for a "text"/"value" JSON pair, used for a leg's distance and duration. Both
 * getters pass the raw field through StringUtils.nonNull and are marked non-null for callers.
 */
package com.it.vipguardapp.data.rest.google.directions.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

public class Data implements Serializable {

    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("value")
    private String value;

    @NonNull
    public String getText() {
        return StringUtils.nonNull(text);
    }

    public void setText(String text) {
        this.text = text;
    }

    @NonNull
    public String getValue() {
        return StringUtils.nonNull(value);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
