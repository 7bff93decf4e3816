/*
 * Drives the map activity through Robolectric with native graphics. It starts the screen with or
 * without location permission, feeds it GPS fixes through the location manager shadow and sends
 * synthetic touches and pinches to the TileView. It then reads back scroll offsets, marker
 * positions, toasts and pixel colours. Expected positions come from the activity's bound constants
 * and from LatLonToPUWG, turned into scale-1 map pixels by the helpers. Each test calls start
 * first, because start fills the fields that every helper reads.
 */
package tileview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tileview.demo.RealMapTileViewActivity.NORTH_WEST_NORTHING;
import static tileview.demo.RealMapTileViewActivity.NORTH_WEST_EASTING;
import static tileview.demo.RealMapTileViewActivity.SOUTH_EAST_NORTHING;
import static tileview.demo.RealMapTileViewActivity.SOUTH_EAST_EASTING;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.TileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The map screen as the app starts it, with Robolectric's GPS provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealMapTileViewActivityTest {

    private static final String OUTSIDE = "Jesteś poza obszarem mapy.";
    /**
     * A point the tests treat as inside the map; LatLonToPUWGTest puts it near northing 616031,
     * easting 210467.
     */
    private static final double INSIDE_LAT = 53.33, INSIDE_LON = 14.65;

    private final LatLonToPUWG converter = new LatLonToPUWG();
    private ActivityController<RealMapTileViewActivity> controller;
    private ShadowLocationManager gps;
    private TileView map;
    private View marker, buttonCenter, buttonLegenda;

    /**
     * The permission test shows the activity asking for location during setup, so any grant must
     * be in place before buildActivity. With granted false nothing is granted, and the request and
     * refusal paths run. The lookups below fix the layout these tests rely on: content child 0
     * holds the TileView at index 0 and a button group at index 1. The button group holds the
     * centre and legend buttons, and the marker is the map's first child.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        controller = Robolectric.buildActivity(RealMapTileViewActivity.class).setup();
        gps = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        ViewGroup screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        map = (TileView) screen.getChildAt(0);
        marker = map.getChildAt(0);
        buttonCenter = ((ViewGroup) screen.getChildAt(1)).getChildAt(0);
        buttonLegenda = ((ViewGroup) screen.getChildAt(1)).getChildAt(1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a fix, then lets the 5000 ms minimum interval pass for the next one. */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // idleFor moves the main looper's clock on by 5000 ms after delivery, so two fix calls in
        // a row are spaced by the full interval.
        gps.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    /** Map pixels at scale 1, from the bounds that the activity defines. */
    private static double pixelX(double easting) {
        // Linear position between the north-west and south-east eastings, times 7720, the map
        // width in pixels at scale 1 that fillScale also uses. NORTH_WEST_EASTING maps to 0 and
        // SOUTH_EAST_EASTING to 7720.
        return (easting - NORTH_WEST_EASTING) / (SOUTH_EAST_EASTING - NORTH_WEST_EASTING) * 7720;
    }

    private static double pixelY(double northing) {
        // Same for northings over a height of 5386: a northing halfway between the two bounds
        // gives 2693.
        return (northing - NORTH_WEST_NORTHING) / (SOUTH_EAST_NORTHING - NORTH_WEST_NORTHING) * 5386;
    }

    /**
     * Holds only at scale 1, since pixelX and pixelY return scale-1 pixels. The view's centre is
     * its scroll offset plus half its size, compared within one pixel.
     */
    private void assertCentredAt(double easting, double northing) {
        assertEquals(pixelX(easting), map.getScrollX() + map.getWidth() / 2.0, 1);
        assertEquals(pixelY(northing), map.getScrollY() + map.getHeight() / 2.0, 1);
    }

    /**
     * Idles first so that a layout requested by moveMarker has placed the marker. Adding 0.5 of
     * the marker's width and 0.9 of its height undoes its anchor offset. What remains is the map
     * point it marks, times scale.
     */
    private void assertMarkerAt(double easting, double northing, double scale) {
        idle();
        assertEquals(pixelX(easting) * scale, marker.getLeft() + 0.5 * marker.getWidth(), 1);
        assertEquals(pixelY(northing) * scale, marker.getTop() + 0.9 * marker.getHeight(), 1);
    }

    private double fillScale() {
        // Mirrors the fill floor in TileView.setScale. For a 480 by 800 view, max(480/7720,
        // 800/5386) is max(0.0622, 0.1485), or 0.1485, so the height decides.
        return Math.max(map.getWidth() / 7720.0, map.getHeight() / 5386.0);
    }

    /** Sends one touch event with a finger at each x, y pair. */
    private void touch(int action, float... xy) {
        // xy holds x, y pairs, so half its length is the finger count. Each pointer id equals its
        // index.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the event reaches the map through
        // dispatchTouchEvent as a touchscreen event.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void pinch(float fromSpan, float toSpan) {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // The pointer index bits mark index 1 as the finger that goes down here and up below. The
        // second finger moves to one and a half times fromSpan, then to toSpan.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, fromSpan, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 0, fromSpan * 1.5f, 0);
        // Going from 200 to 50000 asks for a factor far beyond the limit, so setScale clamps it to
        // the upper limit, which the test expects to be 1. The reverse pinch clamps back down to
        // the fill scale.
        touch(MotionEvent.ACTION_MOVE, 0, 0, toSpan, 0);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, toSpan, 0);
        touch(MotionEvent.ACTION_UP, 0, 0);
        idle();
    }

    /** The colour of the map at the bottom right corner of the screen. */
    private int mapColour() {
        View decor = controller.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // Samples the pixel 5 px in from the bottom-right corner of the whole window drawn into a
        // bitmap.
        return shot.getPixel(decor.getWidth() - 5, decor.getHeight() - 5);
    }

    @Test
    public void dragAndPinchStayWithinEdgesAndLimits() {
        start(false);
        // Scale 0 is raised to the one at which the map fills the view: tiles of level 0.125 (purple).
        assertMarkerAt(0, 0, fillScale());
        int purple = mapColour();
        // Tile levels are recognised by the order of their colour channels, not by exact values.
        assertTrue(Color.blue(purple) > Color.red(purple) && Color.red(purple) > Color.green(purple));

        // A drag far past the top-left asks for scrolling beyond the far edges. TileView.scrollTo
        // clamps it to the map's scaled size minus the view, which the two asserts below check.
        touch(MotionEvent.ACTION_DOWN, 250, 350);
        touch(MotionEvent.ACTION_MOVE, 50, 50);
        touch(MotionEvent.ACTION_MOVE, -1000, -1000);
        touch(MotionEvent.ACTION_UP, -1000, -1000);
        assertEquals(Math.round(7720 * fillScale()) - map.getWidth(), map.getScrollX());
        assertEquals(Math.round(5386 * fillScale()) - map.getHeight(), map.getScrollY());

        pinch(200, 50000);
        assertMarkerAt(0, 0, 1);
        // At scale 1 the tiles of level 1.00 (orange).
        int orange = mapColour();
        assertTrue(Color.red(orange) > Color.green(orange) && Color.green(orange) > Color.blue(orange));
        pinch(50000, 200);
        assertMarkerAt(0, 0, fillScale());
    }

    /** Android's gps provider refuses callers without fine access; Robolectric's lets them through. */
    @Implements(LocationManager.class)
    public static class GpsNeedsFineAccess extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("gps needs ACCESS_FINE_LOCATION");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = GpsNeedsFineAccess.class)
    public void asksForLocationAndFollowsTheAnswer() {
        // With nothing granted, setup ends with a request for fine and then coarse location under
        // code 123.
        start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        String[] asked = request.requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[1]);

        // A denial with no grant must leave no gps request registered.
        controller.get().onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Coming back after the refusal does not ask again.
        controller.pause().resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());

        // Approximate location alone: the gps provider refuses, and the user is told.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Resuming with coarse access only reaches requestLocationUpdates, and the shadow above
        // throws there. The test expects a toast in return rather than a crash.
        controller.pause().resume();
        assertEquals("Brak dostępu do lokalizacji GPS. Tylko przeglądanie mapy.", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once fine access is granted, the activity asks for gps updates at a 5000 ms interval.
        controller.get().onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(5000, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void firstFixInsideCentresOnceAtScaleOne() {
        start(true);
        fix(INSIDE_LAT, INSIDE_LON);
        double northing = converter.LatLonToPUWG_northing(INSIDE_LAT, INSIDE_LON);
        double easting = converter.LatLonToPUWG_easting(INSIDE_LAT, INSIDE_LON);
        assertEquals(View.VISIBLE, buttonCenter.getVisibility());
        assertCentredAt(easting, northing);
        assertMarkerAt(easting, northing, 1);

        // After scrolling away, a second inside fix must not centre again: the scroll stays at 0
        // while the marker still follows.
        map.scrollTo(0, 0);
        fix(53.34, 14.66);
        assertEquals(0, map.getScrollX());
        assertMarkerAt(converter.LatLonToPUWG_easting(53.34, 14.66), converter.LatLonToPUWG_northing(53.34, 14.66), 1);
    }

    @Test
    public void fixOutsideOnlyMovesTheMarker() {
        start(true);
        // Latitude 52, longitude 19 sits on the converter's central meridian, exactly easting
        // 500000, outside the map. The marker still moves there, at the fill scale because nothing
        // has zoomed yet.
        fix(52, 19);
        assertEquals(OUTSIDE, ShadowToast.getTextOfLatestToast());
        assertMarkerAt(500000, converter.LatLonToPUWG_northing(52, 19), fillScale());
        assertEquals(0, map.getScrollX());

        // The first fix inside still centres the map, even after an outside one.
        fix(INSIDE_LAT, INSIDE_LON);
        assertCentredAt(converter.LatLonToPUWG_easting(INSIDE_LAT, INSIDE_LON),
                converter.LatLonToPUWG_northing(INSIDE_LAT, INSIDE_LON));
    }

    @Test
    public void centreButtonSlidesToTheFixInsideOnly() {
        start(true);
        ShadowToast.reset();
        buttonCenter.performClick();
        // With no fix yet, clicking the centre button shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());

        fix(INSIDE_LAT, INSIDE_LON);
        map.scrollTo(0, 0);
        buttonCenter.performClick();
        assertEquals("Jesteś tutaj.", ShadowToast.getTextOfLatestToast());
        assertCentredAt(converter.LatLonToPUWG_easting(INSIDE_LAT, INSIDE_LON),
                converter.LatLonToPUWG_northing(INSIDE_LAT, INSIDE_LON));

        fix(52, 19);
        ShadowToast.reset();
        buttonCenter.performClick();
        assertEquals(OUTSIDE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legendButtonSlidesToTheLegend() {
        start(false);
        buttonLegenda.performClick();
        // assertCentredAt assumes scale 1, so the legend button is expected to leave the map at
        // that scale.
        assertCentredAt(219256, 620714);
    }

    @Test
    public void gpsSwitchedOffResetsThePosition() {
        start(true);
        fix(INSIDE_LAT, INSIDE_LON);
        // Disabling the provider and idling lets the activity's provider callback run. The marker
        // returns to 0, 0, where it started, now at scale 1 because the earlier fix raised the
        // scale.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("GPS wyłączony. Tylko przeglądanie mapy. Włącz GPS dla pełnej funkcjonalności.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, buttonCenter.getVisibility());
        assertMarkerAt(0, 0, 1);
    }

    @Test
    public void pauseRemovesUpdatesAndResumeRequestsThem() {
        start(true);
        // One listener after setup, none after pause and one again after resume: updates follow
        // the resumed state, and resuming adds no second listener.
        assertEquals(1, gps.getLocationUpdateListeners().size());
        controller.pause();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(1, gps.getLocationUpdateListeners().size());
    }
}
