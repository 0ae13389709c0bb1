package com.evtavik.evtavik_map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

// данные карты, сохраняемые в App между запусками фрагмента
public class MapFragmentSettings {
    Polyline track;
    Polyline Route;
    GeoPoint longPressPt;
    int MapZoom=19;
    RouteManager rm;
    boolean enabledFollowLocation=true;
    /**
     * Null until the first pause, so the first run centres on GPS.
     */
    IGeoPoint center;
}
