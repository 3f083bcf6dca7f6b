/*
 * Adds no behaviour to TimePickerDialog; it only passes its constructor arguments through
 * unchanged.
 */
package at.ralnelio.aerzteguide.customviews;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The app's time picker dialog; TimePickerFragment subclasses it.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                                  boolean is24HourView) {
        // hourOfDay and minute preset the shown time; is24HourView chooses 24-hour or AM/PM
        // display.
        super(context, callBack, hourOfDay, minute, is24HourView);
    }
}
