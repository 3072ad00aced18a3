/*
 * Reverse-geocodes a LatLng into an Address in two ways: the Google geocode web API through
 * Retrofit, and the device Geocoder. The Geocoder is run on a single-thread executor and reports
 * through Callback. The API paths send the coordinates as "lat,lng" and use only the first result
 * when the status is ok; any other reply gives an empty Address or a failure. The Geocoder path
 * builds six components in the fixed order street, sub-city, city, state, country, zip, which the
 * Address constructor reads back by position. mAddressCall holds the latest API call so the next
 * one can cancel it.
 */
package com.it.vipguardapp.data.rest.google.address;

import android.location.Geocoder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.it.vipguardapp.App;
import com.it.vipguardapp.data.rest.google.GoogleApiClient;
import com.it.vipguardapp.data.rest.google.address.models.Address;
import com.it.vipguardapp.data.rest.google.address.models.AddressComponent;
import com.it.vipguardapp.data.rest.google.address.models.AddressResult;
import com.it.vipguardapp.data.rest.google.address.models.GoogleAddressApiResponse;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.utils.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

public class AddressDataSource {

    private static final String TAG = "AddressDataSource";
    /**
     * Created once for the class; every request goes through this one Retrofit proxy.
     */
    private static final GoogleAddressApi API = GoogleApiClient.getClient()
            .create(GoogleAddressApi.class);
    /**
     * Latest asynchronous API call, kept so the next getAddressFromApi can cancel it first.
     */
    private Call<GoogleAddressApiResponse> mAddressCall;
    /**
     * Executor of the latest geocoder lookup; a new one is made on every asynchronous getAddress
     * call.
     */
    private ExecutorService mExecutorService;

    //region Get MapAddress
    public Address getAddress(@NonNull LatLng latLng) {
        // execute() below runs synchronously on the calling thread. Coordinates 12.5 and 77.1
        // become the query "12.5,77.1".
        String latlng = String.valueOf(latLng.latitude)
                .concat(",")
                .concat(String.valueOf(latLng.longitude));
        // Default wraps an empty result, so a failed request or a non-ok status returns empty
        // fields rather than null.
        Address address = new Address(new AddressResult());
        try {
            Response<GoogleAddressApiResponse> response = API.requestAddress(latlng)
                    .execute();
            if (response != null && response.isSuccessful() && response.body() != null && "ok".equalsIgnoreCase(response.body().getStatus())) {
                // Only the first result is used; an ok reply with an empty results list makes
                // get(0) throw, and the catch returns the empty default.
                address = new Address(response.body().getAddressResults().get(0));
            }
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        return address;
    }

    /**
     * Uses the device Geocoder, not the web API; the callback runs on the executor's worker
     * thread, not the caller's.
     */
    public void getAddress(@NonNull LatLng latLng, @NonNull Callback callback) {
        // Shutting down an earlier executor stops new tasks but lets its submitted lookup finish,
        // so that earlier callback may still fire.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(() -> {
            Address address = getAddressFromGeoCoder(latLng);
            // An empty formatted address, which the geocoder path gives on no match or on any
            // exception, is reported as a failure.
            if (address.getFormattedAddress().isEmpty()) {
                callback.onFailure(new Throwable("Not found!"));
            } else {
                callback.onSuccess(address);
            }
        });
        // Its one lookup still runs; the worker thread then ends instead of outliving it.
        mExecutorService.shutdown();

    }

    /**
     * Cancels any call still held before starting a new one; Retrofit then reports the cancelled
     * call through its onFailure.
     */
    private void getAddressFromApi(@NonNull LatLng latLng, @NonNull Callback callback) {
        if (mAddressCall != null) {
            mAddressCall.cancel();
        }
        String latlng = String.valueOf(latLng.latitude)
                .concat(",")
                .concat(String.valueOf(latLng.longitude));
        mAddressCall = API.requestAddress(latlng);
        mAddressCall.enqueue(new retrofit2.Callback<GoogleAddressApiResponse>() {
            @Override
            public void onResponse(Call<GoogleAddressApiResponse> call, Response<GoogleAddressApiResponse> response) {
                if (response != null && response.isSuccessful() && response.body() != null && "ok".equalsIgnoreCase(response.body().getStatus())) {
                    try {
                        // In a try because an ok reply with no results makes get(0) throw; that
                        // case becomes the same failure as a bad status.
                        callback.onSuccess(new Address(response.body().getAddressResults().get(0)));
                    } catch (Exception e) {
                        callback.onFailure(new Throwable("Api Failure!"));
                    }
                } else {
                    callback.onFailure(new Throwable("Api Failure!"));
                }
            }

            @Override
            public void onFailure(Call<GoogleAddressApiResponse> call, Throwable t) {
                // Network errors and cancellation pass their Throwable through unchanged.
                callback.onFailure(t);
            }
        });
    }

    /**
     * Always returns an Address; on no match or any exception the AddressResult stays empty, so
     * all fields come back empty.
     */
    public Address getAddressFromGeoCoder(@NonNull LatLng latLng) {
        AddressResult addressResult = new AddressResult();
        try {
            Geocoder geocoder = new Geocoder(App.getInstance(), Locale.getDefault());
            // Asks for at most one match.
            List<android.location.Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                android.location.Address address = addresses.get(0);
                String formattedAddress = StringUtils.nonNull(address.getAddressLine(0));
                String city = StringUtils.nonNull(address.getLocality());
                String subCity = StringUtils.nonNull(address.getSubLocality());
                String streetName = StringUtils.nonNull(address.getThoroughfare());
                String streetNumber = StringUtils.nonNull(address.getSubThoroughfare());
                // House number goes before the street: 12 and Main Rd give "12, Main Rd"; a number
                // with no street becomes the street on its own.
                if (!streetNumber.isEmpty()) {
                    streetName = streetName.isEmpty() ? streetNumber : streetNumber.concat(", ").concat(streetName);
                }
                // Sub-city falls back to city, or is joined with it: North and Lyon give "North,
                // Lyon".
                if (subCity.isEmpty()) {
                    subCity = city;
                } else {
                    if (!city.isEmpty()) {
                        subCity = subCity.concat(", ").concat(city);
                    }
                }
                String state = StringUtils.nonNull(address.getAdminArea());
                String country = StringUtils.nonNull(address.getCountryName());
                String zipCode = StringUtils.nonNull(address.getPostalCode());
                // Order matters: Address reads zip, country, state, city and sub-city by offset
                // from the end of this list, and joins the street at index 0 into its first street
                // line.
                List<AddressComponent> addressComponentList = addressResult.getAddressComponents();
                addressComponentList.add(getComponent(streetName));
                addressComponentList.add(getComponent(subCity));
                addressComponentList.add(getComponent(city));
                addressComponentList.add(getComponent(state));
                addressComponentList.add(getComponent(country));
                addressComponentList.add(getComponent(zipCode));
                addressResult.setAddressComponents(addressComponentList);
                addressResult.setFormattedAddress(formattedAddress);
            }
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        return new Address(addressResult);
    }

    /**
     * Puts the same text in both names, so AddressComponent.getName returns it whichever name it
     * prefers.
     */
    private AddressComponent getComponent(String name) {
        AddressComponent component = new AddressComponent();
        component.setLongName(name);
        component.setShortName(name);
        return component;
    }
    //endregion

    public interface Callback {
        /**
         * On the geocoder path this receives only an address whose formatted text is non-empty.
         */
        void onSuccess(@Nullable Address address);

        void onFailure(@Nullable Throwable t);
    }
}
