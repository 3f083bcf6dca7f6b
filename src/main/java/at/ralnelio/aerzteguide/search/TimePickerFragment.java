package at.ralnelio.aerzteguide.search;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TimePicker;

import at.ralnelio.aerzteguide.customviews.CustomTimePickerDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a time of day for a fixed date. Back returns to the date picker.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private static final String TAG = TimePickerFragment.class.getSimpleName();

    private int mHour;
    private int mMinute;
    private Listener mListener;

    /**
     * @param date     a date whose time should be pre-selected
     * @param listener that gets called once the user picked another time.
     */
    public static TimePickerFragment newInstance(Date date, Listener listener) {
        TimePickerFragment f = new TimePickerFragment();

        // Supply arguments as a bundle.
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        f.setArguments(args);
        // The listener is kept in a field, and as the target fragment, which outlives a recreation.
        f.mListener = listener;
        if (listener instanceof Fragment) f.setTargetFragment((Fragment) listener, 0);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mListener == null) mListener = (Listener) getTargetFragment();
        // On recreation, the current time is only the starting value. The dialog's own saved state
        // is restored afterwards.
        Date date = new Date();
        if (savedInstanceState == null) {
            // we are called for the first time (savedInstanceState == null):
            // use date object given as argument
            date = (Date) getArguments().getSerializable("date");
        }

        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        MyTimePickerDialog pickerDialog = new MyTimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        // set the title: the date the time is picked for
        pickerDialog.setTitle(DateUtils.formatDateTime(getActivity(), ((Date) getArguments().getSerializable("date")).getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH));
        // TimePickerDialog.onClick with BUTTON_POSITIVE reports the picker's time to the
        // OnTimeSetListener, this fragment.
        pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Fertig",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // simulate click by passing current time
                        // setting
                        ((TimePickerDialog) dialog).onClick(dialog, which);
                    }
                });
        return pickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinute = minute;
        // Only hour and minute are replaced. The day, seconds and milliseconds come from the
        // argument, e.g. 14:05:30 with 9:45 picked gives 09:45:30 on the same day.
        Date date = (Date) getArguments().getSerializable("date");

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, mHour);
        cal.set(Calendar.MINUTE, mMinute);

        Log.d(TAG, "Selected date/time " + cal.toString());
        mListener.onDateTimePicked(cal.getTime());
    }

    public class MyTimePickerDialog extends CustomTimePickerDialog {

        public MyTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay,
                                  int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        /**
         * Reopens the date picker with the same date and listener instead of only cancelling.
         */
        @Override
        public void onBackPressed() {
            // Show the date picker again, if back was pressed
            showDatePicker();
            this.dismiss();
        }
    }

    private void showDatePicker() {
        DialogFragment newFragment = DatePickerFragment.newInstance((Date) getArguments().getSerializable("date"),
                mListener);
        newFragment.show(getFragmentManager(), "datepicker");
    }

    public interface Listener {
        /**
         * Receives the argument date with the picked hour and minute.
         */
        public abstract void onDateTimePicked(Date date);
    }
}
