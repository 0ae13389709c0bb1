/*
 * Shows an osmdroid map with a scale bar, the user's location layer, optional rotation gestures,
 * the recorded track, point markers, the POI layer and a route line. State that must outlive the
 * view lives in the settings object held by the app: the track and route polylines, zoom, center,
 * the follow flag and the destination point. onPause saves that state and onCreateView restores
 * it. onResume starts two handler loops. updPos runs every 10 s, appends new points to the track
 * and adds the POI layer once POIs exist. zoomProc runs every 1 s, applies a pending fit to a
 * day's bounding box, refreshes the status text, starts a requested POI route and, when rotation
 * is on, turns and zooms the map by heading and speed.
 */
package com.evtavik.evtavik_map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class MapFragment extends Fragment {

    MapView map;
    ItemizedOverlayWithFocus<OverlayItem> mOverlayPoints = null; //  точки
    ItemizedOverlayWithFocus<OverlayItem> mOverlayPois = null; //  POI
    Handler updateHandler;
    Handler zoomHandler;
    IMapController mapController;
    Context ctxt;
    /**
     * Time of the newest point already in the track; addTrack appends only points later than this.
     */
    long time;
    /**
     * Pending-fit flag set by showDay and cleared by whichever of startTimer or zoomProc applies
     * bbox first.
     */
    boolean Zoom;
    TextView tvStatus;
    BoundingBox bbox;
    RotationGestureOverlay mRotationGestureOverlay;
    ScaleBarOverlay mScaleBarOverlay;
    MainActivity activity;
    MapFragmentSettings mfSettings; // настройки для сохранения
    MeOverlay mMyLocationOverlay;
    long downTime = 0;
    /**
     * Last server GPS time written to tvStatus, so the text changes only when that time advances.
     */
    long ShowedTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No day is selected yet, so no fit to bbox is pending.
        Zoom = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctxt = getContext();
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        tvStatus=(TextView)v.findViewById(R.id.textViewStatus);
        map = (MapView)v.findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setTilesScaledToDpi(true);
        map.setFlingEnabled(false); // отключаю автоперемещение
// масштаб
        DisplayMetrics dm = ctxt.getResources().getDisplayMetrics();
        mScaleBarOverlay = new ScaleBarOverlay(map);
        mScaleBarOverlay.setAlignBottom(true);
        // Offsets are pixels: half the screen width across and 10 px up from the bottom edge.
        mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        map.getOverlays().add(mScaleBarOverlay);
        activity = ((MainActivity) getActivity());
        // This object belongs to the app and outlives the view; onPause writes into it and the
        // next onCreateView reads it back.
        mfSettings = activity.app.mapFragmentSettings; // получат данные от прошлого запуска

// постоянная позиция- всегда
        mMyLocationOverlay = new MeOverlay(getActivity(), map);
        // longPressPt is static on MeOverlay and its constructor just cleared it, so the saved
        // destination must be put back after construction.
        mMyLocationOverlay.longPressPt = mfSettings.longPressPt; // восстановить точку назначения
        map.getOverlays().add(mMyLocationOverlay);
        // поворот
        if(activity.app.set.rotateMap) {
            mRotationGestureOverlay = new RotationGestureOverlay(ctxt, map);
            mRotationGestureOverlay.setEnabled(true);
            map.getOverlays().add(mRotationGestureOverlay);
        }
        // скрол
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);
        mapController = map.getController();

        // трек
        if (mfSettings.track == null) {
            mfSettings.track = new Polyline();
            mfSettings.track.setColor(Color.RED);
        }
        map.getOverlays().add(mfSettings.track);
        // точки
        time = 0;
        mfSettings.track.setPoints(new ArrayList<GeoPoint>()); // addTrack below fills it anew from time 0
        mOverlayPois = null; // a layer of an earlier view is detached: onResume puts a new one on this map
        // A single tap is consumed so the focused item's popup shows; a long press returns false
        // and is left for other overlays.
        mOverlayPoints = new ItemizedOverlayWithFocus<OverlayItem>(new ArrayList<OverlayItem>(),
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                        return false;
                    }
                }, getContext());
        mOverlayPoints.setFocusItemsOnTap(true);


        map.getOverlays().add(mOverlayPoints);
        // маршрут
        if (mfSettings.Route == null)
        {
            mfSettings.Route = new Polyline();
            // The route is semi-transparent blue, 20 dp wide, e.g. 40 px at density 2.
            mfSettings.Route.setColor(Color.argb(200, 100, 159, 252));
            mfSettings.Route.getPaint().setStrokeWidth(getResources().getDisplayMetrics().density * 20.0f);
        }
        map.getOverlays().add(mfSettings.Route);
        // With time reset to 0, this reloads every stored point into the emptied track.
        addTrack(); // проинициализировался - заполнить трек

        // to reload saved position
        if (mfSettings.enabledFollowLocation) mMyLocationOverlay.enableFollowLocation();
        // A null center means no view was saved, so the map waits for the first GPS fix instead.
        if (mfSettings.center==null) mMyLocationOverlay.runOnFirstFix(new Runnable() {   //tracks the first GPS fix
                public void run() { // on a thread of its own: the map moves on the UI thread
                    map.post(new Runnable() {
                        public void run() {
                            mapController.animateTo(mMyLocationOverlay.getMyLocation());
                        }
                    });
                }
            });
        else mapController.setCenter(mfSettings.center);

        // MapZoom starts at 19 from the settings defaults until onPause saves a real level.
        mapController.setZoom(mfSettings.MapZoom);

        return v;
    }

    /**
     * Replaces all markers with one car marker for the last point in POINTS, labelled with speed
     * and altitude; with no points the layer is left as it was.
     */
    void showPosition() {
        if(activity.app.POINTS.size()!=0) {
            mOverlayPoints.removeAllItems();
            Point p = activity.app.POINTS.get(activity.app.POINTS.size() - 1); // показать последнюю
            OverlayItem oi=new OverlayItem(String.valueOf(p.speed)+" км/ч, "+String.valueOf(p.alt)+" метров, ", MapUtils.longTime2Str(p.time), p.getGeoPoint());
            oi.setMarker(getResources().getDrawable(R.drawable.car));
            mOverlayPoints.addItem(oi);
        }
    }

    /**
     * Keeps only the points that checkInDate puts on curDate and puts a speed icon on each. The
     * track is replaced by just those points. Their bounding box is stored and Zoom is set, so the
     * fit happens later in startTimer or in the next zoomProc tick.
     */
    public void showDay(long curDate)
    {
        mOverlayPoints.removeAllItems();
        ArrayList<GeoPoint> gp = new ArrayList<GeoPoint>();
        for (int i=0;i<activity.app.POINTS.size();i++) {
            Point p = activity.app.POINTS.get(i);
            if (MapUtils.checkInDate(curDate, p.time)) {
                GeoPoint Pt = new GeoPoint(p.lat, p.lon);
                Date tm = new Date(p.time);
                // "hh:mma" is a 12-hour clock with an AM/PM marker, e.g. 14:05 prints as
                // "02:05PM".
                String bb = new SimpleDateFormat("dd/MM/yyyy hh:mma").format(tm);
                OverlayItem oi = new OverlayItem(String.valueOf(p.speed) + " км/ч, " + String.valueOf(p.alt) + " метров, ", bb, Pt);
                // Speed is truncated to an int to choose the icon.
                oi.setMarker(activity.app.getIcon((int) p.speed));
                mOverlayPoints.addItem(oi);
                gp.add(Pt);
            }
        }
        mfSettings.track.setPoints(gp);

        bbox = BoundingBox.fromGeoPoints(gp);
        Zoom = true;
    }

    /**
     * Walks all of POINTS on each call and appends only points newer than the last one appended.
     * Points are therefore expected in time order; e.g. times 5, 7, 6 append 5 and 7, and 6 is
     * skipped because 6 is not greater than 7.
     */
    void addTrack() {
        List<GeoPoint> points = mfSettings.track.getPoints(); // a copy: set back below
        for (int i=0;i<activity.app.POINTS.size();i++) {
            Point p = activity.app.POINTS.get(i);
            if (p.time>time) {
                GeoPoint point = new GeoPoint(p.lat, p.lon);
                points.add(point);
                time = p.time;
            }
        }
        mfSettings.track.setPoints(points);
    }

    Runnable updPos = new Runnable() {
        public void run() {
            activity.app.updateMyPos();
            addTrack();
            // Rescheduled before the POI check, so the 10 s loop runs until onPause removes it.
            updateHandler.postDelayed(this, 10000); // 10 seconds
            // точки - позже загрузились.
            if (activity.app.set.showPOI && activity.app.POIS.size() > 0&&mOverlayPois == null) {
                mOverlayPois = activity.app.createPoiLayer(activity);
                map.getOverlays().add(mOverlayPois);
            }
        }
    };

    Runnable zoomProc = new Runnable() {
        public void run() {
            if (Zoom) {
                Zoom = false;
                // Centers first, then zooms to the box's spans, given in microdegrees (degrees ×
                // 1e6).
                mapController.setCenter(bbox.getCenter());
                mapController.zoomToSpan(bbox.getLatitudeSpanE6(), bbox.getLongitudeSpanE6());
            }
            if (ShowedTime < activity.app.LastTimeGPSonServer) {
                ShowedTime = activity.app.LastTimeGPSonServer;
                tvStatus.setText(MapUtils.longTime2Str(ShowedTime));
            }
            // проверка на регулярные действия - слежение
            if (mMyLocationOverlay != null) {
                // go2Poi is a one-shot request: it is cleared right after the route from the
                // current location is started.
                if (activity.app.go2Poi != null) {
// построение маршрута от текущего места
                    mMyLocationOverlay.longPressPt = activity.app.go2Poi.getGeoPoint();
                    ArrayList<GeoPoint> w = new ArrayList<GeoPoint>();
                    w.add(mMyLocationOverlay.getMyLocation());
                    w.add(activity.app.go2Poi.getGeoPoint());
                    activity.app.go2Poi = null;
                    activity.route(w);
                }
                // Copies the latest fix into the app each second for code elsewhere.
                activity.app.currentLoc=mMyLocationOverlay.getLastFix();
                if(activity.app.set.rotateMap ) {
                    if (mMyLocationOverlay.getLastFix() != null) {
                        if (mMyLocationOverlay.isFollowLocationEnabled()) {
// карта поворачивается по направлению движения
                            map.setMapOrientation(-mMyLocationOverlay.getLastFix().getBearing());
                            // The app picks the zoom level from the current speed.
                            map.getController().setZoom(activity.app.getZoom(activity.app.currentLoc.getSpeed()));    // задаю масшаб
                        }
                    }
                }
            }

            zoomHandler.postDelayed(this, 1000);    // 1 seconds
        }
    };

    /**
     * The first updPos runs 10 s after start, not at once. A pending fit is applied here without
     * recentering; zoomProc also recenters.
     */
    public void startTimer() {
        updateHandler = new Handler();
        updateHandler.postDelayed(updPos, 10000);
        if (Zoom) {
            Zoom = false;
            mapController.zoomToSpan(bbox.getLatitudeSpanE6(), bbox.getLongitudeSpanE6());
        }
    }

    public void startTimerZoom() {
        zoomHandler = new Handler();
        zoomHandler.postDelayed(zoomProc, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(updateHandler!=null)
            updateHandler.removeCallbacks(updPos);
        if(zoomHandler!=null)
            zoomHandler.removeCallbacks(zoomProc);

        // Keeping the screen on applies only while the map is in front; onResume sets the flag
        // again if the setting asks for it.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // save position
        mfSettings.longPressPt = mMyLocationOverlay.longPressPt; // сохраняю для последующего возобновления
        // These values are what onCreateView restores when the view is built again.
        mfSettings.MapZoom = map.getZoomLevel();
        mfSettings.center = map.getMapCenter();
        mfSettings.enabledFollowLocation= mMyLocationOverlay.isFollowLocationEnabled();

        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Timers start before showDay below, so a fit requested there is seen by zoomProc on its
        // first tick, not by startTimer.
        startTimer();
        startTimerZoom();

        if(activity.app.set.screenOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // экран всегда включен
        // An explicit map point from the app overrides the restored center and zoom.
        if (activity.app.MapPoint != null) {
            map.getController().setZoom(activity.app.MapZoom);
            map.getController().setCenter(activity.app.MapPoint);
        }
        if (mMyLocationOverlay != null) {   // точка на карте, которая всегда, где я
            mMyLocationOverlay.enableMyLocation();
        }

        if (activity.app.curDate != 0) {
            activity.showCurDate(activity.app.curDate);
            showDay(activity.app.curDate);
        }

        if (activity.app.set.showPOI ) { // возможно, загрузилось позже чем все
            if (mOverlayPois == null) {
                mOverlayPois = activity.app.createPoiLayer(activity);
                // createPoiLayer can return null, so a layer is added only when one was built.
                if (mOverlayPois != null) map.getOverlays().add(mOverlayPois);
            }
        }
        else {
            if (mOverlayPois != null) { // надо убрать
                // The layer leaves the map; turning POIs on again builds a new one.
                mOverlayPois.removeAllItems();
                map.getOverlays().remove(mOverlayPois);
                mOverlayPois = null;
            }
        }
    }

    void whereAmI() {
        // Acts only when location updates are on and a fix is known; it then recenters and turns
        // following back on.
        if (mMyLocationOverlay != null && mMyLocationOverlay.isMyLocationEnabled()) {
            GeoPoint gp = mMyLocationOverlay.getMyLocation();
            if (gp != null) {
                mapController.animateTo(gp);
                mMyLocationOverlay.enableFollowLocation();
            }
        }
    }

}
