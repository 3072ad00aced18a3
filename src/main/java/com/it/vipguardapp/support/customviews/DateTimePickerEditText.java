/*
 * Edit text that fills itself with a date and time chosen in two chained dialogs. A tap opens the
 * date dialog; confirming a date stores it in a shared Calendar and opens the time dialog.
 * Confirming the time sets the hour and minute and writes the Calendar into the field in the
 * "yyyy-MM-dd HH:mm" pattern.
 */
package com.it.vipguardapp.support.customviews;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimePickerEditText extends AppCompatEditText {
    private final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    public DateTimePickerEditText(Context context) {
        super(context);
        init(context);
    }

    public DateTimePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateTimePickerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Both dialogs and the Calendar are created once per view, so they start at the moment of
     * construction, and later taps reuse the same instances.
     */
    private void init(@NonNull final Context context) {
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        final TimePickerDialog timeDialog = new TimePickerDialog(
                context,
                (timePicker, hour, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    setText(dateFormat.format(calendar.getTime()));
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
        );
        final DatePickerDialog dateDialog = new DatePickerDialog(
                context,
                (datePicker, year, month, dayOfMonth) -> {
                    calendar.set(Calendar.YEAR, year);
                    // DatePicker months start at 0, as Calendar.MONTH values do, so the month is
                    // stored unchanged.
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // If the time dialog is dismissed, the Calendar keeps the new date but the
                    // text is not updated.
                    timeDialog.show();
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        setOnClickListener(v -> dateDialog.show());
        setHint(DATE_TIME_FORMAT);
    }
}
