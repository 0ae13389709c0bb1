/*
 * Registers one GPS listener on the first start command and relays each fix to other components as
 * a broadcast. The listener stays registered until the service is destroyed.
 */
package com.evtavik.evtavik_map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * While started, sends each GPS fix as a "com.manager.location" broadcast with "lat" and "lon",
 * which RouteManager follows.
 */
public class GPSService extends Service {
    LocationManager locationManager;

    /**
     * Registered from onStartCommand on the main thread without a Looper argument, so fixes arrive
     * on that thread's looper.
     */
    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Intent intent = new Intent("com.manager.location");
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lon", location.getLongitude());
            sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated startService calls all land here; this guard stops them from registering a
        // second listener.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Minimum time 1000 ms and minimum distance 0 m: at most about one fix per second,
            // even when standing still. Without the location permission granted this call throws a
            // SecurityException.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
        }
        // START_STICKY lets the system restart a killed service. The new instance starts with a
        // null locationManager, so it registers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationManager is null if onStartCommand never ran, so there is nothing to remove.
        if (locationManager != null) locationManager.removeUpdates(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
