/*
 * Shows a date dialog opened on DateUtils.getToday and hands the picked day to the host activity.
 * onAttach binds the activity as the listener, so it must run before any pick; onCreateDialog
 * seeds the dialog, and onDateSet turns the picked year, month and day into a Date for the
 * callback.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.ralmetec.dailycuriosity.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets an admin pick the day the digest pager treats as today. The picked day goes to the host
 * activity, which must implement OnAdminDigestDateChangedListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TAG = DatePickerFragment.class.getSimpleName();

    public interface OnAdminDigestDateChangedListener {
        void onDateChanged(Date newDate);
    }

    private OnAdminDigestDateChangedListener mCallback;

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the fragment is attached rather than on the first pick, and the
            // rethrown exception names the activity that lacks the interface.
            mCallback = (OnAdminDigestDateChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAdminDigestDateChangedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.getToday());
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the value passes through
        // unchanged.
        return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // set changes only the year, month and day, so the calendar keeps the time of day it had
        // when getInstance created it.
        calendar.set(year, month, dayOfMonth);
        // the same time of day as getToday, on the picked day
        mCallback.onDateChanged(DateUtils.getDateAtOffsetAndHour(calendar.getTime(), 0, -1));
    }
}
