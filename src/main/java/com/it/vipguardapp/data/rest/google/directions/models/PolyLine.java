/*
 * Holds the "points" string of a step's polyline as Gson reads it from the Directions API reply,
 * still encoded.
 */
package com.it.vipguardapp.data.rest.google.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A step's path as an encoded polyline.
 */
public class PolyLine implements Serializable {

    @Expose
    @SerializedName("points")
    private String points;

    public String getPoints() {
        return points;
    }
}
