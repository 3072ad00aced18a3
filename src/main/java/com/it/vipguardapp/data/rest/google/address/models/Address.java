/*
 * Flattens an AddressResult into fixed fields by position. The last five components, counted from
 * the end, become zip code, country, state, city and the second street line. Every earlier
 * non-empty component is joined into the first street line. A read that falls outside the list is
 * caught and leaves that field empty, so a short list fills from the zip code backward.
 */
package com.it.vipguardapp.data.rest.google.address.models;

import androidx.annotation.NonNull;

import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class Address implements Serializable {

    private static final String TAG = "Address";
    @NonNull
    private String formattedAddress;
    @NonNull
    private String streetAddress1;
    @NonNull
    private String streetAddress2;
    @NonNull
    private String city;
    @NonNull
    private String state;
    @NonNull
    private String country;
    @NonNull
    private String zipCode;

    public Address(@NonNull AddressResult addressResult) {
        formattedAddress = StringUtils.nonNull(addressResult.getFormattedAddress());
        int addressLevel;
        List<AddressComponent> components = addressResult.getAddressComponents();
        addressLevel = components.size();
        try {
            // With six components, indexes 5 down to 1 fill zip, country, state, city and street
            // line two; a list of three fills only zip, country and state.
            zipCode = components.get(addressLevel - 1).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            zipCode = "";
        }
        try {
            country = components.get(addressLevel - 2).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            country = "";
        }
        try {
            state = components.get(addressLevel - 3).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            state = "";
        }
        try {
            city = components.get(addressLevel - 4).getName();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            city = "";
        }
        try {
            streetAddress2 = components.get(addressLevel - 5).getName();
        } catch (Exception e) {
            streetAddress2 = "";
            Debug.LogE(TAG, e);
        }
        StringBuilder address = new StringBuilder();
        try {
            // Joins only components before the last five; with six that is index 0 alone, and with
            // fewer than six the loop does not run.
            for (int index = 0; index < addressLevel - 5; index++) {
                if (components.get(index).getName().isEmpty()) continue;
                address.append(", ");
                address.append(components.get(index).getName());
            }
            // Drops only the comma of the first ", " and keeps its space, so ", 12, Main Rd"
            // becomes " 12, Main Rd". An empty builder makes charAt(0) throw; the catch leaves the
            // street line empty.
            if (address.charAt(0) == ',') {
                address.delete(0, 1);
            }
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        streetAddress1 = address.toString();
    }
    //region get & set

    @NonNull
    public String getFormattedAddress() {
        return StringUtils.nonNull(formattedAddress);
    }

    @NonNull
    public String getStreetAddress1() {
        return StringUtils.nonNull(streetAddress1);
    }

    @NonNull
    public String getStreetAddress2() {
        return StringUtils.nonNull(streetAddress2);
    }

    @NonNull
    public String getCity() {
        return StringUtils.nonNull(city);
    }

    @NonNull
    public String getState() {
        return StringUtils.nonNull(state);
    }

    @NonNull
    public String getCountry() {
        return StringUtils.nonNull(country);
    }

    @NonNull
    public String getZipCode() {
        return StringUtils.nonNull(zipCode);
    }
    //endregion
}
