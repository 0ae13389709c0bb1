/*
 * Robolectric tests that drive SharedMapActivity through its drawer menu and lifecycle. They check
 * the traveller markers on the map, the link lists behind each drawer entry, that tapping a link
 * opens LinkViewActivity, and that the map and the fab still work after the screen was left. Each
 * test first calls Device.start(), which returns the App whose state it reads. Device.idle runs
 * the work that is queued so far, so assertions only look at results after it.
 */
package com.evtavik.evtavik_map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SharedMapActivityTest {

    /**
     * Selects the drawer entry navId through the NavigationView menu, as a tap would. It then
     * reads R.id.list only after idling, so the adapter holds what that entry loaded.
     */
    private ListView list(SharedMapActivity a, int navId) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        Device.idle();
        return (ListView) a.findViewById(R.id.list);
    }

    @Test
    public void freshEntryShowsEveryOtherTravellerWithAvatarOrSpeedIcon() throws Exception {
        App app = Device.start();
        SharedMapActivity a = Robolectric.buildActivity(SharedMapActivity.class).setup().get();
        // Lets the travellers fetched on start reach smf's overlay before it is inspected.
        Device.idleFor(1);
        assertSame(a.smf, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals(3, app.TRAVELLERS.size());
        // Overlay items line up with TRAVELLERS by index, one item per traveller.
        assertEquals(3, a.smf.mOverlayPoints.size());
        for (int i = 0; i < 3; i++) {
            OverlayItem oi = a.smf.mOverlayPoints.getItem(i);
            Traveller t = app.TRAVELLERS.get(i);
            assertEquals(t.p.lat, oi.getPoint().getLatitude(), 1e-5);
            // Only anna has an avatar, and it is used directly as her marker. The other travellers
            // have a null avatar and get app.getIcon of their speed, truncated to int.
            if (t.name.equals("anna")) {
                assertSame(t.avatar, oi.getMarker(0));
                assertEquals(32, ((BitmapDrawable) t.avatar).getBitmap().getWidth());
            } else {
                assertNull(t.avatar);
                // Resource ids are compared because the marker and getIcon's drawable are separate
                // objects.
                assertEquals(shadowOf(app.getIcon((int) t.p.speed)).getCreatedFromResId(), shadowOf(oi.getMarker(0)).getCreatedFromResId());
            }
        }
        assertEquals(R.drawable.speed_fast, shadowOf(a.smf.mOverlayPoints.getItem(1).getMarker(0)).getCreatedFromResId()); // boris, 90 km/h
    }

    @Test
    public void eachListShowsItsLinks() throws Exception {
        App app = Device.start();
        SharedMapActivity a = Robolectric.buildActivity(SharedMapActivity.class).setup().get();
        // The three entries give different counts from the same links: 3 in all, 2 of mine, 1
        // active.
        assertEquals(3, list(a, R.id.nav_links).getCount());
        ListView mine = list(a, R.id.nav_mylinks);
        assertEquals(2, mine.getCount());
        assertTrue(mine.getItemAtPosition(1).toString().startsWith("Сочи 2025\n10/09/2025 - 11/09/2025"));
        ListView active = list(a, R.id.nav_activelinks);
        assertEquals(1, active.getCount());
        assertTrue(active.getItemAtPosition(0).toString().startsWith("Карелия 2026"));
        assertEquals(0, list(a, R.id.nav_nearlinks).getCount()); // no fix yet: nothing is near
        // Choosing the entry again after a fix recomputes the near list. With the fix at 55.70,
        // 37.60, only the Москва link qualifies.
        app.currentLoc = Device.fix(55.70, 37.60);
        ListView near = list(a, R.id.nav_nearlinks);
        assertEquals(1, near.getCount());
        assertTrue(near.getItemAtPosition(0).toString().startsWith("Москва"));
    }

    @Test
    public void linkFromTheMainDrawerOpensOnTap() throws Exception {
        Device.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mylinks, 0);
        // The drawer in MainActivity does not show the list itself. It starts SharedMapActivity
        // with this intent, which carries the choice.
        Intent shared = shadowOf(main).getNextStartedActivity();
        SharedMapActivity a = Robolectric.buildActivity(SharedMapActivity.class, shared).setup().get();
        Device.idle(); // it replays the drawer choice
        ListView mine = (ListView) a.findViewById(R.id.list);
        assertEquals(2, mine.getCount());
        // Position 0 of the mine list is Карелия 2026, so the extras below must be that link's own
        // values.
        mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(LinkViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Карелия 2026", open.getStringExtra("name"));
        assertEquals(70011, open.getLongExtra("secret", 0));
        assertEquals(1780272000L, open.getLongExtra("begda", 0));
        assertEquals(1780444740L, open.getLongExtra("endda", 0));
        assertTrue(open.getBooleanExtra("infinity", false));
    }

    @Test
    public void firstFetchEndingAfterTheUserLeftShowsTheMapOnReturn() throws Exception {
        Device.start();
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the fetch can be held back until the
        // activity is stopped.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<SharedMapActivity> c = Robolectric.buildActivity(SharedMapActivity.class).setup();
        // State is saved before stop, as Android does, so the held fetch completes while no
        // fragment can be shown. The later assertion proves the map fragment is still placed on
        // return.
        c.pause().saveInstanceState(new Bundle()).stop();
        fetches.forEach(Runnable::run); // the answer comes now
        Device.idle();
        c.restart().resume();
        assertSame(c.get().smf, c.get().getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void fabCentresOnMeAfterTheScreenWasLeftAndResumed() throws Exception {
        Device.start();
        ActivityController<SharedMapActivity> c = Robolectric.buildActivity(SharedMapActivity.class).setup();
        Device.idleFor(1);
        // A pause and resume cycle comes before the fix and the click, so the fab must still reach
        // the location overlay afterwards.
        c.pause().resume();
        Device.fix(55.75, 37.62);
        c.get().findViewById(R.id.fab).performClick();
        assertTrue(c.get().smf.mMyLocationOverlay.isFollowLocationEnabled());
    }
}
