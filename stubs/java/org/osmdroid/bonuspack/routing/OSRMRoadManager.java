// Stand-in for osmbonuspack's OSRMRoadManager: a straight road through the waypoints (see Road), no OSRM server.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class OSRMRoadManager extends RoadManager {
    public OSRMRoadManager(Context context) {
    }

    @Override
    public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
        return waypoints.contains(null) ? null : new Road[]{new Road(waypoints)};
    }
}
