package com.evtavik.evtavik_map;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SharedMapFragment.OnSharedMapFragmentInteractionListener } interface
 * to handle interaction events.
 * Use the {@link SharedMapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SharedMapFragment extends Fragment implements View.OnTouchListener {
    private OnSharedMapFragmentInteractionListener mListener;

    /**
     * Created once in startTimer on the main thread. It drives the position refresh loop.
     */
    Handler updateHandler;
    /**
     * Set in onCreateView. The timer, onPause and onResume reach app state through it, so the host
     * must be a SharedMapActivity.
     */
    SharedMapActivity activity;
    Context ctxt;

    MapView map;
    ScaleBarOverlay mScaleBarOverlay;
    MyLocationNewOverlay mMyLocationOverlay;
    ItemizedOverlayWithFocus<OverlayItem> mOverlayPoints;

    public SharedMapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are currently ignored.
     *
     * @return A new instance of fragment SharedMapFragment.
     */

    public static SharedMapFragment newInstance(String param1, String param2) {
        SharedMapFragment fragment = new SharedMapFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctxt = getContext();
        final View v = inflater.inflate(R.layout.fragment_shared_map, container, false);
        map = (MapView)v.findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setTilesScaledToDpi(true); //for Retina
        DisplayMetrics dm = ctxt.getResources().getDisplayMetrics();
        mScaleBarOverlay = new ScaleBarOverlay(map);
        map.setFlingEnabled(false);
        mScaleBarOverlay.setAlignBottom(true);
        // The scale bar starts at half the screen width, 10 px from the bottom. For example, on a
        // 1080 px wide screen it starts at x = 540.
        mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        map.getOverlays().add(this.mScaleBarOverlay);
        mMyLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getActivity()), map);
        // The map moves to the first fix only once. Later fixes move it only after whereAmI turns
        // on follow mode. The runnable has a thread of its own, so the map moves on the UI thread.
        mMyLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                map.post(new Runnable() {
                    public void run() {
                        map.getController().animateTo(mMyLocationOverlay.getMyLocation());
                    }
                });
            }
        });
        mMyLocationOverlay.enableMyLocation();
        map.getOverlays().add(this.mMyLocationOverlay);
        activity = (SharedMapActivity) getActivity();
        map.setMultiTouchControls(true);
        // A single tap is consumed with no further action. A long press returns false, so it is
        // passed on.
        this.mOverlayPoints = new ItemizedOverlayWithFocus<>(new ArrayList(), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                return true;
            }
            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
        }, getContext());
        map.getOverlays().add(this.mOverlayPoints);
        startTimer();
        map.getController().setZoom(10);
        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSharedMapFragmentInteractionListener) {
            mListener = (OnSharedMapFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnSharedMapFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Centres on the last fix and turns on follow mode. Does nothing before the first fix or after
     * onPause has disabled location.
     */
    void whereAmI() {
        if (this.mMyLocationOverlay != null && this.mMyLocationOverlay.isMyLocationEnabled()) {
            GeoPoint gp = this.mMyLocationOverlay.getMyLocation();
            if (gp != null) {
                map.getController().animateTo(gp);
                mMyLocationOverlay.enableFollowLocation();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dragging turns follow mode off so the view stays where the user moved it. Returning
        // false lets the map still handle the move.
        if (event.getAction() == MotionEvent.ACTION_MOVE){
            if (mMyLocationOverlay != null) { mMyLocationOverlay.disableFollowLocation(); }
        }
        return false;
    }

    /**
     * The first tick runs after 1 s. updPos then reschedules itself every 10 s until onPause
     * removes it.
     */
    public void startTimer()
    {
        if (updateHandler == null) {
            updateHandler = new Handler();
        }
        updateHandler.removeCallbacks(updPos); // one refresh loop only
        updateHandler.postDelayed(updPos, 1000);
    }

    /**
     * The fetch runs in the background, so showUsers draws what earlier fetches stored in
     * TRAVELLERS. The last GPS fix is copied to app.currentLoc on each tick.
     */
    Runnable updPos = new Runnable(){
        public void run() {
            activity.pgetSharedTravel(0);
            showUsers();
            if (mMyLocationOverlay != null) {
                activity.app.currentLoc = mMyLocationOverlay.getLastFix();
            }
            updateHandler.postDelayed(updPos, 10000);
        }
    };


    /**
     * Replaces the markers with one for each traveller with a known position. The avatar is used when loaded,
     * otherwise the icon app.getIcon returns for the speed.
     */
    public void showUsers() {
        mOverlayPoints.removeAllItems();
        for (int i = 0; i < activity.app.TRAVELLERS.size(); i++) {
            Traveller t = activity.app.TRAVELLERS.get(i);
            if (t.p != null) {
                GeoPoint Pt = new GeoPoint(t.p.lat, t.p.lon);
                Date tm = new Date(t.p.time);
                // hh:mma is a 12-hour clock with an AM/PM marker.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mma");
                String bb = sdf.format(tm);
                OverlayItem oi = new OverlayItem(
                        String.valueOf(t.p.speed) + " км/ч, " + String.valueOf(t.p.alt) + " метров, ", bb, Pt);
                if (t.avatar == null) {
                    oi.setMarker(activity.app.getIcon((int) t.p.speed));
                } else {
                    oi.setMarker(t.avatar);
                }
                mOverlayPoints.addItem(oi);
            }
        }
        map.invalidate();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop, GPS and keep-screen-on. Saves the centre and zoom into app for
        // onResume.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (updateHandler != null) {
            updateHandler.removeCallbacks(updPos);
        }
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }
        activity.app.MapPoint = map.getMapCenter();
        activity.app.MapZoom = map.getZoomLevel();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.enableMyLocation(); // onPause turned it off
        }
        if (activity.app.set.screenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Restores the view only when a centre was saved. Opening a link clears it.
        if (this.activity.app.MapPoint != null) {
            this.map.getController().setZoom(this.activity.app.MapZoom);
            this.map.getController().setCenter(this.activity.app.MapPoint);
        }
        // A fragment recreated by the system registers itself as the activity's map if none is
        // set.
        if (this.activity.smf == null) {
            this.activity.smf = this;
        }
    }

}
