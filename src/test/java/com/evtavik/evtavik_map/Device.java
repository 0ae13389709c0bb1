package com.evtavik.evtavik_map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for tests and the start: the server stand-in (python3 stubs/server.py) on
 * 127.0.0.1, a signed-in device's settings, location permission, GPS fixes and time.
 */
class Device {
    private static String server;

    /**
     * Starts stubs/server.py once per JVM on a free port; its base address.
     */
    static synchronized String server() throws Exception {
        if (server == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Process p = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
                    .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i > 100 || !p.isAlive()) throw e;
                    Thread.sleep(100);
                }
            }
            server = "http://127.0.0.1:" + port + "/app/";
        }
        return server;
    }

    /**
     * A signed-in device (user 1) whose settings point at the stand-in. AsyncTasks run their
     * background part at once; their results still wait for the main looper.
     */
    static App signIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server", server()).putLong("id", 1).commit();
        app.set.Load();
        return app;
    }

    /**
     * signIn, then the App's start again as Android runs it on such a device.
     */
    static App start() throws Exception {
        App app = signIn();
        app.onCreate();
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        return fix;
    }
}
