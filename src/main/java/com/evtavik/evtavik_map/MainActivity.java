/*
 * Hosts one MapFragment, made in onCreate and kept in mf, so the drawer can swap the calendar or
 * settings into content_frame and later bring back the same map. Drawer items set app.curDate,
 * open those fragments, or hand over to SharedMapActivity through app.menuItem. route stores a
 * RouteManager in the map's settings, and changePosition turns each location into three guidance
 * lines on trackSurfaceView.
 */
package com.evtavik.evtavik_map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * The own map: MapFragment in content_frame, the drawer, the fab that centres on me, and the
 * route guidance text drawn on the TrackSurfaceView.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CalendarFragment.OnCalendarFragmentInteractionListener {
    App app;
    MapFragment mf;
    TrackSurfaceView trackSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        trackSurfaceView = (TrackSurfaceView) findViewById(R.id.trackSurfaceView);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mf is assigned in onCreate, before the fab can be clicked.
                mf.whereAmI();
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The permission is requested only when it is missing; request code 1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        mf = new MapFragment();
        // commit is asynchronous, so the map is attached only after onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mf).commit();
    }

    /**
     * Puts the map back in content_frame at once, so its overlays exist when this returns.
     */
    void showMap() {
        // commitNow, not commit, because callers such as nav_my_pos call into mf right after this
        // line. With a scheduled commit, the fragment's view would not exist yet.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mf).commitNow();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_my_pos) {
            app.curDate = 0; // current date
            getSupportActionBar().setSubtitle(null);
            showMap();
            mf.showPosition();
        } else if (id == R.id.nav_calendar) {
            // The calendar starts at the first own point, since POINTS is oldest first. Its ms are
            // turned into the seconds CalendarFragment expects; with no points, begda is 0.
            long begda = app.POINTS.isEmpty() ? 0 : app.POINTS.get(0).time / 1000;
            // infinity true means no upper bound, so the endda of 0 is ignored.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                    CalendarFragment.newInstance(begda, 0, true, app.curDate)).commit();
        } else if (id == R.id.nav_settings) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, SettingsFragment.newInstance(app)).commit();
        } else {
            // nav_map and the link lists live in SharedMapActivity, which replays menuItem.
            app.menuItem = item;
            // menuItem is set before the start, so SharedMapActivity can replay the choice.
            startActivity(new Intent(this, SharedMapActivity.class));
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onCalendarFragmentInteraction(long date) {
        // MapFragment.onResume shows the day.
        app.curDate = date;
        // showMap attaches the map synchronously, so the new curDate is in place before the map
        // resumes.
        showMap();
    }

    /**
     * Routes through the waypoints with a new RouteManager, kept with the map's settings.
     */
    void route(ArrayList<GeoPoint> waypoints) {
        // A new manager replaces any earlier one in mfSettings; loadRoute is called only after it
        // is stored there.
        mf.mfSettings.rm = new RouteManager(this, waypoints);
        mf.mfSettings.rm.loadRoute();
    }

    /**
     * Shows the next instruction, the distance to the next route point and the turn toward it.
     */
    void changePosition(Location location) {
        RouteManager rm = mf.mfSettings.rm;
        // With no manager or no road yet, the guidance lines are cleared instead of filled.
        if (rm != null && rm.road != null) {
            trackSurfaceView.text[0] = rm.getNextNodeInstructions();
            trackSurfaceView.text[1] = rm.getNextRouteDistance(location) + " м";
            GeoPoint next = rm.getNextRoutePoint();
            if (next == null) {
                trackSurfaceView.text[2] = "";
            } else {
                // Azimuth to the next point minus the heading. Example: azimuth 10 and bearing 350
                // give -340, which becomes 20 after adding 360, so the turn is right.
                double ugol = MapUtils.CountAzimith(location.getLatitude(), location.getLongitude(),
                        next.getLatitude(), next.getLongitude()) - location.getBearing();
                // to -180..180: negative is left
                if (ugol > 180) ugol -= 360;
                if (ugol < -180) ugol += 360;
                trackSurfaceView.text[2] = MapUtils.getNapr(ugol);
            }
        } else {
            trackSurfaceView.clearText();
        }
        // The surface is refreshed only once its holder exists; before that the text is stored and
        // drawn later.
        if (trackSurfaceView._holder != null) trackSurfaceView.refresh();
    }

    void showCurDate(long curDate) {
        // curDate is in ms.
        getSupportActionBar().setSubtitle(MapUtils.longDate2Str(curDate));
    }
}
