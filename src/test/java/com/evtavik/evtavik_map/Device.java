package com.evtavik.evtavik_map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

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
        // The fetches of the App's own start, made before these settings existed, end first.
        CountDownLatch firstStart = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(firstStart::countDown);
        firstStart.await(60, TimeUnit.SECONDS);
        idle();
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

    /**
     * A finger on the marker body above gp (markers stand on their point), lifted at once (tap) or after a second (long press), as
     * MapView's gesture detector sees it.
     */
    static void touch(MapView map, IGeoPoint gp, boolean longPress) {
        // a frame on screen first: osmdroid sizes markers for taps as it draws them
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        android.graphics.Point p = map.getProjection().toPixels(gp, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 12, 0));
        if (longPress) idleFor(1);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y - 12, 0));
        idleFor(1);
    }

    /**
     * What the app's speech engine said; the engine reports ready first, as Robolectric's never
     * does by itself.
     */
    static List<String> spoken() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        if (tts.getSpokenTextList().isEmpty()) tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getSpokenTextList();
    }
}
