/*
 * A fragment whose view is the inflated fragment_main layout, with no state of its own.
 */
package com.evtavik.evtavik_map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown by SharedMapActivity while the travellers' positions are loading.
 */
public class MainFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false: the fragment manager attaches the returned view to container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
}
