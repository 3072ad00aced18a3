/*
 * A Gson model for one route, holding its legs. The getter wraps the list with
 * CollectionUtils.nonNull, so the controller can test for emptiness and then index it.
 */
package com.it.vipguardapp.data.rest.google.directions.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.CollectionUtils;

import java.io.Serializable;
import java.util.List;

public class Route implements Serializable {

    @SerializedName("legs")
    @Expose
    private List<Leg> legs = null;

    @NonNull
    public List<Leg> getLegs() {
        return CollectionUtils.nonNull(legs);
    }

    public void setLegs(List<Leg> legs) {
        this.legs = legs;
    }
}
