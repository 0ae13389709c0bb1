/*
 * Checks route guidance: a long press builds a route from a GPS fix to a point about 530 m east,
 * GPSService is started from the intent the press sends, and later fixes drive the spoken phrases,
 * the turn text on trackSurfaceView, the stop of the service at the end and a new route when the
 * fix leaves the road. routeThere builds that state for the tests that need it;
 * spokenLengthsByBand calls RouteManager.km2String alone.
 */
package com.evtavik.evtavik_map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteGuidanceTest {
    /**
     * One latitude for both ends, so the road from HERE to THERE runs east.
     */
    static final GeoPoint HERE = new GeoPoint(61.7800, 34.3600);
    static final GeoPoint THERE = new GeoPoint(61.7800, 34.3700); // about 530 m east

    App app;
    MainActivity a;

    /** A long press at THERE while the device stands HERE; GPSService started as Android starts it. */
    private RouteManager routeThere() throws Exception {
        app = Device.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.fix(HERE.getLatitude(), HERE.getLongitude());
        a.mf.map.getController().setZoom(16);
        a.mf.map.getController().setCenter(THERE);
        Device.touch(a.mf.map, THERE, true);
        // The long press asks for GPSService; Robolectric only records the intent, so the service
        // is created and started by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GPSService.class, service).create().startCommand(0, 1);
        // Exactly one utterance so far, so each test reads later speech from index 1.
        assertEquals(1, Device.spoken().size()); // the route's length
        return a.mf.mfSettings.rm;
    }

    @Test
    public void fixesCarriedByGpsServiceSpeakTheNodesAndTheLastStopsIt() throws Exception {
        RouteManager rm = routeThere();
        // The second waypoint is the pressed point, the route's end.
        GeoPoint end = rm.waypoints.get(1);
        Device.fix(HERE.getLatitude(), HERE.getLongitude());
        // A fix at the start already fills the screen text: the next instruction and a distance in
        // metres.
        assertEquals("вы прибыли", a.trackSurfaceView.text[0]);
        assertTrue(a.trackSurfaceView.text[1].endsWith(" м"));
        assertNull(shadowOf(app).getNextStoppedService());
        Device.idleFor(30); // half a minute later, at the end
        Device.fix(end.getLatitude(), end.getLongitude());
        List<String> said = Device.spoken();
        // Index 0 was the route length, so the sublist from 1 holds what the fixes added, in
        // order.
        assertEquals(Arrays.asList("начало маршрута", " через 530 метров вы прибыли", "вы прибыли"), said.subList(1, said.size()));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GPSService.class.getName(), stopped.getComponent().getClassName());
        Device.idleFor(121); // two silent minutes later, 30 m past the end: nothing is left to say
        Device.fix(end.getLatitude(), end.getLongitude() + 0.0006);
        // No new phrase after the service stopped.
        assertEquals(said.size(), Device.spoken().size());
    }

    @Test
    public void turnTextFollowsTheSideOfTheNextRoutePoint() throws Exception {
        routeThere(); // the road runs east
        Location fix = new Location("gps");
        fix.setLatitude(HERE.getLatitude());
        fix.setLongitude(HERE.getLongitude());
        fix.setBearing(45); // heading north-east: the road is 45 degrees to the right
        // changePosition takes the Location directly, not through the location manager, and
        // text[2] is read after each call.
        a.changePosition(fix);
        assertEquals("поверните право", a.trackSurfaceView.text[2]);
        fix.setBearing(290); // 160 degrees to the right, not 200 to the left
        a.changePosition(fix);
        assertEquals("развернитесь право", a.trackSurfaceView.text[2]);
        fix.setBearing(105); // the road 15 degrees to the left
        a.changePosition(fix);
        assertEquals("возьмите левее", a.trackSurfaceView.text[2]);
    }

    @Test
    public void spokenLengthsByBand() {
        RouteManager rm = new RouteManager(RuntimeEnvironment.getApplication(), new ArrayList<GeoPoint>());
        // Under a kilometre, tens of metres: 0.37 gives 370.
        assertEquals("370 метров ", rm.km2String(0.37));
        // 1.26 rounds to 1.3, said as 1 km and 300 m; 3.5 is said as 3 km and 500 m.
        assertEquals("1 километр 300 метров ", rm.km2String(1.26));
        assertEquals("3 километра 500 метров ", rm.km2String(3.5));
        // From here whole kilometres: 42.6 gives 43, 234 rounds to tens as 230, 1260 to hundreds
        // as 1300.
        assertEquals("43 километров ", rm.km2String(42.6));
        assertEquals("230 километров ", rm.km2String(234));
        assertEquals("1300 километров ", rm.km2String(1260));
    }

    @Test
    public void fixFarOffTheRoadSpeaksAndRoutesAgainFromThere() throws Exception {
        RouteManager rm = routeThere();
        Device.fix(61.7800, 34.3400); // a kilometre behind the start
        Device.idle();
        List<String> said = Device.spoken();
        // The phrase after the first length says the route was left; the next is a new length of
        // over a kilometre.
        assertEquals("ушли с маршрута", said.get(1));
        assertTrue(said.get(2).startsWith("маршрут 1 километр"));
        // The new route starts at the fix, longitude 34.3400, both in the routed road and in the
        // map's Route line.
        assertEquals(34.3400, rm.road[0].mRouteHigh.get(0).getLongitude(), 1e-6);
        assertEquals(34.3400, a.mf.mfSettings.Route.getPoints().get(0).getLongitude(), 1e-6);
    }
}
