/*
 * Hosts a navigation drawer whose items swap list, map, calendar and settings fragments into
 * content_frame, or leave for another activity. The chosen item is kept in app.menuItem, so
 * onCreate replays it when the activity is rebuilt. With no stored item, MainFragment is shown and
 * a first fetch of shared positions runs, switching to the map when the server returns travellers.
 * getSharedTravel posts the user's id and an icon flag to the server's getshared.php and merges
 * each returned record into app.TRAVELLERS, which SharedMapFragment draws as markers. One
 * SharedMapFragment is cached in smf and reused by every path that shows the map.
 */
package com.evtavik.evtavik_map;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for three things: drawer item clicks, the map fragment's callback and a tap on a link in
 * LinksFragment.
 */
public class SharedMapActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SharedMapFragment.OnSharedMapFragmentInteractionListener, LinksFragment.OnListFragmentInteractionListener {
    /**
     * Log tag used by the background fetch when the request or the JSON fails.
     */
    String TAG = "evtavik_map";
    /**
     * The Application object, fetched in onCreate; it holds settings (set), the traveller list,
     * the last drawer item and map state shared with the fragments.
     */
    App app;
    /**
     * Source of begda, endda and infinity for the calendar screen.
     */
    Link link;
    long id;
    /**
     * The one map fragment. getMapLink creates it lazily, and SharedMapFragment.onResume stores
     * itself here if it is still null, so the fab and nav_map show the same instance.
     */
    SharedMapFragment smf;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharedmap);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getMapLink runs first, so smf is not null when whereAmI is called; whereAmI
                // centers the map and turns on follow mode only once the location overlay has a
                // fix, and otherwise does nothing.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, getMapLink()).commit();
                smf.whereAmI();
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Must be set before the branch below, since both paths and later callbacks read app.
        app = (App) getApplication();
        // menuItem is null on first launch and after nav_my_pos or a link tap clears it; otherwise
        // the last drawer choice is replayed so the same screen comes back after the activity is
        // recreated.
        if (app.menuItem == null ) {
            FragmentManager fManager = getSupportFragmentManager();
            FragmentTransaction ft = fManager.beginTransaction();
            ft.add(R.id.content_frame, new MainFragment()).commit();
            // get_icon 1 also asks for login names and avatar flags. openFragment lets only this
            // first task swap in the map, and only when it gets at least one traveller.
            getSharedTravel s = new getSharedTravel(1);
            s.openFragment = true;
            s.execute();
        } else {
            onNavigationItemSelected(app.menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item is consumed without any action, so the event does not reach the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Stored before the branch so onCreate can replay it; nav_my_pos sets it back to null
        // below.
        app.menuItem = item;
        int id = item.getItemId();
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();
        // Handle navigation view item clicks here.
        if (id == R.id.nav_links) {
            LinksFragment lf = new LinksFragment();
            // lf.id picks the list: 0 for nav_links, the user's set id for nav_mylinks, -1 for
            // active links, -2 for near links. LinksFragment.app is static, so it is set again
            // before each new fragment is shown.
            lf.id = 0;
            LinksFragment.app = app;
            ft.replace(R.id.content_frame, lf).commit();
        } else if (id == R.id.nav_mylinks) {
            LinksFragment lf = new LinksFragment();
            lf.id = app.set.id;
            LinksFragment.app = app;
            ft.replace(R.id.content_frame, lf).commit();
        } else if (id == R.id.nav_activelinks) {
            LinksFragment lf = new LinksFragment();
            lf.id = -1;
            LinksFragment.app = app;
            ft.replace(R.id.content_frame, lf).commit();
        } else if (id == R.id.nav_nearlinks) {
            LinksFragment lf = new LinksFragment();
            lf.id = -2;
            LinksFragment.app = app;
            ft.replace(R.id.content_frame, lf).commit();
        } else if (id == R.id.nav_map) {
            // Reuses the cached map instead of making a new fragment on each selection.
            smf = getMapLink();
            ft.replace(R.id.content_frame, smf).commit();
        } else if (id == R.id.nav_calendar) {
            CalendarFragment cf = new CalendarFragment();
            Bundle b = new Bundle();
            b.putLong("begda", link.begda);
            b.putLong("endda", link.endda);
            b.putBoolean("infinity", link.infinity);
            b.putLong("curDate", app.curDate);
            cf.setArguments(b);
            ft.replace(R.id.content_frame, cf).commit();
        } else if (id == R.id.nav_my_pos) {
            // Clearing the date and the stored item means the next SharedMapActivity start shows
            // MainFragment and runs a fresh fetch. CLEAR_TOP finishes any activities above an
            // existing MainActivity in the task.
            app.curDate = 0; // current date
            app.menuItem = null;
            Intent intent = new Intent( this, MainActivity.class);
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            ft.replace(R.id.content_frame, SettingsFragment.newInstance(app)).commit();
        }
        // Runs for every item, including ids that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * Returns the cached map fragment, creating it on first use.
     */
    SharedMapFragment getMapLink() {
        if (smf != null) {
            return smf;
        } else {
            smf = new SharedMapFragment();
            return smf;
        }
    }

    @Override
    public void onListFragmentInteraction(Link item) {
            app.curDate = 0; // current date
            app.menuItem = null;
            app.MapPoint = null;
            Intent intent = new Intent( this, LinkViewActivity.class);
            intent.putExtra("name", item.name);
            intent.putExtra("secret", item.secret);
            intent.putExtra("begda", item.begda);
            intent.putExtra("endda", item.endda);
            intent.putExtra("infinity", item.infinity);
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
    }

    /**
     * SharedMapFragment's refresh loop calls this every ten seconds with 0, which leaves out names
     * and avatars. A new task is made each time because an AsyncTask can run only once.
     */
    void pgetSharedTravel(int get_icon) {
        getSharedTravel g = new getSharedTravel(get_icon);
        g.execute();
    }

    /**
     * Runs the whole request, parsing and merging on a background thread and returns nothing;
     * onPostExecute is not overridden.
     */
    class getSharedTravel extends AsyncTask<Void, Void, Void>{
        /**
         * Raw response body, decoded as UTF-8.
         */
        String result = "";
        /**
         * Set only by onCreate's first fetch; the periodic fetches leave it false and never change
         * the screen.
         */
        boolean openFragment = false;
        /**
         * 1 asks for names and avatars as well as positions; 0 asks for positions only.
         */
        int get_icon;

        getSharedTravel(int _get_icon) {
            get_icon = _get_icon;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new client is made for each request, and no timeouts are set here.
            HttpClient c = new DefaultHttpClient();
            // The server base from settings must end with a slash for this path to join correctly.
            String url = app.set.Server + "l/getshared.php";
            HttpPost request = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(app.set.id)) );
            nameValuePairs.add(new BasicNameValuePair("get_icon", String.valueOf(get_icon)) );
            try {
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            try {
                HttpResponse response = c.execute(request);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    InputStream is = httpEntity.getContent();
                    // Picks the decoder from the entity's Content-Encoding header: gzip bodies are
                    // decompressed, and anything else is read as plain text.
                    if (httpEntity.getContentEncoding() != null && "gzip".equalsIgnoreCase(httpEntity.getContentEncoding().getValue())){
                        result = MapUtils.uncompressInputStream(is, "UTF-8");
                    } else {
                        result = MapUtils.convertStreamToString(is, "UTF-8");
                    }
                    is.close();
                    // The body must be a JSON array. Each object gives n and t as the first two
                    // Point arguments, tm, a and s. Speed s is multiplied by 3.6, so s = 10
                    // (metres per second) becomes 36 km/h, the unit SharedMapFragment shows.
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        Point p = new Point((float) jo.getDouble("n"),
                                (float) jo.getDouble("t"), jo.getLong("tm"),
                                0, (float) jo.getDouble("a"),
                                (float) (jo.getDouble("s") * 3.6));
                        // With get_icon 0 the placeholder name only reaches a Traveller first seen
                        // on this call, because Traveller.get returns an existing entry unchanged
                        // and keeps a login name from an earlier get_icon 1 fetch.
                        String name = "user name";
                        if (get_icon == 1) name = jo.getString("lg");
                        Traveller t = Traveller.get(app.TRAVELLERS, jo.getLong("i"), name);
                        // Overwrites the traveller's position in place, so the next showUsers on
                        // the map draws the new point.
                        t.p = p;
                        // Avatars are requested only on icon fetches and only for records whose av
                        // flag is 1.
                        if (get_icon == 1 && jo.getInt("av") == 1) {
                            app._loadAvatar(jo.getLong("i"), t);
                        }
                    }
                    // An empty array leaves MainFragment on screen. The answer may come after the
                    // user has left and the state was saved: the map is shown on return.
                    if (ja.length() > 0 && openFragment) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, getMapLink()).commitAllowingStateLoss();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "execute(request): "  + e.getLocalizedMessage());
            } catch (JSONException e) {
                Log.e(TAG, "getshared: " + e.getLocalizedMessage());
            }
            return null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

}
