package com.evtavik.evtavik_map;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README), not a test: the host's part only. Android resolves the launcher intent and
 * starts that activity on a signed-in device pointed at stubs/server.py, with a GPS fix; the main
 * looper runs some seconds, and the screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        App app = Device.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity a = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        Device.fix(61.7950, 34.3900);
        Device.idleFor(12);
        View screen = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b)); // a frame as the screen draws it: the map scrolls to the fix
        Device.idleFor(1);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Started " + launcher.activityInfo.name + "; screen saved to target/screen.png");
    }
}
