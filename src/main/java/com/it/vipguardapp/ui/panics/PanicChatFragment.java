/*
 * Shows a dialog with a web chat page for one panicked client, plus a header with that client's
 * name, number and avatar and a call button. Arguments from buildArgs are read in initMembers
 * before setupViews, which loads the chat URL built from the guard id and the client id. The page
 * reaches back into the fragment through a JavaScript bridge named "Android": handleClick offers
 * gallery or camera, and handleimageClick opens an image preview. A picked or captured image goes
 * through a permission check, then onActivityResult, then sendAttachment on a background handler
 * thread, which uploads it through ChatController. mAttachmentFile is the shared state along that
 * path: it is saved across recreation and replaced by the processed file before upload.
 */
package com.it.vipguardapp.ui.panics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.data.rest.CHAT_URLS;
import com.it.vipguardapp.data.rest.chat.ChatController;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.customviews.SquareImageViewH;
import com.it.vipguardapp.support.helpers.SmoothView;
import com.it.vipguardapp.support.helpers.ThreadedHandlerFactory;
import com.it.vipguardapp.ui.common.ImagePreviewFragment;
import com.it.vipguardapp.utils.FileUtils;
import com.it.vipguardapp.utils.ImageUtils;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class PanicChatFragment extends BaseDialogFragment {

    public static final String TAG = "PanicChatFragment";
    /**
     * Bundle key for the attachment path; onSaveInstanceState writes it and onViewCreated reads it
     * back.
     */
    private static final String STATE_FILE = "file";

    /**
     * Codes 1 to 3 come back through onRequestPermissionsResult and codes 4 and 5 through
     * onActivityResult. Each switch only needs its own codes to be distinct.
     */
    private static final int CODE_CALL_PERMISSIONS = 1;
    private static final int CODE_CAPTURE_PERMISSIONS = 2;
    private static final int CODE_PICK_IMAGE_PERMISSIONS = 3;
    private static final int CODE_CAPTURE = 4;
    private static final int CODE_PICK_IMAGE = 5;

    private TextView mTvToolbarTitle;
    private ImageButton mIbtBack;

    private CircleImageView mCivAvatar;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private SquareImageViewH mIvPhoneCallBtn;
    private ContentLoadingProgressBar mProgressBar;

    private WebView mWvChat;

    /**
     * The error layout and the web view are swapped as a pair. A failed main-frame load hides
     * mWebPage and shows mErrorPage, and Retry does the reverse.
     */
    private SmoothView mErrorPage;
    private SmoothView mWebPage;

    /**
     * Used only by sendAttachment, for the upload.
     */
    private final ChatController mChatController = new ChatController();

    /**
     * Runs sendAttachment off the UI thread. It is stopped in onStop and released in onDestroy.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler
            = ThreadedHandlerFactory.Create(TAG);

    /**
     * Set in initMembers. Bundle.getString with a default returns "" for a missing or null value,
     * so the chat URL and the upload never receive null here.
     */
    @NonNull
    private String mPanickedClientId = "";

    private String mPanicFullName = "";
    private String mPanicMobileNumber = "";
    private String mPanicAvatar = "";

    /**
     * Null until the camera is used. It first holds the camera's output file, and sendAttachment
     * then replaces it with the file returned by handleUriForImage.
     */
    @Nullable
    private File mAttachmentFile;

    /**
     * Shows a new instance as a dialog under TAG. The args should come from buildArgs, because
     * initMembers reads exactly those four keys.
     */
    public static void launch(@NonNull FragmentManager fragmentManager,
                              @NonNull Bundle args) {

        DialogFragment fragment = new PanicChatFragment();
        fragment.setArguments(args);
        Show(fragment, fragmentManager, TAG);
    }


    /**
     * The keys written here are the ones initMembers reads; a renamed key would make that field
     * fall back to "". PanicProfileFragment passes the client id, mobile number, full name and
     * avatar, in that order.
     */
    @NonNull
    public static Bundle buildArgs(@NonNull String panickedClientId,
                                   @NonNull String mobileNumber,
                                   @NonNull String fullName,
                                   @NonNull String avatar)
    {
        Bundle args = new Bundle();
        args.putString("client_id", panickedClientId);
        args.putString("mobile", mobileNumber);
        args.putString("fname", fullName);
        args.putString("cov_picture", avatar);

        return args;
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
    protected int reEnterAnimationStyle() {  return 0; }


    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_chat;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The camera writes into mAttachmentFile, so the file outlives a recreation while
        // it is open.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_FILE) != null)
            mAttachmentFile = new File(savedInstanceState.getString(STATE_FILE));

        //---- main views ----//
        mTvToolbarTitle = view.findViewById(R.id.tvCustomToolbar);
        mIbtBack = view.findViewById(R.id.ibtBack);

        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvTitle = view.findViewById(R.id.tvTitle);
        mTvSubtitle = view.findViewById(R.id.tvSubtitle);
        mIvPhoneCallBtn = view.findViewById(R.id.ivPhoneCallBtn);
        mProgressBar = view.findViewById(R.id.progressBar);

        //---- web views ----//
        mWvChat = view.findViewById(R.id.wvChat);

        // Both wrappers get 500L, so the two views switch with the same setting.
        mErrorPage = new SmoothView(view.findViewById(R.id.webPageErrorLayout), 500L);
        mWebPage = new SmoothView(mWvChat, 500L);

        // Retry stops any load in progress and clears the cache and history, so the reload fetches
        // the page again. It then hides the error layout and shows the web view.
        view.findViewById(R.id.btRetry).setOnClickListener(v -> {
            mWvChat.stopLoading();
            mWvChat.clearCache(true);
            mWvChat.clearHistory();

            mErrorPage.hide();

            mWvChat.reload();
            mWebPage.show();
        });
    }


    /**
     * The views are already bound in onViewCreated. initMembers must run before setupViews,
     * because setupViews reads the header fields and the client id for the URL.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initMembers();

        setupViews();
    }


    /**
     * getArgs supplies the bundle built by buildArgs. Each missing key becomes "".
     */
    private void initMembers() {
        mPanickedClientId = getArgs().getString("client_id", "");
        mPanicFullName = getArgs().getString("fname", "");
        mPanicMobileNumber = getArgs().getString("mobile", "");
        mPanicAvatar = getArgs().getString("cov_picture", "");
    }


    /**
     * setupWebView runs before loadUrl, so the client and the JavaScript bridge are in place for
     * the first load.
     */
    @SuppressLint("MissingPermission")
    private void setupViews() {
        mTvToolbarTitle.setText(R.string.label_panic_chat);

        mIbtBack.setOnClickListener(v -> onBackPress());
        mIbtBack.setVisibility(View.VISIBLE);

        setupWebView();

        mTvTitle.setText(mPanicFullName);
        mTvSubtitle.setText(mPanicMobileNumber);

        ImageUtils.setImage(mCivAvatar, mPanicAvatar, R.drawable.ic_user_avatar_placeholder);

        // Without call permission the button only asks for it. When the user grants it,
        // onRequestPermissionsResult places the call under CODE_CALL_PERMISSIONS.
        mIvPhoneCallBtn.setOnClickListener(v -> {
            if (!SystemUtils.hasCallPermissions(getContext())) {
                SystemUtils.requestCallPermission(this, CODE_CALL_PERMISSIONS);
            }
            else {
                SystemUtils.makePhoneCall(getContext(), mPanicMobileNumber);
            }
        });

        // With missing arguments the client id here is "".
        mWvChat.loadUrl(CHAT_URLS.panicChatUrl(getGuardId(), mPanickedClientId));
    }


    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    private void setupWebView() {
        WebSettings webSettings = mWvChat.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        mWvChat.setWebViewClient(new WebViewClient() {

            // Only the first finished page hides the progress bar. Later finishes, such as a Retry
            // reload, leave it alone.
            private boolean firstTimeLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (!firstTimeLoaded) {
                    mProgressBar.hide();
                    firstTimeLoaded = true;
                }
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Called for any failed resource; only a failed main page shows the error layout.
                if (!request.isForMainFrame()) return;

                // Hides the progress bar here as well, since a failed first load may never reach
                // the onPageFinished hide.
                hideLoading();

                SystemUtils.tryCatch(TAG, () -> {
                    mWebPage.hide();
                    mErrorPage.show();
                });
            }
        });

        mWvChat.addJavascriptInterface(this, "Android");
    }


    @Override
    @AnyThread
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, () -> {
            if (getActivity() == null) return;

            getActivity().runOnUiThread(mProgressBar::show);
        });
    }


    /**
     * Posts the hide to the UI thread, the counterpart of showLoading. It is a no-op when
     * detached.
     */
    @Override
    @AnyThread
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> {
            if (getActivity() == null) return;

            getActivity().runOnUiThread(mProgressBar::hide);
        });
    }


    /**
     * Called by page script through the bridge, and the value argument is ignored. The dialog
     * offers gallery (positive button) or camera (neutral button), and both paths check
     * permissions first.
     */
    @JavascriptInterface
    public void handleClick(String value) {
        if (getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.label_choose_attachment_options);

        builder.setPositiveButton(R.string.label_gallery, (dialog, which) -> {
            pickImage();
            dialog.dismiss();
        });

        builder.setNeutralButton(R.string.label_camera, (dialog, which) -> {
            captureImage();
            dialog.dismiss();
        });

        // WebView calls this on its bridge thread, so the dialog is made and shown on the UI thread.
        mWvChat.post(() -> builder.create().show());
    }


    /**
     * Also called from page script. A non-blank URL opens a child preview dialog; a blank one is
     * ignored.
     */
    @JavascriptInterface
    public void handleimageClick(String url) {
        if (getContext() == null) return;

        if (!StringUtils.isBlank(url)) {
            ImagePreviewFragment.launch(getChildFragmentManager(), ImagePreviewFragment.buildArgs(url));
        }
    }


    /**
     * Permission is checked again instead of reading grantResults. On a grant the original action
     * is retried; otherwise a red toast is shown. Unknown codes fall through with no effect.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (getContext() == null) return;

        switch (requestCode) {
            case CODE_CALL_PERMISSIONS:
                if (SystemUtils.hasCallPermissions(getActivity()))
                    SystemUtils.makePhoneCall(getContext(), mPanicMobileNumber);
                else
                    displayRedToast(R.string.msg_permission_denied);
                break;

            case CODE_CAPTURE_PERMISSIONS:
                if (SystemUtils.hasCapturePermissions(getContext()))
                    captureImage();
                else
                    displayRedToast(R.string.msg_permission_denied);

                break;

            case CODE_PICK_IMAGE_PERMISSIONS:
                if (SystemUtils.hasWritePermissions(getContext()))
                    pickImage();
                else
                    displayRedToast(R.string.msg_permission_denied);

                break;
        }
    }


    /**
     * Stops the background handler used for uploads. onDestroy releases it afterwards.
     */
    @Override
    public void onStop() {
        super.onStop();

        mThreadedHandler.stop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        mThreadedHandler.release();
    }


    /**
     * Opens the gallery chooser only once hasWritePermissions passes; otherwise it requests
     * permission and is retried from onRequestPermissionsResult. EXTRA_LOCAL_ONLY asks for images
     * already on the device, and the choice returns under CODE_PICK_IMAGE.
     */
    private void pickImage() {
        if (SystemUtils.hasWritePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_image_picker)), CODE_PICK_IMAGE);
        }

        else {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }


    /**
     * Creates a temp file and hands its URI to the camera app as EXTRA_OUTPUT. onActivityResult
     * then reads the photo from mAttachmentFile rather than from the result intent. If the file
     * cannot be created, the error is only logged and no camera opens.
     */
    @SuppressLint("MissingPermission")
    private void captureImage() {
        if (SystemUtils.hasCapturePermissions(getContext())) {
            try {
                mAttachmentFile = FileUtils.createTempFile();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(getContext(), mAttachmentFile));
                startActivityForResult(intent, CODE_CAPTURE);
            }
            catch (IOException e) {
                Debug.LogE(TAG, e);
            }
        }
        else {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }


    /**
     * Keeps the camera target path, so a capture result that arrives after the fragment is
     * recreated can still find the file.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAttachmentFile != null)
            outState.putString(STATE_FILE, mAttachmentFile.getPath());
    }

    /**
     * Only RESULT_OK is handled, and cancelled results are dropped. A capture uploads the file in
     * mAttachmentFile, and a pick uploads the URI in the result data. Both are posted to the
     * background handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CODE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), Uri.fromFile(mAttachmentFile)));
                }
                break;

            case CODE_PICK_IMAGE:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), data.getData()));
                }
                break;
        }
    }


    /**
     * Runs on the handler thread and returns early on a null activity or URI. It first turns the
     * URI into a file with handleUriForImage and stores that in mAttachmentFile, then uploads it
     * for this guard and client. Any exception from these steps is logged and the progress bar is
     * hidden.
     */
    @WorkerThread
    @SuppressLint("MissingPermission")
    private void sendAttachment(@Nullable Activity activity, @Nullable Uri uri) {
        if (activity == null || uri == null) return;

        showLoading();

        try {
            mAttachmentFile = SystemUtils.handleUriForImage(activity, uri);

            mChatController.uploadPanicChatAttachment(getGuardId(), mPanickedClientId, mAttachmentFile, new Request<Void>() {
                @Override
                public void onSuccess(@NonNull Void result) {
                    PanicChatFragment.this.hideLoading();
                }

                @Override
                public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                    PanicChatFragment.this.hideLoading();

                    // Failure is reported only while an activity is attached and not finishing.
                    // handleRequestFailure is then run on the UI thread.
                    if (PanicChatFragment.this.getActivity() == null
                            || PanicChatFragment.this.getActivity().isFinishing()) return;

                    PanicChatFragment.this.getActivity().runOnUiThread(
                            () -> PanicChatFragment.this.handleRequestFailure(cancelled, serverAnswered, message));
                }
            });
        }
        catch (Exception e) {
            Debug.LogE(TAG, e);
        }

        hideLoading();
    }


    /**
     * Hides the keyboard for this dialog before dismissing it.
     */
    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());

        dismiss();
    }
}
