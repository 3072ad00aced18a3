/*
 * An immutable result of the synchronous directions request: the decoded path points plus the
 * start address, end address, distance text and duration text.
 */
package com.it.vipguardapp.data.rest.google.directions.models;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.util.ArrayList;

/**
 * Class to abstract all important details about Directions result.
 */
public final class DirectionsParsedData {

    @NonNull
    public final ArrayList<LatLng> latLngs;
    @NonNull
    public final String startAddress;
    @NonNull
    public final String endAddress;
    @NonNull
    public final String distance;
    @NonNull
    public final String duration;

    public DirectionsParsedData(@NonNull ArrayList<LatLng> latLngs,
                                @NonNull String startAddress,
                                @NonNull String endAddress,
                                @NonNull String distance,
                                @NonNull String duration) {
        this.latLngs = CollectionUtils.nonNull(latLngs);
        this.startAddress = StringUtils.nonNull(startAddress);
        this.endAddress = StringUtils.nonNull(endAddress);
        this.distance = StringUtils.nonNull(distance);
        this.duration = StringUtils.nonNull(duration);
    }
}
