/*
 * Shows the guard on a map and handles panic requests through a bottom sheet. EventBus events
 * drive most of it: sticky pending-count events update the badge, play a looping alert and open or
 * refresh the host's notifications page, and a notification click fills the sheet in either an
 * accept/reject layout or a tracking layout. While a panic is tracked, requestPolyPoints runs on a
 * background handler, fetches directions every DIRECTIONS_REQUEST_DELAY, and posts the route,
 * markers and distance text back to the UI thread. MapData owns the map objects and the last
 * routed positions, which decide whether a new route is needed. Lifecycle callbacks forward to the
 * MapView, register for events only while resumed, and stop background work on stop.
 */
package com.it.vipguardapp.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.common.PanicAlertRequestNotificationClickEvent;
import com.it.vipguardapp.data.common.PanicStatus;
import com.it.vipguardapp.data.events.NewPanicAlertNotificationEvent;
import com.it.vipguardapp.data.rest.google.directions.DirectionsController;
import com.it.vipguardapp.data.rest.google.directions.models.DirectionsParsedData;
import com.it.vipguardapp.data.rest.panics.AlertsHelper;
import com.it.vipguardapp.data.rest.panics.PanicsController;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.support.helpers.DataRunnable;
import com.it.vipguardapp.support.helpers.ThreadedHandlerFactory;
import com.it.vipguardapp.ui.panics.PanicProfileActivity;
import com.it.vipguardapp.ui.panics.PanicProfileFragment;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;
import com.it.vipguardapp.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Two fields hold the tracking state. mPanicId and mIsInAcceptRequestMode decide whether the route
 * loop reschedules itself, whether location events move the guard marker, and whether a new
 * pending event restarts the alert sound.
 */
public class HomeFragment extends BaseFragment {
    public static final String TAG = "HomeFragment";

    /**
     * The wait in milliseconds between route requests: 5 * 1000 = 5000 ms. The same wait is used
     * for the offline retry.
     */
    private static final long DIRECTIONS_REQUEST_DELAY = 5 * 1000;
    /**
     * Request code for PanicProfileActivity. onActivityResult acts only when this code comes back
     * with RESULT_OK.
     */
    private static final int CODE_DISPLAY_PANIC_PROFILE = 1;
    /**
     * Position used to park markers hidden when the sheet closes, and to reset the stored route
     * positions.
     */
    private static final LatLng EMPTY_LAT_LNG = new LatLng(0, 0);
    /**
     * Passed to updatePolyLine to clear the drawn route.
     */
    private static final List<LatLng> EMPTY_POINTS_LIST = Collections.emptyList();

    @NonNull
    public static Fragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Sends availability and panic status changes to the server. Results come back through Request
     * callbacks.
     */
    private final PanicsController mPanicsController = new PanicsController();

    /**
     * Never null, but its update methods return early until init receives the GoogleMap from
     * getMapAsync.
     */
    @NonNull
    private final MapData mMapData = new MapData();
    /**
     * Background handler for requestPolyPoints, whose directions call blocks. It is stopped in
     * onStop and released in onDestroy.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);
    /**
     * Makes the blocking directions call. onStop cancels any request still in flight.
     */
    private final DirectionsController mDirectionsController = new DirectionsController();

    /**
     * Set in onAttach only when the host implements HomeContract. While it is null, the
     * notifications runnable does nothing.
     */
    @Nullable
    private HomeContract mHomeContract;

    private ImageButton mIbtPanicAlertNotifications;
    private TextView mTvPendingPanicRequestsCount;
    private SwitchCompat mScGuardAvailability;
    private LinearLayout mLlGuardAvailabilityBtn;
    private LinearLayout mLlSatelliteViewBtn;

    /**
     * Bound in onViewCreated. Every lifecycle forward checks it for null first.
     */
    @Nullable
    private MapView mMvHome;
    private TextView mTvCurrentAddress;
    private ImageView mIvLocationBtn;
    private ContentLoadingProgressBar mProgressBar;

    private ImageView mIvPanic;
    private TextView mTvUserName;
    private Button mBtAcceptPendingRequest;
    private Button mBtRejectPendingRequest;
    private TextView mTvDistance;
    private TextView mTvDestination;
    private ImageButton mIbtDirections;

    private SwitchCompat mSwSatelliteView;
    private TextView mTvSatelliteView;
    private ConstraintLayout mClUser;
    /**
     * Taken from mClUser in onViewCreated. Its state changes end tracking through the callback
     * registered in setupViews.
     */
    private BottomSheetBehavior mBottomUserSheet;
    /**
     * Rebuilt from one of two layouts each time the sheet switches between accept/reject and
     * tracking content.
     */
    private ConstraintSet mConstraintSet;

    /**
     * Looping alert sound. It is created in onResume, and onPause releases it and sets it to null.
     */
    @Nullable
    private MediaPlayer mMediaPlayer;

    /**
     * Non-null only while a panic is tracked: set by startTracking, and cleared by stopTracking,
     * by closing the sheet, and in onDestroy.
     */
    @Nullable
    private String mPanicId;

    /**
     * stopTracking sets this flag. startTracking, a successful request update and onDestroy clear
     * it. While it is true, the route loop stops rescheduling and pending events leave the sound
     * alone.
     */
    private boolean mIsInAcceptRequestMode = false; // True only when a panic request has just been received

    /**
     * The context is the host activity. A host that does not implement HomeContract leaves
     * mHomeContract null instead of failing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof HomeContract) {
            mHomeContract = (HomeContract) context;
        }
    }

    /**
     * onViewCreated has already bound the views by this point. The MapView gets onCreate before
     * setupViews calls getMapAsync.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mMvHome != null) {
            mMvHome.onCreate(savedInstanceState);
        }

        setupViews();
    }

    /**
     * The switch and the stored preference change only in onSuccess. A failed or offline attempt
     * leaves both as they were.
     */
    private void toggleGuardAvailability(final boolean isGuardAvailable) {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        showLoading();

        displayRedToast(R.string.msg_changing_guard_availablity);
        mPanicsController.updateAvailability(getGuardId(), isGuardAvailable, new Request<String>() {
            @Override
            public void onSuccess(@NonNull String httpResponse) {
                hideLoading();
                displayRedToast(isGuardAvailable ? R.string.msg_guard_availablity_on : R.string.msg_guard_availablity_off);
                getPrefs().updateGuardAvailablity(isGuardAvailable);
                mScGuardAvailability.setChecked(isGuardAvailable);
            }

            @Override
            public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                handleRequestFailure(cancelled, serverAnswered, message);
            }
        });
    }

    /**
     * With GPS off, this starts the location service and asks the user to enable location, then
     * returns without zooming. Otherwise the camera animates to the guard marker at zoom 18.
     */
    private void onLocationBtnClick() {
        if (!SystemUtils.isGpsEnabled(getContext())) {
            if (getContext() != null) {
                LocationUpdateService.start(getContext());
            }

            // Request users to enable location tracking
            SystemUtils.requestEnableLocation(getContext());
            return;
        }

        mMapData.zoomToGuard(18F);
    }

    /**
     * Both loading methods send the progress bar call through SystemUtils.tryCatch. setupViews
     * calls hideLoading first, so the bar starts hidden.
     */
    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    /**
     * A single reused runnable carrying one flag: true refreshes an already open notifications
     * page, false opens it. Because the instance is shared, removeCallbacks can drop a post that
     * has not run yet.
     */
    private final DataRunnable<Boolean> mOpenNotificationsAlertsRunnable = new DataRunnable<Boolean>(false) {
        @Override
        public void run() {
            if (mHomeContract == null) {
                return;
            }

            if (getData()) {
                mHomeContract.updatePanicAlertNotificationsPage();
            } else {
                mHomeContract.displayPanicALertNotificationsPage();
            }
        }
    };

    /**
     * Cancels any queued post, stores the flag, then posts again on the button's queue. Several
     * calls before the queue runs collapse into the last one. For example, a pending event (false)
     * followed by a cleared event (true) ends in just the page update.
     */
    private void openAlertNotifications(@Nullable View view, boolean hasBeenUpdated) {
        mIbtPanicAlertNotifications.removeCallbacks(mOpenNotificationsAlertsRunnable);
        mOpenNotificationsAlertsRunnable.setData(hasBeenUpdated);

        if (view == null) {
            mIbtPanicAlertNotifications.post(mOpenNotificationsAlertsRunnable);
        } else {
            mIbtPanicAlertNotifications.post(mOpenNotificationsAlertsRunnable);
        }
    }

    private void setupViews() {
        hideLoading();

        if (mMvHome != null) {
            // Runs once the map is ready. Until then, location events and other MapData calls do
            // nothing on the map, because mGoogleMap is still null.
            mMvHome.getMapAsync(map -> {
                // On map ready
                mMapData.init(getString(R.string.label_user_marker), getString(R.string.label_user_marker), getString(R.string.label_guard_marker), map);

                // Set initial user location
                final LatLng lastLatLng = getPrefs().getCurrentLatLng();
                // Any position but the (0,0) default places and zooms the guard marker.
                if (lastLatLng.latitude != 0 || lastLatLng.longitude != 0) {
                    mMapData.updateGuardMarker(lastLatLng, true);
                    mMapData.zoomToGuard(18F);
                }
                // Shows the last stored address even when no stored position was usable.
                mTvCurrentAddress.setText(getPrefs().getCurrentAddress());
            });
        }

        // Remove the pending notifications badge
        mTvPendingPanicRequestsCount.setVisibility(View.GONE);


        // Set the guard availability to be the last known ui
        mScGuardAvailability.setChecked(getPrefs().isGuardAvailable());

        // Set click listeners
        mIvLocationBtn.setOnClickListener(view -> onLocationBtnClick());
        mIbtPanicAlertNotifications.setOnClickListener(view -> openAlertNotifications(view, false));
        // Asks for the opposite of the current switch state. The switch itself flips only after
        // the server confirms.
        mLlGuardAvailabilityBtn.setOnClickListener(view -> toggleGuardAvailability(!mScGuardAvailability.isChecked()));
        mLlSatelliteViewBtn.setOnClickListener(view -> toggleSatelliteView());
        mIbtDirections.setOnClickListener(view -> onDirectionsClick());

        // Configure bottom sheet
        mBottomUserSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Closing the sheet ends tracking. The null mPanicId stops the requestPolyPoints
                // loop and lets locationUpdateEvent move the guard marker again. Markers and
                // polyline are hidden at (0,0), and the route's positions are forgotten so that
                // reopening a tracked panic asks for its route again.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mPanicId = null;
                    mMapData.updateUserMarkerForTracking(EMPTY_LAT_LNG, false);
                    mMapData.updateUserMarkerForRequest(EMPTY_LAT_LNG, false);
                    mMapData.updatePolyLine(EMPTY_POINTS_LIST, false);
                    mMapData.updateActualPositionsForTracking(EMPTY_LAT_LNG, EMPTY_LAT_LNG);
                }

                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    // Don't want users to collapse the sheet manually
                    mBottomUserSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Opens external navigation from the guard marker to the tracked user marker. After a route of
     * two or more points, these markers sit on the route's ends. It returns if either marker has
     * not been created yet.
     */
    private void onDirectionsClick() {
        if (getContext() == null || mMapData.mGuardMarker == null || mMapData.mUserMarkerForTracking == null) {
            return;
        }

        SystemUtils.viewInGoogleMaps(getContext(), mMapData.mGuardMarker.getPosition(), mMapData.mUserMarkerForTracking.getPosition());
    }

    /**
     * The switch is flipped in code rather than by the tap itself. Checked becomes a normal map
     * with dark text; unchecked becomes a hybrid map with light text. Before the map is ready,
     * nothing changes.
     */
    private void toggleSatelliteView() {
        if (getContext() == null || mMapData.mGoogleMap == null) {
            return;
        }

        if (mSwSatelliteView.isChecked()) {
            mSwSatelliteView.setChecked(false);

            mTvSatelliteView.setTextColor(ContextCompat.getColor(getContext(), R.color.black_80));
            mSwSatelliteView.setTrackTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.grey500)));
            mSwSatelliteView.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.black)));

            mMapData.mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            mSwSatelliteView.setChecked(true);

            mTvSatelliteView.setTextColor(ContextCompat.getColor(getContext(), R.color.white_80));
            mSwSatelliteView.setTrackTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.black)));
            mSwSatelliteView.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));

            mMapData.mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    /**
     * Moves the guard marker only while no panic is tracked, because during tracking
     * requestPolyPoints places it at the route's start. The position is read from prefs, not from
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void locationUpdateEvent(LocationUpdateService.LocationUpdateEvent locationUpdateEvent) {
        if (mPanicId == null) {
            mTvCurrentAddress.setText(getPrefs().getCurrentAddress());
            mMapData.updateGuardMarker(App.getInstance().getPrefs().getCurrentLatLng(), true);
        }
    }

    /**
     * Runs before onActivityCreated, so every view field is bound before setupViews uses it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIbtPanicAlertNotifications = view.findViewById(R.id.ibtPanicAlertNotifications);
        mTvPendingPanicRequestsCount = view.findViewById(R.id.tvPendingPanicRequestsCount);
        mScGuardAvailability = view.findViewById(R.id.scGuardAvailability);
        mLlGuardAvailabilityBtn = view.findViewById(R.id.llGuardAvailabilityBtn);

        mMvHome = view.findViewById(R.id.mvHome);

        mTvCurrentAddress = view.findViewById(R.id.tvAddress);
        mIvLocationBtn = view.findViewById(R.id.ivLocationBtn);

        mProgressBar = view.findViewById(R.id.progressBar);

        mIvPanic = view.findViewById(R.id.ivPanic);
        mTvUserName = view.findViewById(R.id.tvUserName);
        mBtAcceptPendingRequest = view.findViewById(R.id.btAcceptPanicRequest);
        mBtRejectPendingRequest = view.findViewById(R.id.btRejectPanicRequest);

        mTvDistance = view.findViewById(R.id.tvDistance);
        mTvDestination = view.findViewById(R.id.tvDestination);

        mClUser = view.findViewById(R.id.clUserDetails);

        mTvSatelliteView = view.findViewById(R.id.tvSatelliteView);
        mSwSatelliteView = view.findViewById(R.id.swSatelliteView);
        mLlSatelliteViewBtn = view.findViewById(R.id.llSatelliteViewBtn);

        mIbtDirections = view.findViewById(R.id.ibtDirections);

        // BottomSheetBehavior.from throws unless mClUser's layout params carry a
        // BottomSheetBehavior inside a CoordinatorLayout.
        mBottomUserSheet = BottomSheetBehavior.from(mClUser);
    }

    /**
     * Being sticky, the last event posted while unregistered arrives when onResume registers.
     * Removing it stops the same event from arriving again on the next register.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void newPendingPanicAlertNotificationEvent(NewPanicAlertNotificationEvent event) {
        SystemUtils.tryCatch(TAG, () -> EventBus.getDefault().removeStickyEvent(event)); // Remove since it already has been handled

        updatePendingPanicAlertRequestsCount(event.count, event.visibility);

        if (event.hasPending) {
            // While the accept/reject layout is showing, a further pending event changes only the
            // badge.
            if (!mIsInAcceptRequestMode) {
                SystemUtils.tryCatch(TAG, () -> {
                    openAlertNotifications(null, false);

                    // A stopped MediaPlayer must be prepared again before start. Releasing it and
                    // creating a new, already prepared one lets start succeed. This only happens
                    // when the sound is not already playing.
                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        initMediaPlayer();
                        mMediaPlayer.start();
                    }
                });
            }

            return;
        }

        // No pending requests remain: the sound stops and the open notifications page is
        // refreshed, not opened.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        openAlertNotifications(null, true);
    }

    /**
     * The count is stored as text, which updatePanicRequest reads back to decrement it. Visibility
     * is a View constant.
     */
    private void updatePendingPanicAlertRequestsCount(int count, int visibility) {
        // Update pending panic alert requests badge count
        mTvPendingPanicRequestsCount.setText(String.valueOf(count));
        mTvPendingPanicRequestsCount.setVisibility(visibility);
    }

    /**
     * Uses EventBus's default posting thread mode and touches views, so the event must be posted
     * on the main thread.
     */
    @Subscribe
    public void panicAlertNotificationClickEvent(final PanicAlertRequestNotificationClickEvent event) {
        // An accepted request opens in the tracking layout; any other request opens with accept
        // and reject buttons.
        if (event.request.isAccepted) {
            startTracking(event.request.getPanicId(), event.request.panicLatLng());
        } else {
            stopTracking();
        }

        mTvUserName.setText(event.request.getFullName());

        ImageUtils.setImage(mIvPanic, event.request.getAvatar(), new RequestOptions()
                .placeholder(R.drawable.adt_ic_warning)
                .circleCrop());

        // Each click event replaces the earlier listeners, so the buttons always act on the latest
        // request.
        mBtAcceptPendingRequest.setOnClickListener(v -> updatePanicRequest(event.request.getPanicId(), true));
        mBtRejectPendingRequest.setOnClickListener(v -> updatePanicRequest(event.request.getPanicId(), false));
        // A RESULT_OK from the profile screen makes onActivityResult leave tracking and collapse
        // the sheet.
        mIvPanic.setOnClickListener(v -> PanicProfileActivity.startWith(this, PanicProfileFragment.buildArgs(event.request), CODE_DISPLAY_PANIC_PROFILE));

        mTvDistance.setText(R.string.label_getting_info);
        mTvDestination.setText(R.string.label_getting_info);

        mBottomUserSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Switches the sheet to the tracking layout, marks the panic as tracked, hides the request
     * marker and shows the route. A route request is skipped only when the panic position and the
     * current guard position both equal the last routed positions. After the sheet closes these
     * are (0,0), and a null panicLatLng, as after accepting, always triggers a request.
     */
    private void startTracking(@NonNull String panicId, @Nullable LatLng panicLatLng) {
        mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(getContext(), R.layout.layout_panicked_user_details);
        mConstraintSet.applyTo(mClUser);

        TransitionManager.beginDelayedTransition(mClUser);

        mIsInAcceptRequestMode = false;
        mPanicId = panicId;

        mMapData.showUserMarkerForRequest(false);
        mMapData.showPolyLine(true);
        mIbtDirections.setVisibility(View.VISIBLE);

        if (panicLatLng == null) {
            mThreadedHandler.postMethod(this::requestPolyPoints);
        } else if (!mMapData.matchesUserPositionForTracking(panicLatLng) || !mMapData.matchesGuardPosition(getPrefs().getCurrentLatLng())) {
            mThreadedHandler.postMethod(this::requestPolyPoints);
        }
    }

    /**
     * Shows the accept/reject layout and hides the user markers and the route. The guard marker
     * stays visible, and with mPanicId null, location events move it again.
     */
    private void stopTracking() {
        mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(getContext(), R.layout.layout_accept_reject_panic);
        mConstraintSet.applyTo(mClUser);

        TransitionManager.beginDelayedTransition(mClUser);

        mIsInAcceptRequestMode = true;
        mPanicId = null;
        mIbtDirections.setVisibility(View.GONE);
        mMapData.showUserMarkerForRequest(false);
        mMapData.showUserMarkerForTracking(false);
        mMapData.showPolyLine(false);
    }

    /**
     * The sound stops and the badge decrements before the offline check, so both happen even
     * offline. For example, a badge of "3" becomes "2" and is hidden; text that is not a number
     * counts as 0 and gives -1.
     */
    private void updatePanicRequest(@NonNull final String panicId, final boolean isAccepted) {
        // Stop playing alert sound
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();

            updatePendingPanicAlertRequestsCount(StringUtils.getIntValue(ViewUtils.getText(mTvPendingPanicRequestsCount), 0) - 1, View.GONE);
        }

        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        showLoading();

        // Accepting sends GUARD_ON_THE_WAY; rejecting sends OPEN.
        final String status = isAccepted ? PanicStatus.GUARD_ON_THE_WAY : PanicStatus.OPEN;
        mPanicsController.updatePanicRequest(getGuardId(), panicId, status, new Request<String>() {
            @Override
            public void onSuccess(@NonNull String httpResponse) {
                hideLoading();
                displayRedToast(isAccepted ? R.string.label_request_accepted : R.string.label_request_rejected);

                // Remove pending notifications view
                SystemUtils.tryCatch(TAG, () -> {
                    // Accept-request mode ends before either branch. Accepting starts tracking
                    // with no position, which forces a route request. Rejecting collapses the
                    // sheet, and the sheet callback then clears the map.
                    mIsInAcceptRequestMode = false;

                    if (isAccepted) {
                        startTracking(panicId, null);
                    } else {
                        mBottomUserSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                handleRequestFailure(cancelled, serverAnswered, message);
            }
        });
    }

    /**
     * Runs on mThreadedHandler and reposts itself after DIRECTIONS_REQUEST_DELAY while a panic is
     * tracked and not in accept mode. The loop ends at the first run where either condition fails.
     */
    @WorkerThread
    private void requestPolyPoints() {
        // Offline, it only schedules a retry. No request is made.
        if (isOffline()) {
            if (!mIsInAcceptRequestMode && mPanicId != null) {
                mThreadedHandler.postMethod(this::requestPolyPoints, DIRECTIONS_REQUEST_DELAY);
            }
            return;
        }

        // An id with no stored request returns without rescheduling, so the loop waits for
        // startTracking or onStart to post it again.
        final PanicRequest panicRequest = AlertsHelper.getALERT(mPanicId);
        if (panicRequest == null) {
            return;
        }

        final LatLng actualGuardLatLng = getPrefs().getCurrentLatLng();
        final LatLng actualUserLatLngForTracking = panicRequest.panicLatLng();

        // The flags are checked after this blocking call, so if the sheet closes during the
        // request, the result is dropped.
        final DirectionsParsedData parsedData = mDirectionsController.syncRequestDirections(actualGuardLatLng, actualUserLatLngForTracking);

        // Rescheduling comes before the UI work, so a missing activity or a null result still
        // keeps the loop going.
        if (!mIsInAcceptRequestMode && mPanicId != null) {
            // Request again
            mThreadedHandler.postMethod(this::requestPolyPoints, DIRECTIONS_REQUEST_DELAY);

            if (getActivity() == null) {
                return;
            }

            // A failed request resets both texts to "getting info" and leaves the markers and
            // route as they were.
            if (parsedData == null) {
                SystemUtils.tryCatch(TAG, () -> {
                    mTvDistance.post(() -> {
                        mTvDestination.setText(R.string.label_getting_info);
                        mTvDistance.setText(R.string.label_getting_info);
                    });
                });
            }

            SystemUtils.tryCatch(TAG, () -> {
                getActivity().runOnUiThread(() -> {
                    if (parsedData == null) {
                        return;
                    }

                    mMapData.updatePolyLine(parsedData.latLngs, true);

                    // With at least two points, the markers snap to the route's ends; for a route
                    // [A, B, C], the guard goes to A and the user to C. The raw positions are
                    // stored so startTracking can skip a repeat request. Fewer points place the
                    // markers at the raw positions and store nothing.
                    if (CollectionUtils.hasMinimum(parsedData.latLngs, 2)) {
                        mMapData.updateUserMarkerForTracking(parsedData.latLngs.get(parsedData.latLngs.size() - 1), true);
                        mMapData.updateGuardMarker(parsedData.latLngs.get(0), true);

                        mMapData.updateActualPositionsForTracking(actualUserLatLngForTracking, actualGuardLatLng);
                    } else {
                        mMapData.updateUserMarkerForTracking(actualUserLatLngForTracking, true);
                        mMapData.updateGuardMarker(actualGuardLatLng, true);
                    }

                    mTvDestination.setText(parsedData.endAddress);
                    // A blank duration shows the "destination nearby" label instead of a travel
                    // time.
                    if (StringUtils.isNotBlank(parsedData.duration)) {
                        ViewUtils.setText(mTvDistance, R.string.dynamic_label_panic_destination, parsedData.duration);
                    } else {
                        mTvDistance.setText(R.string.label_destination_nearby);
                    }
                });
            });
        }
    }

    /**
     * Posts a route run 5000 ms later, since onStop stopped the handler. Whether it continues
     * depends on the tracking state at that moment.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mMvHome != null) {
            mMvHome.onStart();
        }

        mThreadedHandler.postMethod(this::requestPolyPoints, DIRECTIONS_REQUEST_DELAY);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMvHome != null) {
            mMvHome.onResume();
        }

        // A fresh player is created on each resume because onPause releases the old one.
        initMediaPlayer();

        // Registered only while resumed, so events posted while paused are not delivered to this
        // fragment, except the last sticky pending count, which arrives on registering.
        EventBus.getDefault().register(this);
    }

    /**
     * MediaPlayer.create returns a prepared player. It loops until a request update, a cleared
     * pending event or onPause stops it.
     */
    private void initMediaPlayer() {
        mMediaPlayer = MediaPlayer.create(getContext(), R.raw.panic_alert_sound);
        mMediaPlayer.setLooping(true); // Set looping
    }

    /**
     * Stops, resets and releases the player and sets it to null, so no alert plays while paused
     * and later null checks skip it. The unregister pairs with the register in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mMvHome != null) {
            mMvHome.onPause();
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Stops the route loop and cancels any directions request in flight, so no route result lands
     * after stop. onStart posts the loop again.
     */
    @Override
    public void onStop() {
        super.onStop();

        mThreadedHandler.stop();

        if (mMvHome != null) {
            mMvHome.onStop();
        }

        mDirectionsController.cancelRequest();
    }

    /**
     * Clears the tracking state so nothing about a panic survives into a new view. The handler is
     * released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mPanicId = null;
        mIsInAcceptRequestMode = false;

        if (mMvHome != null) {
            mMvHome.onDestroy();
        }

        mThreadedHandler.release();
    }

    /**
     * Only the profile screen's RESULT_OK acts here: it returns the sheet to the accept/reject
     * layout and collapses it, which clears the map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_DISPLAY_PANIC_PROFILE && resultCode == Activity.RESULT_OK) {
            SystemUtils.tryCatch(TAG, () -> {
                stopTracking();
                mBottomUserSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_home;
    }

    /**
     * Each update method creates its marker or polyline on the first call and only moves or hides
     * it afterwards. All of them return early until init supplies the map. The two actual
     * positions record the raw coordinates of the last route with two or more points, for the
     * match checks.
     */
    private static class MapData {

        @Nullable
        private GoogleMap mGoogleMap;

        @Nullable
        private Marker mGuardMarker;
        @Nullable
        private Marker mUserMarkerForRequest;
        @Nullable
        private Marker mUserMarkerForTracking;

        @Nullable
        private Polyline mPolyLine;

        /**
         * The guard's raw position when the route was fetched, which can differ from the marker
         * placed on the route's start. It returns to (0,0) when the sheet closes.
         */
        @NonNull
        private LatLng mGuardActualLatLng = new LatLng(0, 0);

        @NonNull
        private LatLng mUserActualLatLngForTracking = new LatLng(0, 0);

        @NonNull
        private String mUserMarkerLabelForRequest = "";
        @NonNull
        private String mUserMarkerLabelForTracking = "";
        @NonNull
        private String mGuardMarkerLabel = "";

        /**
         * Labels are stored first because titles are set only when a marker is created. With the
         * fields still null, the four update calls then create every marker and the polyline,
         * hidden at (0,0).
         */
        private void init(@NonNull String userMarkerLabelForRequest, @NonNull String userMarkerLabelForTracking, @NonNull String guardMarkerLabel, @NonNull GoogleMap googleMap) {
            mUserMarkerLabelForRequest = userMarkerLabelForRequest;
            mUserMarkerLabelForTracking = userMarkerLabelForTracking;

            mGuardMarkerLabel = guardMarkerLabel;

            mGoogleMap = googleMap;
            mGoogleMap.clear();

            updateUserMarkerForRequest(new LatLng(0, 0), false);
            updateUserMarkerForTracking(new LatLng(0, 0), false);
            updateGuardMarker(new LatLng(0, 0), false);
            updatePolyLine(Collections.emptyList(), false);
        }

        /**
         * The user whose panic request is pending
         */
        private void updateUserMarkerForRequest(@NonNull final LatLng latLng, final boolean isVisible) {
            if (mGoogleMap == null) {
                return;
            }

            // The title is fixed at creation. Later calls only change position and visibility.
            if (mUserMarkerForRequest == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_marker));
                markerOptions.title(mUserMarkerLabelForRequest);
                markerOptions.position(latLng);
                markerOptions.visible(isVisible);

                mUserMarkerForRequest = mGoogleMap.addMarker(markerOptions);
            } else {
                mUserMarkerForRequest.setPosition(latLng);
            }

            mUserMarkerForRequest.setVisible(isVisible);
        }

        private void updateUserMarkerForTracking(@NonNull final LatLng latLng, final boolean isVisible) {
            if (mGoogleMap == null) {
                return;
            }

            if (mUserMarkerForTracking == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_marker));
                markerOptions.title(mUserMarkerLabelForTracking);
                markerOptions.position(latLng);
                markerOptions.visible(isVisible);

                mUserMarkerForTracking = mGoogleMap.addMarker(markerOptions);
            } else {
                mUserMarkerForTracking.setPosition(latLng);
            }

            mUserMarkerForTracking.setVisible(isVisible);
        }

        private void updatePolyLine(@NonNull List<LatLng> latLngList, boolean isVisible) {
            if (mGoogleMap == null) {
                return;
            }

            if (mPolyLine == null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.clickable(false);
                polylineOptions.color(Color.RED);
                polylineOptions.width(12);

                polylineOptions.addAll(latLngList);

                polylineOptions.visible(isVisible);

                mPolyLine = mGoogleMap.addPolyline(polylineOptions);
            } else {
                mPolyLine.setPoints(latLngList);
            }

            mPolyLine.setVisible(isVisible);
        }

        /**
         * The show methods change visibility only, and do nothing before their object exists.
         */
        private void showGuardMarker(boolean visible) {
            if (mGuardMarker != null) {
                mGuardMarker.setVisible(visible);
            }
        }

        private void showUserMarkerForRequest(boolean visible) {
            if (mUserMarkerForRequest != null) {
                mUserMarkerForRequest.setVisible(visible);
            }
        }

        private void showUserMarkerForTracking(boolean visible) {
            if (mUserMarkerForTracking != null) {
                mUserMarkerForTracking.setVisible(visible);
            }
        }

        private void showPolyLine(boolean visible) {
            if (mPolyLine != null) {
                mPolyLine.setVisible(visible);
            }
        }

        private void updateGuardMarker(@NonNull final LatLng latLng, final boolean isVisible) {
            if (mGoogleMap == null) {
                return;
            }

            if (mGuardMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_guard_marker));
                markerOptions.title(mGuardMarkerLabel);
                markerOptions.position(latLng);
                markerOptions.visible(isVisible);

                mGuardMarker = mGoogleMap.addMarker(markerOptions);
            } else {
                mGuardMarker.setPosition(latLng);
            }

            mGuardMarker.setVisible(isVisible);
        }

        /**
         * A null zoom keeps the camera's current zoom level. Callers pass 18F.
         */
        private void zoomToGuard(@Nullable Float zoom) {
            if (mGoogleMap != null && mGuardMarker != null) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mGuardMarker.getPosition(), zoom != null ? zoom : mGoogleMap.getCameraPosition().zoom));
            }
        }

        /**
         * False until the guard marker exists. LatLng equality compares exact coordinates, so even
         * a tiny GPS change triggers a new route request.
         */
        private boolean matchesGuardPosition(@NonNull final LatLng latLng) {
            return mGuardMarker != null && mGuardActualLatLng.equals(latLng);
        }

        private boolean matchesUserPositionForTracking(@NonNull final LatLng latLng) {
            return mUserMarkerForTracking != null && mUserActualLatLngForTracking.equals(latLng);
        }

        /**
         * The user position comes first and the guard position second, the reverse of the order
         * the match checks are usually called in.
         */
        public void updateActualPositionsForTracking(LatLng actualUserLatLngForTracking, LatLng actualGuardLatLng) {
            mUserActualLatLngForTracking = actualUserLatLngForTracking;
            mGuardActualLatLng = actualGuardLatLng;
        }
    }
}
