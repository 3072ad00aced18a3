package com.it.vipguardapp.data.rest.google.directions.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.CollectionUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the Directions API: its status ("OK" on success) and the routes found.
 */
public class Directions implements Serializable {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("routes")
    private List<Route> routes;

    public String getStatus() {
        return status;
    }

    @NonNull
    public List<Route> getRoutes() {
        return CollectionUtils.nonNull(routes);
    }
}
