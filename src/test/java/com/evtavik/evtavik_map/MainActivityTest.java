package com.evtavik.evtavik_map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsMapWithOverlaysAndServerTime() throws Exception {
        App app = Device.start();
        assertEquals(7, app.POINTS.size());
        assertEquals(4, app.POIS.size());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.fix(61.78, 34.36);
        assertNotNull(a.mf.map);
        assertEquals(7, app.mapFragmentSettings.track.getPoints().size());
        Device.idleFor(2);
        assertTrue(a.mf.map.getOverlays().contains(a.mf.mOverlayPois));
        assertEquals(MapUtils.longTime2Str(app.POINTS.get(6).time), a.mf.tvStatus.getText().toString());
    }
}
