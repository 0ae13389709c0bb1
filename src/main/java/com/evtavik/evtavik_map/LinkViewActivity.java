/*
 * Builds a Link from the intent extras and fetches its points, photos and messages with getLink,
 * swapping them into the Link on the main thread. The first fetch creates LinkMapFragment and
 * shows it. The drawer swaps the map, status or calendar into content_frame; the calendar writes
 * app.curDate, which showMap passes to the map. countStatLink derives distance and speed figures
 * from POINTSLINK for that day.
 */
package com.evtavik.evtavik_map;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared link: its map (LinkMapFragment), its status and a calendar of its days, from the
 * drawer. The switch above shows the track in reverse.
 */
public class LinkViewActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        LinkStatusFragment.OnLinkStatusFragmentInteractionListener, CalendarFragment.OnCalendarFragmentInteractionListener {
    App app;
    Link link;
    LinkMapFragment mlf;
    /**
     * Kept in step with the switch so that points from any later fetch arrive in the same order as
     * the reversed list on screen.
     */
    boolean reverse = false;
    View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        Intent intent = getIntent();
        // Missing extras become a null name, a secret and dates of 0, and infinity false.
        link = new Link(intent.getStringExtra("name"), intent.getLongExtra("secret", 0), intent.getLongExtra("begda", 0),
                intent.getLongExtra("endda", 0), intent.getBooleanExtra("infinity", false));
        setContentView(R.layout.activity_link_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(link.name);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        progress = findViewById(R.id.progress);
        ((Switch) findViewById(R.id.switchReverstrack)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reverse = isChecked;
                // Before the first answer there is nothing to reverse; getLink applies reverse
                // itself when the points come.
                if (link.POINTSLINK == null) return;
                // A reversed copy is swapped in, so the old list object is left unchanged for any
                // code still holding it.
                ArrayList<Point> points = new ArrayList<Point>(link.POINTSLINK);
                Collections.reverse(points);
                link.POINTSLINK = points;
                // a map not on screen draws the list when it is shown again
                if (mlf != null && mlf.isAdded()) {
                    mlf.changeCurDate(app.curDate);
                    mlf.drawTrk(Color.RED, true, true);
                }
            }
        });
        createProgress();
        getLink g = new getLink();
        // Only this first fetch creates mlf. Until its answer comes, mlf stays null and the map
        // drawer item and calendar picks do nothing to the screen.
        g.openMap = true;
        g.execute();
    }

    /**
     * Shows mlf for app.curDate; LinkMapFragment.onCreate reads the day from its arguments.
     */
    void showMap() {
        // Precondition: mlf exists and has arguments. Callers check mlf != null, and mlf is
        // created together with its Bundle.
        mlf.getArguments().putLong("curDate", app.curDate);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mlf).commit();
    }

    /**
     * Fetches the link again in the background; its lists are swapped when the answer comes.
     */
    void updGetLink() {
        new getLink().execute();
    }

    class getLink extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only by the first fetch, which shows the map when the answer comes.
         */
        boolean openMap = false;
        /**
         * Filled only in doInBackground and read in onPostExecute only when ok is true; after a
         * failure it may still be null.
         */
        ArrayList<Point> points;
        ArrayList<Photo> photos = new ArrayList<Photo>();
        ArrayList<Msg> msgs = new ArrayList<Msg>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jo = new JSONObject(app.postText("l/getlink.php", "secret", String.valueOf(link.secret)));
                // A missing "p", "f" or "m" key, or a missing field in any entry, throws
                // JSONException. The whole fetch then counts as failed and nothing is swapped.
                points = App.parsePoints(jo.getJSONArray("p"));
                JSONArray ja = jo.getJSONArray("f");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject f = ja.getJSONObject(i);
                    photos.add(new Photo((float) f.getDouble("n"), (float) f.getDouble("t"), f.getLong("tm"), f.getString("fn")));
                }
                ja = jo.getJSONArray("m");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject m = ja.getJSONObject(i);
                    msgs.add(new Msg(m.getLong("i"), m.getLong("u"), (float) m.getDouble("t"), (float) m.getDouble("n"),
                            m.getString("m"), m.getString("lg"), m.getLong("tm")));
                }
                return true;
            } catch (IOException | JSONException e) {
                Log.e(app.TAG, "getlink: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // On failure the Link keeps its previous lists, or a null POINTSLINK on the first
            // fetch.
            if (ok) {
                if (reverse) Collections.reverse(points);
                link.POINTSLINK = points;
                link.PHOTOSLINK = photos;
                link.MSGSLINK = msgs;
            }
            // The map opens even when the first fetch failed, with POINTSLINK still null.
            if (openMap) {
                mlf = new LinkMapFragment();
                Bundle b = new Bundle();
                b.putLong("secret", link.secret);
                mlf.setArguments(b);
                showMap();
            }
        }
    }

    /**
     * Distance, top and average speed, start and end over the points of app.curDate's day (all
     * points when 0).
     */
    void countStatLink() {
        // All figures are reset first, so a null list or a day with no points leaves every figure
        // at zero.
        link.stat_Rasst = 0;
        link.stat_MaxSpeed = 0;
        link.stat_AvgSpeed = 0;
        link.stat_startTime = 0;
        link.stat_endTime = 0;
        if (link.POINTSLINK == null) return;
        Point prev = null;
        for (Point p : link.POINTSLINK) {
            if (!MapUtils.checkInDate(app.curDate, p.time)) continue;
            // The first point in the day sets the start. Each later point adds its distance from
            // the previous point kept, so points outside the day are skipped without breaking the
            // chain.
            if (prev == null) link.stat_startTime = p.time;
            else link.stat_Rasst += MapUtils.countDistance(prev.lat, prev.lon, p.lat, p.lon);
            // Point speed is already km/h, because parsePoints multiplies the server's m/s by 3.6.
            if (p.speed > link.stat_MaxSpeed) link.stat_MaxSpeed = p.speed;
            link.stat_endTime = p.time;
            prev = p;
        }
        // abs keeps the span positive when the list is reversed and the end time is earlier than
        // the start. Example: 10000 m over 3600000 ms gives 10000 / 3600000 * 3600 = 10 km/h. A
        // single point gives time 0 and leaves the average at 0.
        long time = Math.abs(link.stat_endTime - link.stat_startTime);
        // m/ms to km/h
        if (time != 0) link.stat_AvgSpeed = link.stat_Rasst / time * 3600f;
    }

    void createProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    void removeProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_map) {
            if (mlf != null) showMap();
        } else if (id == R.id.nav_status) {
            // The status fragment is created anew on each pick.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, LinkStatusFragment.newInstance()).commit();
        } else if (id == R.id.nav_calendar) {
            // The calendar is bounded by the link's own dates and opens on the day already chosen.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                    CalendarFragment.newInstance(link.begda, link.endda, link.infinity, app.curDate)).commit();
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onCalendarFragmentInteraction(long date) {
        // the map, not on screen now, draws that day when showMap brings it back
        app.curDate = date;
        // Before the first answer, the date is only stored, and getLink's showMap picks it up
        // later.
        if (mlf != null) showMap();
    }

    @Override
    public void onLinkStatusFragmentInteraction(Uri uri) {
    }
}
