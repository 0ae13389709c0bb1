/*
 * Extends osmdroid's GPS location overlay with a destination chosen by long press. The overlay
 * passes each fix to MainActivity and draws a line, a dot and a distance label from the current
 * fix to that destination. longPressPt is static, so every instance shares one destination;
 * MapFragment saves and restores it across views.
 */
package com.evtavik.evtavik_map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MeOverlay extends MyLocationNewOverlay {
    /**
     * Being static, the value is reset to null each time any instance is constructed.
     */
    static GeoPoint longPressPt;
    Context _context;

    public MeOverlay(Context context, MapView mapView) {
        super(new GpsMyLocationProvider(context),mapView);
        longPressPt=null;
        _context=context;
    }


    @Override
    public boolean onLongPress(final MotionEvent e, final MapView mapView) {
        Projection pj = mapView.getProjection();
        // Converts the touched screen pixel to a latitude and longitude.
        GeoPoint lo = (GeoPoint) pj.fromPixels((int)e.getX(), (int)e.getY());
        longPressPt = lo;
        mapView.invalidate();
// построение маршрута от текущего места
        if (_context.getClass().equals(MainActivity.class) ) {
            ArrayList<GeoPoint> w = new ArrayList<GeoPoint>();
            w.add(getMyLocation());
            w.add(lo);
            ((MainActivity) _context).route(w);
        }

        return super.onLongPress(e, mapView);
    }

    @Override
    public void onLocationChanged(final Location location, final IMyLocationProvider source) {
        // The parent handles the fix first so the overlay's own state is current before
        // MainActivity is told.
        super.onLocationChanged(location, source);
// так можно получить позицию!
        if (_context.getClass().equals(MainActivity.class)) {
            ((MainActivity) _context).changePosition(location);
        }
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix) {
        super.drawMyLocation(canvas, mapView, lastFix);
        // Nothing is added until both a destination and a fix exist.
        if (longPressPt != null&&lastFix!=null) {
            Projection pj = mapView.getProjection();
// линия к точке назначения
            GeoPoint gp = new GeoPoint(lastFix); // текущий
            android.graphics.Point pt = new android.graphics.Point();
            android.graphics.Point ptl = new android.graphics.Point();
            pj.toPixels(gp, pt);
            pj.toPixels(longPressPt, ptl);
            int w=canvas.getWidth();
            int h=canvas.getHeight();
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb(60,181,12,12));
            p.setStrokeWidth(_context.getResources().getDisplayMetrics().density * 10.0f);
            p.setTextSize(_context.getResources().getDisplayMetrics().density * 50.0f);
            float r = gp.distanceTo(longPressPt);
            String txt;
            // Past 2000 m the label is in whole kilometres, e.g. 2500 m gives "3км"; otherwise
            // metres, e.g. 1500 m gives "1500м".
            if(r>2000.0f) {
                // километры
                txt = String.format("%.0fкм",r/1000.0f);
            }
            else {
                txt = String.format("%.0fм",r);
            }
            double bearing = gp.bearingTo(longPressPt);
            // The offset is a third of the canvas width along the bearing; the label sits at 0.2
            // of it. E.g. a width of 1080 and a bearing of 90 give x = 360, so the text is drawn
            // 72 px right of the fix. y is subtracted because screen y grows downward.
            int x=(int)(w/3*Math.sin(Math.PI*bearing/180));
            int y=(int)(w/3*Math.cos(Math.PI*bearing/180));
            canvas.drawCircle(ptl.x,ptl.y,10.0f,p);
            canvas.drawLine(pt.x,pt.y,ptl.x,ptl.y,p);
            canvas.drawText(txt,(float)(pt.x+x*0.2),(float)(pt.y-y*0.2),p);
        }
    }


}
