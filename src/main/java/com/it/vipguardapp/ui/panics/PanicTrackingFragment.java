/*
 * Shows a panic alert as a full-screen dialog with a map: the guard's stored position, the
 * requesting user's position, a red route between them, and the route's end address and duration
 * in a bottom sheet. The caller builds the arguments with buildArgs and opens the dialog with
 * launch. onStart schedules requestPolyPoints on a background handler after a five-second delay,
 * and each run schedules the next one. The loop ends when onStop stops the handler, or when a run
 * returns before rescheduling. MapData owns the map, markers and polyline; the UI updates from
 * requestPolyPoints reach it through runOnUiThread. A successful incident report is passed on to
 * the target fragment and closes the dialog.
 */
package com.it.vipguardapp.ui.panics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.data.rest.google.directions.DirectionsController;
import com.it.vipguardapp.data.rest.google.directions.models.DirectionsParsedData;
import com.it.vipguardapp.data.rest.panics.AlertsHelper;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.support.helpers.ThreadedHandlerFactory;
import com.it.vipguardapp.utils.CollectionUtils;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;
import com.it.vipguardapp.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class PanicTrackingFragment extends BaseDialogFragment {

    /**
     * Used as the fragment tag in Show, as the background handler's name and as the tag passed to
     * every tryCatch call.
     */
    public static final String TAG = "PanicTrackingFragment";

    /**
     * Applies both to the first request after onStart and between later requests. Requests are
     * therefore at least five seconds apart, plus the time each directions call takes.
     */
    private static final long DIRECTIONS_REQUEST_DELAY = 5000;//ms
    /**
     * Request code for IncidentReportActivity, matched in onActivityResult before the result is
     * forwarded.
     */
    private static final int CODE_SUBMIT_REPORT = 1;

    /**
     * Bundle key shared by buildArgs, which writes the request, and initMembers, which reads it
     * back.
     */
    private static final String PANIC_REQUEST = "panic_request";

    /**
     * Every lifecycle forward to the map view checks this for null first.
     */
    @Nullable
    private MapView mMvPanicTracking;
    private TextView mTvCurrentAddress;
    private ImageView mIvLocationBtn;
    private ContentLoadingProgressBar mProgressBar;
    private ImageView mIvPanic;
    private TextView mTvUserName, mTvDistance;
    private TextView mTvDestination;
    private BottomSheetBehavior<View> mBottomUserSheet;
    private ImageButton mIbtBack;
    private Button mBtSubmitReport;

    /**
     * Runs requestPolyPoints off the main thread; stopped in onStop and released in onDestroy.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler =
            ThreadedHandlerFactory.Create(TAG);

    /**
     * Cleared in onDestroy; requestPolyPoints checks it so a run after destruction returns without
     * rescheduling.
     */
    @Nullable private PanicRequest mPanicRequest;

    @NonNull private final MapData mMapData = new MapData();

    private final DirectionsController mDirectionsController = new DirectionsController();

    private AlertsHelper mAlertsHelper;

    /**
     * The target fragment and request code are what onActivityResult later uses to report a
     * submitted report back to the caller.
     */
    public static void launch(@NonNull Fragment targetFragment, @NonNull FragmentManager fm,
                              @NonNull Bundle args, int targetRequestCode) {
        final DialogFragment frg = new PanicTrackingFragment();
        frg.setArguments(args);
        frg.setTargetFragment(targetFragment, targetRequestCode);
        Show(frg, fm, TAG);
    }

    public static Bundle buildArgs(@NonNull PanicRequest panicRequest) {
        final Bundle args = new Bundle();
        args.putParcelable(PANIC_REQUEST, panicRequest);
        return args;
    }

    @Override protected int getRootLayoutId() { return R.layout.fragment_panic_tracking; }

    /**
     * BottomSheetBehavior.from requires the clUserDetails view to be a direct child of a
     * CoordinatorLayout.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMvPanicTracking = view.findViewById(R.id.mvPanicTracking);
        mTvCurrentAddress = view.findViewById(R.id.tvAddress);
        mIvLocationBtn = view.findViewById(R.id.ivLocationBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
        mIvPanic = view.findViewById(R.id.ivPanic);
        mTvUserName = view.findViewById(R.id.tvUserName);
        mTvDistance = view.findViewById(R.id.tvDistance);
        mTvDestination = view.findViewById(R.id.tvDestination);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mBtSubmitReport = view.findViewById(R.id.btSubmitReport);
        mBottomUserSheet = BottomSheetBehavior.from(view.findViewById(R.id.clUserDetails));
    }

    /**
     * Order matters here: MapView.onCreate must run before setupViews calls getMapAsync, the
     * AlertsHelper must exist before onStart uses it, and initMembers must fill mPanicRequest
     * before setupViews reads it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(mMvPanicTracking != null) mMvPanicTracking.onCreate(savedInstanceState);
        mAlertsHelper = new AlertsHelper(getGuardId());
        initMembers();
        setupViews();
    }

    private void initMembers() {
        mPanicRequest = getArgs().getParcelable(PANIC_REQUEST);
    }

    private void setupViews() {
        hideLoading();
        // The sheet first peeks at the big avatar height; the delayed post below expands it 2100
        // ms later.
        mBottomUserSheet.setPeekHeight(getResources()
                .getDimensionPixelSize(R.dimen.panic_alert_image_size_big_with_offset));
        if(mMvPanicTracking != null) {
            mMvPanicTracking.postDelayed(
                    () -> mBottomUserSheet.setState(BottomSheetBehavior.STATE_EXPANDED),
                    2100L);
            // init clears the map and creates hidden markers at (0,0), so the first real position
            // only moves an existing marker.
            mMvPanicTracking.getMapAsync(map -> {
                mMapData.init(getString(R.string.label_user_marker),
                        getString(R.string.label_guard_marker), map);
                final LatLng latLng = getPrefs().getCurrentLatLng();
                // Any stored position but the (0,0) default is shown. The default leaves the guard
                // marker hidden and the camera unmoved.
                if(latLng.latitude != 0 || latLng.longitude != 0) {
                    mMapData.updateGuardMarker(latLng, true);
                    mMapData.zoomToGuard(18f);
                }
                mTvCurrentAddress.setText(getPrefs().getCurrentAddress());
            });
        }
        final RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_user_avatar_placeholder)
                .error(R.drawable.ic_user_avatar_placeholder)
                .circleCrop();
        // The placeholder is shown while the avatar loads and also if it fails; circleCrop makes
        // it round.
        ImageUtils.setImage(mIvPanic, mPanicRequest.getAvatar(), requestOptions);
        mTvUserName.setText(mPanicRequest.getFullName());
        mTvDestination.setText(R.string.label_getting_info);
        mTvDistance.setText(R.string.label_getting_info);
        mIvLocationBtn.setOnClickListener(view -> onLocationBtnClick());
        // The report activity is started for the current panic id, and its result comes back to
        // onActivityResult under CODE_SUBMIT_REPORT.
        mBtSubmitReport.setOnClickListener(view -> IncidentReportActivity.startForResult(
                PanicTrackingFragment.this,
                view.getContext(),
                mPanicRequest.getPanicId(),
                CODE_SUBMIT_REPORT
        ));
        mIbtBack.setOnClickListener(view -> onBackPress());
        // If the map callback has not run yet, no marker or polyline exists and these two calls do
        // nothing; the visible flags passed by the later update calls decide what is shown.
        mMapData.showUserMarkerForTracking(true);
        mMapData.showPolyLine(true);
    }

    /**
     * With GPS off, the location service is started and the user is asked to enable location; with
     * GPS on, the camera centres on the guard marker at zoom 18.
     */
    private void onLocationBtnClick() {
        if(!SystemUtils.isGpsEnabled(getContext())) {
            if( getContext() != null ) LocationUpdateService.start(getContext());
            SystemUtils.requestEnableLocation(getContext());
        } else {
            mMapData.zoomToGuard(18f);
        }
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.show());
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.hide());
    }

    /**
     * Runs on the handler thread. Offline, it only reschedules itself. Online, it looks up the
     * latest alert by panic id, takes the guard position from prefs and the user position from
     * that alert, and makes a blocking directions call. It then reschedules itself and posts the
     * result to the UI thread. Returning early when the alert lookup gives null skips the
     * reschedule, so polling stops there.
     */
    @WorkerThread
    private void requestPolyPoints() {
        DirectionsParsedData parsedData;
        if(isOffline()) {
            if(mPanicRequest == null) return;
            postPolyPointsRequest();
        } else {
            final PanicRequest panicRequest = AlertsHelper.getALERT(mPanicRequest.getPanicId());
            if(panicRequest == null) return;
            final LatLng guardLatLng = getPrefs().getCurrentLatLng();
            final LatLng userLatLng = panicRequest.panicLatLng();
            parsedData = mDirectionsController
                    .syncRequestDirections(guardLatLng, userLatLng);
            // After onDestroy this is null, which ends the polling loop instead of posting again.
            if(mPanicRequest == null) return;
            postPolyPointsRequest();
            // A detached fragment has no activity to run UI updates on, so the result is dropped.
            if(getActivity() == null) return;

            // A failed directions call resets both labels to the "getting info" text instead of
            // leaving stale values.
            if ( parsedData == null ) {
                SystemUtils.tryCatch(TAG, () -> getActivity().runOnUiThread(() -> {
                    mTvDestination.setText(R.string.label_getting_info);
                    mTvDistance.setText(R.string.label_getting_info);
                }));
            }

            SystemUtils.tryCatch(TAG, () -> getActivity().runOnUiThread(() -> {
                if(parsedData == null) return;
                mMapData.updatePolyLine(parsedData.latLngs, true);
                // With at least two route points, the markers snap to the route ends (index 0 for
                // the guard, the last index for the user). For a 40-point route that means points
                // 0 and 39. The raw positions are kept separately. With fewer points, the markers
                // use the raw positions directly.
                if (CollectionUtils.hasMinimum(parsedData.latLngs, 2)) {
                    mMapData.updateUserMarkerForTracking(
                            parsedData.latLngs.get(parsedData.latLngs.size()-1), true);
                    mMapData.updateGuardMarker(parsedData.latLngs.get(0), true);
                    mMapData.updateActualPositionsForTracking(userLatLng, guardLatLng);
                } else {
                    mMapData.updateUserMarkerForTracking(userLatLng, true);
                    mMapData.updateGuardMarker(guardLatLng, true);
                }
                mTvDestination.setText(parsedData.endAddress);
                // A blank duration is shown as "destination nearby" rather than an empty formatted
                // label.
                if (StringUtils.isNotBlank(parsedData.duration))
                    ViewUtils.setText(mTvDistance, R.string.dynamic_label_panic_destination, parsedData.duration);
                else
                    mTvDistance.setText(R.string.label_destination_nearby);
            }));
        }
    }

    private void postPolyPointsRequest() {
        mThreadedHandler.postMethod(
                () -> SystemUtils.tryCatch(TAG, PanicTrackingFragment.this::requestPolyPoints),
                DIRECTIONS_REQUEST_DELAY
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mMvPanicTracking != null) mMvPanicTracking.onStart();
        // Polling starts each time the dialog becomes visible, paired with the handler stop in
        // onStop.
        postPolyPointsRequest();
        mAlertsHelper.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mMvPanicTracking != null) mMvPanicTracking.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMvPanicTracking != null) mMvPanicTracking.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The handler is stopped and the directions request is cancelled so no new route work is
        // scheduled while the dialog is not visible.
        mAlertsHelper.onStop();
        mThreadedHandler.stop();
        if(mMvPanicTracking != null) mMvPanicTracking.onStop();
        mDirectionsController.cancelRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAlertsHelper.onDestroy();
        // A requestPolyPoints run that is still in progress sees the null request and does not
        // reschedule.
        mPanicRequest = null;
        if(mMvPanicTracking != null) mMvPanicTracking.onDestroy();
        mThreadedHandler.release();
    }

    /**
     * Zero disables the enter and re-enter animations supplied by the base dialog.
     */
    @Override protected int animationStyle() { return 0; }
    @Override protected int reEnterAnimationStyle() { return 0; }
    @Override protected int dialogTheme() { return R.style.AppTheme_NoActionBar; }

    /**
     * The keyboard is hidden before dismissing, using the dialog's window.
     */
    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        dismiss();
    }

    /**
     * Only an OK result from the report screen counts. It is forwarded to the target fragment with
     * the target's own request code and no data, then the dialog closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CODE_SUBMIT_REPORT && resultCode == Activity.RESULT_OK) {
            if(getTargetFragment() != null)
                getTargetFragment().onActivityResult(this.getTargetRequestCode(),
                        Activity.RESULT_OK, null);
            onBackPress();
        }
    }

    /**
     * Holds the map, the guard and user markers and the route polyline. Each update method creates
     * its object on the first call and moves or repoints it afterwards. Every update is a no-op
     * until init has supplied a map.
     */
    private static class MapData {

        @Nullable private GoogleMap mGoogleMap;
        @Nullable private Marker mGuardMarker, mUserMarkerForTracking;
        @Nullable private Polyline mPolyLine;

        private final Handler mUIHandler = new Handler(Looper.getMainLooper());
        /**
         * Last raw positions used for a route with two or more points; they stay (0,0) until such
         * a route arrives.
         */
        @NonNull private LatLng mGuardActualLatLng = new LatLng(0, 0);
        @NonNull private LatLng mUserActualLatLngForTracking = new LatLng(0, 0);

        @NonNull private String mUserMarkerLabelForTracking = "";
        @NonNull private String mGuardMarkerLabel = "";

        /**
         * clear removes anything left on a reused map. The three objects are then recreated
         * hidden, at (0,0) or with no points, so later updates always find them.
         */
        private void init(@NonNull String userMarkerLabel, @NonNull String guardMarkerLabel,
                          @NonNull GoogleMap googleMap) {
            mUserMarkerLabelForTracking = userMarkerLabel;
            mGuardMarkerLabel = guardMarkerLabel;
            mGoogleMap = googleMap;
            mGoogleMap.clear();
            updateUserMarkerForTracking(new LatLng(0, 0), false);
            updateGuardMarker(new LatLng(0, 0), false);
            updatePolyLine(Collections.emptyList(), false);
        }

        /**
         * The label given to init becomes the marker title. The marker's icon and title are set
         * only when it is first created.
         */
        private void updateUserMarkerForTracking(@NonNull LatLng latLng, boolean visible) {
            if (mGoogleMap == null) return;
            if (mUserMarkerForTracking == null) {
                final MarkerOptions options = new MarkerOptions();
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_marker));
                options.title(mUserMarkerLabelForTracking);
                options.position(latLng);
                options.visible(visible);
                mUserMarkerForTracking = mGoogleMap.addMarker(options);
            } else {
                mUserMarkerForTracking.setPosition(latLng);
            }
            // Visibility is applied again here because an existing marker is only moved above and
            // would otherwise keep its old visibility.
            mUserMarkerForTracking.setVisible(visible);
        }

        private void updatePolyLine(@NonNull List<LatLng> latLngs, boolean visible) {
            if (mGoogleMap == null) return;
            if (mPolyLine == null) {
                final PolylineOptions options = new PolylineOptions();
                options.clickable(false);
                options.color(Color.RED);
                options.width(12f);
                options.addAll(latLngs);
                options.visible(visible);
                mPolyLine = mGoogleMap.addPolyline(options);
            } else {
                mPolyLine.setPoints(latLngs);
            }
            mPolyLine.setVisible(visible);
        }

        /**
         * Like the other show methods, this only toggles an object that already exists and never
         * creates one.
         */
        private void showGuardMarker(boolean show) {
            if(mGuardMarker != null) mGuardMarker.setVisible(show);
        }

        private void showUserMarkerForTracking(boolean show) {
            if(mUserMarkerForTracking != null) mUserMarkerForTracking.setVisible(show);
        }

        private void showPolyLine(boolean show) {
            if(mPolyLine != null) mPolyLine.setVisible(show);
        }

        /**
         * Mirrors updateUserMarkerForTracking, but uses the guard icon and the guard label.
         */
        private void updateGuardMarker(@NonNull LatLng latLng, boolean visible) {
            if(mGoogleMap == null) return;
            if(mGuardMarker == null) {
                final MarkerOptions options = new MarkerOptions();
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_guard_marker));
                options.title(mGuardMarkerLabel);
                options.position(latLng);
                options.visible(visible);
                mGuardMarker = mGoogleMap.addMarker(options);
            } else {
                mGuardMarker.setPosition(latLng);
            }
            mGuardMarker.setVisible(visible);
        }

        /**
         * A null zoom keeps the map's current zoom level; nothing happens until both the map and
         * the guard marker exist.
         */
        private void zoomToGuard(@Nullable Float zoom) {
            if(mGoogleMap != null && mGuardMarker != null)
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        mGuardMarker.getPosition(),
                        zoom == null ? mGoogleMap.getCameraPosition().zoom : zoom));
        }

        /**
         * True only when the guard marker exists and the given point equals the last raw guard
         * position stored by updateActualPositionsForTracking.
         */
        private boolean matchesGuardPosition(@NonNull LatLng latLng) {
            return mGuardMarker != null && mGuardActualLatLng.equals(latLng);
        }

        private boolean matchesUserPositionForTracking(@NonNull LatLng latLng) {
            return mUserMarkerForTracking != null && mUserActualLatLngForTracking.equals(latLng);
        }

        /**
         * Stores the raw positions beside the snapped marker positions, so the match methods
         * compare against the raw positions rather than the route ends.
         */
        public void updateActualPositionsForTracking(LatLng userLatLng, LatLng guardLatLng) {
            mUserActualLatLngForTracking = userLatLng;
            mGuardActualLatLng = guardLatLng;
        }
    }
}
