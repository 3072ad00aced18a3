/*
 * Shows a dialog that lists panic requests for the current guard, in one of two modes chosen by a
 * launch type string in the arguments. "2" shows pending requests, which can be accepted or
 * rejected, and "3" shows alerts. The static entry points build the arguments and show the dialog.
 * onViewCreated binds the views, onActivityCreated reads the type and wires the list, and onStart
 * schedules the first page load one second later. Pages from the controller fill the shared
 * request list that the adapter displays. A successful accept or reject removes that item from the
 * list, and stopping or dismissing the dialog cancels pending work.
 */
package com.it.vipguardapp.ui.panics.panicalerts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.data.common.PanicStatus;
import com.it.vipguardapp.data.rest.panics.PanicsController;
import com.it.vipguardapp.data.rest.panics.models.PanicRequest;
import com.it.vipguardapp.support.helpers.EndlessRecyclerViewScrollListener;
import com.it.vipguardapp.support.helpers.SinglePostHandlerFactory;
import com.it.vipguardapp.ui.panics.PanicProfileActivity;
import com.it.vipguardapp.ui.panics.PanicProfileFragment;
import com.it.vipguardapp.ui.panics.panicalerts.adapters.PanicRequestsAdapter;
import com.it.vipguardapp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class PanicRequestsFragment extends BaseDialogFragment {

    public static final String TAG = "PanicRequestsFragment";
    private static final String LAUNCH_TYPE = "launch_type";
    private final PanicsController mPanicsController = new PanicsController();
    private final List<PanicRequest> mPanicRequests = new ArrayList<>();
    private final PanicRequestsAdapter mAdapter;
    private final SinglePostHandlerFactory.SinglePostHandler mSinglePostHandler;
    private TextView mTvCustomToolbar, mTvNoDataFound;
    private ContentLoadingProgressBar mProgressBar;
    private ImageButton mIbtBack;
    private RecyclerView mRvPendingPanicRequests;
    private EndlessRecyclerViewScrollListener mPagingListener;
    /**
     * Defaults to "3", so missing arguments give the alerts mode.
     */
    @NonNull
    private String mLaunchType = "3";

    public PanicRequestsFragment() {
        // The adapter is given mPanicRequests itself. loadPage and updatePanicRequest change that
        // same list in place and then notify the adapter.
        mAdapter = new PanicRequestsAdapter(mPanicRequests, this::onPanicRequestClick);
        mSinglePostHandler = SinglePostHandlerFactory.Create();
    }

    public static void displayPendingRequests(@NonNull FragmentManager manager) {
        launch(manager, buildArgs("2"));
    }

    public static void displayAcceptedRequests(@NonNull FragmentManager manager) {
        launch(manager, buildArgs("3"));
    }

    private static void launch(@NonNull FragmentManager manager, @NonNull Bundle bundle) {
        var fragment = new PanicRequestsFragment();
        fragment.setArguments(bundle);
        fragment.show(manager, TAG);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_panic_requests;
    }

    @NonNull
    private static Bundle buildArgs(@NonNull String panicRequestLaunchType) {
        var bundle = new Bundle();
        bundle.putString(LAUNCH_TYPE, panicRequestLaunchType);
        return bundle;
    }

    @Override
    protected int dialogTheme() {
        return 0;
    }

    @Override
    protected int animationStyle() {
        return 0;
    }

    @Override
    protected int reEnterAnimationStyle() {
        return 0;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvCustomToolbar = view.findViewById(R.id.tvCustomToolbar);
        mProgressBar = view.findViewById(R.id.progressBar);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mRvPendingPanicRequests = view.findViewById(R.id.rvPendingRequests);
        mTvNoDataFound = view.findViewById(R.id.tvNoDataFound);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The type must be set before setupViews, which picks the toolbar label from it. Any value
        // other than "2" or "3" leaves the toolbar text as it is and makes list clicks do nothing.
        mLaunchType = getArgs().getString(LAUNCH_TYPE, "3");
        setupViews();
    }

    private void setupViews() {
        switch (mLaunchType) {
            case "2" -> {
                mTvCustomToolbar.setText(R.string.label_pending_panic_requests);
            }
            case "3" -> {
                mTvCustomToolbar.setText(R.string.label_panic_alerts);
            }
        }
        mRvPendingPanicRequests.setAdapter(mAdapter);
        var layoutManager = new LinearLayoutManager(getContext());
        mRvPendingPanicRequests.setLayoutManager(layoutManager);
        // The listener gets loadPage as its page callback. loadFirstPage resets its state before
        // reloading page 0, so paging starts over after a refresh.
        mPagingListener = new EndlessRecyclerViewScrollListener(layoutManager, this::loadPage);
        mRvPendingPanicRequests.addOnScrollListener(mPagingListener);
        mIbtBack.setOnClickListener(view -> onBackPress());
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after 1000 ms. mPagingListener already exists here because onActivityCreated runs
        // setupViews first. onStop and onDismiss stop this handler, so a queued load does not run
        // after the dialog goes away.
        mSinglePostHandler.postMethod(this::loadFirstPage, 1000);
    }

    private void loadFirstPage() {
        mPagingListener.resetState();
        loadPage(0);
    }

    private void loadPage(int pageNo) {
        if (!isOffline()) {
            showLoading();
            // The listener counts pages from zero but the request counts from one, so page 0 is
            // sent as 1 and page 2 as 3.
            mPanicsController.requestPanicRequests(getGuardId(), mLaunchType, pageNo + 1, new Request<>() {
                @Override
                public void onSuccess(@NonNull List<PanicRequest> data) {
                    SystemUtils.tryCatch(TAG, () -> {
                        // Only the first page replaces the list; later pages are appended. This
                        // lets loadFirstPage refresh the list without leaving duplicates.
                        if (pageNo == 0) {
                            mPanicRequests.clear();
                        }
                        mPanicRequests.addAll(data);
                        mAdapter.notifyDataSetChanged();
                        hideLoading();
                        // The empty label appears only when nothing is loaded after this page.
                        mTvNoDataFound.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    });
                }

                @Override
                public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String errorMessage) {
                    PanicRequestsFragment.this.handleRequestFailure(cancelled, serverAnswered, errorMessage);
                    // On failure the loaded items stay, and the empty label reflects whatever was
                    // loaded before.
                    mTvNoDataFound.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            displayInternetIssue();
        }
    }

    /**
     * In pending mode a click opens the options popup with three actions. In alerts mode it goes
     * straight to the profile.
     */
    private void onPanicRequestClick(@NonNull PanicRequest panicRequest) {
        switch (mLaunchType) {
            case "2" -> {
                PendingRequestOptionsDialog.Create(getContext(), panicRequest,
                        this::viewProfileClick,
                        this::acceptPanicRequest,
                        this::rejectPanicRequest).show();
            }
            case "3" -> {
                viewProfileClick(panicRequest);
            }
        }
    }

    private void acceptPanicRequest(@NonNull PanicRequest panicRequest) {
        updatePanicRequest(panicRequest.getPanicId(), true);
    }

    private void rejectPanicRequest(@NonNull PanicRequest panicRequest) {
        updatePanicRequest(panicRequest.getPanicId(), false);
    }

    private void viewProfileClick(@NonNull PanicRequest panicRequest) {
        PanicProfileActivity.startWith(this, PanicProfileFragment.buildArgs(panicRequest), 0);
    }

    private void updatePanicRequest(@NonNull String panicId, boolean accepted) {
        if (!isOffline()) {
            showLoading();
            // Accepting sends GUARD_ON_THE_WAY and rejecting sends OPEN. The same call serves both
            // outcomes.
            var requestType = accepted ? PanicStatus.GUARD_ON_THE_WAY : PanicStatus.OPEN;
            mPanicsController.updatePanicRequest(getGuardId(), panicId, requestType, new Request<>() {
                @Override
                public void onSuccess(@NonNull String data) {
                    // The loader is hidden before the list update, so it still goes away if that
                    // update throws.
                    hideLoading();
                    SystemUtils.tryCatch(TAG, () -> {
                        int totalRequests = mPanicRequests.size();
                        // Removes only the first item whose id matches and notifies just that
                        // position. If none matches, the list is left unchanged.
                        for (int i = 0; i < totalRequests; i++) {
                            if (mPanicRequests.get(i).getPanicId().equals(panicId)) {
                                mPanicRequests.remove(i);
                                mAdapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                        mTvNoDataFound.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    }, () -> loadFirstPage());
                    // The toast appears after the removal attempt whether or not an item matched.
                    displayRedToast(accepted ? R.string.label_request_accepted : R.string.label_request_rejected);
                }

                @Override
                public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String errorMessage) {
                    PanicRequestsFragment.this.handleRequestFailure(cancelled, serverAnswered, errorMessage);
                }
            });
        } else {
            displayInternetIssue();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mSinglePostHandler.stop();
        // Cancels in-flight controller requests, so their callbacks do not update the views of a
        // stopped dialog.
        mPanicsController.cancelPanicsRequest();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Repeats the onStop cleanup here as well, so a dismissal stops the delayed load and
        // cancels pending requests too.
        mSinglePostHandler.stop();
        mPanicsController.cancelPanicsRequest();
    }

    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        dismiss();
    }
}
