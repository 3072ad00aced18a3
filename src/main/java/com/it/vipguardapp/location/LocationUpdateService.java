/*
 * Runs a sticky foreground service that gathers device location, reverse-geocodes it, stores it in
 * preferences and reports it to the backend. onStartCommand takes a wake lock, makes a fused
 * last-location request, registers for GPS updates, subscribes to EventBus and shows the
 * foreground notification. Each fix, from the fused callback or from onLocationChanged, passes
 * through handleLocation into syncLocation, which queues a keyed LocationRunnable on a private
 * HandlerThread. The runnable geocodes into the static ADDRESS_DATA array, saves to Prefs, posts
 * LocationUpdateEvent and calls LocationController. Teardown is in stopLocationServiceEvent: a
 * stop event triggers it unless the guard is available, and onDestroy triggers it unconditionally.
 */
package com.it.vipguardapp.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.BaseService;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.data.rest.google.address.models.AddressComponent;
import com.it.vipguardapp.data.rest.google.address.models.AddressResult;
import com.it.vipguardapp.data.rest.location.LocationController;
import com.it.vipguardapp.support.CommonConstants;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.ui.launcher.SplashActivity;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocationUpdateService
        extends BaseService
        implements LocationListener {
    /**
     * Extra set to true on the activity intent opened from the notification, marking that launch
     * as coming from this service.
     */
    public static final String IS_LOCATION_NOTIFICATION = "is_location_notification";
    private static final String                       TAG            = "LocationUpdateService";
    /**
     * Country and formatted address of the latest geocode, shared by every instance; the array is
     * mutated in place, written by updateAddressData and read just after within the same runnable.
     */
    private static final AtomicReference<String[]>    ADDRESS_DATA   = new AtomicReference<>(new String[2]);
    private static final int                          COUNTRY_DATA_INDEX   = 0;
    private static final int                          ADDRESS_DATA_INDEX   = 1;

    static {
        // Both slots start empty, so a read before the first geocode gets an empty string rather
        // than null.
        ADDRESS_DATA.get()[COUNTRY_DATA_INDEX] = "";
        ADDRESS_DATA.get()[ADDRESS_DATA_INDEX] = "";
    }

    private final AtomicReference<LocationManager>      mLocationManager         = new AtomicReference<>();
    private final AtomicReference<String>              mGuardId                 = new AtomicReference<>("");
    private final AtomicReference<Geocoder>            mGeocoder                = new AtomicReference<>();
    /**
     * Runnables posted to the handler thread, keyed by their creation time; an entry stays until
     * its runnable finishes, so teardown can cancel ones still queued.
     */
    private final LongSparseArray<LocationRunnable>    mRunnableMap             = new LongSparseArray<>();
    private final AtomicReference<LocationController>  mLocationController      = new AtomicReference<>(new LocationController());
    private       AtomicReference<Prefs>               mPrefs                   = new AtomicReference<>();
    /**
     * Created on first use by getLocationUpdateHandler and bound to its own HandlerThread's
     * looper, which teardown quits.
     */
    @Nullable
    private       Handler                              mLocationUpdateHandler;

    public LocationUpdateService() {}

    /**
     * A null context only logs an error; otherwise the service is started in the foreground, and
     * onStartCommand's startForeground call satisfies that start mode.
     */
    public static void start(@Nullable Context context) {
        if (context != null) {
            final Intent intent = new Intent(context, LocationUpdateService.class);
            ContextCompat.startForegroundService(context, intent);
        } else {
            Debug.LogE(TAG, "start context is null");
        }
    }

    /**
     * Stops only indirectly: the event reaches a running, registered service, which ignores it
     * while the guard is available.
     */
    public static void stop() {
        EventBus.getDefault()
                .post(new StopLocationServiceEvent());
    }

    @NonNull
    private Handler getLocationUpdateHandler() {
        if (mLocationUpdateHandler == null) {
            // The thread must be started before getLooper is read, since its looper exists only
            // once the thread runs.
            final HandlerThread handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            mLocationUpdateHandler = new Handler(handlerThread.getLooper());
        }
        return mLocationUpdateHandler;
    }

    @NonNull
    private synchronized Prefs getPrefs() {
        // Cached after the first call, so later calls reuse the same Prefs object.
        if (mPrefs.get() == null) {
            mPrefs.set(App.getInstance()
                               .getPrefs());
        }
        return mPrefs.get();
    }

    @NonNull
    private synchronized LocationManager getLocationManager() {
        if (mLocationManager.get() == null) {
            mLocationManager.set((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        }
        return mLocationManager.get();
    }

    /**
     * Runs on every start request, so each one restarts the location engine and reposts the same
     * notification.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        Debug.LogI(TAG, "Service Started");
        SystemUtils.acquireWakelock(this);
        startEngine();
        // Guarded because EventBus rejects registering a subscriber that is already registered,
        // which repeated start requests would otherwise do.
        if (!EventBus.getDefault()
                .isRegistered(this)) {
            EventBus.getDefault()
                    .register(this);
        }
        final Intent serviceIntent = new Intent(this, SplashActivity.class);
        serviceIntent.putExtra(IS_LOCATION_NOTIFICATION, true);
        // FLAG_UPDATE_CURRENT makes an existing matching pending intent take this intent's extras
        // instead of keeping old ones.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, CommonConstants.LOCATION_SERVICE_NOTIFICATION_ID, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The same id is used both as the notification id and as the pending intent request code.
        startForeground(CommonConstants.LOCATION_SERVICE_NOTIFICATION_ID,
                new NotificationCompat.Builder(this, "s-g")
                        .setContentTitle(getString(R.string.location_service_notification_title))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setDefaults(0)
                        .setSound(null)
                        .build()
        );
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    /**
     * Only a success listener is set, so a failed fused task is dropped; a permission failure from
     * start is logged and the GPS setup below still runs.
     */
    private synchronized void startEngine() {
        try {
            new FusedLocation.Provider(this)
                    .setOnSuccessListener(this::handleLocation)
                    .start();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        // Clears any earlier registration of this listener, so repeated starts leave one active
        // GPS request.
        removeLocationUpdates();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS fixes come at most once per 1000 ms and only after moving at least 10 meters,
            // and are delivered to onLocationChanged.
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 10.0F, this);
        } else {
            Debug.LogE(TAG, new Exception("Permission Denied!"));
        }

    }

    private void removeLocationUpdates() {
        SystemUtils.tryCatch(TAG, () -> getLocationManager().removeUpdates(LocationUpdateService.this));
    }

    /**
     * Counts fused requests issued; it starts at 1 for the one startEngine makes and is not reset
     * in this class, so retries are spent once per service instance.
     */
    private int mFusedAttempts = 1;

    @SuppressLint("MissingPermission")
    private synchronized void handleLocation(@Nullable Location location) {
        // A null fix triggers another fused request while mFusedAttempts is below 4, so there are
        // at most three retries (1→2→3→4, then none).
        if (mFusedAttempts < 4) {
            if (location == null) {
                mFusedAttempts++;
                try {
                    new FusedLocation.Provider(this)
                            .setOnSuccessListener(this::handleLocation)
                            .start();
                } catch (FusedLocation.PermissionException e) {
                    Debug.LogE(TAG, e);
                }
            }
        }
        // Whether or not a retry was started, a null fix falls back to the network provider's
        // cached location; if that is null too, nothing is synced for this call.
        SystemUtils.tryCatch(TAG, () -> {
            if (location == null) {
                final Location lastKnownLocation = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastKnownLocation != null) {
                    syncLocation(lastKnownLocation);
                }
            } else {
                syncLocation(location);
            }
        });
    }

    /**
     * Caches the id once Prefs returns a non-empty value; while the stored id is empty it is
     * re-read on every call.
     */
    @NonNull
    private String getGuardId() {
        if (StringUtils.isEmpty(mGuardId.get())) {
            mGuardId.set(getPrefs().getGuardId());
        }
        return mGuardId.get();
    }

    /**
     * Called with the service lock held by handleLocation; the slow geocoding and network work is
     * moved onto the handler thread.
     */
    private void syncLocation(@NonNull Location location) {
        final LocationRunnable locationRunnable = new LocationRunnable() {
            @Override
            public void run() {
                // Geocoding runs first so the ADDRESS_DATA reads below see this fix's address; the
                // handler's single thread runs queued runnables one at a time, in order.
                updateAddressData(location.getLatitude(), location.getLongitude());
                // Prefs are saved and subscribers notified before the network call, so local state
                // updates even when the sync below fails.
                getPrefs().setCurrentLocationSync(location.getLatitude(),
                                                  location.getLongitude(),
                                                  ADDRESS_DATA.get()[COUNTRY_DATA_INDEX],
                                                  ADDRESS_DATA.get()[ADDRESS_DATA_INDEX]);
                // notify subscribers about the updated location
                EventBus.getDefault()
                        .post(new LocationUpdateEvent());
                try {
                    // Blocking network call on the handler thread; any exception is logged and the
                    // runnable still goes on to remove itself from the map.
                    final String locationSyncJson = mLocationController.get()
                                                                       .syncLocation(getGuardId(),
                                                                                     location.getLatitude(),
                                                                                     location.getLongitude(),
                                                                                     ADDRESS_DATA.get()[ADDRESS_DATA_INDEX]);
                    // A null response leaves the stored sync response unchanged, and the runnable
                    // still leaves the map below.
                    if (locationSyncJson != null) {
                        getPrefs().updateLocationSyncResponse(locationSyncJson);
                    }
                } catch (Exception e) {
                    Debug.LogE(TAG, e);
                }
                // The main thread's handleLocation puts and teardown clears under the same lock.
                synchronized (LocationUpdateService.this) {
                    mRunnableMap.remove(mKey);
                }
            }
        };
        // Registered before posting, so teardown can cancel the runnable while it is still waiting
        // in the queue.
        mRunnableMap.put(locationRunnable.mKey, locationRunnable);
        getLocationUpdateHandler().post(locationRunnable);
    }

    /**
     * Created on first call with the default locale at that moment and reused afterwards.
     */
    private synchronized Geocoder getGeoCoder() {
        if (mGeocoder.get() == null) {
            mGeocoder.set(new Geocoder(App.getInstance(), Locale.getDefault()));
        }
        return mGeocoder.get();
    }

    /**
     * Builds one address from the first geocoder result, e.g. sub-thoroughfare "12" with
     * thoroughfare "Main St" gives "12, Main St", and sub-locality "Downtown" with locality
     * "Springfield" gives district "Downtown, Springfield"; an empty sub-locality makes the
     * district the city alone.
     */
    private void updateAddressData(double lat, double lon) {
        final AddressResult addressResult = new AddressResult();
        String country = "";
        try {
            // Blocking lookup asking for at most one result; on a null or empty list, country
            // stays empty and the formatted address is whatever a fresh AddressResult reports.
            final List<Address> addresses = getGeoCoder().getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                final Address address = addresses.get(0);
                final String addressLine = StringUtils.nonNull(address.getAddressLine(0));
                final String city = StringUtils.nonNull(address.getLocality());
                final String subLocality = StringUtils.nonNull(address.getSubLocality());
                String thoroughFare = StringUtils.nonNull(address.getThoroughfare());
                final String subThoroughFare = StringUtils.nonNull(address.getSubThoroughfare());
                if (!subThoroughFare.isEmpty()) {
                    if (thoroughFare.isEmpty()) {
                        thoroughFare = subThoroughFare;
                    } else {
                        thoroughFare = subThoroughFare.concat(", ")
                                .concat(thoroughFare);
                    }
                }
                String district;
                if (subLocality.isEmpty()) {
                    district = city;
                } else {
                    if (!city.isEmpty()) {
                        district = subLocality.concat(", ")
                                .concat(city);
                    } else {
                        district = subLocality;
                    }
                }
                final String state = StringUtils.nonNull(address.getAdminArea());
                country = StringUtils.nonNull(address.getCountryName());
                // Components are added in a fixed order: street, district, city, state, country,
                // postal code.
                final List<AddressComponent> addressComponents = addressResult.getAddressComponents();
                addressComponents.add(getComponent(thoroughFare));
                addressComponents.add(getComponent(district));
                addressComponents.add(getComponent(city));
                addressComponents.add(getComponent(state));
                addressComponents.add(getComponent(country));
                addressComponents.add(getComponent(StringUtils.nonNull(address.getPostalCode())));
                addressResult.setAddressComponents(addressComponents);
                addressResult.setFormattedAddress(addressLine);
            }

        } catch (Exception e) {
            Debug.LogE(TAG, e);
            country = StringUtils.nonNull(country);
        }
        // Written on every call, including failures and empty results, so a failed lookup replaces
        // the previous fix's data instead of leaving it in place.
        ADDRESS_DATA.get()[COUNTRY_DATA_INDEX] = country;
        ADDRESS_DATA.get()[ADDRESS_DATA_INDEX] = addressResult.getFormattedAddress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null forces a full teardown regardless of the guard state.
        stopLocationServiceEvent(null);
    }

    /**
     * Private, so the only way to post it is the static stop method.
     */
    private static final class StopLocationServiceEvent {

    }

    /**
     * Synchronized on the service, so teardown cannot interleave with handleLocation's map updates
     * or a runnable's self-removal.
     */
    @Subscribe
    public synchronized void stopLocationServiceEvent(StopLocationServiceEvent stopLocationServiceEvent) {
        // While the guard is available a stop event tears nothing down; onDestroy, which passes
        // null, always does.
        if (stopLocationServiceEvent != null && shouldNotStop()) {
            return;
        }
        SystemUtils.tryCatch(TAG, () -> {
            if (EventBus.getDefault()
                    .isRegistered(this)) {
                EventBus.getDefault()
                        .unregister(this);
            }
            getLocationManager().removeUpdates(this);
        });
        SystemUtils.tryCatch(TAG, () -> stopForeground(true));
        SystemUtils.tryCatch(TAG, () -> {
            // Cancels runnables still queued; one already running finishes, and its later remove
            // on the cleared map has no effect.
            for (int i = 0; i < mRunnableMap.size(); i++) {
                getLocationUpdateHandler().removeCallbacks(mRunnableMap.get(mRunnableMap.keyAt(i)));
            }
            mRunnableMap.clear();
            // Quitting the looper also discards any messages still pending, ending the handler
            // thread.
            getLocationUpdateHandler().getLooper()
                    .quit();
        });
        SystemUtils.releaseWakeLock();
        // stopSelf is last so the earlier steps run even if it fails; the resulting onDestroy runs
        // this method again with null.
        SystemUtils.tryCatch(TAG, this::stopSelf);
    }

    /**
     * Reads the guard flag from Prefs on every call, so a stop event honors the current value.
     */
    private synchronized boolean shouldNotStop() {
        return getPrefs().isGuardAvailable();
    }

    /**
     * The same text is used as both the long and short name of each component.
     */
    private synchronized AddressComponent getComponent(String longText) {
        final AddressComponent addressComponent = new AddressComponent();
        addressComponent.setLongName(longText);
        addressComponent.setShortName(longText);
        return addressComponent;
    }

    @Override
    public void onLocationChanged(Location location) {
        // GPS fixes share the fused path, so they also reach syncLocation through handleLocation.
        handleLocation(location);
    }

    /**
     * Provider status changes need no handling; only location fixes matter here.
     */
    @Override
    public void onStatusChanged(String provider,
                                int status,
                                Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Carries no data, so subscribers read the updated location and address from Prefs.
     */
    public static class LocationUpdateEvent {

    }

    private static abstract class LocationRunnable
            implements Runnable {
        /**
         * Set from the clock when the runnable is created and used as its map key, so the runnable
         * can remove its own entry.
         */
        final long mKey = System.currentTimeMillis();
    }
}
