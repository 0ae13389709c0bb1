// Stand-in for osmbonuspack's RoadNode: one node of a Road, with the members the app reads.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

public class RoadNode {
    public String mInstructions;
    public GeoPoint mLocation;
    /**
     * Length in km of the leg from this node to the next.
     */
    public double mLength;
}
