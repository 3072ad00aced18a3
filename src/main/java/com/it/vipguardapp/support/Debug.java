/*
 * Static logging and toast helpers built on android.util.Log and android.widget.Toast. Short
 * overloads use the fixed TAG, and Class overloads append the class's simple name to TAG; both
 * forward to the overloads that take an explicit tag, which make the actual Log call. Each message
 * passes through String.valueOf, so a null message is logged as the text "null" and never reaches
 * Log as null. Toast overloads funnel into the Context version, which writes to the error log when
 * there is no context.
 */
package com.it.vipguardapp.support;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public final class Debug {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Debug() {
    }

    /**
     * Tag prefix for messages logged without an explicit tag; the Class overloads append the
     * simple name, so for a class named Foo the tag is "|| Debug || Foo".
     */
    private static final String TAG = "|| Debug || ";

    /**
     * Put before the message that goes to the error log when a toast cannot be shown because the
     * context is null.
     */
    private static final String CONTEXT_IS_NULL = "Context is null ";

    public static void LogD(@Nullable String msg) {
        LogD(TAG, String.valueOf(msg));
    }

    public static void LogI(@Nullable String msg) {
        LogI(TAG, String.valueOf(msg));
    }

    public static void LogE(@Nullable String msg) {
        LogE(TAG, String.valueOf(msg));
    }

    public static void LogV(@Nullable String msg) {
        LogV(TAG, String.valueOf(msg));
    }

    public static void LogWTF(@Nullable String msg) {
        LogV(TAG, String.valueOf(msg));
    }

    /**
     * The Context bound makes overload resolution pick the Context version of the three-argument
     * Toast, not the Object one.
     */
    public static <T extends Context> void Toast(@Nullable T context, @Nullable String msg) {
        Toast(context, TAG, msg);
    }

    /**
     * Logs only the intent's action at info level; a null intent logs nothing, and a null action
     * logs "null".
     */
    public static void LogI(@Nullable final Intent intent) {
        if (intent != null) {
            LogI(TAG, String.valueOf(intent.getAction()));
        }
    }

    /**
     * These tag-taking overloads are where the Log calls are made; the shorter overloads forward
     * here.
     */
    public static void LogD(@NonNull String tag, @Nullable String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void LogD(@NonNull String tag, @Nullable String msg, @NonNull Throwable throwable) {
        Log.d(tag, String.valueOf(msg), throwable);
    }

    public static void LogE(@NonNull String tag, @Nullable String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void LogE(@NonNull String tag, @Nullable String msg, @NonNull Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    public static void LogI(@NonNull String tag, @Nullable String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void LogI(@NonNull String tag, @Nullable String msg, @NonNull Throwable throwable) {
        Log.i(tag, String.valueOf(msg), throwable);
    }

    public static void LogV(@NonNull String tag, @Nullable String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void LogV(@NonNull String tag, @Nullable String msg, @NonNull Throwable throwable) {
        Log.v(tag, String.valueOf(msg), throwable);
    }

    public static void LogWTF(@NonNull String tag, @Nullable String msg) {
        Log.wtf(tag, String.valueOf(msg));
    }

    public static void LogWTF(@NonNull String tag, @Nullable String msg, @NonNull Throwable throwable) {
        Log.wtf(tag, String.valueOf(msg), throwable);
    }

    /**
     * A fragment not attached to a context returns null from getContext, so the message then goes
     * to the error log instead of a toast.
     */
    public static <T extends Fragment> void Toast(@NonNull T fmt, @Nullable String msg) {
        Toast(fmt.getContext(), TAG, msg);
    }

    /**
     * Any object that is not a Context, including null, is treated as a missing context.
     */
    public static void Toast(@Nullable Object context, @NonNull String tag, @Nullable String msg) {
        Toast(context instanceof Context ? (Context) context : null, tag, msg);
    }

    /**
     * With no context, the message goes to the error log under the given tag, prefixed by
     * CONTEXT_IS_NULL; otherwise a short toast shows it and the tag is not used.
     */
    public static void Toast(@Nullable Context context, @NonNull String tag, @Nullable String msg) {
        if (context == null) {
            LogE(tag, CONTEXT_IS_NULL + msg);
        } else {
            android.widget.Toast.makeText(context, String.valueOf(msg), android.widget.Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The tag is TAG plus the class's simple name; an anonymous class has an empty simple name,
     * which leaves plain TAG.
     */
    public static void LogD(@NonNull Class cls, @Nullable String msg) {
        LogD(TAG + cls.getSimpleName(), String.valueOf(msg));
    }


    public static void LogD(@Nullable String msg, @NonNull Throwable throwable) {
        LogD(TAG, String.valueOf(msg), throwable);
    }

    public static void LogD(@NonNull Class cls, @Nullable String msg, @NonNull Throwable throwable) {
        LogD(TAG + cls.getSimpleName(), String.valueOf(msg), throwable);
    }


    public static void LogE(@NonNull Class cls, @Nullable String msg) {
        LogE(TAG + cls.getSimpleName(), String.valueOf(msg));
    }

    public static void LogE(@Nullable String msg, @NonNull Throwable throwable) {
        LogE(TAG, String.valueOf(msg), throwable);
    }

    public static void LogE(@NonNull Class cls, @Nullable String msg, @NonNull Throwable throwable) {
        LogE(TAG + cls.getSimpleName(), String.valueOf(msg), throwable);
    }

    public static void LogI(@NonNull Class cls, @Nullable String msg) {
        LogI(TAG + cls.getSimpleName(), String.valueOf(msg));
    }

    public static void LogI(@Nullable String msg, @NonNull Throwable throwable) {
        LogI(TAG, String.valueOf(msg), throwable);
    }

    public static void LogI(@NonNull Class cls, @Nullable String msg, @NonNull Throwable throwable) {
        LogI(TAG + cls.getSimpleName(), String.valueOf(msg), throwable);
    }

    public static void LogV(@NonNull Class cls, @Nullable String msg) {
        LogV(TAG + cls.getSimpleName(), String.valueOf(msg));
    }

    public static void LogV(@Nullable String msg, @NonNull Throwable throwable) {
        LogV(TAG, String.valueOf(msg), throwable);
    }

    public static void LogV(@NonNull Class cls, @Nullable String msg, @NonNull Throwable throwable) {
        LogV(TAG + cls.getSimpleName(), String.valueOf(msg), throwable);
    }

    public static void LogWTF(@NonNull Class cls, @Nullable String msg) {
        LogV(TAG + cls.getSimpleName(), String.valueOf(msg));
    }

    public static void LogWTF(@Nullable String msg, @NonNull Throwable throwable) {
        LogV(TAG, String.valueOf(msg), throwable);
    }

    public static void LogWTF(@NonNull Class cls, @Nullable String msg, @NonNull Throwable throwable) {
        LogV(TAG + cls.getSimpleName(), String.valueOf(msg), throwable);
    }

}
