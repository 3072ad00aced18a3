/*
 * Extends the base guard response with identity-number, vehicle and rank fields that Gson fills
 * from their JSON keys, and exposes each one through a getter that is marked @NonNull and routed
 * through StringUtils.nonNull. The update method lets one instance take on another's values in
 * place. It first delegates to the base class for the shared person fields, then copies the six
 * fields added here.
 */
package com.it.vipguardapp.data.rest.accounts.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

public class GuardDetailsResponse extends GuardResponse
{
    @SerializedName("id_number")
    @Expose
    private String idNumber;

    @SerializedName("vehicle_pic")
    @Expose
    private String vehicleImage;

    @SerializedName("vehicle_make")
    @Expose
    private String vehicleMake;

    @SerializedName("vehicle_model")
    @Expose
    private String vehicleModel;

    @SerializedName("vehicle_reg_no")
    @Expose
    private String vehicleRegistrationNumber;

    /**
     * Uses the same JSON key, rank_id, as GuardRank.guardRankId, so the two hold the same kind of
     * value.
     */
    @SerializedName("rank_id")
    @Expose
    private String guardRankId;


    @NonNull
    public String getIdNumber()
    {
        return StringUtils.nonNull(idNumber);
    }

    public void setIdNumber(String idNumber)
    {
        this.idNumber = idNumber;
    }

    @NonNull
    public String getVehicleImage()
    {
        return StringUtils.nonNull(vehicleImage);
    }

    public void setVehicleImage(String vehicleImage)
    {
        this.vehicleImage = vehicleImage;
    }

    @NonNull
    public String getVehicleMake()
    {
        return StringUtils.nonNull(vehicleMake);
    }

    public void setVehicleMake(String vehicleMake)
    {
        this.vehicleMake = vehicleMake;
    }

    @NonNull
    public String getVehicleModel()
    {
        return StringUtils.nonNull(vehicleModel);
    }

    public void setVehicleModel(String vehicleModel)
    {
        this.vehicleModel = vehicleModel;
    }

    @NonNull
    public String getVehicleRegistrationNumber()
    {
        return StringUtils.nonNull(vehicleRegistrationNumber);
    }

    public void setVehicleRegistrationNumber(String vehicleRegistrationNumber)
    {
        this.vehicleRegistrationNumber = vehicleRegistrationNumber;
    }

    @NonNull
    public String getGuardRankId()
    {
        return StringUtils.nonNull(guardRankId);
    }

    public void setGuardRankId(String guardRankId)
    {
        this.guardRankId = guardRankId;
    }

    public void update(@NonNull GuardDetailsResponse guardDetailsResponse)
    {
        super.update(guardDetailsResponse);

        setIdNumber(guardDetailsResponse.getIdNumber());
        setVehicleImage(guardDetailsResponse.getVehicleImage());
        setVehicleMake(guardDetailsResponse.getVehicleMake());
        setVehicleModel(guardDetailsResponse.getVehicleModel());
        setVehicleRegistrationNumber(guardDetailsResponse.getVehicleRegistrationNumber());
        setGuardRankId(guardDetailsResponse.getGuardRankId());
    }
}
