/*
 * Shows the guard's profile in a dialog fragment, loads it from the server and lets the user
 * switch into an edit mode, validate the form and save it. onViewCreated binds the views, then
 * onActivityCreated runs initMembers, setupViews and loadData in that order, so the edit-mode flag
 * and country list exist before the views use them. On save, the form is copied into mGuardData.
 * If the dial code or mobile number differs from the guard cached in prefs, an availability check
 * and OTP sheet come first, and onOTPVerified sends the update; otherwise the update is sent at
 * once. An avatar picked from the gallery or taken with the camera is processed on a background
 * handler into mProfileFile, which is uploaded with the update.
 */
package com.it.vipguardapp.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.data.common.Gender;
import com.it.vipguardapp.data.common.LocaleData;
import com.it.vipguardapp.data.events.RefreshProfileDetailsEvent;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardDetailsResponse;
import com.it.vipguardapp.data.rest.accounts.models.GuardResponse;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.firebasehelper.OTPVerificationBottomSheetFragment;
import com.it.vipguardapp.support.firebasehelper.OTPVerificationContract;
import com.it.vipguardapp.support.helpers.EditTextAnimator;
import com.it.vipguardapp.support.helpers.TextChangeListener;
import com.it.vipguardapp.support.helpers.ThreadedHandlerFactory;
import com.it.vipguardapp.ui.common.CountryCodePickerDialog;
import com.it.vipguardapp.utils.FileUtils;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;
import com.it.vipguardapp.utils.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements OTPVerificationContract so the verification sheet shown on the child fragment manager
 * can report back through onOTPVerified or onOTPVerificationFailed.
 */
public class ProfileFragment extends BaseDialogFragment implements OTPVerificationContract {
    public static final String TAG = "ProfileFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the path of mProfileFile and onViewCreated
     * reads it back.
     */
    private static final String STATE_FILE = "file";
    /**
     * Builds a fresh instance, attaches the given arguments (normally from buildArgs) and shows it
     * under TAG through the base class Show.
     */
    public static void launch(@NonNull final FragmentManager fm, @NonNull final Bundle args) {
        final DialogFragment dialog = new ProfileFragment();
        dialog.setArguments(args);
        Show(dialog, fm, TAG);
    }
    /**
     * Size bound and quality handed to SystemUtils.handleUriForImage when the chosen avatar is
     * processed.
     */
    private static final int MAX_PROFILE_SIZE = 400;
    private static final int PROFILE_IMAGE_QUALITY = 70;
    /**
     * Codes 1 and 2 come back through onRequestPermissionsResult, and codes 3 and 4 through
     * onActivityResult; each switch relies on them being distinct.
     */
    private static final int CODE_CAPTURE_PERMISSIONS = 1;
    private static final int CODE_PICK_IMAGE_PERMISSIONS = 2;
    private static final int CODE_CAPTURE = 3;
    private static final int CODE_PICK_IMAGE = 4;

    private ImageButton mIbtBack, mIbtEditSaveAction;
    private CircleImageView mCivAvatar;
    private FloatingActionButton mFabChangeAvatar;
    private EditText mEtFullname, mEtMobileNumber, mEtAddress, mEtIDNumber;
    private Spinner mSpGender;
    private TextView mTvDialCodeBtn, mTvAddress, mTvCountryBtn, mTvEmailAddress;
    private ImageView mIvLocationBtn;
    private ExpandableLayout mElEmailAddress;
    private ContentLoadingProgressBar mProgressBar;
    private CountryCodePickerDialog mCountryCodePickerDialog;

    /**
     * Null until an image is captured or picked. requestUpdateProfile passes it as it stands, null
     * included.
     */
    @Nullable
    private File mProfileFile;
    /**
     * Shared by the details load, the availability check and the update, and both pending requests
     * are cancelled through it in onBackPress.
     */
    private final AccountController mAccountController = new AccountController();
    /**
     * The same list object is handed to the country picker in onViewCreated before initMembers
     * fills it, so it is refilled in place rather than replaced.
     */
    private final List<LocaleData> mLocaleData = new ArrayList<>();
    /**
     * Background handler that runs prepareImageFile; stopped in onStop and released in onDestroy.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);

    /**
     * Filled in updateProfile from the picker's match and sent with the availability request.
     */
    @NonNull
    private final LocaleData mSelectedLocaleData = new LocaleData();
    /**
     * Working copy of the profile: updateViews overwrites it from the server, updateProfile writes
     * the form into it, and both request methods read from it.
     */
    @NonNull
    private final GuardDetailsResponse mGuardData = new GuardDetailsResponse();

    /**
     * Set only by toggleEditing and the discard dialog; it decides whether the action button saves
     * and whether back dismisses or asks to discard.
     */
    private boolean mIsInEditMode = false;
    private boolean mIsOpenedInEditMode = false;
    /**
     * Last text seen by the mobile number listener, with a leading zero removed.
     */
    private String mMobileNumber = "";
    @Nullable
    private EditTextAnimator mAddressAnimator;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The camera writes into mProfileFile, so the file outlives a recreation while
        // it is open.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_FILE) != null)
            mProfileFile = new File(savedInstanceState.getString(STATE_FILE));
        mIbtBack = view.findViewById(R.id.ibtBack);
        mIbtEditSaveAction = view.findViewById(R.id.ibtEditSaveAction);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mFabChangeAvatar = view.findViewById(R.id.fabChangeAvatar);
        mEtFullname = view.findViewById(R.id.etFullName);
        mSpGender = view.findViewById(R.id.spGender);
        mTvDialCodeBtn = view.findViewById(R.id.tvDialCodeBtn);
        mEtMobileNumber = view.findViewById(R.id.etMobileNumber);
        mElEmailAddress = view.findViewById(R.id.elEmailAddress);
        mTvEmailAddress = view.findViewById(R.id.tvEmailAddress);
        mEtAddress = view.findViewById(R.id.etAddress);
        mTvAddress = view.findViewById(R.id.tvAddress);
        mIvLocationBtn = view.findViewById(R.id.ivLocationBtn);
        mTvCountryBtn = view.findViewById(R.id.tvCountryBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
        mEtIDNumber = view.findViewById(R.id.etIdNumber);

        // The picker's callback only rewrites the dial code and country texts; matching them to a
        // LocaleData happens later in updateProfile.
        mCountryCodePickerDialog = new CountryCodePickerDialog(getContext(), localeData -> onCountrySelected(localeData), mLocaleData);
        mAddressAnimator = new EditTextAnimator(mEtAddress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setupViews reads mIsOpenedInEditMode set here, and loadData then fills
        // views that setupViews already put into view or edit mode.
        initMembers();
        setupViews();
        loadData();
    }


    private void initMembers() {

        // Cleared first so a repeated onActivityCreated does not duplicate the countries.
        mLocaleData.clear();
        mLocaleData.addAll(CountryCodePickerDialog.readCountriesData(getContext()));

        // Missing arguments default to opening in view mode.
        mIsOpenedInEditMode = getArgs().getBoolean(OPEN_IN_EDIT_MODE, false);
    }

    private void setupViews() {
        // Blocks user taps until updateViews enables it after the details arrive; performClick
        // below still reaches the listener.
        mIbtEditSaveAction.setEnabled(false);
        mIbtBack.setOnClickListener(v -> onBackPress());
        mIbtEditSaveAction.setOnClickListener(v -> {
            if (mIsInEditMode) {
                updateProfile();
            } else {
                toggleEditing(true);
            }
        });
        mIsInEditMode = false;
        // Collapsed (edit mode) shows the editable address field; expanded (view mode) shows the
        // read-only address text instead. toggleEditing drives these states.
        mElEmailAddress.setOnExpansionUpdateListener((fraction, state) -> {
            switch (state) {
                case ExpandableLayout.State.COLLAPSED:
                    ViewUtils.toggleVisibility(mTvAddress, false);
                    ViewUtils.toggleVisibility(mEtAddress, true);
                    ViewUtils.toggleEditing(mEtAddress, true);
                    break;
                case ExpandableLayout.State.EXPANDED:
                    ViewUtils.toggleVisibility(mTvAddress, true);
                    ViewUtils.toggleVisibility(mEtAddress, false);
                    ViewUtils.toggleEditing(mEtAddress, false);
                    break;
            }
        });
        mFabChangeAvatar.setOnClickListener(v -> onChangeAvatarClick());
        // Lists every Gender value in enum order; updateViews selects by Gender.getIndex and
        // updateProfile casts the selected item back to Gender.
        mSpGender.setAdapter(new ArrayAdapter<Gender>(mSpGender.getContext(),                 R.layout.edit_profile_spinner_item,                 Gender.values()));

        // Recolours the shown selection white on every change; getSelectedView can be null, so the
        // cast runs inside tryCatch.
        mSpGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSpinnerSelectionTextColor(parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSpinnerSelectionTextColor(parent);
            }
        });

        mIvLocationBtn.setOnClickListener(v -> onLocationBtn());
        // View mode is set first, then the click enters edit mode when requested; in the reverse
        // order toggleEditing(false) would undo it.
        toggleEditing(false);
        if (mIsOpenedInEditMode) {
            mIbtEditSaveAction.performClick();
        }
        handleEtMobileNumber();
    }

    /**
     * When offline, shows the internet issue and returns without loading. On success, the response
     * is cached in prefs as the guard that updateProfile later compares against, and then drawn
     * into the views.
     */
    private void loadData() {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        showLoading();
        this.mAccountController.requestUserDetails(getGuardId(), new Request<GuardDetailsResponse>() {
            @Override
            public void onSuccess(@NonNull final GuardDetailsResponse response) {
                hideLoading();
                ProfileFragment.this.getPrefs().setGuard(response);
                updateViews(response);
            }

            @Override
            public void onFailure(final boolean cancelled, final boolean serverAnswered, @NonNull final String msg) {
                handleRequestFailure(cancelled, serverAnswered, msg);
            }

        });
    }

    @Override
    protected void showLoading() {
        // Runs inside SystemUtils.tryCatch with TAG because it is also called from request
        // callbacks and from the worker in prepareImageFile.
        SystemUtils.tryCatch(TAG, () -> mProgressBar.show());
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.hide());
    }

    /**
     * Strips one leading zero per change. setText fires the listener again, so "007" becomes "07"
     * and then "7", and a lone "0" becomes empty and stops there.
     */
    private void handleEtMobileNumber() {
        mEtMobileNumber.addTextChangedListener(new TextChangeListener(mobileNumber -> {
            mMobileNumber = mobileNumber;

            if (mMobileNumber.startsWith("0")) {
                if (mMobileNumber.length() > 1) {
                    mMobileNumber = mMobileNumber.substring(1);
                } else {
                    mMobileNumber = mMobileNumber.substring(1);
                }
                mEtMobileNumber.setText(mMobileNumber);
            }
        }));
    }

    /**
     * Reads the current address and country from prefs; a blank value leaves its field unchanged.
     * The address is animated in when an animator exists, and the loading indicator is hidden in
     * every case.
     */
    private final Runnable mUpdateAddressOnViewsRunnable = () -> SystemUtils.tryCatch(TAG, () -> {
        String address = getPrefs().getCurrentAddress();
        String country = getPrefs().getCurrentCountry();

        if (StringUtils.isNotBlank(address)) {
            if (mAddressAnimator != null) {
                mAddressAnimator.animate(address);
            } else {
                mEtAddress.setText(address);
            }
        }
        if (StringUtils.isNotBlank(country)) {
            mTvCountryBtn.setText(country);
        }
        hideLoading();
    });

    /**
     * With GPS on, shows loading and reads prefs after 2000 ms on the address field's queue.
     * Otherwise it starts LocationUpdateService and asks the user to enable location, so a second
     * tap is needed to fill the fields.
     */
    private void onLocationBtn() {
        if (SystemUtils.isGpsEnabled(getContext())) {
            showLoading();
            mEtAddress.postDelayed(mUpdateAddressOnViewsRunnable, 2000);
        } else {
            LocationUpdateService.start(getContext());
            SystemUtils.requestEnableLocation(getContext());
        }
    }

    private void updateSpinnerSelectionTextColor(AdapterView<?> parent) {
        SystemUtils.tryCatch(TAG, () -> ((TextView) parent.getSelectedView()).setTextColor(getResources().getColor(R.color.white)));
    }

    /**
     * Copies the response into mGuardData and the form. The mobile field gets only the part that
     * StringUtils.extractPhoneNumber returns, and the dial code goes to its own view.
     */
    private void updateViews(final GuardDetailsResponse response) {
        mGuardData.update(response);
        // The only place the edit/save button becomes tappable, so it stays disabled while the
        // details are offline or failing.
        mIbtEditSaveAction.setEnabled(true);
        mTvCountryBtn.setText(response.getCountryName());
        mTvDialCodeBtn.setText(response.getDialCode());
        if (!response.getAddress().isEmpty()) {
            mTvAddress.setText(response.getAddress());
        }
        mTvEmailAddress.setText(response.getEmailAddress());
        mEtMobileNumber.setText(StringUtils.extractPhoneNumber(response.getMobileNumber()));
        mEtFullname.setText(response.getFullName());
        mEtIDNumber.setText(response.getIdNumber());
        mTvAddress.setText(response.getAddress());
        // Opened in edit mode, the address field was copied before the details came.
        if (mIsInEditMode) mEtAddress.setText(response.getAddress());
        ImageUtils.setImage(mCivAvatar, response.getAvatar(), R.drawable.ic_user_avatar_placeholder);
        mSpGender.setSelection(Gender.getIndex(response.getGender()));
    }

    /**
     * Gallery is the positive button and camera the neutral one; there is no cancel button.
     */
    private void onChangeAvatarClick() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.label_choose_avatar_options);
        builder.setPositiveButton(R.string.label_gallery, (dialog, which) -> {
            pickImage();
            dialog.dismiss();
        });
        builder.setNeutralButton(R.string.label_camera, (dialog, which) -> {
            captureImage();
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Without write permission it asks under CODE_PICK_IMAGE_PERMISSIONS, and
     * onRequestPermissionsResult calls pickImage again once permission is granted.
     * EXTRA_LOCAL_ONLY limits the picker to images on the device.
     */
    private void pickImage() {
        if (SystemUtils.hasWritePermissions(getContext())) {
            final Intent intent = new Intent(Intent.ACTION_PICK,                     MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_image_picker)), CODE_PICK_IMAGE);
        } else {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }

    @SuppressLint("MissingPermission")
    private void captureImage() {
        if (SystemUtils.hasCapturePermissions(getContext())) {
            try {
                mProfileFile = FileUtils.createTempFile();
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(getContext(), mProfileFile));
                startActivityForResult(intent, CODE_CAPTURE);
            } catch (IOException e) {
                Debug.LogE(TAG, e);
            }

        } else {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }

    /**
     * Checks run in order and the first failure shows a red toast and returns; the ID number is
     * not checked. Minimum lengths come from integer resources: if fullname_min_size were 3, "Al"
     * would fail. The gender is stored lowercased.
     */
    private void updateProfile() {
        if (isOffline()) {
            displayInternetIssue();
            return;
        }
        String fullname = ViewUtils.getText(mEtFullname);
        Gender gender = (Gender) mSpGender.getSelectedItem();
        String dialCode = ViewUtils.getText(mTvDialCodeBtn);
        String mobileNumber = ViewUtils.getText(mEtMobileNumber);
        String address = ViewUtils.getText(mEtAddress);
        String country = ViewUtils.getText(mTvCountryBtn);
        String idNumber = ViewUtils.getText(mEtIDNumber);

        if (fullname.isEmpty()) {
            displayRedToast(R.string.msg_enter_full_name);
            return;
        }
        if (fullname.length() < getInt(R.integer.fullname_min_size)) {
            displayRedToast(R.string.msg_invalid_full_name);
            return;
        }
        if (gender == Gender.NOT_DEFINED) {
            displayRedToast(R.string.msg_select_gender);
            return;
        }
        if (mobileNumber.isEmpty()) {
            displayRedToast(R.string.msg_enter_mobile_number);
            return;
        }
        if (mobileNumber.length() < getInt(R.integer.mobile_number_min_size)) {
            displayRedToast(R.string.msg_invalid_mobile_number);
            return;
        }
        if (address.isEmpty()) {
            displayRedToast(R.string.msg_enter_address);
            return;
        }
        if (country.isEmpty()) {
            displayRedToast(R.string.msg_select_country);
            return;
        }
        mGuardData.setFullName(fullname);
        mGuardData.setGender(gender.getValue().toLowerCase());
        mGuardData.setDialCode(dialCode);
        mGuardData.setMobileNumber(mobileNumber);
        mGuardData.setAddress(address);
        mGuardData.setCountryName(country);
        mGuardData.setIdNumber(idNumber);


        // Looks up the picker entry matching both texts. With no match, only the dial code and
        // country name are set, and any other fields keep their earlier values.
        LocaleData localeData = mCountryCodePickerDialog.getLocaleData(dialCode, country);
        if (localeData != null) {
            mSelectedLocaleData.update(localeData);
        } else {
            mSelectedLocaleData.setDialCode(dialCode);
            mSelectedLocaleData.setCountryName(country);
        }
        // The guard cached by loadData is the baseline. trimEquals ignores surrounding spaces, so
        // a stored "+20" and a form "+20 " with the same number go straight to the update without
        // an OTP.
        GuardResponse guard = this.getPrefs().getGuardData();

        if (!StringUtils.trimEquals(guard.getDialCode(), dialCode) ||
                !StringUtils.trimEquals(guard.getMobileNumber(), mobileNumber)) {
            requestAvailability();
        } else {
            requestUpdateProfile();
        }

    }

    /**
     * Uses the current time in milliseconds as the id and inside the email string sent with the
     * availability check. On success the OTP sheet takes over, and onOTPVerified sends the update.
     */
    private void requestAvailability() {
        showLoading();
        final String randomId = String.valueOf(System.currentTimeMillis());

        this.mAccountController.requestAccountAvailability(mGuardData.getFullName(), "abc".concat(randomId).concat("@testing.test"),                 randomId, mGuardData.getMobileNumber(), mSelectedLocaleData, this.getFcmToken(),                 new Request<BaseResponse>() {
                    @Override
                    public void onSuccess(@NonNull final BaseResponse response) {

                        hideLoading();
                        // The sheet is shown on the child fragment manager. A verified code comes
                        // back through onOTPVerified, which sends the update.
                        // A profile closed while the check was pending has no child manager, and
                        // nothing is shown.
                        SystemUtils.tryCatch(TAG, () -> OTPVerificationBottomSheetFragment.Show(
                                mGuardData.getDialCode(), mGuardData.getMobileNumber(), getChildFragmentManager()));
                    }

                    @Override
                    public void onFailure(final boolean cancelled, final boolean serverAnswered, @NonNull final String msg) {
                        handleRequestFailure(cancelled, serverAnswered, msg);
                    }

                });
    }

    /**
     * Sends the fields from mGuardData plus mProfileFile. On success it reloads the details, which
     * refreshes the cache and the views, and the alert's OK returns to view mode.
     */
    private void requestUpdateProfile() {
        this.showLoading();
        this.mAccountController.updateProfile(this.getGuardId(), mGuardData.getIdNumber(), mGuardData.getFullName(),
                mGuardData.getGender(), mGuardData.getDialCode(), mGuardData.getMobileNumber(), mGuardData.getAddress(),         mGuardData.getCountryName(), this.mProfileFile, new Request<String>() {
            @Override
            public void onSuccess(@NonNull final String message) {
                hideLoading();
                loadData();
                SystemUtils.tryCatch(TAG, () -> SystemUtils.displayAlert(getContext(), message, R.string.label_ok, () -> toggleEditing(false)));
            }

            @Override
            public void onFailure(final boolean cancelled, final boolean serverAnswered, @NonNull final String msg) {
                handleRequestFailure(cancelled, serverAnswered, msg);
            }

        });
    }

    /**
     * Entering edit mode copies the read-only address text into the editable field and attaches
     * the picker to both country texts. Leaving clears the address field and detaches the picker
     * with null listeners. The email layout change triggers the expansion listener that swaps the
     * address views.
     */
    private void toggleEditing(boolean isEditing) {
        if (isEditing) {
            mElEmailAddress.setExpanded(false);
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_done_white_24);
            mSpGender.setEnabled(true);
            ViewUtils.toggleEditing(mEtMobileNumber, true);
            ViewUtils.toggleEditing(mEtFullname, true);
            ViewUtils.toggleEditing(mEtIDNumber, true);
            mTvDialCodeBtn.setOnClickListener(v -> mCountryCodePickerDialog.show());
            mTvCountryBtn.setOnClickListener(v -> mCountryCodePickerDialog.show());
            ViewUtils.toggleVisibility(mIvLocationBtn, true);
            mEtAddress.setText(ViewUtils.getText(mTvAddress));
            mFabChangeAvatar.show();
            mIsInEditMode = true;
        } else {
            mElEmailAddress.setExpanded(true);
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_edit_white_24);
            mSpGender.setEnabled(false);
            ViewUtils.toggleEditing(mEtMobileNumber, false);
            ViewUtils.toggleEditing(mEtFullname, false);
            ViewUtils.toggleEditing(mEtIDNumber, false);
            mFabChangeAvatar.hide();
            mTvDialCodeBtn.setOnClickListener(null);
            mTvCountryBtn.setOnClickListener(null);
            ViewUtils.toggleVisibility(mIvLocationBtn, false);
            mEtAddress.setText("");
            mIsInEditMode = false;
        }
    }

    /**
     * The flag is cleared before onBackPress so it takes the dismiss branch; "no" leaves the
     * dialog in edit mode.
     */
    private void displayDiscardChanges() {
        if (getContext() == null) {
            Debug.LogE(TAG, "displayDiscardChanges context is null");
            return;
        }
        SystemUtils.displayAlert(getContext(), R.string.msg_discard_edit_profile_changes, R.string.label_yes,         R.string.label_no, () -> {
            mIsInEditMode = false;
            onBackPress();
        }, null);
    }

    private void onCountrySelected(@NonNull LocaleData localeData) {
        mTvDialCodeBtn.setText(localeData.getDialCode());
        mTvCountryBtn.setText(localeData.getCountryName());
    }

    /**
     * Re-checks the permission itself instead of reading grantResults, then retries the same
     * action or shows a denial toast.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CODE_CAPTURE_PERMISSIONS: {
                if (SystemUtils.hasCapturePermissions(getContext())) {
                    captureImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;
            }
            case CODE_PICK_IMAGE_PERMISSIONS: {
                if (SystemUtils.hasWritePermissions(getContext())) {
                    pickImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;
            }
        }
    }

    /**
     * The handler is only stopped here and released in onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        mThreadedHandler.stop();
        if (mAddressAnimator != null) {
            mAddressAnimator.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreadedHandler.release();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved; onViewCreated rebuilds the File from it.
        if (mProfileFile != null)
            outState.putString(STATE_FILE, mProfileFile.getPath());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The camera wrote into mProfileFile, so its URI is built from that file, whereas a
            // pick returns the image URI in data. Both are processed on the background handler.
            case CODE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> prepareImageFile(getActivity(), Uri.fromFile(mProfileFile)));
                }
                break;
            case CODE_PICK_IMAGE:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> prepareImageFile(getActivity(), data.getData()));
                }
                break;
        }
    }

    /**
     * Runs on the worker. On success mProfileFile is replaced by the processed file; on an
     * exception it is logged and the previous value stays. The avatar is redrawn on the UI thread
     * only while the fragment still has an activity.
     */
    @SuppressLint("MissingPermission")
    @WorkerThread
    private void prepareImageFile(@Nullable Activity activity, @Nullable Uri uri) {
        if (activity == null || uri == null) {
            return;
        }
        showLoading();
        try {
            mProfileFile = SystemUtils.handleUriForImage(activity, uri, MAX_PROFILE_SIZE, PROFILE_IMAGE_QUALITY);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> ImageUtils.setImage(mCivAvatar, mProfileFile, R.drawable.ic_user_avatar_placeholder));
        }
        hideLoading();
    }

    /**
     * In view mode it cancels both pending requests and dismisses; in edit mode it asks whether to
     * discard the changes.
     */
    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        if (!mIsInEditMode) {
            this.mAccountController.cancelGuardDetailsRequest();
            this.mAccountController.cancelUpdateProfileRequest();
            dismiss();
        } else {
            displayDiscardChanges();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.getDefault().post(new RefreshProfileDetailsEvent());
        super.onDismiss(dialog);
    }

    @Override
    public void onOTPVerified(@NonNull String verificationCode) {
        requestUpdateProfile();
    }

    @Override
    public void onOTPVerificationFailed(@NonNull Exception error) {
        hideLoading();
        displayRedToast(error.getMessage());
    }

    @Override
    protected int reEnterAnimationStyle() {
        return 0;
    }

    @Override
    protected int animationStyle() {
        return 0;
    }

    @Override
    protected int dialogTheme() {
        return 0;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_profile;
    }

    /**
     * Argument key written by buildArgs and read in initMembers.
     */
    public static final String OPEN_IN_EDIT_MODE = "open_in_edit_mode";

    @NonNull
    public static Bundle buildArgs(boolean openInEditMode) {

        Bundle args = new Bundle();
        args.putBoolean(OPEN_IN_EDIT_MODE, openInEditMode);
        return args;
    }

}
