/*
 * Exercises MainActivity, the signed-in user's own map, with Robolectric against the local server
 * Device starts. All but one test run Device.start first, so the app's own fetch has already come
 * back when the activity opens; ownTrackGrowsOnTimerTicks uses Device.signIn alone to watch the
 * timer bring the track in. The server's data fixes the numbers asserted: seven own points, four
 * POIs and three points on the second day. Other tests cover the car marker, the calendar filter,
 * long-press routing with speech, the POI screen, settings, a rebuilt process, power-connected
 * autostart and a server that never answers.
 */
package com.evtavik.evtavik_map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.WindowManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity with no intent extras and runs it through setup's whole lifecycle on the
     * calling thread.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Same drawer shortcut as in the link tests: the menu action runs without a tap and the idle
     * commits the fragment switch.
     */
    private void nav(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Device.idle();
    }

    @Test
    public void startShowsOwnTrackPoisAndServerTime() throws Exception {
        App app = Device.start();
        MainActivity a = open();
        assertSame(a.mf, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // All seven points are already in the track right after setup because Device.start waited
        // for the app's own fetch.
        assertEquals(7, app.mapFragmentSettings.track.getPoints().size());
        // Two seconds let the POI overlay and the status text, posted to the main looper, appear.
        Device.idleFor(2);
        assertEquals(4, a.mf.mOverlayPois.size());
        // The status shows the time of the newest point, index 6 of 7.
        assertEquals(MapUtils.longTime2Str(app.POINTS.get(6).time), a.mf.tvStatus.getText().toString());
    }

    @Test
    public void ownTrackGrowsOnTimerTicks() throws Exception {
        App app = Device.signIn(); // the start's own fetch has not come back
        MainActivity a = open();
        // Nothing from the server has reached the map yet: the track is empty and the status
        // blank.
        assertEquals(0, app.mapFragmentSettings.track.getPoints().size());
        assertEquals("", a.mf.tvStatus.getText().toString());
        Device.idleFor(10); // the tick fetches
        Device.idleFor(10); // the next one adds what came
        assertEquals(7, app.mapFragmentSettings.track.getPoints().size());
        assertEquals(MapUtils.longTime2Str(app.POINTS.get(6).time), a.mf.tvStatus.getText().toString());
    }

    @Test
    public void myPositionPutsTheCarAtTheLastPoint() throws Exception {
        App app = Device.start();
        MainActivity a = open();
        nav(a, R.id.nav_my_pos);
        // nav_my_pos leaves a single marker in mOverlayPoints, at the last of the seven points.
        assertEquals(1, a.mf.mOverlayPoints.size());
        OverlayItem car = a.mf.mOverlayPoints.getItem(0);
        Point last = app.POINTS.get(6);
        assertEquals(last.lat, car.getPoint().getLatitude(), 1e-5);
        assertEquals(last.lon, car.getPoint().getLongitude(), 1e-5);
    }

    @Test
    public void pickedDayShowsOnlyThatDaysPoints() throws Exception {
        App app = Device.start();
        MainActivity a = open();
        nav(a, R.id.nav_calendar);
        CalendarFragment cf = (CalendarFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        cf.onDateChange.onSelectedDayChange(cf.calendarView, 2026, 5, 2); // 2 June
        // Two seconds let the calendar hand back to the map and the filtered redraw finish.
        Device.idleFor(2);
        assertSame(a.mf, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // Of the seven points, indices 4 to 6 fall on the picked day; only those become markers
        // and track.
        assertEquals(3, a.mf.mOverlayPoints.size());
        assertEquals(3, app.mapFragmentSettings.track.getPoints().size());
        assertEquals("02/06/2026", a.getSupportActionBar().getSubtitle());
        for (int i = 0; i < 3; i++) {
            assertTrue(MapUtils.longDate2Str(app.POINTS.get(4 + i).time).equals("02/06/2026"));
            // Marker i is compared with point 4 + i, so the day's points also keep their order.
            assertEquals(app.POINTS.get(4 + i).lat, a.mf.mOverlayPoints.getItem(i).getPoint().getLatitude(), 1e-5);
        }
    }

    @Test
    public void longPressRoutesThereAndSpeaksTheLength() throws Exception {
        Device.start();
        MainActivity a = open();
        // Fix and target share a latitude, 0.01 degrees of longitude apart.
        Device.fix(61.7800, 34.3600);
        GeoPoint there = new GeoPoint(61.7800, 34.3700); // about 530 m east
        // Zoom and centre put the target on screen where Device.touch can press it.
        a.mf.map.getController().setZoom(16);
        a.mf.map.getController().setCenter(there);
        Device.touch(a.mf.map, there, true);
        // The press is kept in MeOverlay's static longPressPt, checked within 1e-3 degrees.
        assertEquals(there.getLatitude(), MeOverlay.longPressPt.getLatitude(), 1e-3);
        // More than two points, so the route holds more than its two ends.
        assertTrue(a.mf.mfSettings.Route.getPoints().size() > 2);
        // Lengths under a kilometre are spoken in metres, so about 0.53 km gives text beginning
        // "маршрут 5".
        assertTrue(Device.spoken().get(0).startsWith("маршрут 5"));
    }

    @Test
    public void poiTapOpensItsScreenAndGoRoutesThere() throws Exception {
        App app = Device.start();
        MainActivity a = open();
        Device.fix(61.7800, 34.3600);
        Device.idleFor(1);
        // POI 13 is taken from the app's list; its id comes back as the "id" extra of the intent
        // the tap starts.
        POI poi = POI.get(app.POIS, 13);
        a.mf.map.getController().setZoom(15);
        a.mf.map.getController().setCenter(poi.getPoint());
        Device.touch(a.mf.map, poi.getPoint(), false);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(13, open.getLongExtra("id", 0));
        PoiActivity pa = Robolectric.buildActivity(PoiActivity.class, open).setup().get();
        assertEquals("АЗС", pa.tvPoiName.getText().toString());
        // Distance is given in whole kilometres; the fix set earlier is the position it is
        // measured from.
        assertTrue(pa.tvPoiRasst.getText().toString().startsWith("Расстояние 4 км. Азимут "));
        pa.findViewById(R.id.buttonGO).performClick();
        assertTrue(pa.isFinishing());
        // After GO finishes the screen, one second of looper time is enough for go2Poi to be null
        // again and for the POI to be the route's second waypoint.
        Device.idleFor(1);
        assertNull(app.go2Poi);
        assertEquals(poi.getPoint(), a.mf.mfSettings.rm.waypoints.get(1));
        assertTrue(a.mf.mfSettings.Route.getPoints().size() > 2);
    }

    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        App app = Device.start();
        MainActivity a = open();
        Device.idleFor(2);
        nav(a, R.id.nav_settings);
        int[] ids = {R.id.switchOnScreen, R.id.switchrotateMap, R.id.switchShowPOI, R.id.switchAutoStartAC, R.id.switchAutoStartUSB};
        // Each of the five switches is toggled once: the first three end off and the two autostart
        // switches on, so each started the other way.
        for (int id : ids) ((Switch) a.findViewById(id)).toggle();
        nav(a, R.id.nav_my_pos); // the settings close, the map comes back
        // A fresh Settings loaded from storage shows the values were written, not only held in
        // app.set.
        Settings read = new Settings(app);
        read.Load();
        assertFalse(read.screenOn || read.rotateMap || read.showPOI);
        assertTrue(read.AutoStartAC && read.AutoStartUSB);
        // The cleared keep-screen-on flag, the dropped POI overlay and the removed rotation
        // gesture overlay show the map applied the settings when it came back.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNull(a.mf.mOverlayPois);
        assertFalse(a.mf.map.getOverlays().contains(a.mf.mRotationGestureOverlay));
    }

    @Test
    public void screenRebuiltInANewProcessKeepsOneTrackAndItsSettings() throws Exception {
        App app = Device.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        nav(c.get(), R.id.nav_settings);
        Bundle saved = new Bundle();
        // The saved Bundle carries the state a new process would restore the activity and its
        // fragments from.
        c.pause().saveInstanceState(saved).stop().destroy();
        SettingsFragment.app = null; // a new process: newInstance has not run in it
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertSame(a.mf, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // Restoring ends on the map with seven track points, the same single track as before.
        assertEquals(7, app.mapFragmentSettings.track.getPoints().size());
    }

    @Test
    public void powerConnectedStartsTheMapOnlyWhenEnabledForAc() throws Exception {
        App app = Device.start();
        // The sticky battery intent supplies the plug type the app reads when power connects.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // AutoStartAC starts out false after Device.start, so power on AC starts nothing yet.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Set in memory only; the next broadcast sees it, so storage is not consulted here.
        app.set.AutoStartAC = true;
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Device.idle();
        assertNull(shadowOf(app).getNextStartedActivity()); // enabled for AC only
    }

    @Test
    public void serverThatAnswersNothingKeepsTheTrack() throws Exception {
        App app = Device.start();
        MainActivity a = open();
        // Polls to port 9 on the loopback get no answer; 20 s spans two of the 10 s ticks, and all
        // seven points stay in the list and the track.
        app.set.Server = "http://127.0.0.1:9/app/";
        Device.idleFor(20);
        assertEquals(7, app.POINTS.size());
        assertEquals(7, app.mapFragmentSettings.track.getPoints().size());
    }
}
