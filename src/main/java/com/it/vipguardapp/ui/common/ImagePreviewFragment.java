/*
 * Shows one image from a URL in a full-screen dialog with pinch zoom, a placeholder, a progress
 * bar and a download button. The URL and an optional title travel in the fragment arguments, set
 * by either launch method. onViewCreated looks up the views, then onActivityCreated reads the
 * arguments, wires the buttons and calls loadImage. Glide loads the picture into the PhotoView;
 * when it reports the resource ready, zoom and the download button are turned on and the
 * placeholder is hidden. The download button passes the URL and the system DownloadManager to
 * SystemUtils.startDownload once write permission is held.
 */
package com.it.vipguardapp.ui.common;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.utils.SystemUtils;

public class ImagePreviewFragment extends BaseDialogFragment {

    private static final String IMAGE_URL = "image_url";
    private static final String TITLE = "title";

    /**
     * Shows the dialog through the base class's Show helper. A bundle from buildArgs has no title,
     * so the toolbar falls back to the attachment label.
     */
    public static void launch(@NonNull FragmentManager fm, @NonNull Bundle args) {
        DialogFragment dialog = new ImagePreviewFragment();
        dialog.setArguments(args);
        Show(dialog, fm, TAG);
    }

    @NonNull
    public static Bundle buildArgs(@NonNull String imgUrl) {
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, imgUrl);
        return args;
    }

    public ImagePreviewFragment() { super(); }

    private final static String TAG = "ImagePreviewFragment";

    private ImageButton mIbtDownload;

    private PhotoView mPvImagePreview;
    private ImageView mIvPlaceHolder;

    private ContentLoadingProgressBar mProgressBar;
    private TextView mTvCustomToolbar;
    private ImageButton mIbtBack;

    private String mImgUrl;

    /**
     * Unlike the other launch method, this one also sets a title and calls DialogFragment.show
     * directly.
     */
    public static void launch(@NonNull FragmentManager fm, @NonNull String imgUrl, @NonNull String title) {
        DialogFragment dialog = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, imgUrl);
        args.putString(TITLE, title);
        dialog.setArguments(args);
        dialog.show(fm, TAG);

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
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedState) {
        super.onViewCreated(v, savedState);
        mIbtDownload = v.findViewById(R.id.ibtDownload);
        mIbtBack = v.findViewById(R.id.ibtBack);
        mPvImagePreview = v.findViewById(R.id.pvImagePreview);
        mProgressBar = v.findViewById(R.id.progressBar);
        mTvCustomToolbar = v.findViewById(R.id.tvCustomToolbar);

        mIvPlaceHolder = v.findViewById(R.id.ivPlaceHolder);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedState) {
        super.onActivityCreated(savedState);
        // A missing URL becomes an empty string.
        mImgUrl = getArgs().getString(IMAGE_URL, "");


        // Bundle.getString with a default returns the attachment label when the title key is
        // absent, as it is with buildArgs.
        mTvCustomToolbar.setText(getArgs().getString(TITLE, getString(R.string.label_attachment)));

        // Zoom is enabled only after the full image is loaded
        mPvImagePreview.setZoomable(false);
        mIbtBack.setOnClickListener(v -> dismiss());

        // The download button stays hidden until the image is ready.
        mIbtDownload.setVisibility(View.GONE);
        mIbtDownload.setOnClickListener(v -> {
            // Without write permission, the click only asks for WRITE_EXTERNAL_STORAGE with
            // request code 1 and downloads nothing.
            if (SystemUtils.hasWritePermissions(getContext()))
                downloadImage();
            else
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        });

        loadImage();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_image_preview;
    }


    private void loadImage() {
        // Resources.getSystem() gives the full screen's pixel size, which becomes the size Glide
        // is asked for instead of the view's size.
        DisplayMetrics outMetrics = Resources.getSystem().getDisplayMetrics();

        int deviceWidth = outMetrics.widthPixels;
        int deviceHeight = outMetrics.heightPixels;
        showLoading();
        // The placeholder shows until the image is ready and stays if loading fails.
        mIvPlaceHolder.setVisibility(View.VISIBLE);
        Glide.with(mPvImagePreview)
                .load(mImgUrl)
                .apply(new RequestOptions().override(deviceWidth, deviceHeight))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Failure only hides the progress bar; returning false leaves Glide's own
                        // failure handling in place.
                        hideLoading();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        SystemUtils.tryCatch(TAG, () -> {
                            mIbtDownload.setVisibility(View.VISIBLE);
                            mPvImagePreview.setZoomable(true);
                            mIvPlaceHolder.setVisibility(View.GONE);
                            hideLoading();
                        });
                        // Returning false lets Glide put the drawable into the PhotoView itself.
                        return false;
                    }
                })
                .thumbnail(0.1f)
                .into(mPvImagePreview);
    }



    private void downloadImage() {
        // With no context or no network, the internet message is shown and the method returns
        // before touching DownloadManager.
        if (getContext() == null || !isNetworkAvailable()) {
            displayInternetIssue();
            return;
        }
        final DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null || mImgUrl == null) {
            displayRedToast(R.string.msg_something_went_wrong);
            return;
        }


        // The download is started through SystemUtils with the image URL, then a toast tells the
        // user that it is under way.
        SystemUtils.startDownload(downloadManager, mImgUrl);
        displayRedToast(R.string.msg_downloading_attachment);
    }


    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        dismiss();
    }

    @Override
    protected int animationStyle() {
        return 0;
    }

    @Override
    protected int reEnterAnimationStyle() {
        // Only the re-enter animation names a style; the other two hooks return 0.
        return R.style.no_enter_dialog_slide_animation;
    }

    @Override
    protected int dialogTheme() {
        return 0;
    }
}
