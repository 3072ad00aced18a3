/*
 * Small static helpers for views: hide the keyboard for a view, read trimmed text, switch editing
 * and visibility on or off, and set formatted string resources.
 */
package com.it.vipguardapp.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void hideKeyboardFrom(@Nullable final Context context, @Nullable final View view) {
        if (context == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null || view == null || view.getWindowToken() == null) return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @NonNull
    public static String getText(@Nullable TextView editText) {
        // A null view gives an empty string; otherwise leading and trailing whitespace is removed.
        return editText != null ? editText.getText().toString().trim() : "";
    }

    /**
     * All three flags change together, so with allow set to false the field can no longer take
     * focus or be typed into.
     */
    public static void toggleEditing(@NonNull final EditText editText, final boolean allow) {
        editText.setClickable(allow);
        editText.setFocusableInTouchMode(allow);
        editText.setFocusable(allow);
    }

    public static void toggleVisibility(@NonNull View view, final boolean show) {
        // INVISIBLE keeps the view's layout space, and the view is also disabled while hidden.
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        view.setEnabled(show);
    }

    public static void setText(@NonNull final TextView textView, @StringRes final int text, final Object... args) {
        // The arguments fill the resource's format placeholders, so a %1$d resource with 3 shows
        // 3.
        textView.setText(textView.getContext().getString(text, args));
    }
}
