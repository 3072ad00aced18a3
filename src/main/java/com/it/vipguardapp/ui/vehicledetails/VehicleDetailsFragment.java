/*
 * Loads the guard's vehicle details into a dialog and lets the guard edit the make, model,
 * registration number and photo, then saves them. The details are fetched when the dialog is
 * created and stored in Prefs. A successful fetch is what enables the edit/save button. A new
 * photo comes from the camera or the gallery. The result is resized and compressed on a background
 * handler into mVehicleFile, which is then shown and sent with the next update. mIsInEditMode is
 * shared by the edit/save button and the back action. Back dismisses directly only outside edit
 * mode; in edit mode it first asks whether to discard the changes.
 */
package com.it.vipguardapp.ui.vehicledetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.data.rest.accounts.AccountController;
import com.it.vipguardapp.data.rest.accounts.models.GuardDetailsResponse;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.helpers.ThreadedHandlerFactory;
import com.it.vipguardapp.ui.common.ImagePreviewFragment;
import com.it.vipguardapp.utils.FileUtils;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;
import com.it.vipguardapp.utils.ViewUtils;

import java.io.File;
import java.io.IOException;

/**
 * Responsible for loading and displaying guard vehicle details.<br>
 * It also handles editing and updating vehicle details.
 */
@SuppressWarnings("rawtypes")
public class VehicleDetailsFragment extends BaseDialogFragment {

    public static final String TAG = VehicleDetailsFragment.class.getSimpleName();
    /**
     * Bundle key for the path of mVehicleFile. It is written in onSaveInstanceState and read back
     * in onViewCreated.
     */
    private static final String STATE_FILE = "file";


    /**
     * Size limit passed to SystemUtils.handleUriForImage when the picked or captured image is
     * prepared.
     */
    private static final int MAX_VEHICLE_IMAGE_SIZE = 400;

    /**
     * Compression quality, as a percentage, passed with the size limit when the image is prepared.
     */
    private static final int VEHICLE_IMAGE_QUALITY = 70; // %

    /**
     * Request codes passed to the SystemUtils permission requests when capture or pick permissions
     * are missing.
     */
    private static final int CODE_CAPTURE_PERMISSIONS = 1;

    private static final int CODE_PICK_IMAGE_PERMISSIONS = 2;

    /**
     * Activity result codes. onActivityResult matches on these to tell a camera result from a
     * gallery result.
     */
    private static final int CODE_CAPTURE = 3;

    private static final int CODE_PICK_IMAGE = 4;


    /**
     * When true, the edit/save button saves and back asks before discarding. When false, the
     * button enters edit mode and back dismisses.
     */
    private boolean mIsInEditMode;

    private ImageButton mIbtBack;

    private ImageButton mIbtEditSaveAction;

    private FloatingActionButton mFabChangeVehicleImage;

    private ImageView mIvVehicle;

    private EditText mEtVehicleMake;

    private EditText mEtVehicleModel;

    private EditText mEtVehicleRegistrationNumber;

    private ContentLoadingProgressBar mProgressBar;

    private final AccountController mAccountController = new AccountController();

    /**
     * Stays null until an image is captured or picked. It is passed unchanged to the update
     * request, so a null value sends no new file from here.
     */
    @Nullable
    private File mVehicleFile;

    /**
     * Runs prepareImageFile off the main thread. It is stopped in onStop and released in
     * onDestroy, so image work started earlier can't outlive the fragment.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);


    /**
     * Displays {@link VehicleDetailsFragment} as a dialog.
     * @param fragmentManager
     */
    public static void launch(@NonNull FragmentManager fragmentManager)
    {
        Show(new VehicleDetailsFragment(), fragmentManager, TAG);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Restoring the file path here lets a camera result that arrives after recreation still
        // find the file it wrote to.
        super.onViewCreated(view, savedInstanceState);
        // The camera writes into mVehicleFile, so the file outlives a recreation while
        // it is open.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_FILE) != null)
            mVehicleFile = new File(savedInstanceState.getString(STATE_FILE));

        mIbtBack = view.findViewById(R.id.ibtBack);
        mIbtEditSaveAction = view.findViewById(R.id.ibtEditSaveAction);

        mIvVehicle = view.findViewById(R.id.ivVehicle);
        mFabChangeVehicleImage = view.findViewById(R.id.fabChangeVehicleImage);

        mEtVehicleMake = view.findViewById(R.id.etVehicleMake);
        mEtVehicleModel = view.findViewById(R.id.etVehicleModel);
        mEtVehicleRegistrationNumber = view.findViewById(R.id.etVehicleRegistrationNumber);

        mProgressBar = view.findViewById(R.id.progressBar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // setupViews must run before loadData. setupViews ends with hideLoading, so the reverse
        // order would hide the spinner loadData has just shown.
        setupViews();
        loadData();
    }

    /**
     * Sets up views, listeners and adapters.
     */
    private void setupViews()
    {
        // Stays disabled until updateViews runs after a successful fetch, so editing can't start
        // on empty fields.
        mIbtEditSaveAction.setEnabled(false);
        mIbtBack.setOnClickListener(view -> onBackPress());

        // One button does two jobs. Outside edit mode it only enters editing; inside edit mode it
        // validates the fields and submits them.
        mIbtEditSaveAction.setOnClickListener(view -> {

            if (mIsInEditMode)
                updateVehicleDetails();

            else
                toggleEditing(true);
        });

        mIsInEditMode = false;
        mFabChangeVehicleImage.setOnClickListener(view -> onChangeVehcileImageClick());

        toggleEditing(false);
    }

    /**
     * Toggles edit mode on views for this theme.
     * @param edit
     */
    private void toggleEditing(boolean edit)
    {
        ViewUtils.toggleEditing(mEtVehicleMake, edit);
        ViewUtils.toggleEditing(mEtVehicleModel, edit);
        ViewUtils.toggleEditing(mEtVehicleRegistrationNumber, edit);

        if (edit)
        {
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_done_white_24);
            mFabChangeVehicleImage.show();

            // edit is always true in this branch, so this sets edit mode on.
            mIsInEditMode = edit;
        }
        else
        {
            mIbtEditSaveAction.setImageResource(R.drawable.baseline_edit_white_24);
            mFabChangeVehicleImage.hide();

            mIsInEditMode = false;
        }
    }

    /**
     * Upon this action, we try to display an dialog prompting
     * user to choose an action between capturing a new image
     * and picking an existing image from gallery.<br>
     * Clicking on any of the two options, checks for corresponding
     * permissions before executing them.
     */
    private void onChangeVehcileImageClick()
    {
        // Gallery is the positive button and camera the neutral one. Each choice closes the dialog
        // after starting its action.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(R.string.label_choose_vehicle_image_options);
        builder.setPositiveButton(R.string.label_gallery, (dialogInterface, i) -> {

            pickImage();
            dialogInterface.dismiss();
        });
        builder.setNeutralButton(R.string.label_camera, (dialogInterface, i) -> {

            captureImage();
            dialogInterface.dismiss();
        });

        builder.create().show();
    }

    /**
     * Invokes image picker intent to enable user choose an image
     * file from gallery or any other compatible application.
     */
    @SuppressLint("IntentReset")
    private void pickImage() {

        // The gallery pick needs write permission. If it is missing, only the permission request
        // is made and no picker opens on this click.
        if (SystemUtils.hasWritePermissions(getContext())) {

            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // setType replaces the URI given to the constructor, so the pick is resolved by MIME
            // type; the lint check for this is suppressed above.
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // Wrapping the intent in a chooser lets the guard pick any app that can return an
            // image.
            startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.label_image_picker)),
                    CODE_PICK_IMAGE);
        }
        else
        {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }

    /**
     * Tries invocation of a camera intent that fires up this
     * device's camera application.
     */
    @SuppressLint("MissingPermission")
    private void captureImage()
    {
        if (SystemUtils.hasCapturePermissions(getContext()))
        {
            try {

                // A new temp file is made on every capture, replacing any earlier mVehicleFile. If
                // creating it throws IOException, the error is logged and the camera never starts.
                mVehicleFile = FileUtils.createTempFile();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the full image to this URI from FileUtils. The file itself
                // is then read in onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileUtils.getFileUri(getContext(), mVehicleFile));

                startActivityForResult(takePictureIntent, CODE_CAPTURE);

            } catch (IOException e) {

                Debug.LogE(TAG, e);
            }
        }
        else
        {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }

    /**
     * If this device is online and all necessary details required for
     * update has been provided, then we hit server for update.
     */
    private void updateVehicleDetails()
    {
        // The offline check comes before validation, so with no connection the fields are never
        // checked.
        if (isOffline()) {

            displayInternetIssue();
            return;
        }

        String make = ViewUtils.getText(mEtVehicleMake);
        String model = ViewUtils.getText(mEtVehicleModel);
        String registrationNumber = ViewUtils.getText(mEtVehicleRegistrationNumber);

        // Only the first empty field is reported. For example, with make "Toyota" and an empty
        // model, only msg_enter_verhicle_model is shown and no request is sent.
        if (make.isEmpty())
        {
            displayRedToast(R.string.msg_enter_vehicle_make);
        }
        else if (model.isEmpty())
        {
            displayRedToast(R.string.msg_enter_verhicle_model);
        }
        else if (registrationNumber.isEmpty())
        {
            displayRedToast(R.string.msg_enter_verhicle_registration_number);
        }
        else
        {
            showLoading();
            // The image is whatever mVehicleFile holds now: null if none was chosen, otherwise the
            // prepared file.
            mAccountController.updateVehicleDetails(getGuardId(), make, model, registrationNumber,
                    mVehicleFile,
                    new Request<String>() {

                @Override
                public void onSuccess(@NonNull String message) {

                    hideLoading();
                    // Reloading after the save refreshes both the views and the guard data stored
                    // in Prefs from the server.
                    loadData();

                    // Edit mode ends only when OK is tapped. Until then mIsInEditMode stays true.
                    // tryCatch keeps a missing context from throwing in the callback.
                    SystemUtils.tryCatch(TAG, () -> SystemUtils.displayAlert(getContext(),
                            message, R.string.label_ok,
                            () -> toggleEditing(false)));
                }

                @Override
                public void onFailure(boolean cancelled,
                                      boolean serverAnswered,
                                      @NonNull String message) {

                    handleRequestFailure(cancelled, serverAnswered, message);
                }
            });
        }
    }

    /**
     * Checks if device has internet connection available, the loads
     * guard vehicle details from this device's owner from server.
     */
    private void loadData()
    {
        // Without a connection nothing is fetched, and the edit/save button stays disabled from
        // setupViews.
        if (isOffline())
        {
            displayInternetIssue();
            return;
        }

        showLoading();
        mAccountController.requestVehicleDetails(getGuardId(),
                new Request<GuardDetailsResponse>() {
            @Override
            public void onSuccess(@NonNull GuardDetailsResponse guardDetailsResponse) {

                hideLoading();

                // The response is saved to Prefs before the views are updated, so other screens
                // see the same data.
                getPrefs().setGuard(guardDetailsResponse);
                updateViews(guardDetailsResponse);
            }

            @Override
            public void onFailure(boolean cancelled,
                                  boolean serverAnswered,
                                  @NonNull String message) {

                handleRequestFailure(cancelled, serverAnswered, message);
            }
        });
    }

    /**
     * Uses details in response to populate data on views.
     * @param guardDetails
     */
    private void updateViews(@NonNull GuardDetailsResponse guardDetails)
    {
        // This is the only place the button is enabled, so one successful load is needed before
        // editing.
        mIbtEditSaveAction.setEnabled(true);

        mEtVehicleMake.setText(guardDetails.getVehicleMake());
        mEtVehicleModel.setText(guardDetails.getVehicleModel());
        mEtVehicleRegistrationNumber.setText(guardDetails.getVehicleRegistrationNumber());

        ImageUtils.setImage(mIvVehicle, guardDetails.getVehicleImage(),
                R.drawable.response_vehicle_placeholder);

        // Tapping the image opens a preview only when there is an image URL. Otherwise the old
        // listener is cleared, so a stale URL can't be opened after reloading.
        if (StringUtils.isNotBlank(guardDetails.getVehicleImage()))
        {
            mIvVehicle.setOnClickListener(view -> ImagePreviewFragment.launch(getChildFragmentManager(),
                    guardDetails.getVehicleImage(),
                    getString(R.string.label_response_vehicle_image_title)));
        }
        else
        {
            mIvVehicle.setOnClickListener(null);
        }
    }

    /**
     * Displays loading spinner.
     */
    @Override
    protected void showLoading() {

        // tryCatch lets these calls run even when the progress bar or fragment state can't take
        // them, without crashing.
        SystemUtils.tryCatch(TAG, mProgressBar::show);
    }

    /**
     * Hides loading spinner.
     */
    @Override
    protected void hideLoading() {

        SystemUtils.tryCatch(TAG, mProgressBar::hide);
    }

    /**
     * Handles display of prompt for intending user to verify if
     * to discard changes made or not.
     */
    private void displayDiscardChanges()
    {
        // Without a context no alert can be built, so the back action is logged and ignored.
        if (getContext() == null) {

            Debug.LogE(TAG, "displayDiscardChanges context is null");
            return;
        }

        SystemUtils.displayAlert(getContext(), R.string.msg_discard_edit_vehicle_changes,
                R.string.label_yes, R.string.label_no,
                () -> {

                    // Edit mode is cleared first so the onBackPress below takes the dismiss branch
                    // instead of prompting again. Choosing no passes null and keeps the dialog
                    // open.
                    mIsInEditMode = false;
                    onBackPress();
                }, null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null file is saved. When it is absent, onViewCreated leaves mVehicleFile as
        // it is.
        if (mVehicleFile != null)
            outState.putString(STATE_FILE, mVehicleFile.getPath());
    }

    /**
     * Upon results from request for capture or image pick, we retrieve
     * captured or picked image file compress to {@link #VEHICLE_IMAGE_QUALITY}
     * quality so the prepare for upload to server and display in appropriate
     * view.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case CODE_CAPTURE:

                if (resultCode == Activity.RESULT_OK)
                {
                    // The camera result carries no data. The image is read from the mVehicleFile
                    // that captureImage created.
                    mThreadedHandler.postMethod(() -> prepareImageFile(getActivity(),
                            Uri.fromFile(mVehicleFile)));
                }
                break;

            case CODE_PICK_IMAGE:

                // A gallery result must carry data, since the picked image's URI comes from
                // data.getData().
                if ((data != null) && (resultCode == Activity.RESULT_OK))
                {
                    mThreadedHandler.postMethod(() -> prepareImageFile(getActivity(), data.getData()));
                }
                break;
        }
    }

    /**
     * Resizes and compresses the chosen image into the vehicle file,
     * then displays it on the vehicle image view.
     * @param activity
     * @param imageUri
     */
    @SuppressLint("MissingPermission")
    @WorkerThread
    private void prepareImageFile(@Nullable Activity activity,
                                  @Nullable Uri imageUri)
    {
        // The activity or URI may be null, for example when the fragment is detached; in that case
        // nothing is prepared.
        if (activity == null || imageUri == null)
            return;

        showLoading();
        try
        {
            // On success mVehicleFile is replaced by the prepared file. On an exception it keeps
            // its previous value, which may be the raw capture file or null.
            mVehicleFile = SystemUtils.handleUriForImage(activity, imageUri,
                    MAX_VEHICLE_IMAGE_SIZE,
                    VEHICLE_IMAGE_QUALITY);
        }
        catch (Exception e) {

            Debug.LogE(TAG, e);
        }

        // The image view can only be changed on the main thread, so the update is posted there,
        // and only while still attached.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(() -> ImageUtils.setImage(mIvVehicle,
                    mVehicleFile, R.drawable.ic_user_avatar_placeholder));
        }

        hideLoading();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping in onStop keeps queued image work from running while the dialog is not visible.
        mThreadedHandler.stop();
    }

    /**
     * Helps to properly release handlers so as to minimise
     * memory leaks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mThreadedHandler.release();
    }

    /**
     * Upond confirmed back pressed action, we hide keyboard
     * and dismiss dialog.
     */
    @Override
    protected void onBackPress() {

        SystemUtils.hideKeyboard(getContext(), getDialog());

        if (!mIsInEditMode) {

            // Both requests are cancelled before dismissing, so a late response can't try to
            // update this dialog after it is gone.
            mAccountController.cancelVehicleDetailsRequest();
            mAccountController.cancelVehicleDetailsUpdate();

            dismiss();
        }
        else
        {
            displayDiscardChanges();
        }
    }

    /**
     * Gives fragment's root layout ID.
     * @return
     */
    @Override
    protected int getRootLayoutId() {

        return R.layout.fragment_vehicle_details;
    }

    /**
     * These three hooks all return 0; what a zero value selects is decided by BaseDialogFragment.
     */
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
}
