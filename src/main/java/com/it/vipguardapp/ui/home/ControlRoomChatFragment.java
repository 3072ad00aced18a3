/*
 * Hosts the control-room chat page in a WebView. Control-room info comes from Prefs or, when its
 * id is blank, from a ChatController request whose result is saved back to Prefs; only then are
 * the header, call button and WebView set up and the chat URL for this guard and room loaded. The
 * page calls back through a JavaScript bridge named "Android" to open an attachment chooser or an
 * image preview. Chosen or captured images pass through permission checks, startActivityForResult
 * and onActivityResult into sendAttachment on a background handler, which uploads them while
 * toggling the progress bar on the UI thread.
 */
package com.it.vipguardapp.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.rest.Request;
import com.it.vipguardapp.base.ui.BaseFragment;
import com.it.vipguardapp.data.rest.CHAT_URLS;
import com.it.vipguardapp.data.rest.chat.ChatController;
import com.it.vipguardapp.data.rest.location.models.ControlRoomInfo;
import com.it.vipguardapp.support.Debug;
import com.it.vipguardapp.support.customviews.SquareImageViewH;
import com.it.vipguardapp.support.helpers.KeyboardVisibilityHandler;
import com.it.vipguardapp.support.helpers.SinglePostHandlerFactory;
import com.it.vipguardapp.support.helpers.SmoothView;
import com.it.vipguardapp.support.helpers.ThreadedHandlerFactory;
import com.it.vipguardapp.ui.common.ImagePreviewFragment;
import com.it.vipguardapp.utils.FileUtils;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class ControlRoomChatFragment extends BaseFragment {
    public static final String TAG = ControlRoomChatFragment.class.getSimpleName();
    /**
     * Bundle key under which the pending capture file's path is saved and restored.
     */
    private static final String STATE_FILE = "file";
    /**
     * Codes 1 to 3 come back through onRequestPermissionsResult and 4 to 5 through
     * onActivityResult; each must stay distinct within its own callback.
     */
    private static final int CODE_CALL_PERMISSIONS = 1;
    private static final int CODE_CAPTURE_PERMISSIONS = 2;
    private static final int CODE_PICK_IMAGE_PERMISSIONS = 3;
    private static final int CODE_CAPTURE = 4;
    private static final int CODE_PICK_IMAGE = 5;
    @Nullable private HomeContract mHomeContract;
    /**
     * Target file for the camera between captureImage and onActivityResult; sendAttachment later
     * overwrites it with the file returned by SystemUtils.handleUriForImage.
     */
    @Nullable private File mAttachmentFile;
    private final ChatController mChatController = new ChatController();
    private final SinglePostHandlerFactory.SinglePostHandler mSinglePostHandler = SinglePostHandlerFactory.Create();
    /**
     * Background handler on which sendAttachment runs; stopped in onStop and released in
     * onDestroy.
     */
    private ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);

    private TextView mTvToolbarTitle, mTvTitle, mTvSubtitle;
    private ControlRoomInfo mControlRoomInfo;
    private CircleImageView mCivAvatar;
    private SquareImageViewH mIvPhoneCallBtn;
    private ContentLoadingProgressBar mProgressBar;
    private WebView mWvChat;

    /**
     * The error layout and the WebView are swapped through these wrappers: a failed main page
     * hides the web page and shows the error layout, Retry does the reverse.
     */
    private SmoothView mErrorPage, mWebPage;
    @Nullable private KeyboardVisibilityHandler mKeyboardHandler;


    @NonNull
    public static Fragment newInstance() {
        return new ControlRoomChatFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeContract) {
            mHomeContract = (HomeContract) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The camera writes into mAttachmentFile, so the file outlives a recreation while
        // it is open.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_FILE) != null)
            mAttachmentFile = new File(savedInstanceState.getString(STATE_FILE));
        mTvToolbarTitle = view.findViewById(R.id.tvCustomToolbar);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvTitle = view.findViewById(R.id.tvTitle);
        mTvSubtitle = view.findViewById(R.id.tvSubtitle);
        mIvPhoneCallBtn = view.findViewById(R.id.ivPhoneCallBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
        mWvChat = view.findViewById(R.id.wvChat);

        mErrorPage = new SmoothView(view.findViewById(R.id.webPageErrorLayout), 500);
        mWebPage = new SmoothView(mWvChat, 500);

        // Retry
        view.findViewById(R.id.btRetry)
                .setOnClickListener(v -> {
                    // Loading is stopped and the cache, including disk files, and history are
                    // cleared before the reload, then the web page is shown again in place of the
                    // error layout.
                    mWvChat.stopLoading();
                    mWvChat.clearCache(true);
                    mWvChat.clearHistory();
                    mErrorPage.hide();
                    mWvChat.reload();
                    mWebPage.show();
                });

        // Keyboard handler
        View rootView = view.findViewById(R.id.clRoot);
        // The keyboard handler needs the activity; without one mKeyboardHandler stays null and
        // keyboard changes are never reported.
        if (getActivity() != null) {
            mKeyboardHandler = new KeyboardVisibilityHandler(rootView, getActivity(), this::onKeyboardVisibilityChange);
        }
    }

    private void onKeyboardVisibilityChange(boolean isVisible) {
        if (mHomeContract != null) {
            mHomeContract.onKeyboardVisibilityChanged(isVisible);
        }

        // pageDown(true) jumps to the bottom of the page so the latest messages stay in view; it
        // is posted with a delay of 256 rather than run at once.
        mSinglePostHandler.postMethod(() -> mWvChat.pageDown(true), 256);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The returned info is dereferenced straight away, so Prefs must return an object even
        // when nothing is stored.
        mControlRoomInfo = getPrefs().getControlRoomInfo();

        // A non-blank stored id skips the network request; otherwise the info is fetched and
        // saved, so later openings use the stored copy.
        if (StringUtils.isNotBlank(mControlRoomInfo.getControlRoomId())) {
            setupViews();
            if (mKeyboardHandler != null) {
                // In both branches keyboard listeners are attached only after setupViews has
                // configured the WebView.
                mKeyboardHandler.attachKeyboardListeners();
            }
        } else {
            // Request chat-room information
            mChatController.requestControlRoomInfo(new Request<ControlRoomInfo>() {
                @Override
                public void onSuccess(@NonNull ControlRoomInfo result) {
                    mControlRoomInfo = result;

                    // Update the prefs
                    getPrefs().setControlRoomInfo(result);
                    setupViews();
                    if (mKeyboardHandler != null) {
                        mKeyboardHandler.attachKeyboardListeners();
                    }
                }

                @Override
                public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                    // On failure setupViews never runs, so no chat URL is loaded and the keyboard
                    // listeners stay detached.
                    handleRequestFailure(cancelled, serverAnswered, message);
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    private void setupViews() {
        mTvToolbarTitle.setText(R.string.label_control_room_chat);

        // Header
        mTvTitle.setText(R.string.label_control_room);
        mTvSubtitle.setText(mControlRoomInfo.getMobileNumber());
        // Glide ties the load to the avatar view's lifecycle; thumbnail(0.1f) first shows a copy
        // at one tenth of the full size.
        Glide.with(mCivAvatar)
                .load(mControlRoomInfo.getAvatar())
                .apply(new RequestOptions().placeholder(R.drawable.ic_control_room_round))
                .thumbnail(0.1f)
                .into(mCivAvatar);

        mIvPhoneCallBtn.setOnClickListener(v -> {
            // Without permission the request goes out with CODE_CALL_PERMISSIONS, and the call is
            // placed from onRequestPermissionsResult once it is granted.
            if (SystemUtils.hasCallPermissions(getContext())) {
                SystemUtils.makePhoneCall(getContext(), mControlRoomInfo.getMobileNumber());
            } else {
                SystemUtils.requestCallPermission(this, CODE_CALL_PERMISSIONS);
            }
        });

        // Setup webView
        setupWebView();

        // Load url
        String url = CHAT_URLS.controlRoomChatUrl(getGuardId(), mControlRoomInfo.getControlRoomId());
        mWvChat.loadUrl(url);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        WebSettings webSettings = mWvChat.getSettings();

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {
            // Only the first finished load hides the progress bar; later loads such as a Retry
            // reload leave it alone.
            private boolean firstTimeLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!firstTimeLoaded) {
                    hideLoading();
                    firstTimeLoaded = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called for failures of any resource, so only a failed main
                // page replaces the web page with the error layout.
                if (request.isForMainFrame()) {
                    hideLoading();
                    SystemUtils.tryCatch(TAG, () -> {
                        mWebPage.hide();
                        mErrorPage.show();
                    });
                }
                // The base handler still runs after the error layout is shown.
                super.onReceivedError(view, request, error);
            }
        };
        mWvChat.setWebViewClient(webViewClient);
        mWvChat.addJavascriptInterface(this, "Android");
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_chat;
    }

    @Override
    protected void showLoading() {
        // showLoading is called from sendAttachment on the background handler, so the progress bar
        // change is posted to the UI thread; with no activity attached nothing happens.
        SystemUtils.tryCatch(TAG, () -> {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(mProgressBar::show);
        });
    }

    @Override
    protected void hideLoading() {
        // hideLoading is reached from the WebViewClient and from upload callbacks, so it hops to
        // the UI thread the same way and logs any exception through Debug.LogE.
        try {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(mProgressBar::hide);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    // Text events from the chat page are ignored
    @JavascriptInterface
    public void handletext(String value) {

    }

    /**
     * The value from the page is ignored; the dialog offers the gallery or the camera, and each
     * choice starts its action before dismissing the dialog.
     */
    @JavascriptInterface
    public void handleClick(String value) {
        if (getContext() == null) {
            return;
        }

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
     * The page passes the tapped image's URL; blank URLs are ignored and others open in an
     * ImagePreviewFragment under this fragment.
     */
    @JavascriptInterface
    public void handleimageClick(String imageUrl) {
        if (getContext() == null || StringUtils.isBlank(imageUrl)) {
            return;
        }

        ImagePreviewFragment.launch(getChildFragmentManager(), ImagePreviewFragment.buildArgs(imageUrl));
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (getContext() == null) {
            return;
        }

        // Each case checks the permission again instead of reading grantResults, then retries the
        // action that asked for it; a denial shows a red toast.
        switch (requestCode) {
            case CODE_CALL_PERMISSIONS:
                if (SystemUtils.hasCallPermissions(getContext())) {
                    SystemUtils.makePhoneCall(getContext(), mControlRoomInfo.getMobileNumber());
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;

            case CODE_CAPTURE_PERMISSIONS:
                if (SystemUtils.hasCapturePermissions(getContext())) {
                    captureImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;

            case CODE_PICK_IMAGE_PERMISSIONS:
                if (SystemUtils.hasWritePermissions(getContext())) {
                    pickImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
        }
    }

    /**
     * Gated on write permission; the picker asks only for local images inside a chooser, and the
     * chosen Uri returns under CODE_PICK_IMAGE.
     */
    private void pickImage() {
        if (SystemUtils.hasWritePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_image_picker)), CODE_PICK_IMAGE);
        } else {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }

    @SuppressLint("MissingPermission")
    private void captureImage() {
        // The temp file's Uri goes in EXTRA_OUTPUT, so the camera writes the photo there and
        // onActivityResult reads mAttachmentFile instead of the result intent; if the file cannot
        // be created the IOException is logged and no camera starts.
        if (SystemUtils.hasCapturePermissions(getContext())) {
            try {
                // Create the file where the photo should go
                mAttachmentFile = FileUtils.createTempFile();
                // Continue only if the File was successfully created
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(getContext(), mAttachmentFile));
                startActivityForResult(takePictureIntent, CODE_CAPTURE);
            } catch (IOException e) {
                Debug.LogE(TAG, e);
            }
        } else {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null path is saved; onViewCreated restores it so a capture survives
        // recreation while the camera is open.
        if (mAttachmentFile != null)
            outState.putString(STATE_FILE, mAttachmentFile.getPath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The upload runs on the background handler with the file the camera wrote
                    // into; a cancelled capture sends nothing.
                    mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), Uri.fromFile(mAttachmentFile)));
                }

                break;

            case CODE_PICK_IMAGE:
                // A cancelled pick or one without result data returns without uploading.
                if (data == null || resultCode != Activity.RESULT_OK) {
                    return;
                }

                // data.getData() carries the picked image's Uri, which sendAttachment turns into a
                // file before uploading.
                mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), data.getData()));

                break;
        }
    }

    @SuppressLint("MissingPermission")
    @WorkerThread
    private void sendAttachment(@Nullable Activity activity, @Nullable Uri uri) {
        if (activity == null) {
            return;
        }

        if (uri == null) {
            return;
        }

        showLoading();
        try {
            mAttachmentFile = SystemUtils.handleUriForImage(activity, uri);
            mChatController.uploadControlChatRoomAttachment(getGuardId(), mControlRoomInfo.getControlRoomId(), mAttachmentFile, new Request<Void>() {
                @Override
                public void onSuccess(@NonNull Void result) {
                    hideLoading();
                }

                @Override
                public void onFailure(boolean cancelled, boolean serverAnswered, @NonNull String message) {
                    hideLoading();
                    // handleRequestFailure works on the UI, so it runs on the UI thread and is
                    // skipped once the activity is gone or finishing.
                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().runOnUiThread(() -> handleRequestFailure(cancelled, serverAnswered, message));
                }
            });
        } catch (Exception e) {
            Debug.LogE(TAG, e);
            hideLoading();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The background handler is stopped and the controller is asked to cancel the control-room
        // info request, so neither runs further while the fragment is stopped.
        mThreadedHandler.stop();
        mChatController.cancelControlRoomRequestCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here follows the stop in onStop, and the keyboard handler is told the fragment
        // is being destroyed.
        mThreadedHandler.release();
        if (mKeyboardHandler != null) {
            mKeyboardHandler.onDestroy();
        }
    }
}
