/*
 * Stand-in for the AdvancedWebView library (im.delight.android.webview), which no registry here
 * serves. Written from the app's calls only (WebPageFragment), not from the library.
 */
package im.delight.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A WebView with JavaScript and DOM storage on that reports its main page to a Listener: start,
 * finish, and failure (a network error or an HTTP error status). Links to web pages (http, https,
 * about, data, blob, javascript) open in the view itself; any other scheme (tel:, mailto:,
 * intent: ...) goes to Listener.onExternalPageRequest instead, and downloads go to
 * Listener.onDownloadRequested.
 */
public class AdvancedWebView extends WebView {

    /**
     * What the view reports about its pages, on the main thread.
     */
    public interface Listener {

        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                                 long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    /**
     * Schemes of pages the view shows itself.
     */
    private static final Set<String> IN_VIEW_SCHEMES =
            new HashSet<>(Arrays.asList("http", "https", "about", "data", "blob", "javascript"));

    @Nullable
    private Listener mListener;

    public AdvancedWebView(@NonNull Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @param activity the host; this stand-in starts nothing from it, so it may be null
     * @param listener told about the pages from now on; null stops the reports
     */
    public void setListener(@Nullable Activity activity, @Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * Goes one page back when there is one.
     *
     * @return true when there was no page to go back to, so the host may close; false when the
     * view went back itself
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    /**
     * Ends the view for good: it leaves its parent, stops loading and frees its resources. The
     * view cannot be used afterwards.
     */
    public void onDestroy() {
        mListener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        stopLoading();
        removeAllViews();
        destroy();
    }

    /**
     * Takes results of activities the view started. This stand-in starts none (it offers no file
     * chooser), so there is nothing to deliver.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        if (isInEditMode()) {
            return;
        }
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mListener != null) {
                    mListener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mListener != null) {
                    mListener.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images or scripts of a page that loaded are not page errors.
                if (request.isForMainFrame() && mListener != null) {
                    mListener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
                            request.getUrl().toString());
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Called on old platforms only, and only for the main page.
                if (mListener != null) {
                    mListener.onPageError(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && response.getStatusCode() >= 400 && mListener != null) {
                    mListener.onPageError(response.getStatusCode(), response.getReasonPhrase(),
                            request.getUrl().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }
        });

        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (mListener != null) {
                mListener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent);
            }
        });
    }

    /**
     * @return true when the URL is not loaded here but handed to the listener
     */
    private boolean handleUrl(@NonNull Uri uri) {
        final String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if (IN_VIEW_SCHEMES.contains(scheme)) {
            return false;
        }
        if (mListener != null) {
            mListener.onExternalPageRequest(uri.toString());
        }
        return true;
    }
}
