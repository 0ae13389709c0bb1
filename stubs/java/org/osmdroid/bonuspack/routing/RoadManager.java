// Stand-in for osmbonuspack's RoadManager: the real one asks a routing server, which can't be had here.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public abstract class RoadManager {
    /**
     * One road through the waypoints, or null when a waypoint is missing.
     */
    public abstract Road[] getRoads(ArrayList<GeoPoint> waypoints);
}
