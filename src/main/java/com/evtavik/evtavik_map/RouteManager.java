/*
 * Fetches a road for a list of waypoints from a routing service on a background task, then follows
 * the device along it as location broadcasts arrive. It advances through the road's fine route
 * points and its instruction nodes, speaking the instructions. The constructor registers the
 * receiver, so fixes can arrive before any road exists. The road array, the indexRoad, indexRoute
 * and indexNode counters and distance2route are shared by the task, the receiver and the getters.
 * Straying too far puts the current position in as the first waypoint and loads a new road.
 */
package com.evtavik.evtavik_map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.GoogleRoadManager;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

public class RouteManager {


    private final Context mContext;
    ArrayList<GeoPoint> waypoints;
     BR br;
    /**
     * Null while no road is loaded or while a reroute is loading; every getter and processRouting
     * check this first.
     */
    Road[] road;
    Road road_bkp[];
    /**
     * The elapsedRealtime of the last spoken node instruction; it drives the two-minute repeat in
     * processRouting.
     */
    long timeSayComand=0;
    int indexNode=0;
    int indexRoad=0;
    int indexRoute=0;
    /**
     * Metres from the current position to the route point after indexRoute, lowered as the device
     * gets closer. A fix within 20 m above it counts as on route; one beyond 100 m above it counts
     * as off route.
     */
    float distance2route=0;
    TextToSpeech  tts;
    /**
     * Chooses the routing service in UpdateRoadTask; any value other than the two constants falls
     * back to OSRM.
     */
    private int Router = OSRM;
    static final int OSRM = 1;
    static final int GOOGLE_FASTEST = 2;


    RouteManager(Context context, ArrayList<GeoPoint>  _waypoints) {
            mContext = context;
            road = null;
            waypoints = _waypoints;
            br = new BR();
        IntentFilter intFilt = new IntentFilter("com.manager.location");
        // регистрируем (включаем) BroadcastReceiver
        mContext.registerReceiver(br, intFilt);
        }

        /**
         * Plays a bell, releasing the player when it finishes, then starts fetching a road for the
         * current waypoints. The result replaces road only when the task finishes.
         */
        public void loadRoute(){
            MediaPlayer   mPlayer = MediaPlayer.create(mContext, R.raw.elevatorbell);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release(); // one player a bell
                }
            });
            mPlayer.start();
            new UpdateRoadTask().execute(waypoints);
        }

    /**
     * Returns the instruction of the node after indexNode, or the last node's once indexNode is at
     * or past the end. Returns empty text when there is no road or it has no nodes.
     */
    public String getNextNodeInstructions(){
            if (road == null)
                return "";

            if(road[indexRoad].mNodes.size()==0)
            return "";
            if (indexNode + 1 >= road[indexRoad].mNodes.size())

                return road[indexRoad].mNodes.get(road[indexRoad].mNodes.size()-1).mInstructions;
            else
                return  road[indexRoad].mNodes.get(indexNode+1).mInstructions;
        }

        public GeoPoint getNextNodeLocation(){
            if (road == null)
                return null;
            if(road[indexRoad].mNodes.size()==0)
                return null;
            if (indexNode + 1 >= road[indexRoad].mNodes.size())

                return road[indexRoad].mNodes.get(road[indexRoad].mNodes.size()-1).mLocation;
            else
                return  road[indexRoad].mNodes.get(indexNode+1).mLocation;
        }

        /**
         * Metres, cut to a whole number, from l to the route point after indexRoute. Returns -1
         * when there is no road or indexRoute is already the last point.
         */
        public long getNextRouteDistance(Location l){
            GeoPoint gp;
            long l1=-1;
        if (road == null)
            return -1;
        if (indexRoute<road[indexRoad].mRouteHigh.size()-1) {
            gp = new GeoPoint(l);
            l1 = (long)road[indexRoad].mRouteHigh.get(indexRoute + 1).distanceTo(gp);
        }
        return l1;
    }

        public GeoPoint getNextRoutePoint(){
            if (road == null)
                return null;
            if (indexRoute<road[indexRoad].mRouteHigh.size()-1)
                return  road[indexRoad].mRouteHigh.get(indexRoute+1);
            else
                return  null;
        }

        /**
         * Takes the waypoint list as its single parameter and does the network request off the
         * main thread; the StrictMode policy permits network on the thread that runs it.
         */
        private class UpdateRoadTask extends AsyncTask<Object, Void, Void> {
            protected Void doInBackground(Object... params) {
                ArrayList<GeoPoint> waypoints = (ArrayList<GeoPoint>) params[0];
                RoadManager roadManager;
                Road _road[];

                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
                StrictMode.setThreadPolicy(policy);

                switch(Router){
                    case OSRM:
                        roadManager = new OSRMRoadManager(mContext);
                        _road = roadManager.getRoads(waypoints);
                        break;
                    case GOOGLE_FASTEST:
                        roadManager = new GoogleRoadManager();
                        _road = roadManager.getRoads(waypoints);
                        break;
                    default:
                        roadManager = new OSRMRoadManager(mContext);
                        _road = roadManager.getRoads(waypoints);
                        break;
                }
                // Indices are reset before the new road is published, so the getters and
                // processRouting start from its first point and node.
                indexNode = 0;
                indexRoad = 0;
                indexRoute = 0;
                distance2route=0;
                // Until the new result is stored below, road briefly points at the copy kept when
                // a reroute started, or at null on the first load.
                road = road_bkp;
                if( _road!=null)
                    if(_road[indexRoad].mRouteHigh.size()>1){
                        distance2route=_road[indexRoad].mRouteHigh.get(0).distanceTo(_road[indexRoad].mRouteHigh.get(1));
                    }

                if( _road!=null)
                    if(_road[indexRoad].mRouteHigh.size()>2)
                        mContext.startService(new Intent(mContext, GPSService.class));

                road = _road;

                return null;
            }

        @Override
            protected void onPostExecute(Void nothing){
            super.onPostExecute(nothing);
                // Drawing the road and announcing its length need a MainActivity context; from any
                // other context the road is stored without being shown.
                if(road!=null)
                if(mContext.getClass().equals(MainActivity.class)) {

                    (( MainActivity ) mContext).mf.mfSettings.Route.setPoints( road[ indexRoad ].mRouteHigh );
                    speak( "маршрут " +km2String( road[ indexRoad ].mLength ),0 );
                }
            }
        }

    /**
     * Each "com.manager.location" intent carries lat and lon extras, which default to 0 when
     * missing.
     */
    class BR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.manager.location":
                    GeoPoint gp = new GeoPoint( intent.getDoubleExtra( "lat", 0 ), intent.getDoubleExtra( "lon", 0 ) );
                    processRouting( gp );
                    break;
            }
        }
    }

    /**
     * Matches one fix to the road in three stages (route point, instruction node, then off-route
     * check). It stops GPSService when there is no road, no nodes, or the last node is reached.
     */
    void processRouting(GeoPoint gp){
            boolean checkedRoute = false;
            boolean checkedNode = false;
            int minRoute=0;
            int minNode=0;
            float minRasst;
            float r;

            if(road==null) {
                mContext.stopService(new Intent(mContext, GPSService.class));
                return;
            }
            if(road[indexRoad].mNodes.size()==0){
                mContext.stopService(new Intent(mContext, GPSService.class));
                return;
            }


            r = gp.distanceTo(road[indexRoad].mRouteHigh.get(indexRoute));
            minRasst = r;


            // Within 25 m of the current route point, and not at the last one, the index moves one
            // point ahead.
            if(r<25f && indexRoute< road[indexRoad].mRouteHigh.size()-1){
                indexRoute++;
                r = gp.distanceTo(road[indexRoad].mRouteHigh.get(indexRoute));
                minRasst = r;
                checkedRoute = true;
                minRoute = indexRoute;
        }

            // Otherwise the fix still counts as on route when it is closer to the next point than
            // distance2route plus 20 m. For example, with distance2route at 40 m, a fix 55 m away
            // passes and one 65 m away does not.
            if(!checkedRoute && indexRoute<road[indexRoad].mRouteHigh.size()-1){

                float d = gp.distanceTo(road[indexRoad].mRouteHigh.get(indexRoute+1));
                if(d < distance2route+20f){
                    if(d<distance2route)
                        distance2route=d;
                    checkedRoute = true;
                    minRoute = indexRoute;
                }
            }


            // If both checks fail, up to 30 points ahead are scanned for the one closest to the
            // fix, taken only if it is closer than the current point.
            if(!checkedRoute) {
                for(int i =indexRoute+1,y=0;  i < road[indexRoad].mRouteHigh.size() && y<30; i++,y++){
                    r = gp.distanceTo(road[indexRoad].mRouteHigh.get(i));
                    if(r<minRasst){
                        minRoute = i;
                        minRasst = r;
                        checkedRoute = true;
                    }
                }
            }
            if(checkedRoute){
                //переходим на найденную точку маршрута
                indexRoute = minRoute;
                if(indexRoute< road[indexRoad].mRouteHigh.size()-1)
                    distance2route = gp.distanceTo(road[indexRoad].mRouteHigh.get(minRoute+1));
            }

            //ищем ближайший узел маршрута
            minRasst = 50f;
            // Nodes are searched first among the next 10 after indexNode, within 50 m. If none is
            // found, the first 10 nodes of the road are searched within a tighter 20 m.
            for(int i =indexNode+1,y=0;  i < road[indexRoad].mNodes.size() && y<10; i++,y++){
                r = gp.distanceTo(road[indexRoad].mNodes.get(i).mLocation);
                if(r<minRasst){
                    minNode = i;
                    minRasst = r;
                    checkedNode = true;
                }
            }
            minRasst = 20f;
            if(!checkedNode){
                for(int i =0,y=0;  i < road[indexRoad].mNodes.size() && y<10; i++,y++){
                    r = gp.distanceTo(road[indexRoad].mNodes.get(i).mLocation);
                    if(r<minRasst){
                        minNode = i;
                        minRasst = r;
                        checkedNode = true;
                    }
                }
            }
            if(checkedNode){
                indexNode = minNode;
                // Queue mode 1 adds to whatever is already being spoken, so the node's own
                // instruction is followed by the distance to the next node and that node's
                // instruction.
                if(road[indexRoad].mNodes.get(indexNode).mInstructions !=null)
                {
                    timeSayComand = SystemClock.elapsedRealtime();
                    speak(road[indexRoad].mNodes.get(indexNode).mInstructions,1);
                }
                if(indexNode<road[indexRoad].mNodes.size()-1)
                    if(road[indexRoad].mNodes.get(indexNode+1).mInstructions !=null)
            {
                speak(" через "+km2String(road[indexRoad].mNodes.get(indexNode).mLength) +road[indexRoad].mNodes.get(indexNode+1).mInstructions,1);
            }
            }

            // Repeats the upcoming instruction after two silent minutes, which is 1000*60*2 =
            // 120000 ms; at the last node none is left.
            if(indexNode<road[indexRoad].mNodes.size()-1 && timeSayComand+1000*60*2<SystemClock.elapsedRealtime()) {
                timeSayComand = SystemClock.elapsedRealtime();
                speak(" через " + km2String(road[indexRoad].mNodes.get(indexNode).mLength) + road[indexRoad].mNodes.get(indexNode + 1).mInstructions,1);
            }

            //ушли с маршрута?
            if(    !checkedRoute && indexRoute< road[indexRoad].mRouteHigh.size()-1){

                float d = gp.distanceTo(road[indexRoad].mRouteHigh.get(indexRoute+1));
                if(distance2route+100f < d){
                    // The current position replaces the first waypoint, so the new road starts
                    // here and keeps the remaining waypoints.
                    waypoints.set(0,gp);
                    road_bkp = road;
                    road = null;
                    loadRoute();
                    speak("ушли с маршрута",0);
                    return;
                }
                else {
                    if(d<distance2route)
                        distance2route=d;
                }
            }

            //Если последняя точка то отключить GPS

                if(indexNode+1>=road[indexRoad].mNodes.size())
                    mContext.stopService(new Intent(mContext, GPSService.class));

        return;
    }

    /**
     * Speaks non-null text, creating the TextToSpeech engine on first use and speaking that first
     * text once the engine reports success. On failure tts is reset to null, so the next call
     * tries again.
     */
    void speak(String s, final int Queue_mode) {
        if (s!=null) {
            if(tts==null)
                tts=new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                                tts.speak(s, Queue_mode, null);
                        } else {
                            tts = null;
                            return;
                        }
                    }
                });
            else
                tts.speak(s, Queue_mode, null);
            Log.v("Evtavik_Map", s);
        }
    }

    String km2String(double length){
        String kmov = " километров ";
        String km = " километр ";
        String kma = " километра ";
        String m = " метров ";

        String s;
        // whole hundreds of metres first, so 1.96 gives "2 километра 0 метров", not "1 километр 1000 метров"
        if (length >= 1d && length < 5d) length = Math.round(length * 10d) / 10d;
        // Examples: 0.347 gives 10 * round(34.7) = "350 метров"; 1.23 becomes 1.2 and gives "1
        // километр 200 метров"; 57.6 gives "58 километров"; 345 gives 10 * round(34.5) = "350
        // километров"; 1234 gives 100 * round(12.34) = "1200 километров".
        if (length < 1d)

            s = String.valueOf(10l * Math.round(length * 100d) )+ m;
        else if(length < 2d)
            s = String.valueOf((int)Math.floor(length)) + km + String.valueOf( 100 * Math.round((length % 1d)*10d)) + m;
        else if(length < 5d)
            s = String.valueOf((int)Math.floor(length)) + kma + String.valueOf( 100 * Math.round((length % 1d)*10d)) + m;
        else if (length < 100d)
            s = String.valueOf(Math.round(length)) + kmov;
        else if (length < 1000d)
            s = String.valueOf(10l * Math.round(length / 10d)) + kmov;
        else
            s = String.valueOf(100l * Math.round(length / 100d)) + kmov;
        return s;
    }

}
