/*
 * Fetches a driving route between two coordinates from the directions REST service, either
 * asynchronously through a DirectionsResponseCallback or synchronously as a returned
 * DirectionsParsedData. Both paths format each LatLng as "lat,lng", build a call from the shared
 * static API proxy, and pass only successful bodies whose status is "OK" to
 * postDirectionsApiEvent. That method flattens the first leg of the first route into one point
 * list plus address, distance and duration strings. The async path keeps its in-flight call in
 * directionsCall and drops new requests until that call finishes, while the sync path tracks its
 * call in syncDirectionsCall under locks.
 */
package com.it.vipguardapp.data.rest.google.directions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.it.vipguardapp.base.BaseController;
import com.it.vipguardapp.data.rest.google.GoogleApiClient;
import com.it.vipguardapp.data.rest.google.directions.models.Directions;
import com.it.vipguardapp.data.rest.google.directions.models.DirectionsParsedData;
import com.it.vipguardapp.data.rest.google.directions.models.Leg;
import com.it.vipguardapp.data.rest.google.directions.models.Route;
import com.it.vipguardapp.data.rest.google.directions.models.Step;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DirectionsController extends BaseController {

    private static final DirectionsApi API;
    private static final String TAG = DirectionsController.class.getSimpleName();
    private Call<Directions> directionsCall;
    private final AtomicReference<Call<Directions>> syncDirectionsCall;

    static {
        API = GoogleApiClient.getClient().create(DirectionsApi.class);
    }

    {
        syncDirectionsCall = new AtomicReference<>();
    }

    /**
     * Request for directions between two points.
     */
    public void requestDirections(@NonNull LatLng orgLatLng,
                                  @NonNull LatLng destLatLng,
                                  final int reqCode,
                                  @NonNull final DirectionsResponseCallback callback) {
        // While an earlier async request is pending, this request is dropped silently: its
        // callback is never invoked and its reqCode is never reported.
        if (directionsCall != null) {
            return;
        }

        // Plain double concatenation, so (51.5, -0.12) becomes "51.5,-0.12".
        String origin = orgLatLng.latitude + "," + orgLatLng.longitude;
        String destination = destLatLng.latitude + "," + destLatLng.longitude;
        String key = "YOUR_GOOGLE_API_KEY";
        directionsCall = API.requestDirections(origin, destination, key);
        directionsCall.enqueue(new Callback<Directions>() {
            @Override
            public void onResponse(Call<Directions> call, Response<Directions> r) {
                final Directions directions = r.body();
                // Success needs an HTTP 2xx, a non-null body and status "OK" ignoring case; an
                // HTTP 200 with status "ZERO_RESULTS" therefore reaches invalidResponse with code
                // 200.
                if (r.isSuccessful() && r.body() != null && isStatusOk(directions.getStatus())) {
                    postDirectionsApiEvent(directions.getRoutes(), callback);
                } else {
                    callback.invalidResponse(StringUtils.nonNull(r.message()), reqCode, r.code());
                }
                // Reset after the callback has run, so the next requestDirections call is accepted
                // from here on.
                directionsCall = null;
            }

            @Override
            public void onFailure(Call<Directions> call, Throwable t) {
                callback.apiFailure(t, reqCode);
                directionsCall = null;
            }
        });
    }

    /**
     * Sync request to fetch directions in-between to points using Google Api.
     */
    @Nullable
    @WorkerThread
    public synchronized DirectionsParsedData syncRequestDirections(@NonNull LatLng orgLatLng, @NonNull LatLng destLatLng) {
        // The instance lock and this lock serialize callers, so a second call waits until the
        // first has cleared the reference rather than overlapping with it.
        synchronized (syncDirectionsCall) {
            if (syncDirectionsCall.get() != null) {
                return null;
            }

            String origin = orgLatLng.latitude + "," + orgLatLng.longitude;
            String destination = destLatLng.latitude + "," + destLatLng.longitude;
            String key = "YOUR_GOOGLE_API_KEY";
            syncDirectionsCall.set(API.requestDirections(origin, destination, key));

            try {
                // execute() blocks the calling thread until the response arrives, which is why the
                // method is marked @WorkerThread.
                Response<Directions> r = syncDirectionsCall.get().execute();
                DirectionsParsedData directionsData = null;
                Directions directions = r.body();
                if (r.isSuccessful() && r.body() != null && isStatusOk(directions.getStatus())) {
                    // Passing a null callback makes postDirectionsApiEvent return the parsed data
                    // instead of delivering it.
                    directionsData = postDirectionsApiEvent(directions.getRoutes(), null);
                }
                syncDirectionsCall.set(null);

                return directionsData;
            } catch (Exception e) {
                // Any exception, network or parsing, is logged and becomes a null result; the
                // reference is still reset so later calls can proceed.
                Debug.LogE(TAG, "syncRequestDirections", e);
                syncDirectionsCall.set(null);
            }
            return null;
        }
    }

    /**
     * Only routes[0].legs[0] is read. Each step's encoded polyline is decoded and appended in step
     * order, giving one continuous path. If routes, legs or steps are empty, the path stays empty
     * and all four strings become "-". With a callback the data is delivered and null is returned;
     * without one, it is returned as a value.
     */
    @Nullable
    private DirectionsParsedData postDirectionsApiEvent(@NonNull List<Route> routes,
                                                        @Nullable DirectionsResponseCallback callback) {
        String startAddress = null;
        String endAddress = null;
        String distance = null;
        String duration = null;
        ArrayList<LatLng> latLngs = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(routes) && CollectionUtils.isNotEmpty(routes.get(0).getLegs())
                && CollectionUtils.isNotEmpty(routes.get(0).getLegs().get(0).getSteps())) {
            final Leg leg = routes.get(0).getLegs().get(0);
            startAddress = leg.getStartAddress();
            endAddress = leg.getEndAddress();

            for (Step step : leg.getSteps()) {
                latLngs.addAll(PolyUtil.decode(step.getPolyLine().getPoints()));
            }
            // Leg returns a fresh Data when distance or duration is missing, so getText() can be
            // chained without a null check.
            distance = leg.getDistance().getText();
            duration = leg.getDuration().getText();
        }

        if ( callback != null ) {
            callback.onDirectionsResponseReceived(latLngs,
                    StringUtils.nonNull(startAddress, "-"),
                    StringUtils.nonNull(endAddress, "-"),
                    StringUtils.nonNull(distance, "-"),
                    StringUtils.nonNull(duration, "-"));
            return null;
        } else {
            return new DirectionsParsedData(latLngs,
                    StringUtils.nonNull(startAddress, "-"),
                    StringUtils.nonNull(endAddress, "-"),
                    StringUtils.nonNull(distance, "-"),
                    StringUtils.nonNull(duration, "-"));
        }
    }

    private boolean isStatusOk(@Nullable String apiStatus) {
        // A null status counts as failure; the comparison ignores case, so "ok" also passes.
        return apiStatus != null && apiStatus.equalsIgnoreCase("OK");
    }

    /**
     * Affects only the async call; a running syncRequestDirections is not touched.
     */
    public void cancelRequest() {
        cancelCall(directionsCall);
    }

}
