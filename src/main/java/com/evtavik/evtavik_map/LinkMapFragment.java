package com.evtavik.evtavik_map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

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

/**
 * Map page for a shared track: polyline, per-point, photo and message markers, and the device
 * cursor. Data is polled every 10 s and the cursor every 1 s while the fragment is shown.
 */
public class LinkMapFragment extends Fragment implements View.OnTouchListener {

    MapView map = null;            // главная карта
    IMapController mapController;
    MeOverlay mMyLocationOverlay;   // курсор
    Polyline track;
    ItemizedOverlayWithFocus<OverlayItem> mOverlayPhotos;  // слой с фотографиями
    ItemizedOverlayWithFocus<OverlayItem> mOverlayMsgs;  // слой с сообщениями
    ItemizedOverlayWithFocus<OverlayItem> mOverlayPoints;  // слой с точками трека
    ItemizedOverlayWithFocus<OverlayItem> mOverlayPois;  // слой с запоминалками POI
    private ScaleBarOverlay mScaleBarOverlay;
    private RotationGestureOverlay mRotationGestureOverlay;
    Context ctxt;
    long secret, maxDate, maxDateMsg, maxDatePhoto, curDate;
    Handler updateHandler;
    Handler rotateHandler;

    LinkViewActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments secret and curDate are 0. With curDate 0 only the track line is drawn;
        // point, photo and message markers need curDate > 0.
        if (getArguments() != null) {
            secret = getArguments().getLong("secret");
            curDate = getArguments().getLong("curDate");
        } else {
            secret = 0;
            curDate = 0;
        }
        // These are high-water marks. drawTrk only adds items newer than them, so each pass is
        // incremental. changeCurDate resets them.
        maxDate = 0;// время последней добавленой точки
        maxDatePhoto = 0;// время последнего добавленого фото
        maxDateMsg = 0;// время последнего добавленого сообщения
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ctxt and map are assigned in onCreateView, which runs before onActivityCreated, so both
        // are set here.
        final DisplayMetrics dm = ctxt.getResources().getDisplayMetrics();
        mScaleBarOverlay = new ScaleBarOverlay(map);
        mScaleBarOverlay.setCentred(true);
        mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        mScaleBarOverlay.setAlignBottom(true);
        map.getOverlays().add(this.mScaleBarOverlay);
        mMyLocationOverlay = new MeOverlay(getActivity(), map); //my location overlay
        mMyLocationOverlay.enableMyLocation();  // показываем себя
        if (activity.app.set.rotateMap) {
            this.mRotationGestureOverlay = new RotationGestureOverlay(ctxt, map);
            this.mRotationGestureOverlay.setEnabled(true);
            map.getOverlays().add(this.mRotationGestureOverlay);
        }
        // Overlays are drawn in list order, so adding the cursor last puts it above the track and
        // markers.
        map.getOverlays().add(mMyLocationOverlay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_map_link, container, false);
        // карта
        map = (MapView) v.findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setTilesScaledToDpi(true);
        map.setMultiTouchControls(true);
        map.setFlingEnabled(false);
        mapController = map.getController();  // получаем двшку от карты
        // Start zoom only; drawTrk(..., true, ...), run once the map is laid out, refits the view to the whole track.
        mapController.setZoom(19);

        activity = (LinkViewActivity) getActivity();
        ctxt = getContext();

        // создаем слой для отображения точек трека

        ArrayList<OverlayItem> Points = new ArrayList<OverlayItem>();
        mOverlayPoints = new ItemizedOverlayWithFocus<OverlayItem>(Points,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        return true;  // We 'handled' this event.
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return false;
                    }
                }, ctxt);
        mOverlayPoints.setFocusItemsOnTap(true);
        map.getOverlays().add(mOverlayPoints);

        ArrayList<OverlayItem> Photos = new ArrayList<OverlayItem>();
        mOverlayPhotos = new ItemizedOverlayWithFocus<OverlayItem>(Photos,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {

                        // The snippet holds the photo's index in PHOTOSLINK as a string (set in
                        // drawTrk).
                        Intent t = new Intent(ctxt, FotoActivity.class);
                        t.putExtra("secret", activity.link.secret);
                        t.putExtra("idx", item.getSnippet());
                        startActivity(t);

                        return false;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return false;
                    }
                }, getContext());
        map.getOverlays().add(mOverlayPhotos);

        ArrayList<OverlayItem> Msgs = new ArrayList<OverlayItem>();
        mOverlayMsgs = new ItemizedOverlayWithFocus<OverlayItem>(Msgs,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        return true;  // We  handled this event.
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return false;
                    }
                }, getContext());
        mOverlayMsgs.setFocusItemsOnTap(true);
        map.getOverlays().add(mOverlayMsgs);

        // рисуем трек
        track = new Polyline();
        track.setColor(Color.RED);//color
        map.getOverlays().add(track);
        track.getPaint().setStrokeWidth(5);

        // the fit needs the map's size, so the whole track is drawn once the map is laid out
        map.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                drawTrk(Color.RED, true, true);  // рисуем весь трек
            }
        });
        startTimer(); // запускаем таймер на перерисовку
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.removeProgress();
        return v;
    }

    // обновление трека
    void drawTrk(int color, boolean zoom, boolean clear) // рисует трек по точкам с начала суток до текущего времени
    {
        // These returns come before createProgress, so no progress indicator is left showing.
        if (activity.link.POINTSLINK == null) return;
        if (track == null) return;
        activity.createProgress();
        int count = 0;
        List<GeoPoint> p;
        ArrayList<GeoPoint> gp = new ArrayList<GeoPoint>();
        // находим время и координаты последней добавленной точки
        for (int i = 0; i < activity.link.POINTSLINK.size(); i++) {
            Point p1 = activity.link.POINTSLINK.get(i);
            if (MapUtils.checkInDate(curDate, p1.time)) // если нет фильтра - просто проверка на новизну
                if ((activity.reverse) || (p1.time > maxDate)) {
                    maxDate = p1.time;// время последней добавленой точки
                    count++;// добыавляем новые точки в трек
                    GeoPoint Pt = new GeoPoint(p1.lat, p1.lon);
                    if (curDate > 0) {
                        String bb = MapUtils.longTime2Str(p1.time);
                        OverlayItem oi = new OverlayItem(Math.round(p1.speed * 100) / 100d + " км/ч, " + String.valueOf(p1.alt) + " метров, ", bb, Pt);
                        Drawable m = activity.app.getIcon((int) p1.speed);
                        m.setLevel(1);
                        oi.setMarker(m);
                        mOverlayPoints.addItem(oi);
                    }
                    gp.add(Pt);// добавляем в траекторию
                    // Centres only when the list's last element passed the filters. A zoom refit
                    // below overrides it.
                    if (i == activity.link.POINTSLINK.size() - 1) mapController.setCenter(Pt);// переносим центр экрана
                }
        }
        // count > 0 guarantees gp is non-empty, so gp.get(gp.size() - 1) below cannot fail.
        if (count > 0)// идзменились трэк
        {
            // The first draw fits all new points. Periodic redraws (zoom false) only pan to the
            // newest point and keep the user's zoom.
            if (zoom) {
                BoundingBox bbox = BoundingBox.fromGeoPoints(gp);
                mapController.setCenter(bbox.getCenter());
                mapController.zoomToSpan(
                        bbox.getLatitudeSpanE6(),
                        bbox.getLongitudeSpanE6());
            } else {
                GeoPoint p1 = gp.get(gp.size() - 1);
                mapController.animateTo(p1);
            }
        }
        // clear replaces the line. Otherwise the new points are appended to the existing polyline,
        // so gp must hold only points not drawn yet.
        if ((clear) || (track.getPoints().isEmpty())) track.setPoints(gp);// и сразу её обновляем
        else {
            p = track.getPoints();
            p.addAll(gp);
            track.setPoints(p);
        }
        // находим добавленные к маршруту фотографии
        for (int i = 0; i < activity.link.PHOTOSLINK.size(); i++) {
            Photo p1 = activity.link.PHOTOSLINK.get(i);
            if (MapUtils.checkInDate(curDate, p1.time)) {
                GeoPoint Pt = new GeoPoint(p1.lat, p1.lon);// координаты
                if (curDate > 0) {
                    if (p1.time > maxDatePhoto) {
                        maxDatePhoto = p1.time;
                        OverlayItem oi = new OverlayItem(p1.filename, String.valueOf(i), Pt);
                        Drawable m = getResources().getDrawable(R.drawable.foto);
                        m.setLevel(10);
                        oi.setMarker(m);
                        mOverlayPhotos.addItem(oi);
                    }
                }
            }
        }
        // находим добавленные к маршруту сообщения
        for (int i = 0; i < activity.link.MSGSLINK.size(); i++) {
            Msg p1 = activity.link.MSGSLINK.get(i);
            if (MapUtils.checkInDate(curDate, p1.time)) {
                GeoPoint Pt = new GeoPoint(p1.lat, p1.lon);// координаты
                if (curDate > 0) {
                    if (p1.time > maxDateMsg) {
                        maxDateMsg = p1.time;
                        Date tm = new Date(p1.time);
                        String bb = new SimpleDateFormat("dd/MM/yyyy hh:mma").format(tm);
                        OverlayItem oi = new OverlayItem(p1.msg, bb, Pt);
                        Drawable m = getResources().getDrawable(R.drawable.msg);
                        m.setLevel(20);
                        oi.setMarker(m);
                        mOverlayMsgs.addItem(oi);
                    }
                }
            }
        }
        activity.removeProgress();
        map.invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dragging the map ends follow mode, so the cursor does not pull the view back. Returning
        // false leaves the event unconsumed so the map still pans.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mMyLocationOverlay != null)
                    mMyLocationOverlay.disableFollowLocation();
        }
        return false;
    }

    public void onPause() {
        super.onPause();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mMyLocationOverlay.disableMyLocation();
        if (updateHandler != null) updateHandler.removeCallbacks(updPos);
        if (rotateHandler != null) rotateHandler.removeCallbacks(updRotate); // startTimer in onResume posts it again
        // Saved here and restored in onResume only when MapPoint is non-null.
        activity.app.MapPoint = map.getMapCenter(); // при выходе из приложения запоминаем центр и зум карты
        activity.app.MapZoom = map.getZoomLevel();
    }

    public void onResume() {
        super.onResume();

        if (activity.app.set.screenOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mMyLocationOverlay.enableMyLocation();
        if (activity.app.MapPoint != null)// восстанавливаем центр и зум карты
        {
            map.getController().setZoom(activity.app.MapZoom); // устанавливаем с какого зума начнется запуск приложения
            map.getController().setCenter(activity.app.MapPoint); // устанавливаем с какой точки начнется запуск приложения
        }
        // Registers this fragment with the activity only if no map fragment is registered yet.
        if (activity.mlf == null) activity.mlf = this;
        if (activity.app.set.showPOI) {
            // The POI layer is created once. If createPoiLayer returns null, creation is retried
            // on the next resume. Turning POIs off takes the layer off the map; turning them on
            // again builds a new one.
            if (mOverlayPois == null) {
                mOverlayPois = activity.app.createPoiLayer(activity);
                if (mOverlayPois != null) map.getOverlays().add(mOverlayPois);
            }
        } else if (mOverlayPois != null) { // убираем существующие вешки пои
            mOverlayPois.removeAllItems();
            map.getOverlays().remove(mOverlayPois);
            mOverlayPois = null;
        }
        startTimer(); // запускаем таймер на перерисовку
    }

    /**
     * Handles requests for fragments being recreated (ie screen rotations)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void startTimer() {
        // endda is scaled by 1000 to compare with currentTimeMillis; e.g. endda 3600 → 3,600,000
        // ms. With infinity set, polling continues regardless of endda.
        if (activity.link.infinity || (activity.link.endda * 1000L > System.currentTimeMillis())) {
            if (updateHandler == null)
                updateHandler = new Handler();
            // не допускаем нескольких параллельных циклов обновления
            updateHandler.removeCallbacks(updPos);
            updateHandler.postDelayed(updPos, 10000);
        } else Toast.makeText(ctxt, "Track is ended", Toast.LENGTH_LONG).show();


        if (rotateHandler == null)
            rotateHandler = new Handler();
        // Removing first keeps repeated onResume calls from starting a second cursor loop.
        rotateHandler.removeCallbacks(updRotate);
        rotateHandler.postDelayed(updRotate, 10000);
    }

    Runnable updPos = new Runnable() {
        @Override
        public void run() {
            // Fetch first, then redraw incrementally: no refit, append to the line.
            activity.updGetLink();
            drawTrk(Color.BLUE, false, false);
            updateHandler.postDelayed(updPos, 10000); // повторение процесса обновления
        }
    };

    Runnable updRotate = new Runnable() {
        @Override
        public void run() {
            if (mMyLocationOverlay != null) {
                activity.app.currentLoc = mMyLocationOverlay.getLastFix();


                // Rotation needs both the setting and a fix. It applies only while following. The
                // map turns by the negative bearing so the direction of travel points up.
                if (activity.app.set.rotateMap && mMyLocationOverlay.getLastFix() != null) {
                    if (mMyLocationOverlay.isFollowLocationEnabled()) {
                        map.getController().setZoom(activity.app.getZoom(activity.app.currentLoc.getSpeed())); // зум по скорости движения
                        map.setMapOrientation(-mMyLocationOverlay.getLastFix().getBearing());
                    }
                }
                if (activity.app.go2Poi != null) {
                    mMyLocationOverlay.longPressPt = activity.app.go2Poi.getGeoPoint();
                }
            }
            // After the first 10 s delay this loop runs every second and reschedules itself
            // until onPause removes it.
            rotateHandler.postDelayed(updRotate, 1000); // повторение процесса обновления
        }
    };

    // изменяем текущую дату, для перерисовки трэка
    void changeCurDate(long _curDate) {
        curDate = _curDate;
        maxDate = 0;// время последней добавленой точки
        maxDatePhoto = 0;// время последнего добавленого фото
        maxDateMsg = 0;// время последнего добавленого сообщения
        mOverlayPoints.removeAllItems();
        mOverlayPhotos.removeAllItems();
        mOverlayMsgs.removeAllItems();
    }

    void whereAmI() {
        // включаем режи следования за я
        {
            // Only acts when location is enabled and a fix exists. Follow mode turned on here is
            // turned off again by a drag in onTouch.
            if (mMyLocationOverlay != null)
                if (mMyLocationOverlay.isMyLocationEnabled()) {
                    GeoPoint gp = mMyLocationOverlay.getMyLocation(); // определзяем координаты

                    if (gp != null) {
                        mapController.animateTo(gp);
                        mMyLocationOverlay.enableFollowLocation();
                    }
                }
        }

    }

}
