/*
 * A map item for a point of interest that keeps its id, name, short description, type and position
 * beside the item's own title, snippet and point. The static lookup finds a POI by id in a list.
 * getIcon maps the type code to a drawable for the layer's markers.
 */
package com.evtavik.evtavik_map;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class POI extends OverlayItem {

    POI(long _id, String _name, GeoPoint Pt, String _short_desc, int _type) {
        super(_name,_short_desc,Pt);
        id = _id;
        name = _name;
        short_desc = _short_desc;
        type = _type;
        // The position is kept in its own field and returned by getGeoPoint.
        pt = Pt;
    }

    /**
     * Linear search: returns the first POI with a matching id, or null if none matches or the list
     * is empty.
     */
    static POI get(List<POI> POIS, long id) {
        for(int i=0;i<POIS.size();i++) {
            POI poi = POIS.get(i);
            if (poi.id == id) return poi;
        }
        return null;
    }

    long id;
    String name;
    String short_desc;
    int type;
    GeoPoint pt;

    GeoPoint getGeoPoint() {
        return pt;
    }

    /**
     * Types 0 to 24 each have their own icon; any other value falls through to the generic marker.
     */
    int getIcon() {
        switch (type) {
            case 0: return R.drawable.icon_anchorpier;
            case 1: return R.drawable.icon_lake;
            case 2: return R.drawable.icon_bigcity;
            case 3: return R.drawable.icon_art_museum;
            case 4: return R.drawable.icon_picnic;
            case 5: return R.drawable.icon_bed_breakfast1;
            case 6: return R.drawable.icon_hostel_0star;
            case 7: return R.drawable.icon_motel;
            case 8: return R.drawable.icon_palm_tree_export;
            case 9: return R.drawable.icon_supermarket;
            case 10: return R.drawable.icon_riparianhabitat;
            case 11: return R.drawable.icon_bridge_old;
            case 12: return R.drawable.icon_customs;
            case 13: return R.drawable.icon_junction;
            case 14: return R.drawable.icon_fillingstation;
            case 15: return R.drawable.icon_winebar;
            case 16: return R.drawable.icon_zoo;
            case 17: return R.drawable.icon_pyramid;
            case 18: return R.drawable.icon_restaurant_breakfast;
            case 19: return R.drawable.icon_camping;
            case 20: return R.drawable.icon_country;
            case 21: return R.drawable.icon_road;
            case 22: return R.drawable.icon_skiing;
            case 23: return R.drawable.icon_parkinggarage;
            case 24: return R.drawable.icon_beach;
        }
        return R.drawable.marker;
    }
}
