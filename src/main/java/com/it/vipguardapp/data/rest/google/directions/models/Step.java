package com.it.vipguardapp.data.rest.google.directions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Gson model of one route step. The controller reads only its polyline, whose encoded points are
 * decoded with PolyUtil; the start and end locations are deserialized but have no accessors here.
 */
public class Step implements Serializable {
    @Expose
    @SerializedName("end_location")
    private EndLocation endLocation;

    @Expose
    @SerializedName("start_location")
    private StartLocation startLocation;

    @Expose
    @SerializedName("polyline")
    private PolyLine polyLine;

    public PolyLine getPolyLine() {
        return polyLine;
    }

    public void setPolyLine(PolyLine polyLine) {
        this.polyLine = polyLine;
    }
}
