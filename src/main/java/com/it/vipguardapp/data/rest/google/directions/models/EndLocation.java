/*
 * Fields Gson fills from the "lat" and "lng" keys of a step's end location in a Directions API
 * reply.
 */
package com.it.vipguardapp.data.rest.google.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where a step ends.
 */
public class EndLocation implements Serializable {

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lng")
    private double lng;
}
