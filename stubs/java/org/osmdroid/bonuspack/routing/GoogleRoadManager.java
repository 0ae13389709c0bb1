// Stand-in for osmbonuspack's GoogleRoadManager: a straight road through the waypoints (see Road), no Google server.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class GoogleRoadManager extends RoadManager {
    @Override
    public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
        return waypoints.contains(null) ? null : new Road[]{new Road(waypoints)};
    }
}
