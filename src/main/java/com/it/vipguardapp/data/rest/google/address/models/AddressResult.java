/*
 * One geocoding match as Gson maps it: a component list from address_components and display text
 * from formatted_address. The getters return values through the nonNull helpers so callers get a
 * list or a string rather than null. Address reads the components by position from the end of the
 * list, so their order carries meaning.
 */
package com.it.vipguardapp.data.rest.google.address.models;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class AddressResult implements Serializable {

    @Expose
    @SerializedName("address_components")
    private List<AddressComponent> addressComponents;
    @Expose
    @SerializedName("formatted_address")
    private String formattedAddress;

    @NonNull
    public List<AddressComponent> getAddressComponents() {
        return CollectionUtils.nonNull(addressComponents);
    }

    public void setAddressComponents(List<AddressComponent> addressComponents) {
        this.addressComponents = addressComponents;
    }

    @NonNull
    public String getFormattedAddress() {
        return StringUtils.nonNull(formattedAddress);
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }
}
