// Stand-in for osmbonuspack's Road: a straight road through the waypoints, computed here, as no
// routing server can be had. Route points every 50 m along each leg, one node per waypoint.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Road {
    public ArrayList<RoadNode> mNodes = new ArrayList<RoadNode>();
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<GeoPoint>();
    /**
     * Length in km, the sum of the legs.
     */
    public double mLength;

    Road(ArrayList<GeoPoint> waypoints) {
        int last = waypoints.size() - 1;
        for (int i = 0; i <= last; i++) {
            GeoPoint from = waypoints.get(i);
            RoadNode node = new RoadNode();
            node.mLocation = from;
            node.mInstructions = i == 0 ? "начало маршрута" : i == last ? "вы прибыли" : "промежуточная точка " + i;
            mNodes.add(node);
            mRouteHigh.add(from);
            if (i == last) break;
            GeoPoint to = waypoints.get(i + 1);
            double leg = from.distanceTo(to);
            float bearing = (float) from.bearingTo(to);
            for (double d = 50; d < leg; d += 50) mRouteHigh.add(from.destinationPoint(d, bearing));
            node.mLength = leg / 1000;
            mLength += node.mLength;
        }
    }
}
