package com.it.vipguardapp;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

/**
 * The host's geocoder for every test (robolectric.properties), finding one address for any name
 * but "Nowhere", for which it finds none and answers null, as Android's may.
 * Robolectric's own answers only the listener form, so the blocking form the address fields use
 * would hold the app's background queue for a minute, whichever test typed into one.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        if (locationName.equals("Nowhere")) {
            return null;
        }
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "14 " + locationName + " Avenue, Rosebank");
        return List.of(address);
    }
}
