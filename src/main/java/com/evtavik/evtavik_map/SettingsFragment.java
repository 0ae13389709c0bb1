/*
 * Shows five switches for the screen, map rotation, POI display and the two auto-start flags of
 * the shared Settings object. onCreateView fills the switches from app.set. onPause writes them
 * back and calls save, so changes persist whenever the screen is left.
 */
package com.evtavik.evtavik_map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

public class SettingsFragment extends Fragment {

    Switch switchOnScreen;
    Switch switchRotateMap;
    Switch switchAutoStartAC;
    Switch switchAutoStartUSB;
    Switch switchShowPOI;

    /**
     * Static, set by newInstance and again in onCreateView, so a fragment that the system
     * recreates with the no-argument constructor has it too.
     */
    static App app;

    public static SettingsFragment newInstance(App application) {
        app = application;
        SettingsFragment fragment = new SettingsFragment();

        return fragment;
    }

    public SettingsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the host activity each time the view is built, so the application object must
        // be an App.
        app = (App) getActivity().getApplication();
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        switchOnScreen = ( Switch ) v.findViewById( R.id.switchOnScreen );
        switchRotateMap = ( Switch ) v.findViewById( R.id.switchrotateMap );
        switchShowPOI = ( Switch ) v.findViewById( R.id.switchShowPOI );
        switchAutoStartAC = ( Switch ) v.findViewById( R.id.switchAutoStartAC );
        switchAutoStartUSB = ( Switch ) v.findViewById( R.id.switchAutoStartUSB );
        switchOnScreen.setChecked(app.set.screenOn);
        switchRotateMap.setChecked(app.set.rotateMap);
        switchShowPOI.setChecked(app.set.showPOI);
        switchAutoStartAC.setChecked(app.set.AutoStartAC);
        switchAutoStartUSB.setChecked(app.set.AutoStartUSB);
        return v;
    }

    /**
     * Copies all five switches back before saving. The switch fields are set only in onCreateView,
     * so this relies on the view having been created first.
     */
    @Override
    public void onPause(){
        super.onPause();
        app.set.screenOn = switchOnScreen.isChecked();
        app.set.showPOI = switchShowPOI.isChecked();
        app.set.rotateMap = switchRotateMap.isChecked();
        app.set.AutoStartUSB = switchAutoStartUSB.isChecked();
        app.set.AutoStartAC = switchAutoStartAC.isChecked();
        app.set.save();
    }

}
