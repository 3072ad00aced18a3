/*
 * Polls the server for the guard's accepted and pending panic alerts on a handler from
 * ThreadedHandlerFactory, and caches them in a static map keyed by panic id that getALERT and
 * getALERTS read. onStart posts the first poll. Each poll posts the next one after
 * PANIC_CHECK_REFRESH_DELAY whether the network was down, the request failed or it succeeded.
 * onStop and onDestroy stop and release that handler. A successful poll rewrites the map, sets the
 * accepted and pending counters, and posts the pending count as a sticky EventBus event.
 */
package com.it.vipguardapp.data.rest.panics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.it.vipguardapp.App;
import com.it.vipguardapp.data.events.NewPanicAlertNotificationEvent;
import com.it.vipguardapp.data.rest.panics.models.AllPanicRequestsResponse;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.helpers.ThreadedHandlerFactory;
import com.it.vipguardapp.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public final class AlertsHelper {
    private static final long PANIC_CHECK_REFRESH_DELAY = 5000;
    /**
     * Static, so every AlertsHelper instance shares one cache keyed by panic id. Besides the
     * synchronizedMap wrapper, compound steps lock on the map itself.
     */
    private static final Map<String, PanicRequest> ALERTS = Collections.synchronizedMap(new HashMap<>());
    private static final AtomicInteger PENDING_ALERTS = new AtomicInteger();
    private static final AtomicInteger ACCEPTED_ALERTS = new AtomicInteger();
    private static final String TAG = AlertsHelper.class.getSimpleName();
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler;

    @Nullable
    public static PanicRequest getALERT(String panicId) {
        // containsKey and get run under one lock, so a poll cannot clear the map between them; an
        // unknown id gives null.
        synchronized (ALERTS) {
            if (ALERTS.containsKey(panicId)) {
                return ALERTS.get(panicId);
            } else {
                return null;
            }
        }
    }

    @NonNull
    private final String mGuardId;
    @NonNull
    private final PanicsController mPanicsController;


    public AlertsHelper(@NonNull String guardId) {
        mThreadedHandler = ThreadedHandlerFactory.Create(TAG);
        mGuardId = guardId;
        mPanicsController = new PanicsController();
    }

    public void onStart() {
        mThreadedHandler.postMethod(this::requestPanicAlertNotifications);
    }

    /**
     * Holds the pending count from the last successful poll, and 0 before any.
     */
    public int getPENDING_ALERTS() {
        synchronized (PENDING_ALERTS) {
            return PENDING_ALERTS.get();
        }
    }

    @NonNull
    public ArrayList<PanicRequest> getALERTS() {
        synchronized (ALERTS) {
            // Returns a copy, so callers can iterate without holding the lock; its order follows
            // the HashMap, not the server's lists.
            return new ArrayList<>(ALERTS.values());
        }
    }

    @WorkerThread
    private void requestPanicAlertNotifications() {
        // Without a network no request is made, but the poll is still rescheduled below.
        if (NetworkUtils.isNetworkAvailable(App.getInstance())) {
            try {
                AllPanicRequestsResponse response = mPanicsController.requestPanicAlertNotifications(mGuardId);
                // The map is cleared before refilling, so alerts the server no longer returns drop
                // out. With a null body the map stays empty and both counters keep their old
                // values. Clearing and refilling hold the map lock, so readers never see half a
                // rewrite.
                synchronized (ALERTS) {
                    ALERTS.clear();
                    if (response != null) {
                        List<PanicRequest> requests = response.getAcceptedPanicRequests();
                        for (PanicRequest request : requests) {
                            // Accepted requests go in first, so a panic id found in both lists
                            // ends up as the pending entry with isAccepted false. With 2 accepted
                            // and 3 pending, the counters become 2 and 3 and the sticky event
                            // carries 3.
                            request.isAccepted = true;
                            ALERTS.put(request.getPanicId(), request);
                        }
                        ACCEPTED_ALERTS.set(requests.size());

                        requests = response.getPendingPanicRequests();
                        for (PanicRequest request : requests) {
                            request.isAccepted = false;
                            ALERTS.put(request.getPanicId(), request);
                        }
                        PENDING_ALERTS.set(requests.size());
                        EventBus.getDefault().postSticky(new NewPanicAlertNotificationEvent(PENDING_ALERTS.get()));
                    }
                }
            } catch (Exception e) {
                // An exception from the request itself is thrown before the clear, so the previous
                // alerts stay in place until a later poll succeeds.
                Debug.LogE(TAG, e);
            }
        }
        // Poll again after the refresh delay
        mThreadedHandler.postMethod(this::requestPanicAlertNotifications, PANIC_CHECK_REFRESH_DELAY);
    }

    public void onStop() {
        mThreadedHandler.stop();
    }

    public void onDestroy() {
        mThreadedHandler.release();
    }
}
