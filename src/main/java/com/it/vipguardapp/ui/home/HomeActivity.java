/*
 * Hosts the guard's main screen, where a bottom tab bar swaps four fragments in one container and
 * launch intents choose the starting tab and may open a profile or panic chat screen on top.
 * onCreate builds the views and routes the intent, and onNewIntent routes a later intent again in
 * the same instance. Lifecycle calls are forwarded to AlertsHelper, and location updates start
 * once permission is held. While resumed, the unread count is polled over and over to badge the
 * control room tab. Logout asks for confirmation and calls the server, then clears preferences,
 * stops location updates and returns to the splash screen.
 */
package com.it.vipguardapp.ui.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseActivity;
import com.it.vipguardapp.data.events.NewPanicAlertNotificationEvent;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.location.LocationController;
import com.it.vipguardapp.data.rest.panics.AlertsHelper;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.support.helpers.SinglePostHandlerFactory;
import com.it.vipguardapp.support.helpers.SmoothView;
import com.it.vipguardapp.ui.common.WaitDialog;
import com.it.vipguardapp.ui.launcher.SplashActivity;
import com.it.vipguardapp.ui.panicnotifications.PanicAlertNotificationsFragment;
import com.it.vipguardapp.ui.panics.PanicChatFragment;
import com.it.vipguardapp.ui.profile.ProfileFragment;
import com.it.vipguardapp.utils.SystemUtils;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.greenrobot.eventbus.EventBus;

public class HomeActivity extends BaseActivity implements HomeContract {

    private static final String TAG = HomeActivity.class.getSimpleName();
    private static final int CONTAINER_ID = R.id.flContainer;
    /**
     * Intent extra key that carries a Target code from startWith to handleLaunch.
     */
    private static final String TARGET = "target";
    /**
     * Pause passed to the post handler before the next unread-count poll, after a success or a
     * failure alike.
     */
    private static final long UNREAD_COUNT_DELAY = 4_000L;

    @SuppressWarnings("WeakerAccess")
    public interface Target {
        int HOME = 0;
        int CONTROL_ROOM_CHAT = 1;
        int EDIT_PROFILE = 3;
        int PANIC_CHAT = 4;
    }

    /**
     * Positions in the tab indicator, matched in onTabChange; handleLaunch maps Target codes onto
     * these.
     */
    private static final int HOME_PAGE_INDEX = 0;
    private static final int CONTROL_ROOM_PAGE_INDEX = 1;
    private static final int PANICS_MANAGEMENT_INDEX = 2;
    private static final int ACCOUNT_PAGE_INDEX = 3;
    private final AccountController mAccountController = new AccountController();
    @NonNull
    private final LocationController mLocationController = new LocationController();

    private AlphaTabsIndicator mAtiHome;
    private WaitDialog mWaitDialog;
    private SmoothView mBottomBar;
    @NonNull
    private final SinglePostHandlerFactory.SinglePostHandler mPostHandler = SinglePostHandlerFactory.Create();
    private static final int CODE_LOC_PERMISSION = 1;
    private AlertsHelper mAlertsHelper;

    /**
     * If the intent reaches an instance that already exists, it arrives through onNewIntent and is
     * routed by handleLaunch again.
     */
    public static void startWith(@NonNull Context context, int target) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(TARGET, target);
        context.startActivity(intent);
    }

    public static void startWith(@NonNull Context context, int target, @NonNull Bundle args) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(TARGET, target);
        // The caller's args are merged into the same extras as the target code, so
        // PanicChatFragment later receives the whole bundle, target entry included.
        intent.putExtras(args);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Created before the views and the launch routing, because displayHome reads this helper's
        // pending alerts.
        mAlertsHelper = new AlertsHelper(getGuardId());
        initViews();
        setupViews();
        // The tab listener is registered in setupViews before this call selects a tab.
        handleLaunch(getIntent());
    }

    private void initViews() {
        mAtiHome = findViewById(R.id.atiHome);
        // Wraps the tab bar so onKeyboardVisibilityChanged can hide it while the keyboard is up
        // and show it again afterwards.
        mBottomBar = new SmoothView(mAtiHome, 256);
        mWaitDialog = new WaitDialog(this);
    }

    private void setupViews() {
        mAtiHome.setOnTabChangedListner(this::onTabChange);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without permission, the service is started later by onRequestPermissionsResult if the
        // user grants it.
        if (SystemUtils.hasLocationPermissions(this)) {
            LocationUpdateService.start(this);
        } else {
            SystemUtils.requestLocationPermissions(this, CODE_LOC_PERMISSION);
        }
        mAlertsHelper.onStart();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // Failures while animating the bar are handled by SystemUtils.tryCatch under this class's
        // tag instead of propagating.
        SystemUtils.tryCatch(TAG, () -> {
            if (isVisible){
                mBottomBar.hide();
            }else {
                mBottomBar.show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunch(intent);
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, mWaitDialog::show);
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, mWaitDialog::hide);
    }

    private void handleLaunch(@NonNull Intent intent) {
        // With no target extra the home tab is used; for example, startWith(ctx,
        // Target.PANIC_CHAT, args) selects the home tab and then opens PanicChatFragment over it.
        final int target = intent.getIntExtra(TARGET, Target.HOME);
        final Bundle args = intent.getExtras();
        switch (target) {
            case Target.CONTROL_ROOM_CHAT:
                mAtiHome.setTabCurrenItem(CONTROL_ROOM_PAGE_INDEX);
                break;
            case Target.EDIT_PROFILE:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                ProfileFragment.launch(getSupportFragmentManager(), ProfileFragment.buildArgs(true));
                break;
            case Target.PANIC_CHAT:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                PanicChatFragment.launch(getSupportFragmentManager(), args);
                break;
            // The default label falls through into HOME, so an unknown code also opens the home
            // tab.
            default:
            case Target.HOME:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                break;
        }
    }

    private void onTabChange(int currentIndex) {
        //noinspection SwitchIntDef
        switch (currentIndex) {
            case PANICS_MANAGEMENT_INDEX:
                displayPanicsManagement();
                break;
            case CONTROL_ROOM_PAGE_INDEX:
                displayControlRoomChat();
                break;
            case ACCOUNT_PAGE_INDEX:
                displayAccountFragment();
                break;
            case HOME_PAGE_INDEX:
                displayHome();
                break;
        }
    }

    private void displayHome() {
        // Reselecting the visible tab returns early, so the shown fragment is not rebuilt.
        if (isCurrentFragment(CONTAINER_ID, HomeFragment.class)) return;
        // Posted sticky and before the replacement, so the new HomeFragment can still get the
        // pending alerts when it subscribes after this post.
        EventBus.getDefault().postSticky(new NewPanicAlertNotificationEvent(mAlertsHelper.getPENDING_ALERTS()));
        replaceFragment(CONTAINER_ID, HomeFragment.newInstance());
    }

    private void displayControlRoomChat() {
        if (isCurrentFragment(CONTAINER_ID, ControlRoomChatFragment.class)) return;
        replaceFragment(CONTAINER_ID, ControlRoomChatFragment.newInstance());
    }

    private void displayPanicsManagement() {
        if (isCurrentFragment(CONTAINER_ID, PanicsManagementFragment.class)) return;
        replaceFragment(CONTAINER_ID, PanicsManagementFragment.newInstance());
    }

    private void displayAccountFragment() {
        if (isCurrentFragment(CONTAINER_ID, AccountFragment.class)) return;
        replaceFragment(CONTAINER_ID, AccountFragment.newInstance());
    }

    @Override
    public void onBackPressed() {
        // Back from any other tab returns to the home tab; only on the home tab does it offer to
        // exit.
        if (!isCurrentFragment(CONTAINER_ID, HomeFragment.class)) {
            mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
        } else {
            exitApp();
        }
    }

    public void exitApp() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_exit_app);
        // The dialog cannot be cancelled, so the user must answer yes or no; only yes stops
        // location updates and finishes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.label_yes, (dialog, which) -> {
            dialog.dismiss();
            LocationUpdateService.stop();
            finish();
        });
        builder.setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CODE_LOC_PERMISSION: {
                // Permission state is checked again directly rather than read from grantResults.
                if (SystemUtils.hasLocationPermissions(this))
                    LocationUpdateService.start(this);
                else
                    displayRedToast(R.string.msg_permission_denied);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void logout() {
        // The confirmation dialog runs requestLogout on yes and takes no action on no.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        SystemUtils.displayAlert(this,
                R.string.label_logout_confirmation,
                R.string.label_yes,
                R.string.label_no,
                this::requestLogout,
                null);
    }

    private void requestLogout() {
        // Connectivity is checked again, as it may change while the confirmation dialog is open.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        mWaitDialog.show();
        // The server logout is sent with the guard id and the FCM token.
        mAccountController.requestLogout(getGuardId(), getFcmToken(), new Request<String>() {
            @Override
            public void onSuccess(@NonNull String result) {
                SystemUtils.tryCatch(TAG, () -> {
                    mWaitDialog.hide();
                    // Stored preferences are wiped and location updates stopped before the splash
                    // screen starts and this activity finishes.
                    getPrefs().nuke();
                    LocationUpdateService.stop();
                    final Intent intent = new Intent(HomeActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                handleRequestFailure(cancelled, serverAnswered, message);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAlertsHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlertsHelper.onDestroy();
    }

    @Override
    public void displayPanicALertNotificationsPage() {
        // Both alert page methods build their args from the helper's full alert list: this one
        // opens the page, and updatePanicAlertNotificationsPage refreshes the page already shown.
        final Bundle args = PanicAlertNotificationsFragment.buildArgs(mAlertsHelper.getALERTS());
        PanicAlertNotificationsFragment.launch(getSupportFragmentManager(), args);
    }

    @Override
    public void updatePanicAlertNotificationsPage() {
        final Bundle args = PanicAlertNotificationsFragment.buildArgs(mAlertsHelper.getALERTS());
        PanicAlertNotificationsFragment.update(getSupportFragmentManager(), args);
    }

    // polls the unread count, rescheduling itself after each response
    private void requestUnreadCount() {
        // Each poll sends the stored position and address, and the returned count badges the
        // control room tab.
        mLocationController.requestUnreadCount(getGuardId(),
                getPrefs().getCurrentPosLat(),
                getPrefs().getCurrentPosLng(),
                getPrefs().getCurrentAddress(),
                new Request<Integer>() {
            @Override
            public void onSuccess(@NonNull Integer count) {
                try {
                    // A failure while updating the badge is swallowed, so the next poll is still
                    // scheduled below.
                    mAtiHome.getTabView(CONTROL_ROOM_PAGE_INDEX).showNumber(count);
                } catch (Exception ignored) {
                }
                mPostHandler.postMethod(() -> requestUnreadCount(), UNREAD_COUNT_DELAY);
            }

            @Override
            public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                // A failed request also reschedules, so polling goes on until onPause stops the
                // handler.
                mPostHandler.postMethod(() -> requestUnreadCount(), UNREAD_COUNT_DELAY);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //noinspection Convert2MethodRef
        mPostHandler.postMethod(() -> requestUnreadCount());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPostHandler.stop();
    }
}
