/*
 * Loads images through Glide. The four setImage overloads take a String path or a File, plus
 * either a placeholder drawable or caller-built RequestOptions. They delegate to two private
 * setObject methods that differ only in the options they apply. getImage instead waits on a
 * FutureTarget and returns a decoded bitmap, so it must run off the main thread.
 */
package com.it.vipguardapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

/**
 * Utilities for loading and processing Image files
 */
public final class ImageUtils {

    public static void setImage(@NonNull ImageView view, String path, @DrawableRes int placeholderResId) {
        setObject(view, path, placeholderResId);
    }

    public static void setImage(@NonNull ImageView view, String path, @NonNull RequestOptions options) {
        setObject(view, path, options);
    }

    public static void setImage(@NonNull ImageView view, File file, @DrawableRes int placeholderResId) {
        setObject(view, file, placeholderResId);
    }

    public static void setImage(@NonNull ImageView view, File file, @NonNull RequestOptions options) {
        setObject(view, file, options);
    }

    private static void setObject(@NonNull ImageView view, Object object, @DrawableRes int placeholderResId) {

        // Glide.with(view) ties the request to the view's lifecycle. thumbnail(0.1f) first shows a
        // copy at 10% size, and the placeholder shows until an image arrives.
        Glide.with(view)
                .load(object)
                .apply(new RequestOptions().placeholder(placeholderResId))
                .thumbnail(0.1f)
                .into(view);
    }

    private static void setObject(@NonNull ImageView view, Object object, @NonNull RequestOptions options) {

        // The caller's options decide placeholder, transforms and caching, and the 10% thumbnail
        // is still requested.
        Glide.with(view)
                .load(object)
                .apply(options)
                .thumbnail(0.1f)
                .into(view);
    }

    @NonNull
    @WorkerThread
    public static WeakReference<Bitmap> getImage(@NonNull Context context, @NonNull Uri uri, int width, int height) throws ExecutionException, InterruptedException {
        // The application context keeps the request from being tied to an activity. override
        // decodes at width×height, and DiskCacheStrategy.NONE skips the disk cache.
        FutureTarget<Bitmap> future = Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .override(width, height)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .submit();

        // get() blocks until decoding ends and throws ExecutionException if loading fails. The
        // WeakReference can be cleared once no strong reference remains.
        return new WeakReference<>(future.get());
    }
}
