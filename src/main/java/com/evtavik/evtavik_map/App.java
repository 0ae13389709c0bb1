package com.evtavik.evtavik_map;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * State shared by every screen: settings, the own points, POIs, travellers and the map's view.
 * On create it loads the settings and fetches the own points and the POIs.
 */
public class App extends Application {
    String TAG = "evtavik_map";
    Settings set;
    /**
     * Own points, oldest first. Replaced whole by each fetch, on the main thread.
     */
    ArrayList<Point> POINTS = new ArrayList<Point>();
    ArrayList<POI> POIS = new ArrayList<POI>();
    ArrayList<Traveller> TRAVELLERS = new ArrayList<Traveller>();
    MapFragmentSettings mapFragmentSettings;
    Location currentLoc;
    /**
     * Set by PoiActivity's GO; MapFragment routes there once and clears it.
     */
    POI go2Poi;
    IGeoPoint MapPoint;
    int MapZoom;
    /**
     * Last drawer choice that SharedMapActivity replays; null for a fresh entry.
     */
    MenuItem menuItem;
    /**
     * Start of the day shown (ms); 0 for the current position.
     */
    long curDate;
    /**
     * Time of the newest own point on the server (ms).
     */
    long LastTimeGPSonServer;

    @Override
    public void onCreate() {
        super.onCreate();
        set = new Settings(this);
        set.Load();
        mapFragmentSettings = new MapFragmentSettings();
        updateMyPos();
        new getPoi().execute();
    }

    /**
     * Form POST to set.Server + page, made as SharedMapActivity.getSharedTravel makes it. Fields
     * are name, value pairs. It blocks, so it runs off the main thread.
     */
    HttpEntity post(String page, String... fields) throws IOException {
        HttpPost request = new HttpPost(set.Server + page);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < fields.length; i += 2) {
            nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        return new DefaultHttpClient().execute(request).getEntity();
    }

    /**
     * The answer as text, inflated when the entity reports gzip, as getSharedTravel reads it.
     */
    String postText(String page, String... fields) throws IOException {
        HttpEntity httpEntity = post(page, fields);
        InputStream is = httpEntity.getContent();
        if (httpEntity.getContentEncoding() != null && "gzip".equalsIgnoreCase(httpEntity.getContentEncoding().getValue())) {
            return MapUtils.uncompressInputStream(is, "UTF-8");
        }
        return MapUtils.convertStreamToString(is, "UTF-8");
    }

    /**
     * The answer as an image; null when it is none.
     */
    Bitmap postImage(String page, String... fields) throws IOException {
        InputStream is = post(page, fields).getContent();
        Bitmap b = BitmapFactory.decodeStream(is);
        is.close();
        return b;
    }

    /**
     * Points of an answer: "n" longitude, "t" latitude, "tm" time, "a" altitude and "s" speed in
     * m/s, multiplied by 3.6 as getSharedTravel does.
     */
    static ArrayList<Point> parsePoints(JSONArray ja) throws JSONException {
        ArrayList<Point> points = new ArrayList<Point>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            points.add(new Point((float) jo.getDouble("n"), (float) jo.getDouble("t"), jo.getLong("tm"),
                    0, (float) jo.getDouble("a"), (float) (jo.getDouble("s") * 3.6)));
        }
        return points;
    }

    /**
     * Fetches the own points in the background; POINTS and LastTimeGPSonServer follow when they
     * arrive.
     */
    void updateMyPos() {
        new getMyPoints().execute();
    }

    class getMyPoints extends AsyncTask<Void, Void, ArrayList<Point>> {
        @Override
        protected ArrayList<Point> doInBackground(Void... params) {
            try {
                return parsePoints(new JSONArray(postText("l/getpoints.php", "id", String.valueOf(set.id))));
            } catch (IOException | JSONException e) {
                Log.e(TAG, "getpoints: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Point> points) {
            if (points == null) return;
            POINTS = points;
            for (Point p : points) {
                if (p.time > LastTimeGPSonServer) LastTimeGPSonServer = p.time;
            }
        }
    }

    class getPoi extends AsyncTask<Void, Void, ArrayList<POI>> {
        @Override
        protected ArrayList<POI> doInBackground(Void... params) {
            ArrayList<POI> pois = new ArrayList<POI>();
            try {
                JSONArray ja = new JSONArray(postText("l/getpoi.php", "id", String.valueOf(set.id)));
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    pois.add(new POI(jo.getLong("i"), jo.getString("nm"),
                            new GeoPoint(jo.getDouble("t"), jo.getDouble("n")), jo.getString("d"), jo.getInt("tp")));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "getpoi: " + e);
                return null;
            }
            return pois;
        }

        @Override
        protected void onPostExecute(ArrayList<POI> pois) {
            if (pois != null) POIS = pois;
        }
    }

    /**
     * A layer of the POIs with their icons; a tap opens PoiActivity for that POI. Null while no
     * POIs are loaded.
     */
    ItemizedOverlayWithFocus<OverlayItem> createPoiLayer(final Activity activity) {
        if (POIS.isEmpty()) return null;
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        for (POI poi : POIS) {
            poi.setMarker(getResources().getDrawable(poi.getIcon()));
            items.add(poi);
        }
        return new ItemizedOverlayWithFocus<OverlayItem>(items,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        Intent intent = new Intent(activity, PoiActivity.class);
                        intent.putExtra("id", ((POI) item).id);
                        activity.startActivity(intent);
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return false;
                    }
                }, activity);
    }

    /**
     * Marker for a speed in km/h: stopped below 2, walking below 10, driving below 90, fast.
     */
    Drawable getIcon(int speed) {
        int id;
        if (speed < 2) id = R.drawable.speed_stop;
        else if (speed < 10) id = R.drawable.speed_walk;
        else if (speed < 90) id = R.drawable.speed_drive;
        else id = R.drawable.speed_fast;
        return getResources().getDrawable(id);
    }

    /**
     * Zoom level for a speed in m/s: the faster, the wider the view.
     */
    int getZoom(float speed) {
        if (speed < 3f) return 18;
        if (speed < 14f) return 17;
        if (speed < 25f) return 16;
        return 15;
    }

    /**
     * Fetches the user's avatar on the calling thread and sets it on t; t keeps its avatar when
     * none comes.
     */
    void _loadAvatar(long id, Traveller t) {
        try {
            Bitmap b = postImage("l/getavatar.php", "id", String.valueOf(id));
            if (b != null) t.avatar = new BitmapDrawable(getResources(), b);
        } catch (IOException e) {
            Log.e(TAG, "getavatar: " + e);
        }
    }
}
