/*
 * Fills a trip-statistics panel for the activity's current link. onCreateView asks the activity to
 * recompute the statistics and then copies distance, maximum and average speed, the date filter
 * and the start and end times into six text views. onAttach needs the host to implement the
 * listener interface, and onButtonPressed forwards a Uri to it. onResume sets the activity's
 * reverse-track switch from activity.reverse, using the activity reference that onCreateView
 * stores.
 */
package com.evtavik.evtavik_map;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

public class LinkStatusFragment extends Fragment {
    TextView tvProbeg;
    TextView tvAvgSpeed;
    TextView tvMaxSpeed;
    TextView tvData;
    TextView tvStartTime;
    TextView tvEndTime;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnLinkStatusFragmentInteractionListener mListener;

    LinkViewActivity activity;

    public LinkStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of LinkStatusFragment.
     */
    public static LinkStatusFragment newInstance() {
        // No arguments bundle is set, so the fragment takes all its data from the host activity.
        LinkStatusFragment fragment = new LinkStatusFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_link_status, container, false);
        tvProbeg = (TextView) v.findViewById(R.id.TextViewProbeg);
        tvAvgSpeed = (TextView) v.findViewById(R.id.TextViewAvgSpeed);
        tvMaxSpeed = (TextView) v.findViewById(R.id.TextViewMaxSpeed);
        tvData = (TextView) v.findViewById(R.id.TextViewData);
        tvStartTime = (TextView) v.findViewById(R.id.TextViewStartTime);
        tvEndTime = (TextView) v.findViewById(R.id.TextViewEndTime);

        activity = (LinkViewActivity) getActivity();

        // Must run before the stat_ fields below are read, or the text shows values from an
        // earlier count.
        activity.countStatLink();

        String s;
        float rasst = activity.link.stat_Rasst;
        // Below 2000 the distance is shown in metres, otherwise in kilometres. For example, 1500
        // gives "Пробег 1500.000 м" and 2500 gives "Пробег 2.500 км". String.format uses the
        // default locale, so the decimal separator may be a comma.
        if (rasst < 2000) s = String.format("Пробег %.3f м", rasst);
        else
            s = String.format("Пробег %.3f км", rasst / 1000);
        tvProbeg.setText(s);
        tvMaxSpeed.setText(String.format("Максимальная скорость %.2f км/ч", activity.link.stat_MaxSpeed));
        tvAvgSpeed.setText(String.format("Средняя скорость %.2f км/ч", activity.link.stat_AvgSpeed));
        // An app-wide curDate of 0 means no day is selected, so the label reads as the whole trip;
        // any other value is shown as a date.
        if (activity.app.curDate == 0)
            tvData.setText("Вся поездка");
        else
            tvData.setText("Дата: " + MapUtils.longDate2Str(activity.app.curDate));
        tvStartTime.setText("Начало: " + MapUtils.longTime2Str(activity.link.stat_startTime));
        tvEndTime.setText("Окончание: " + MapUtils.longTime2Str(activity.link.stat_endTime));
        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onLinkStatusFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without this interface throws a RuntimeException at once, not later
        // on a button press.
        if (context instanceof OnLinkStatusFragmentInteractionListener) {
            mListener = (OnLinkStatusFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed after detach does nothing.
        mListener = null;
    }

    public void onResume() {
        super.onResume();
        // переносим переключатель инверсии
        Switch sw = (Switch) activity.findViewById(R.id.switchReverstrack);
        sw.setChecked(activity.reverse);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnLinkStatusFragmentInteractionListener {
        void onLinkStatusFragmentInteraction(Uri uri);
    }
}
