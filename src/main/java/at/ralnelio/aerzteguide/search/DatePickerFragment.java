/*
 * Shows the first step of a date-then-time choice: a calendar-style DatePickerDialog starts at a
 * given date, onDateSet stores the picked day, and the "Weiter" button opens TimePickerFragment.
 * The time picker receives the picked day combined with the time of day of the initial date, plus
 * the same listener. The listener is kept in a field and, when it is a Fragment, also as the
 * target fragment, so onCreateDialog can recover it after the dialog is recreated.
 */
package at.ralnelio.aerzteguide.search;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{

    /**
     * Only onDateSet fills these fields, and they are not written to saved state; a fresh instance
     * starts with zero in each of them.
     */
    private int               mYear;
    private int               mMonth;
    private int               mDay;

    private TimePickerFragment.Listener mListener;

    /**
     * The date travels in the arguments Bundle, so it is still available after recreation; only
     * the listener reference needs the target-fragment route.
     */
    public static DatePickerFragment newInstance( Date date, TimePickerFragment.Listener listener )
    {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable( "initialDate", date );
        f.setArguments( args );
        f.mListener = listener;
        // The target fragment outlives a recreation of this dialog, the listener field does not.
        if ( listener instanceof Fragment ) f.setTargetFragment( (Fragment) listener, 0 );
        return f;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // After recreation the field is null, so the listener comes from the target fragment; this
        // yields null when no target was set and a ClassCastException when the target is not a
        // Listener.
        if ( mListener == null ) mListener = (TimePickerFragment.Listener) getTargetFragment();
        // Use the current time as the default values for the picker
        Date initialDate = new Date();
        // Only the first creation starts the picker at the argument date; a recreated dialog
        // starts at the current moment.
        if ( savedInstanceState == null )
        {
            initialDate = (Date) getArguments().getSerializable( "initialDate" );
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime( initialDate );
        int year = cal.get( Calendar.YEAR );
        // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so the value
        // passes through unchanged (March is 2 in both).
        int month = cal.get( Calendar.MONTH );
        int day = cal.get( Calendar.DATE );
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog =
                new DatePickerDialog( getActivity(), this, year, month, day );
        // Shows the month calendar and hides the spinner wheels.
        dialog.getDatePicker().setCalendarViewShown(true);
        dialog.getDatePicker().setSpinnersShown(false);
        dialog.updateDate( year, month, day );
        dialog.setTitle("Datum");
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, "Weiter", new DatePickerDialog.OnClickListener()
        {
            // Calling the dialog's own onClick first makes it report the picked date to onDateSet,
            // so mYear, mMonth and mDay are current before they are read below.
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                ( (DatePickerDialog) dialog ).onClick( dialog, which );
                // The arguments are read again here, not the "now" value used on restore. cal.set
                // changes only year, month and day, so a start time of 14:30 stays 14:30 on
                // whichever day is picked.
                Date initialDate = (Date) getArguments().getSerializable( "initialDate" );
                Calendar cal = Calendar.getInstance();
                cal.setTime( initialDate );
                cal.set( mYear, mMonth, mDay );
                // The time picker is opened as a separate dialog under the tag "timepicker" with
                // the same listener, and this fragment takes no further part.
                TimePickerFragment.newInstance( cal.getTime(), mListener ).show( getFragmentManager(), "timepicker" );
            }
        });
        return dialog;
    }

    @Override
    public void onDateSet( DatePicker view, int year, int month, int day )
    {
        mYear = year;
        mMonth = month;
        mDay = day;
    }
}
