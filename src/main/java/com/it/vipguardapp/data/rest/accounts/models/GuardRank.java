/*
 * Holds one guard rank as Gson reads it from JSON: an id, a name and a ranked flag kept as its raw
 * string. It implements Serializable, so instances can go through Java serialization.
 */
package com.it.vipguardapp.data.rest.accounts.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;

public class GuardRank implements Serializable
{
    @SerializedName("rank_id")
    @Expose
    private String guardRankId;

    @SerializedName("rank_name")
    @Expose
    private String guardRankName;

    @SerializedName("is_rank")
    @Expose
    private String isGuardRanked;


    @NonNull
    public String getGuardRankId()
    {
        return StringUtils.nonNull(guardRankId);
    }

    public void setGuardRankId(String guardRankId)
    {
        this.guardRankId = guardRankId;
    }

    @NonNull
    public String getGuardRankName()
    {
        return StringUtils.nonNull(guardRankName);
    }

    public void setGuardRankName(String guardRankName)
    {
        this.guardRankName = guardRankName;
    }

    @NonNull
    public String getIsGuardRanked()
    {
        return StringUtils.nonNull(isGuardRanked);
    }

    public void setIsGuardRanked(String isGuardRanked)
    {
        this.isGuardRanked = isGuardRanked;
    }

    /**
     * True only when the trimmed flag is exactly "1", so " 1" counts while "2" or "true" does not.
     * This differs from GuardResponse availability, which accepts any nonzero number.
     */
    public boolean isGuardRanked()
    {
        return getIsGuardRanked().trim().equals("1");
    }
}
