/*
 * Runs the account jobs of the home screen under Robolectric, logged in against a GuardService by
 * a real login call in setUp, and checks both the screens and what the service stored for guard
 * "101". Each test opens the account tab and reaches the profile, ranks, vehicle details, logout,
 * wait dialog or image preview from there. The tests play both the user and the system: taps,
 * dialog answers, permission grants, gallery and camera results, connectivity switched on or off,
 * and SMS codes read from the log. Shared state is the service, the Prefs singleton, the main
 * looper and java.io.tmpdir; setUp points tmpdir at the cache folder and tearDown restores it and
 * destroys any home screen a test opened. Most helpers idle the main looper for 100 ms after
 * acting, so short delayed work runs before the next check.
 */
package com.it.vipguardapp.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.Replies;
import com.it.vipguardapp.data.events.RefreshProfileDetailsEvent;
import com.it.vipguardapp.data.local.Prefs;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.support.firebasehelper.OTPVerificationBottomSheetFragment;
import com.it.vipguardapp.ui.common.ImagePreviewFragment;
import com.it.vipguardapp.ui.common.WaitDialog;
import com.it.vipguardapp.ui.launcher.SplashActivity;
import com.it.vipguardapp.ui.login.LoginActivity;
import com.it.vipguardapp.ui.profile.ProfileFragment;
import com.it.vipguardapp.ui.rank.GuardRanksFragment;
import com.it.vipguardapp.ui.vehicledetails.VehicleDetailsFragment;
import com.yinglan.alphatabs.AlphaTabsIndicator;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import guardservice.GuardService;

/**
 * Issue 8, the account jobs as the demo guard runs them from the account tab of the home screen,
 * against the replacement of the guard web service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Started when the class loads and shared by every test; setUp resets it, then logs in again.
     */
    private static final GuardService SERVICE = GuardService.start();
    private final App mApp = App.getInstance();
    private final Prefs mPrefs = mApp.getPrefs();
    /**
     * The JVM's own temporary folder, kept so tearDown can put it back.
     */
    private final String mTmpDir = System.getProperty("java.io.tmpdir");
    /**
     * Set by openAccountTab and used by tearDown; stays null in tests that build their own
     * controller.
     */
    private ActivityController<HomeActivity> mController;
    /**
     * The activity the helpers act on: permission results, started intents and activity results
     * all go through it.
     */
    private HomeActivity mHome;

    @Before
    public void setUp() {
        SERVICE.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // As on a device, temporary files go to the app's cache folder, which the FileProvider shares.
        System.setProperty("java.io.tmpdir", mApp.getCacheDir().getPath());
        // The token is stored locally before logging in with the same token, so the service holds
        // it until the logout test clears it.
        mPrefs.setFcmToken("fcm-8");
        Replies<GuardResponse> login = new Replies<>();
        new AccountController().requestLogin("guard@example.com", "guard123", "fcm-8", login);
        // The service's guard record becomes the logged-in guard for the screens.
        mPrefs.setGuard(login.await().result);
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", mTmpDir);
        // The home screen left open would go on polling, and its answers could land after the test.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void accountTabShowsTheGuardRefreshesAndOpensProfileRanksAndVehicle() {
        Fragment account = openAccountTab();
        View view = account.requireView();
        assertEquals("Demo Guard", text(view, R.id.tvGuardName));
        assertEquals("821110000", text(view, R.id.tvCompleteMobileNumber));

        GuardResponse guard = mPrefs.getGuardData();
        guard.setFullName("Sipho Demo");
        mPrefs.setGuard(guard);
        // No idle follows the post, so the account screen must update its name while the event is
        // being posted.
        EventBus.getDefault().post(new RefreshProfileDetailsEvent());
        assertEquals("Sipho Demo", text(view, R.id.tvGuardName));

        tap(view, R.id.btGuardProfile);
        tap(view, R.id.btGuardRank);
        tap(view, R.id.btResponseVehicleDetails);
        FragmentManager children = account.getChildFragmentManager();
        // Each button added its screen as a child of the account fragment under that screen's tag.
        assertTrue(children.findFragmentByTag(ProfileFragment.TAG) instanceof ProfileFragment);
        assertTrue(children.findFragmentByTag(GuardRanksFragment.TAG) instanceof GuardRanksFragment);
        assertTrue(children.findFragmentByTag(VehicleDetailsFragment.TAG) instanceof VehicleDetailsFragment);
    }

    @Test
    public void logoutAsksThenLogsOutKeepsTheTokenStopsTrackingAndOpensLogin() {
        View view = openAccountTab().requireView();
        // A running tracking service, so the test can check that logout stops it.
        LocationUpdateService tracking = Robolectric.buildService(LocationUpdateService.class)
                .create().startCommand(0, 1).get();
        assertEquals("fcm-8", SERVICE.guard("101").get("fcm_token"));

        setOnline(false);
        // Offline, logout only shows the internet toast and asks nothing.
        tap(view, R.id.ibtLogout);
        assertToast(R.string.msg_internet_issue);

        setOnline(true);
        tap(view, R.id.ibtLogout);
        answerYes(R.string.label_logout_confirmation);
        // Logout has finished once the home screen is finishing.
        Replies.waitFor(mHome::isFinishing);

        // The service's copy of the token is cleared while the local one is kept, and the guard's
        // local details are emptied.
        assertEquals("", SERVICE.guard("101").get("fcm_token"));
        assertFalse(mPrefs.isLoggedIn());
        assertEquals("", mPrefs.getFullName());
        assertEquals("fcm-8", mPrefs.getFcmToken());
        assertTrue(shadowOf(tracking).isStoppedBySelf());
        Intent next = shadowOf(mHome).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Splash finds no logged-in guard and goes on to login.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileShowsTheServerDetailsChecksTheFieldsAndSavesWithAGalleryAvatar() throws Exception {
        Fragment account = openAccountTab();
        tap(account.requireView(), R.id.btGuardProfile);
        // Waits until the details have loaded, which is when the edit/save button becomes enabled.
        View view = loadedProfile(account).requireView();
        assertEquals("guard@example.com", text(view, R.id.tvEmailAddress));
        assertEquals("12 Main Road, Johannesburg", text(view, R.id.tvAddress));
        assertEquals("South Africa", text(view, R.id.tvCountryBtn));
        assertEquals("27", text(view, R.id.tvDialCodeBtn));
        assertEquals("821110000", text(view, R.id.etMobileNumber));
        assertEquals("8001015009087", text(view, R.id.etIdNumber));
        Spinner gender = view.findViewById(R.id.spGender);
        assertEquals("Male", gender.getSelectedItem().toString());
        // In view mode, gender cannot be changed and the name field cannot take focus.
        assertFalse(gender.isEnabled());
        assertFalse(view.findViewById(R.id.etFullName).isFocusable());

        // The first tap of the edit/save button only enters edit mode.
        tap(view, R.id.ibtEditSaveAction);
        assertTrue(gender.isEnabled());
        assertTrue(view.findViewById(R.id.etFullName).isFocusable());
        assertEquals("12 Main Road, Johannesburg", text(view, R.id.etAddress));

        // The location button fills in the address and country last found for the device.
        shadowOf(mApp.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The stored last location is what the location button fills in; the 3 s idle covers any
        // delayed work that follows the tap.
        mPrefs.setCurrentLocationSync(-29.31, 27.48, "Lesotho", "1 Kingsway, Maseru");
        tap(view, R.id.ivLocationBtn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("1 Kingsway, Maseru", text(view, R.id.etAddress));
        assertEquals("Lesotho", text(view, R.id.tvCountryBtn));

        // Save checks the fields in order.
        EditText name = view.findViewById(R.id.etFullName);
        EditText mobile = view.findViewById(R.id.etMobileNumber);
        // Each save tap stops at the first failing field: empty name, then a two-letter name, then
        // gender at index 0, then a five-digit mobile; the nine-digit number passes.
        name.setText("");
        assertSaveSays(view, R.string.msg_enter_full_name);
        name.setText("Si");
        assertSaveSays(view, R.string.msg_invalid_full_name);
        name.setText("Sipho Demo");
        gender.setSelection(0);
        assertSaveSays(view, R.string.msg_select_gender);
        gender.setSelection(1);
        mobile.setText("82111");
        assertSaveSays(view, R.string.msg_invalid_mobile_number);
        mobile.setText("821110000");

        // A new avatar from the gallery, once storage permission is granted.
        tap(view, R.id.fabChangeAvatar);
        pickFromGallery();
        // The picked picture is prepared on a HandlerThread named after the profile's tag, and
        // drain runs it before saving.
        drain(ProfileFragment.TAG);

        tap(view, R.id.ibtEditSaveAction);
        closeSavedAlert();
        assertFalse(gender.isEnabled());
        Map<String, String> saved = SERVICE.guard("101");
        assertEquals("Sipho Demo", saved.get("fname"));
        // The spinner shows "Male" but the service stores it lowercased.
        assertEquals("male", saved.get("gender"));
        assertEquals("1 Kingsway, Maseru", saved.get("address"));
        assertEquals("Lesotho", saved.get("country"));
        // The avatar upload exists on the service under the URL saved as cov_picture.
        assertNotNull(SERVICE.upload(saved.get("cov_picture")));

        // Closing posts the refresh, and the next view shows the saved details.
        loadedProfile(account).getDialog().onBackPressed();
        idle();
        assertEquals("Sipho Demo", text(account.requireView(), R.id.tvGuardName));
        // After closing, Prefs hold the same avatar URL the service stored.
        assertEquals(saved.get("cov_picture"), mPrefs.getAvatar());
        tap(account.requireView(), R.id.btGuardProfile);
        Replies.waitFor(() -> "Sipho Demo".equals(text(loadedProfile(account).requireView(), R.id.etFullName)));
        assertEquals("1 Kingsway, Maseru", text(loadedProfile(account).requireView(), R.id.tvAddress));
    }

    @Test
    public void aNewDialCodeAndMobileAreSavedOnlyWithTheRightSmsCode() {
        Fragment account = openAccountTab();
        tap(account.requireView(), R.id.btGuardProfile);
        ProfileFragment profile = loadedProfile(account);
        View view = profile.requireView();
        tap(view, R.id.ibtEditSaveAction);
        tap(view, R.id.tvDialCodeBtn);
        pickCountry("south k");
        // Searching "south k" leaves one country, and picking it sets both the dial code and the
        // country.
        assertEquals("+82", text(view, R.id.tvDialCodeBtn));
        assertEquals("South Korea", text(view, R.id.tvCountryBtn));
        ((EditText) view.findViewById(R.id.etMobileNumber)).setText("0829990000");
        // The leading 0 typed in the mobile field is dropped.
        assertEquals("829990000", text(view, R.id.etMobileNumber));

        // Saving a changed number sends a verification SMS, which the logged message shows.
        String code = saveAndReadSmsCode(profile);
        // Picks a code that surely differs from the one sent: 111111 if the sent code is 000000,
        // else 000000.
        enterSmsCode(profile, code.equals("000000") ? "111111" : "000000");
        assertEquals("The verification code is invalid.", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the stored number as it was.
        assertEquals("821110000", SERVICE.guard("101").get("mobile"));

        // A second save sends a fresh code, and that code is entered.
        enterSmsCode(profile, saveAndReadSmsCode(profile));
        Replies.waitFor(() -> "829990000".equals(SERVICE.guard("101").get("mobile")));
        assertEquals("+82", SERVICE.guard("101").get("mobile_code"));
        assertEquals("South Korea", SERVICE.guard("101").get("country"));
    }

    @Test
    public void editProfileTargetOpensTheProfileInEditModeAndBackAsksToDiscard() {
        // The EDIT_PROFILE target opens the profile in the activity's own fragment manager, not
        // under the account tab.
        Intent intent = new Intent(mApp, HomeActivity.class).putExtra("target", HomeActivity.Target.EDIT_PROFILE);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        mHome = home.get();
        idle();
        FragmentManager fm = mHome.getSupportFragmentManager();
        ProfileFragment profile = loadedProfile(fm);
        View view = profile.requireView();
        assertTrue(view.findViewById(R.id.spGender).isEnabled());
        assertTrue(view.findViewById(R.id.etFullName).isFocusable());
        assertEquals("12 Main Road, Johannesburg", text(view, R.id.etAddress));

        ((EditText) view.findViewById(R.id.etFullName)).setText("Changed Name");
        profile.getDialog().onBackPressed();
        idle();
        // After discarding, the profile is gone and the service still has the old name.
        answerYes(R.string.msg_discard_edit_profile_changes);
        assertNull(fm.findFragmentByTag(ProfileFragment.TAG));
        assertEquals("Demo Guard", SERVICE.guard("101").get("fname"));

        // Closed with its screen while a new number is being checked: the answer finds it gone.
        ProfileFragment.launch(fm, ProfileFragment.buildArgs(true));
        View again = loadedProfile(fm).requireView();
        ((EditText) again.findViewById(R.id.etMobileNumber)).setText("829990000");
        again.findViewById(R.id.ibtEditSaveAction).performClick();
        home.pause().stop().destroy();
        long answered = System.currentTimeMillis() + 1000;
        // Waits one second of wall-clock time so the service's answer has arrived after the screen
        // was destroyed, with no crash and no save.
        Replies.waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals("821110000", SERVICE.guard("101").get("mobile"));
    }

    @Test
    public void theWaitDialogClosesWithAnErrorAfterTenSecondsUnlessHiddenFirst() {
        openAccountTab();
        WaitDialog wait = new WaitDialog(mHome);
        wait.show();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // At 9 s the dialog still shows; the next second reaches 10 s, when it closes with the
        // error toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertToast(R.string.msg_something_went_wrong);

        ShadowToast.reset();
        wait.show();
        // Hiding before the 10 s run out means no error toast follows.
        wait.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotEquals(mApp.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ranksListTheServerRanksWithTheGuardsOwnCheckedAndNeedTheInternet() {
        Fragment account = openAccountTab();
        FragmentManager children = account.getChildFragmentManager();
        setOnline(false);
        tap(account.requireView(), R.id.btGuardRank);
        assertToast(R.string.msg_internet_issue);
        GuardRanksFragment offline = (GuardRanksFragment) children.findFragmentByTag(GuardRanksFragment.TAG);
        // Offline, the ranks screen still opens, shows the toast and lists nothing.
        assertEquals(0, ((RecyclerView) offline.requireView().findViewById(R.id.rvGuardRanks)).getAdapter().getItemCount());
        tap(offline.requireView(), R.id.ibtBack);

        setOnline(true);
        tap(account.requireView(), R.id.btGuardRank);
        View view = children.findFragmentByTag(GuardRanksFragment.TAG).requireView();
        assertEquals("Demo Guard", text(view, R.id.tvGuardName));
        assertEquals("821110000", text(view, R.id.tvCompleteMobileNumber));
        RecyclerView ranks = view.findViewById(R.id.rvGuardRanks);
        // Four ranks come from the service; the guard's own is checked and the others are not.
        Replies.waitFor(() -> ranks.getChildCount() == 4);
        CheckBox first = ranks.getChildAt(0).findViewById(R.id.cbRank);
        CheckBox second = ranks.getChildAt(1).findViewById(R.id.cbRank);
        assertEquals("Grade E Guard", first.getText().toString());
        assertTrue(first.isChecked());
        assertEquals("Grade C Guard", second.getText().toString());
        assertFalse(second.isChecked());
    }

    @Test
    public void vehicleDetailsAreCheckedAndSavedWithACameraPictureAndBackAsksToDiscard() throws Exception {
        Fragment account = openAccountTab();
        tap(account.requireView(), R.id.btResponseVehicleDetails);
        VehicleDetailsFragment vehicle = (VehicleDetailsFragment) account.getChildFragmentManager()
                .findFragmentByTag(VehicleDetailsFragment.TAG);
        View view = vehicle.requireView();
        // The edit/save button is enabled once the vehicle details have loaded.
        Replies.waitFor(() -> view.findViewById(R.id.ibtEditSaveAction).isEnabled());

        // This tap enters edit mode; the following taps try to save and stop at make, then model,
        // then registration number.
        tap(view, R.id.ibtEditSaveAction);
        assertSaveSays(view, R.string.msg_enter_vehicle_make);
        ((EditText) view.findViewById(R.id.etVehicleMake)).setText("Toyota");
        assertSaveSays(view, R.string.msg_enter_verhicle_model);
        ((EditText) view.findViewById(R.id.etVehicleModel)).setText("Hilux");
        assertSaveSays(view, R.string.msg_enter_verhicle_registration_number);
        ((EditText) view.findViewById(R.id.etVehicleRegistrationNumber)).setText("GP 123-456");

        // A new picture from the camera: the first try asks for camera and storage permissions.
        for (int i = 0; i < 2; i++) {
            tap(view, R.id.fabChangeVehicleImage);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            if (i == 0) {
                grantRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            }
        }
        ShadowActivity.IntentForResult capture = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the picture to the cache file that the FileProvider uri names.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png",
                new File(mApp.getCacheDir(), output.getLastPathSegment()));
        shadowOf(mHome).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Runs the vehicle screen's worker thread so the picture is ready before saving.
        drain(VehicleDetailsFragment.TAG);

        tap(view, R.id.ibtEditSaveAction);
        closeSavedAlert();
        // After a save the screen is back in view mode, so the fields cannot take focus.
        assertFalse(view.findViewById(R.id.etVehicleMake).isFocusable());
        Map<String, String> saved = SERVICE.guard("101");
        assertEquals("Toyota", saved.get("vehicle_make"));
        assertEquals("Hilux", saved.get("vehicle_model"));
        assertEquals("GP 123-456", saved.get("vehicle_reg_no"));
        // The picture upload exists on the service under vehicle_pic.
        assertNotNull(SERVICE.upload(saved.get("vehicle_pic")));

        // Edit again and change the make, then back: the discard question closes the screen and
        // the service keeps Toyota.
        tap(view, R.id.ibtEditSaveAction);
        ((EditText) view.findViewById(R.id.etVehicleMake)).setText("Nissan");
        tap(view, R.id.ibtBack);
        answerYes(R.string.msg_discard_edit_vehicle_changes);
        assertNull(account.getChildFragmentManager().findFragmentByTag(VehicleDetailsFragment.TAG));
        assertEquals("Toyota", SERVICE.guard("101").get("vehicle_make"));
    }

    @Test
    public void theVehiclePicturePreviewZoomsOnceLoadedAndDownloads() throws Exception {
        File picture = new File(mApp.getCacheDir(), "vehicle.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        Replies<String> upload = new Replies<>();
        // A vehicle picture is uploaded beforehand through the app's controller, so the screen has
        // a server URL to preview and download.
        new AccountController().updateVehicleDetails("101", "Toyota", "Hilux", "GP 123-456", picture, upload);
        assertTrue(upload.await().succeeded);
        String url = SERVICE.guard("101").get("vehicle_pic");

        Fragment account = openAccountTab();
        tap(account.requireView(), R.id.btResponseVehicleDetails);
        Fragment vehicle = account.getChildFragmentManager().findFragmentByTag(VehicleDetailsFragment.TAG);
        Replies.waitFor(() -> "Toyota".equals(text(vehicle.requireView(), R.id.etVehicleMake)));
        // The preview opens as a child of the vehicle screen and is found by its type.
        tap(vehicle.requireView(), R.id.ivVehicle);
        DialogFragment preview = (DialogFragment) vehicle.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ImagePreviewFragment).findFirst().orElseThrow();
        View view = preview.requireView();
        assertEquals(mApp.getString(R.string.label_response_vehicle_image_title), text(view, R.id.tvCustomToolbar));

        // The download button appears once the image has loaded from the URL.
        Replies.waitFor(() -> view.findViewById(R.id.ibtDownload).getVisibility() == View.VISIBLE);
        PhotoView photo = view.findViewById(R.id.pvImagePreview);
        assertNotNull(photo.getDrawable());
        float before = scale(photo);
        // A double tap must raise the horizontal scale of the image matrix.
        doubleTap(photo);
        assertTrue(scale(photo) > before);

        // The first download tap only asks for storage permission; the second starts the download.
        tap(view, R.id.ibtDownload);
        grantRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(view, R.id.ibtDownload);
        assertToast(R.string.msg_downloading_attachment);
        try (Cursor downloads = mApp.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            assertTrue(downloads.moveToFirst());
            // The download manager's single queued entry points at the uploaded picture's URL.
            assertEquals(url, downloads.getString(downloads.getColumnIndex(DownloadManager.COLUMN_URI)));
        }
    }

    private Fragment openAccountTab() {
        // Kept in mController so tearDown destroys it.
        mController = Robolectric.buildActivity(HomeActivity.class).setup();
        mHome = mController.get();
        idle();
        ((AlphaTabsIndicator) mHome.findViewById(R.id.atiHome)).getTabView(3).performClick();
        idle();
        Fragment account = mHome.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(account instanceof AccountFragment);
        return account;
    }

    private ProfileFragment loadedProfile(Fragment account) {
        // Waits until the profile child exists and its edit/save button is enabled, which happens
        // once its details have loaded.
        Replies.waitFor(() -> {
            Fragment profile = account.getChildFragmentManager().findFragmentByTag(ProfileFragment.TAG);
            return profile != null && profile.requireView().findViewById(R.id.ibtEditSaveAction).isEnabled();
        });
        return (ProfileFragment) account.getChildFragmentManager().findFragmentByTag(ProfileFragment.TAG);
    }

    private static ProfileFragment loadedProfile(FragmentManager fm) {
        // The same wait, for a profile added straight to the activity's manager.
        Replies.waitFor(() -> fm.findFragmentByTag(ProfileFragment.TAG) != null
                && fm.findFragmentByTag(ProfileFragment.TAG).requireView().findViewById(R.id.ibtEditSaveAction).isEnabled());
        return (ProfileFragment) fm.findFragmentByTag(ProfileFragment.TAG);
    }

    private String saveAndReadSmsCode(ProfileFragment profile) {
        // The log is cleared so the first PhoneAuthProvider entry is the SMS sent by this save.
        ShadowLog.clear();
        tap(profile.requireView(), R.id.ibtEditSaveAction);
        Replies.waitFor(() -> !ShadowLog.getLogsForTag("PhoneAuthProvider").isEmpty());
        String sms = ShadowLog.getLogsForTag("PhoneAuthProvider").get(0).msg;
        // The number is the dial code followed by the mobile without its leading 0.
        assertTrue(sms, sms.startsWith("SMS to +82829990000"));
        // Keeps the six digits after "verification code is"; if the pattern does not match, the
        // whole message comes back unchanged.
        return sms.replaceAll(".*verification code is (\\d{6}).*", "$1");
    }

    private void enterSmsCode(ProfileFragment profile, String code) {
        // The code sheet is a child of the profile fragment.
        Fragment sheet = profile.getChildFragmentManager().findFragmentByTag("OTPVerificationBottomSheetFragment");
        assertTrue(sheet instanceof OTPVerificationBottomSheetFragment);
        ((EditText) sheet.requireView().findViewById(R.id.tietOTP)).setText(code);
        tap(sheet.requireView(), R.id.btVerify);
        // The sheet closes after Verify whether the code was right or wrong.
        Replies.waitFor(() -> !sheet.isAdded());
    }

    /**
     * Searches the country picker and taps the one country found.
     */
    private static void pickCountry(String search) {
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        idle();
        ((androidx.appcompat.widget.SearchView) picker.findViewById(R.id.searchView)).setQuery(search, false);
        RecyclerView countries = picker.findViewById(R.id.recyclerView);
        // Idles inside the poll so the filter results are applied, then waits until both the
        // adapter and the laid-out list hold exactly one country.
        Replies.waitFor(() -> {
            idle();
            return countries.getAdapter().getItemCount() == 1 && countries.getChildCount() == 1;
        });
        countries.getChildAt(0).performClick();
        idle();
        assertFalse(picker.isShowing());
    }

    private void pickFromGallery() throws IOException {
        // The positive button is the gallery, which needs only storage permission.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grantRequestedPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult pick = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File picture = new File(mApp.getCacheDir(), "avatar.png");
        // A 64 by 48 PNG, returned as a file URI like a gallery pick.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(mHome).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /**
     * The system's permission prompt: checks what was asked for, grants it and answers.
     */
    private void grantRequestedPermissions(String... permissions) {
        idle();
        // The last request recorded by the activity's shadow; its permissions must match the
        // expected ones exactly and in order.
        ShadowActivity.PermissionsRequest request = shadowOf(mHome).getLastRequestedPermission();
        assertEquals(List.of(permissions), List.of(request.requestedPermissions));
        shadowOf(mApp).grantPermissions(permissions);
        // The result goes straight to the activity; all zeros are PERMISSION_GRANTED for each
        // permission.
        mHome.onRequestPermissionsResult(request.requestCode, permissions, new int[permissions.length]);
        idle();
    }

    /**
     * Waits until the screen's worker thread has prepared the picked picture.
     */
    private static void drain(String workerName) {
        // Finds the live HandlerThread named after the screen's tag and runs its queue, then idles
        // the main looper for whatever the worker posted; with no such thread only the main looper
        // runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && workerName.equals(thread.getName()) && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        idle();
    }

    private void assertSaveSays(View view, int message) {
        tap(view, R.id.ibtEditSaveAction);
        assertToast(message);
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = mApp.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network counts as online; a null active network counts as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void answerYes(int question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the expected question before its positive button is
        // pressed.
        assertEquals(mApp.getString(question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Waits for the server's answer to a save and presses OK.
     */
    private static void closeSavedAlert() {
        // The answer to a save shows an androidx AlertDialog; the helper waits until it is the
        // latest dialog and showing.
        Replies.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertToast(int message) {
        assertEquals(mApp.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static float scale(PhotoView photo) {
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal scale the view's matrix applies to its image.
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs with the same down time, 100 ms apart, each up 50 ms after its down,
        // so a gesture detector counts them as one double tap.
        for (long at : new long[]{0, 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    private static void tap(View root, int id) {
        // performClick returns true only if a click listener ran, so a button with no handler
        // fails the test here.
        assertTrue(root.findViewById(id).performClick());
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Moves the clock 100 ms, so short delayed posts run too, unlike a plain idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
