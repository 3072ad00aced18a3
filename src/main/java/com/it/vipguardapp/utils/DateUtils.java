/*
 * Converts date strings from one pattern to another and formats the current time, using the
 * device's default locale. A new SimpleDateFormat is made on every call, so no formatter is shared
 * between threads.
 */
package com.it.vipguardapp.utils;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utilities for formatting the date with the specified format.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatDate(@NonNull String date, @NonNull String fromPattern, @NonNull String toPattern) throws ParseException {
        SimpleDateFormat fromSdf = new SimpleDateFormat(fromPattern, Locale.getDefault());
        SimpleDateFormat toSdf = new SimpleDateFormat(toPattern, Locale.getDefault());
        // parse throws ParseException when the start of date does not match fromPattern. With
        // yyyy-MM-dd to dd/MM/yyyy, the fields are only reordered.
        return toSdf.format(fromSdf.parse(date));
    }

    public static String getCurrentDate(@NonNull String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault())
                .format(new Date(System.currentTimeMillis()));
    }
}
