/*
 * Stand-in for the Validator library (com.cjsvm.validator), which no registry here serves.
 * Written from the app's calls only (IncidentReportActivity), not from the library.
 */
package com.cjsvm.validator;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the form of one activity: every text field the user can see (an EditText in the content
 * view that is not hidden and is enabled) is required. The activity handed to injectActivity is
 * the form that isValidated checks; it is held weakly, so the validator never keeps a closed
 * screen alive.
 */
public final class Validator {

    @NonNull
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    private Validator() {
    }

    /**
     * Makes activity the form to validate. The optional watcher and focus listener are attached to
     * each of its required fields (once, even when injected again).
     */
    public static void injectActivity(@NonNull Activity activity,
                                      @Nullable TextWatcher textWatcher,
                                      @Nullable View.OnFocusChangeListener focusChangeListener) {
        sActivity = new WeakReference<>(activity);
        for (EditText field : requiredFields(activity)) {
            if (textWatcher != null) {
                field.removeTextChangedListener(textWatcher);
                field.addTextChangedListener(textWatcher);
            }
            if (focusChangeListener != null) {
                field.setOnFocusChangeListener(focusChangeListener);
            }
        }
    }

    /**
     * @return true when every required field of the injected form holds more than blanks; false
     * while one is blank (that field then takes the focus) or when no live form was injected
     */
    public static boolean isValidated() {
        final Activity activity = sActivity.get();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        for (EditText field : requiredFields(activity)) {
            if (field.getText() == null || field.getText().toString().trim().isEmpty()) {
                field.requestFocus();
                return false;
            }
        }
        return true;
    }

    @NonNull
    private static List<EditText> requiredFields(@NonNull Activity activity) {
        final List<EditText> fields = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), fields);
        return fields;
    }

    /**
     * Walks the visible part of the view tree; a hidden group hides all its fields.
     */
    private static void collect(@Nullable View view, @NonNull List<EditText> fields) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            if (view.isEnabled()) {
                fields.add((EditText) view);
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), fields);
            }
        }
    }
}
