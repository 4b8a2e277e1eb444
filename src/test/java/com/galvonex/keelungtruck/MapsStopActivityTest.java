/*
 * Robolectric tests that start MapsStopActivity, feed it location fixes, address searches, marker
 * drags and taps and dialog choices, then check the markers, range circle, camera target, saved
 * favourites and started intents that follow. Before each test, the geocoder shadow's named places
 * are cleared and its current place is set. Each test then builds the screen through start, or
 * through startWithFix when location must already be granted and fixed. Drawing waits on server
 * answers, so checks wait in idleUntil until the map shows the expected state. The marker helper
 * matches a prefix of either title or snippet.
 */
package com.galvonex.keelungtruck;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static com.galvonex.keelungtruck.GeocoderShadow.place;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import java.time.Duration;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MapsStopActivityTest extends ServerTestBase {

    /**
     * The controller is kept so tests can pause and resume the screen after setup.
     */
    private ActivityController<MapsStopActivity> screen;
    private MapsStopActivity activity;
    private GoogleMap map;

    @Before
    public void geocoder() {
        // Places registered by an earlier test are dropped, so a search finds only what this test
        // registers.
        GeocoderShadow.named.clear();
        GeocoderShadow.here = place("基隆市中正區中正路1號", 25.13181, 121.76851);
    }

    private void start() {
        screen = Robolectric.buildActivity(MapsStopActivity.class).setup();
        activity = screen.get();
        // Runs work that setup posted to the main thread before the map is read.
        shadowOf(getMainLooper()).idle();
        // The map whose markers, circles and camera every assertion reads.
        map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getStandInMap();
    }

    /** Starts the screen as ShowRoute's stop tab does, location granted, and gives a fix at stop 2001. */
    private void startWithFix() throws Exception {
        // Both permissions are granted before the screen is built, so it starts updates instead of
        // asking.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        start();
        simulateFix(activity, 25.1318, 121.7685);
        // A circle appears only once the fix has been drawn, so waiting for exactly one marks the
        // first fix as handled.
        idleUntil(() -> map.getCircles().size() == 1);
    }

    /** The first marker whose title or snippet starts with the text. */
    private Marker marker(String text) {
        for (Marker m : map.getMarkers()) {
            // Matching a prefix of either field lets "中正路口" hit a stop title and "仁愛一線,18:10" hit
            // a stop's snippet.
            if (m.getTitle().startsWith(text) || m.getSnippet().startsWith(text)) {
                return m;
            }
        }
        throw new AssertionError(text + " not among " + map.getMarkers());
    }

    private void search(String text) throws Exception {
        ((EditText) activity.findViewById(R.id.EditText01)).setText(text);
        // Clearing first means the wait below cannot be met by markers left from before this
        // search.
        map.clear();
        activity.findViewById(R.id.btnAdd).performClick();
        // Ends on the first marker or on any toast, so a toast left from earlier ends it at once
        // unless reset first.
        idleUntil(() -> !map.getMarkers().isEmpty() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void firstFixShowsAddressAndStopsInRange() throws Exception {
        startWithFix();
        assertEquals("基隆市中正區中正路1號", ((EditText) activity.findViewById(R.id.EditText01)).getText().toString());
        // The fix's latitude is kept on the application as text.
        assertEquals("25.1318", app().clat);
        Marker me = marker("基隆市中正區中正路1號");
        assertTrue(me.isDraggable());
        assertEquals(R.drawable.top3, me.getIcon().getResourceId());
        Marker stop = marker("中正路口");
        assertEquals(R.drawable.trash_blue, stop.getIcon().getResourceId());
        // A stop's snippet joins one "route,time status" part for each run, separated by ";".
        assertEquals("中正二線,19:00 未發車;資收信義線,19:50 預計19:51到達", stop.getSnippet());
        // Within the default 200 m range only the person and one stop are drawn.
        assertEquals(2, map.getMarkers().size());
        assertEquals(200, map.getCircles().get(0).getRadius(), 0);
        // The camera goes to the geocoded place (25.13181), not the raw fix (25.1318); the 1e-9
        // tolerance tells them apart.
        assertEquals(25.13181, map.getCameraTarget().latitude, 1e-9);
    }

    @Test
    public void searchByNameShowsPlaceWithItsStopsAndCar() throws Exception {
        startWithFix();
        // Searching a place name draws the place, the stops around it, and a truck with its route
        // as snippet, and moves the camera to the place.
        search("廟口");
        assertEquals(R.drawable.top3, marker("廟口").getIcon().getResourceId());
        assertEquals(R.drawable.trash_yellow, marker("愛三路口").getIcon().getResourceId());
        assertEquals(R.drawable.trash_blue, marker("仁愛一線,18:10").getIcon().getResourceId());
        Marker car = marker("KLA-001");
        assertEquals(R.drawable.dir3, car.getIcon().getResourceId());
        assertEquals("仁愛一線", car.getSnippet());
        assertEquals(25.1284, map.getCameraTarget().latitude, 1e-9);
    }

    @Test
    public void searchByStreetAddsCityForGeocoder() throws Exception {
        startWithFix();
        // Only the city-prefixed address is registered, so the bare street name can match only if
        // the screen adds the city before geocoding.
        place("基隆市正濱路", 25.13381, 121.77121);
        search("正濱路");
        marker("基隆市正濱路");
        marker("正濱路口");
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void searchThatFindsNothingSaysSo() throws Exception {
        start();
        // A name the geocoder cannot place gives the not-found toast.
        search("火星");
        assertEquals("搜尋不到，請重新輸入!", ShadowToast.getTextOfLatestToast());
        place("基隆市正濱路", 25.13381, 121.77121);
        // Reset so the next search's wait needs a fresh toast or marker.
        ShadowToast.reset();
        search("正濱路"); // an address found before does not stand in for one not found
        ShadowToast.reset();
        search("基隆市無此地址");
        assertEquals("搜尋不到，請重新輸入!", ShadowToast.getTextOfLatestToast());
        // search cleared the map, so a failed search leaves it empty.
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void searchByNameShowsStopsAroundEveryPlaceFound() throws Exception {
        start();
        search("基隆");
        marker("基隆火車站");
        marker("基隆港");
        // The stop must appear exactly once even though both found places are searched around.
        assertEquals(1, map.getMarkers().stream().filter(m -> m.getTitle().equals("仁一路口")).count());
    }

    @Test
    public void withoutPermissionAsksForItAndResetUsesSavedPosition() throws Exception {
        start();
        // Without a grant, only fine location is requested and nothing is drawn.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(map.getMarkers().isEmpty());
        // Reset with no fix places the 現在位置 marker at a saved position and then draws the stops
        // around it.
        activity.findViewById(R.id.img_reset).performClick();
        assertEquals(new LatLng(25.131648, 121.768895), marker("現在位置").getPosition());
        idleUntil(() -> map.getMarkers().size() > 1);
        marker("中正路口");
    }

    @Test
    public void grantingLocationStartsUpdates() throws Exception {
        start();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Hands the grant back as Android would; the following fix is drawn only if updates
        // started.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        simulateFix(activity, 25.1318, 121.7685);
        idleUntil(() -> map.getCircles().size() == 1);
        marker("中正路口");
    }

    @Test
    public void pausedScreenTakesNoFixUntilResumed() throws Exception {
        startWithFix();
        // While paused the fix is ignored, so clat keeps the first fix's 25.1318; after resume the
        // same fix sets 25.1338.
        screen.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        simulateFix(activity, 25.1338, 121.7712);
        shadowOf(getMainLooper()).idle();
        assertEquals("25.1318", app().clat);
        screen.resume();
        simulateFix(activity, 25.1338, 121.7712);
        idleUntil(() -> app().clat.equals("25.1338"));
    }

    @Test
    public void fixDoesNotReplaceTheSearch() throws Exception {
        startWithFix();
        search("廟口");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cleared so the wait below needs a redraw caused by the new fix.
        map.clear();
        simulateFix(activity, 25.1318, 121.7685);
        idleUntil(() -> !map.getMarkers().isEmpty());
        // The fix redraws around the searched place: the search text stays and the stop near 廟口 is
        // drawn again.
        assertEquals("廟口", ((EditText) activity.findViewById(R.id.EditText01)).getText().toString());
        marker("愛三路口");
    }

    @Test
    public void rangeDialogRedrawsWithChosenRange() throws Exception {
        startWithFix();
        activity.findViewById(R.id.ItemSel).performClick();
        // The range dialog opens on its first choice; choosing item 3 sets 500 m, so the circle
        // grows and 正濱路口 also comes into range.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        shadowOf(dialog()).clickOnItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("範圍設定為:500", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> map.getCircles().get(0).getRadius() == 500);
        marker("中正路口");
        marker("正濱路口");
    }

    @Test
    public void draggingManSearchesAroundDropPointAndResetReturns() throws Exception {
        startWithFix();
        // The person marker's title starts with the city name; dropping it moves the circle to the
        // drop point, where one stop is in range.
        map.dragMarker(marker("基隆市"), new LatLng(25.1338, 121.7712));
        idleUntil(() -> map.getCircles().get(0).getCenter().longitude == 121.7712);
        marker("正濱路口");
        assertEquals(2, map.getMarkers().size());

        // Reset returns the marker and circle to the last fix, 121.7685, rather than the drop
        // point.
        activity.findViewById(R.id.img_reset).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(new LatLng(25.1318, 121.7685), marker("現在位置").getPosition());
        assertEquals(121.7685, map.getCircles().get(0).getCenter().longitude, 1e-9);
        idleUntil(() -> map.getMarkers().size() > 1);
        marker("中正路口");
    }

    @Test
    public void stopOfTwoRunsAddsEveryChosenRunToFavourites() throws Exception {
        startWithFix();
        map.tapMarker(marker("中正路口"));
        assertEquals("中正路口", shadowOf(dialog()).getTitle());
        // The neutral button opens the run list with the first run already checked; checking item
        // 1 adds 資收信義線, so both runs are saved.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("加入我的最愛", shadowOf(dialog()).getTitle());
        assertEquals("資收信義線", dialog().getListView().getItemAtPosition(1));
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("是否需要到站提醒?", shadowOf(dialog()).getTitle());
        // Answering yes to the reminder question sets each saved entry's push field to 1.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("102#中正路口#2001#二、四、六#1#1E88E5#2;201#中正路口#2001#一、四#1#43A047#2",
                prefs().getString("MyFavoriteStop2", ""));
        // the arrival alerts the server holds for this device (no messaging token: device "")
        idleUntil(() -> server("/xml/AppPushRecord.ashx?device=").contains("中正二線 中正路口")
                && server("/xml/AppPushRecord.ashx?device=").contains("資收信義線 中正路口"));
    }

    @Test
    public void addingWithNoRunChosenIsRefused() throws Exception {
        startWithFix();
        map.tapMarker(marker("中正路口"));
        press(AlertDialog.BUTTON_NEUTRAL);
        // Clicking item 0 unchecks the one run checked at the start, leaving none chosen, so
        // nothing is saved.
        shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("請至少選擇一條路線!", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("MyFavoriteStop2", ""));
    }

    @Test
    public void viewOnStopOfTwoRunsOpensChosenRunsTimes() throws Exception {
        startWithFix();
        map.tapMarker(marker("中正路口"));
        // The negative button lists the stop's runs; choosing item 1 opens StopTimeSearch for run
        // 201 with its route and stop names.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("查看", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopTimeSearch.class.getName(), next.getComponent().getClassName());
        assertEquals("201", next.getStringExtra("runId"));
        assertEquals("資收信義線", next.getStringExtra("routeName"));
        assertEquals("中正路口", next.getStringExtra("stopName"));
        assertEquals("True", next.getStringExtra("push"));
    }

    @Test
    public void stopOfOneRunSkipsRunList() throws Exception {
        startWithFix();
        search("廟口");
        Marker stop = marker("仁愛一線,18:10");
        map.tapMarker(stop);
        // With one run, the neutral button shows that run's name as a message instead of a run
        // list.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("仁愛一線", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_NEUTRAL);
        map.tapMarker(stop);
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_NEUTRAL);
        // The add sequence ran twice, yet exactly one entry is saved, and its push field is 0.
        assertEquals("101#廟口#1003#一、三、五#0#E53935#2",
                prefs().getString("MyFavoriteStop2", ""));
        map.tapMarker(stop);
        // With one run, the negative button opens StopTimeSearch directly, with no run list.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("101", next.getStringExtra("runId"));
        assertEquals("仁愛一線", next.getStringExtra("routeName"));
    }
}
