/*
 * Shows one web page in a dialog fragment with an optional title, a progress bar and an error
 * panel with a retry button. buildArgs packs the URL and title, and launch attaches them and shows
 * the dialog. onViewCreated looks up the views; onActivityCreated runs after it and sets the
 * title, wires the buttons and starts the load. As the web view's listener, the fragment shows the
 * progress bar when a page starts, hides it on finish, and swaps the web view for the error panel
 * on error. Resume, pause, destroy and activity results are forwarded to the web view.
 */
package com.it.vipguardapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.it.vipguardapp.R;
import com.it.vipguardapp.base.ui.BaseDialogFragment;
import com.it.vipguardapp.support.helpers.SmoothView;
import com.it.vipguardapp.utils.StringUtils;
import com.it.vipguardapp.utils.SystemUtils;

import im.delight.android.webview.AdvancedWebView;

public class WebPageFragment extends BaseDialogFragment implements AdvancedWebView.Listener {
  private static final String WEB_URL = "web_url";
  private static final String TITLE = "TITLE";

  /**
   * Attaches the given arguments, which should come from buildArgs, and shows the dialog through
   * the base class's Show helper under TAG.
   */
  public static void launch(@NonNull FragmentManager fm, @NonNull Bundle args) {
    DialogFragment dialog = new WebPageFragment();
    dialog.setArguments(args);
    Show(dialog, fm, TAG);
  }

  public WebPageFragment() { super(); }

  /**
   * Packs the URL and title under the keys that onActivityCreated reads back.
   */
  @NonNull
  public static Bundle buildArgs(@NonNull String url, @NonNull String title) {
    Bundle args = new Bundle();
    args.putString(WEB_URL, url);
    args.putString(TITLE, title);
    return args;
  }

  private static final String TAG = "WebPageFragment";
  private SmoothView mErrorPage;
  private SmoothView mWebPage;

  private TextView mTvCustomToolbar;

  private ContentLoadingProgressBar mProgressBar;

  private ImageButton mIbtBack;

  private View mRetryBtn;

  private AdvancedWebView mWebView;

  @Override
  public void onViewCreated(@NonNull View v, @Nullable Bundle savedState) {
    super.onViewCreated(v, savedState);
    mWebView = v.findViewById(R.id.webView);
    mTvCustomToolbar = v.findViewById(R.id.tvCustomToolbar);
    mProgressBar = v.findViewById(R.id.progressBar);
    mIbtBack = v.findViewById(R.id.ibtBack);
    mRetryBtn = v.findViewById(R.id.btRetry);
    // Both panels are wrapped in SmoothView so that the error handler and the retry button can
    // switch between them with show and hide.
    mErrorPage = new SmoothView(v.findViewById(R.id.webPageErrorLayout), 500);
    mWebPage = new SmoothView(mWebView, 500);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedState) {
    super.onActivityCreated(savedState);
    final String title = getArgs().getString(TITLE);
    // A blank title hides the toolbar label with GONE, so it takes no layout space.
    if (StringUtils.isBlank(title)) {
      mTvCustomToolbar.setText("");
      mTvCustomToolbar.setVisibility(View.GONE);
    } else {
      mTvCustomToolbar.setText(title);
      mTvCustomToolbar.setVisibility(View.VISIBLE);
    }

    mIbtBack.setOnClickListener(v -> onBackPress());

    // The listener is registered and the progress bar shown before loadUrl, so the first page's
    // start, finish and error callbacks reach this fragment.
    mWebView.setListener(getActivity(), this);
    showLoading();
    mWebView.loadUrl(StringUtils.nonNull(getArgs().getString(WEB_URL)));

    // Retry stops any load still running and clears cache and history. It then hides the error
    // panel, reloads and brings the web view back; a new error repeats the swap in onPageError.
    mRetryBtn.setOnClickListener(v -> {
      mWebView.stopLoading();
      mWebView.clearCache(true);
      mWebView.clearHistory();
      mErrorPage.hide();
      mWebView.reload();
      mWebPage.show();
    });
  }

  @SuppressLint("NewApi")
  @Override
  public void onResume() {
    super.onResume();
    mWebView.onResume();
  }

  @SuppressLint("NewApi")
  @Override
  public void onPause() {
    if (mWebPage != null)
      mWebView.onPause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // The web view is released before the base fragment is destroyed.
    mWebView.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Results are forwarded so the web view can handle activities that it started itself.
    mWebView.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onPageStarted(String url, Bitmap favicon) {
    showLoading();
  }

  @Override
  public void onPageFinished(String url) {
    hideLoading();
  }

  @Override
  public void onPageError(int errorCode, String description, String failingUrl) {
    // The progress bar is hidden first, then the web view is swapped for the error panel that
    // holds the retry button.
    hideLoading();
    SystemUtils.tryCatch(TAG, () -> {
      mWebPage.hide();
      mErrorPage.show();
    });
  }

  /**
   * Download requests, and the external page requests below, are accepted and ignored.
   */
  @Override
  public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) { }

  @Override
  public void onExternalPageRequest(String url) { }

  @Override
  protected void showLoading() {
    SystemUtils.tryCatch(TAG, mProgressBar::show);
  }

  @Override
  protected void hideLoading() {
    SystemUtils.tryCatch(TAG, mProgressBar::hide);
  }

  @Override
  protected void onBackPress() {
    SystemUtils.hideKeyboard(getContext(), getDialog());
    // The web view returns true when it has no page of its own to go back to
    boolean canClose = mWebView.onBackPressed();
    if (canClose) {
      dismiss();
    }
  }

  @Override
  protected int getRootLayoutId() {
    return R.layout.fragment_web_page;
  }

  /**
   * This hook and the two below return 0 instead of a style resource.
   */
  @Override
  protected int animationStyle() {
    return 0;
  }

  @Override
  protected int reEnterAnimationStyle() {
    return 0;
  }

  @Override
  protected int dialogTheme() {
    return 0;
  }
}
