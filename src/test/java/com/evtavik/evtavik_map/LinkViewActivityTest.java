/*
 * Drives LinkViewActivity through Robolectric against the local server Device starts. Each test
 * opens a shared link from its intent extras and checks what the map, the status screen, the
 * calendar and the reverse switch show. Each test first runs Device.start, then builds the
 * activity with setup and idles the main looper so the fetch results queued by the activity's
 * start are delivered before any assertion. Time moves only through Device.idleFor, which is how
 * polling and the paused cursor loop are observed. The server's data fixes the counts asserted:
 * five points for the running link, three on its first day and three for the ended one.
 */
package com.evtavik.evtavik_map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkViewActivityTest {
    /**
     * Trip window bounds in epoch seconds, passed as begda and endda; JUNE_2_END is 172740 s after
     * JUNE_1, one minute short of two whole days.
     */
    static final long JUNE_1 = 1780272000L; // seconds
    static final long JUNE_2_END = 1780444740L;
    /**
     * Kept as a field so a test can pause and resume the same activity after open has returned it.
     */
    ActivityController<LinkViewActivity> controller;

    /**
     * Device.start runs first so the settings holding the server address exist before the activity
     * reads its extras; the closing idle hands the activity the fetch results that wait on the
     * main looper.
     */
    private LinkViewActivity open(String name, long secret, long begda, long endda, boolean infinity) throws Exception {
        Device.start();
        // name becomes the action bar title and secret comes back in the photo intent; infinity
        // true gives a running link that keeps polling, false an ended one that does not.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LinkViewActivity.class).putExtra("name", name)
                .putExtra("secret", secret).putExtra("begda", begda).putExtra("endda", endda).putExtra("infinity", infinity);
        controller = Robolectric.buildActivity(LinkViewActivity.class, i).setup();
        Device.idle();
        return controller.get();
    }

    /**
     * The link all but two tests use: five points in the two-day window, polled while shown.
     */
    private LinkViewActivity running() throws Exception {
        return open("Карелия 2026", 70011, JUNE_1, JUNE_2_END, true);
    }

    /**
     * Runs the drawer menu action directly, as a tap on its item would, then idles so the fragment
     * switch it causes is committed.
     */
    private void nav(LinkViewActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Device.idle();
    }

    private String text(LinkViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first June day in the calendar, as a user picks it. */
    private void pickJune1(LinkViewActivity a) {
        nav(a, R.id.nav_calendar);
        CalendarFragment cf = (CalendarFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The listener is called directly, bypassing a touch on the calendar; months are
        // zero-based as this listener passes them, so 5 is the sixth month.
        cf.onDateChange.onSelectedDayChange(cf.calendarView, 2026, 5, 1);
        // Idling lets the day filter and the switch back to the map finish before the caller
        // looks.
        Device.idle();
    }

    @Test
    public void runningLinkOpensWithItsWholeTrackAndPolls() throws Exception {
        LinkViewActivity a = running();
        assertEquals("Карелия 2026", a.getSupportActionBar().getTitle());
        assertSame(a.mlf, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals(View.GONE, a.progress.getVisibility());
        // All five points form the track line at once after open, without any day picked.
        assertEquals(5, a.mlf.track.getPoints().size());
        assertEquals(0, a.mlf.mOverlayPoints.size()); // no day picked: the line only
        assertEquals(61.80, a.mlf.map.getMapCenter().getLatitude(), 0.01); // fitted to the track
        assertEquals(34.40, a.mlf.map.getMapCenter().getLongitude(), 0.02);
        Object before = a.link.POINTSLINK;
        // Ten seconds is enough for at least one poll to come back.
        Device.idleFor(10);
        assertNotSame(before, a.link.POINTSLINK); // fetched again, swapped whole
        assertEquals(5, a.link.POINTSLINK.size());
        controller.pause(); // the cursor loop rests while the map is away
        // A sentinel: if the cursor loop ran while paused it would replace currentLoc, so
        // assertSame after 15 s shows it did not.
        Location mark = new Location("mark");
        a.app.currentLoc = mark;
        Device.idleFor(15);
        assertSame(mark, a.app.currentLoc);
        controller.resume();
        // Eleven seconds after resume is enough for the loop to run again and replace the
        // sentinel.
        Device.idleFor(11);
        assertNotSame(mark, a.app.currentLoc);
    }

    @Test
    public void statusShowsDistanceSpeedsStartAndEnd() throws Exception {
        LinkViewActivity a = running();
        nav(a, R.id.nav_status);
        // four legs of about 1530 m; top speed 20 m/s; 9:00 on 1 June to 10:30 on 2 June
        assertEquals(6120, a.link.stat_Rasst, 30);
        // The expected text is built with the same format as the screen: km with three decimals
        // here, km/h with two for the top speed, where 20 m/s × 3.6 = 72.
        assertEquals(String.format("Пробег %.3f км", a.link.stat_Rasst / 1000), text(a, R.id.TextViewProbeg));
        assertEquals(String.format("Максимальная скорость %.2f км/ч", 72f), text(a, R.id.TextViewMaxSpeed));
        // The average is km over 25.5 h, the span from the first point to the last.
        assertEquals(a.link.stat_Rasst / 1000 / 25.5f, a.link.stat_AvgSpeed, 1e-3);
        assertEquals("Вся поездка", text(a, R.id.TextViewData));
        // Start and end are millisecond timestamps; 1780396200000 − 1780304400000 = 91800000 ms,
        // which is the 25.5 h the average divides by.
        assertEquals("Начало: " + MapUtils.longTime2Str(1780304400000L), text(a, R.id.TextViewStartTime));
        assertEquals("Окончание: " + MapUtils.longTime2Str(1780396200000L), text(a, R.id.TextViewEndTime));

        pickJune1(a); // one day's status: its three points only
        nav(a, R.id.nav_status);
        // Two of the four legs, half the whole distance: about 3060 m, within 15 m.
        assertEquals(3060, a.link.stat_Rasst, 15);
        assertEquals("Дата: 01/06/2026", text(a, R.id.TextViewData));
        assertEquals("Окончание: " + MapUtils.longTime2Str(1780306800000L), text(a, R.id.TextViewEndTime));
    }

    @Test
    public void unknownLinkOpensAnEmptyMap() throws Exception {
        LinkViewActivity a = open("нет такой", 1, JUNE_1, JUNE_2_END, true);
        assertSame(a.mlf, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // An unknown link leaves POINTSLINK null rather than empty, yet the map fragment still
        // shows, with an empty track and the progress bar hidden.
        assertNull(a.link.POINTSLINK);
        assertEquals(0, a.mlf.track.getPoints().size());
        assertEquals(View.GONE, a.progress.getVisibility());
        Device.idleFor(10); // polling an unknown link changes nothing
        assertNull(a.link.POINTSLINK);
    }

    @Test
    public void pickedDayShowsThatDaysMarkersAtTheirOwnPlaces() throws Exception {
        LinkViewActivity a = running();
        pickJune1(a);
        assertSame(a.mlf, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // One day's three points become both markers and the track line, unlike the view with no
        // day picked.
        assertEquals(3, a.mlf.mOverlayPoints.size());
        assertEquals(3, a.mlf.track.getPoints().size());
        assertEquals(1, a.mlf.mOverlayPhotos.size());
        OverlayItem photo = a.mlf.mOverlayPhotos.getItem(0);
        // Photo and message markers are checked against the coordinates the server gives them,
        // within 1e-4 degrees.
        assertEquals(61.785, photo.getPoint().getLatitude(), 1e-4);
        assertEquals(34.370, photo.getPoint().getLongitude(), 1e-4);
        assertEquals(1, a.mlf.mOverlayMsgs.size());
        OverlayItem msg = a.mlf.mOverlayMsgs.getItem(0);
        assertEquals("Стоянка у озера", msg.getTitle());
        assertEquals(61.795, msg.getPoint().getLatitude(), 1e-4);
    }

    @Test
    public void endedLinkSaysSoAndDoesNotPoll() throws Exception {
        // infinity false with a window that has passed: the activity toasts that the track has
        // ended and then makes no polls.
        LinkViewActivity a = open("Сочи 2025", 70012, 1757462400L, 1757635140L, false);
        assertEquals("Track is ended", ShadowToast.getTextOfLatestToast());
        assertEquals(3, a.mlf.track.getPoints().size());
        Object points = a.link.POINTSLINK;
        // Longer than the 10 s in which the running link was seen to poll; the list object staying
        // the same shows no poll replaced it.
        Device.idleFor(25);
        assertSame(points, a.link.POINTSLINK);
    }

    @Test
    public void photoMarkerTapShowsThePhoto() throws Exception {
        LinkViewActivity a = running();
        pickJune1(a);
        OverlayItem photo = a.mlf.mOverlayPhotos.getItem(0);
        // Centring first keeps the marker inside the view so Device.touch lands on it.
        a.mlf.map.getController().setCenter(photo.getPoint());
        Device.touch(a.mlf.map, photo.getPoint(), false);
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(70011, show.getLongExtra("secret", 0));
        // idx comes as a String, "0" for the one photo marker of the day.
        assertEquals("0", show.getStringExtra("idx"));
        // FotoActivity is built from the captured intent as Android would start it, so the image
        // it loads for that secret and idx can be checked.
        FotoActivity f = Robolectric.buildActivity(FotoActivity.class, show).setup().get();
        Device.idle();
        BitmapDrawable shown = (BitmapDrawable) f.imageView.getDrawable();
        assertEquals(64, shown.getBitmap().getWidth());
        assertEquals(0xFF4682B4, shown.getBitmap().getPixel(10, 10)); // photo1's colour
    }

    @Test
    public void reverseSwitchReversesThePointsAndRedraws() throws Exception {
        LinkViewActivity a = running();
        Switch reverse = (Switch) a.findViewById(R.id.switchReverstrack);
        // Time of the last point, read before the toggle, to show the order flips.
        long newest = a.link.POINTSLINK.get(4).time;
        reverse.toggle();
        assertTrue(a.reverse);
        assertEquals(newest, a.link.POINTSLINK.get(0).time);
        // While the map is shown, the track follows the list's new order at once.
        assertEquals(a.link.POINTSLINK.get(0).lat, a.mlf.track.getPoints().get(0).getLatitude(), 1e-5);
        assertEquals(5, a.mlf.track.getPoints().size());
        nav(a, R.id.nav_status);
        reverse.toggle(); // the map is off screen: the list turns back, the map draws it when shown
        nav(a, R.id.nav_map);
        // Back on the map the list is in its first order again and the track starts at its first
        // point.
        assertEquals(newest, a.link.POINTSLINK.get(4).time);
        assertEquals(a.link.POINTSLINK.get(0).lat, a.mlf.track.getPoints().get(0).getLatitude(), 1e-5);
    }
}
