/*
 * Builds a CalendarView bounded by the arguments that newInstance stores and reports the picked
 * day to the host through the listener. onAttach requires the host to implement that listener and
 * onDetach clears it. MainActivity and LinkViewActivity both implement it and store the date in
 * app.curDate.
 */
package com.evtavik.evtavik_map;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import java.util.GregorianCalendar;

/**
 * A calendar bounded by the arguments begda and, unless infinity, endda (seconds). A picked day's
 * start (ms) goes to the host.
 */
public class CalendarFragment extends Fragment {
    private OnCalendarFragmentInteractionListener mListener;
    CalendarView calendarView;

    public CalendarFragment() {
        // Required empty public constructor
    }

    /**
     * begda and endda are in seconds and curDate is in ms. These are the same units as Link.begda
     * and Link.endda and as app.curDate.
     */
    public static CalendarFragment newInstance(long begda, long endda, boolean infinity, long curDate) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle b = new Bundle();
        b.putLong("begda", begda);
        b.putLong("endda", endda);
        b.putBoolean("infinity", infinity);
        b.putLong("curDate", curDate);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar, container, false);
        calendarView = (CalendarView) v.findViewById(R.id.calendarView);
        Bundle b = getArguments();
        // CalendarView bounds are in ms, so the seconds are scaled by 1000: begda 1500000000
        // becomes 1500000000000.
        calendarView.setMinDate(b.getLong("begda") * 1000);
        // With infinity set, endda is ignored and there is no upper bound; MainActivity relies on
        // this by passing endda 0 with infinity true.
        if (!b.getBoolean("infinity")) calendarView.setMaxDate(b.getLong("endda") * 1000);
        // curDate 0: no day picked yet
        if (b.getLong("curDate") != 0) calendarView.setDate(b.getLong("curDate"));
        calendarView.setOnDateChangeListener(onDateChange);
        return v;
    }

    CalendarView.OnDateChangeListener onDateChange = new CalendarView.OnDateChangeListener() {
        @Override
        public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
            if (mListener != null) {
                // CalendarView's month is zero-based, and so is the GregorianCalendar constructor,
                // so it passes through unchanged. The result is 00:00 of that day in the device's
                // default time zone.
                mListener.onCalendarFragmentInteraction(new GregorianCalendar(year, month, dayOfMonth).getTimeInMillis());
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach time with a RuntimeException, not later on
        // the first tap.
        if (context instanceof OnCalendarFragmentInteractionListener) {
            mListener = (OnCalendarFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCalendarFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the fragment is detached, date changes are dropped by the null check in
        // onDateChange.
        mListener = null;
    }

    /**
     * Hosts get the start (ms) of the picked day.
     */
    public interface OnCalendarFragmentInteractionListener {
        void onCalendarFragmentInteraction(long date);
    }
}
