/*
 * A Gson model of one route leg: its steps, its start and end addresses, and its distance and
 * duration objects.
 */
package com.it.vipguardapp.data.rest.google.directions.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class Leg implements Serializable
{

    @SerializedName("steps")
    @Expose
    private List<Step> steps = null;
    @SerializedName("start_address")
    @Expose
    private String startAddress;
    @SerializedName("end_address")
    @Expose
    private String endAddress;
    @SerializedName("distance")
    @Expose
    private Data distance;
    @SerializedName("duration")
    @Expose
    private Data duration;

    /**
     * Unlike the other getters, this returns the raw field, which may be null when "steps" is
     * absent, so the controller checks it with isNotEmpty before iterating.
     */
    public List<Step> getSteps() {
        return steps;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
    }

    public String getStartAddress() {
        return StringUtils.nonNull(startAddress);
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return StringUtils.nonNull(endAddress);
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    @NonNull
    public Data getDistance() {
        // A missing "distance" yields a new empty Data rather than null, so chained getText()
        // calls are safe.
        return distance == null ? new Data() : distance;
    }

    public void setDistance(Data distance) {
        this.distance = distance;
    }

    @NonNull
    public Data getDuration() {
        // The same fallback as getDistance, applied to "duration".
        return duration == null ? new Data() : duration;
    }

    public void setDuration(Data duration) {
        this.duration = duration;
    }
}
