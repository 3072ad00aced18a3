/*
 * Edit text that fills itself with an hour and minute chosen in a 24-hour time dialog opened by a
 * tap, written in the "HH:mm" pattern, which is also shown as the hint.
 */
package com.it.vipguardapp.support.customviews;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimePickerEditText extends AppCompatEditText {
    private final static String TIME_FORMAT = "HH:mm";

    public TimePickerEditText(Context context) {
        super(context);
        init(context);
    }

    public TimePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimePickerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The dialog and the Calendar are created once per view, so the dialog starts at the
     * construction time and later taps reopen the same instance. Only the hour and minute are ever
     * set; the Calendar keeps the construction date, which the format leaves out.
     */
    private void init(@NonNull final Context context) {
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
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
        setOnClickListener(v -> timeDialog.show());
        setHint(TIME_FORMAT);
    }
}
