/*
 * Robolectric tests for the stops map page of the home screen. Each test starts from a fresh
 * screen with location granted and a fixed geocoder answer. A test drives the page by a simulated
 * fix, a text search, dialog buttons or marker taps, then checks the markers, circles, toasts,
 * saved favourites and started activities it finds. Helpers clear the map before an action, so
 * each wait finishes only on a fresh drawing and not on the previous one.
 */
package com.galvonex.keelungtruck;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static com.galvonex.keelungtruck.GeocoderShadow.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import java.time.Duration;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Makes every Geocoder the app creates answer from GeocoderShadow's static here and named values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MapStopFragmentTest extends ServerTestBase {

    /**
     * Kept so a test can pause, stop, restart or destroy the screen it opened.
     */
    private ActivityController<ShowRouteData> screen;
    private ShowRouteData home;
    private GoogleMap map;

    /** Opens the home screen with location granted, turns to the stops page, waits for the map. */
    @Before
    public void openStopsPage() {
        // The geocoder values are static and outlive a test, so they are reset here; otherwise
        // places added by one test would be found in the next.
        GeocoderShadow.named.clear();
        // Every reverse lookup returns this address, so the man marker and the search box come
        // from it and not from the fix itself.
        GeocoderShadow.here = place("基隆市中正區中正路", 25.13181, 121.76851);
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        open();
    }

    private void open() {
        screen = Robolectric.buildActivity(ShowRouteData.class).setup();
        home = screen.get();
        ((ViewPager) home.findViewById(R.id.myViewPager)).setCurrentItem(1);
        // Lets the pager create the page fragment and its map before they are looked up.
        shadowOf(getMainLooper()).idle();
        MapStopFragment page = (MapStopFragment) home.getSupportFragmentManager().getFragments().get(1);
        map = ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getStandInMap();
    }

    /** A GPS fix at stop 2001 中正路口; waits until its stops are drawn. */
    private void fix() throws Exception {
        // The reverse-geocoded point differs from this fix by about 0.00001°; firstFix checks that
        // the marker sits on the geocoded point.
        simulateFix(home, 25.1318, 121.7685);
        // A circle is drawn together with the stops, so a circle means the fix has been drawn.
        idleUntil(() -> !map.getCircles().isEmpty());
    }

    private void search(String text) throws Exception {
        ((EditText) home.findViewById(R.id.EditText01)).setText(text);
        // Clears the map first so the wait below passes only on the search's own result.
        map.clear();
        home.findViewById(R.id.btnAdd).performClick();
        // Stops waiting on either a drawn result or a toast, which covers searches that find
        // nothing.
        idleUntil(() -> !map.getCircles().isEmpty() || ShadowToast.getLatestToast() != null);
    }

    /** The last marker on the map whose title starts with the text. */
    private Marker marker(String title) {
        // If several markers match, the last one wins; for example "基隆市" matches the man marker
        // whatever the full address is.
        Marker found = null;
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().startsWith(title)) {
                found = m;
            }
        }
        assertTrue(title + " not among " + map.getMarkers(), found != null);
        return found;
    }

    private String favourites() {
        // Favourites are one string under "MyFavoriteStop2": entries joined by ";" and fields by
        // "#", as the expected values below show.
        return prefs().getString("MyFavoriteStop2", "");
    }

    @Test
    public void firstFixFillsSearchBoxAndDrawsStopsInRange() throws Exception {
        // With the default range of 200, only stop 中正路口 is in range, so the map has 2 markers: the
        // man and that stop.
        fix();
        assertEquals("基隆市中正區中正路", ((EditText) home.findViewById(R.id.EditText01)).getText().toString());
        Marker me = marker("基隆市中正區中正路");
        assertEquals(new LatLng(25.13181, 121.76851), me.getPosition());
        assertEquals(R.drawable.man, me.getIcon().getResourceId());
        assertEquals(R.drawable.trash_blue, marker("中正路口").getIcon().getResourceId());
        assertEquals(2, map.getMarkers().size());
        assertEquals(200, map.getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void aCountdownTickBeforeTheFirstFixDoesNotHoldBackItsStops() throws Exception {
        // Makes background tasks run inline, so the first countdown tick's task has finished
        // before the fix arrives.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the tick's task ends before the fix
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix();
        marker("中正路口");
    }

    @Test
    public void grantingLocationStartsUpdates() throws Exception {
        // Destroys the first screen so the reopened one starts without permission and has to ask
        // for it.
        screen.pause().stop().destroy();
        shadowOf(app()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        open();
        PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION);
        // Delivers the answer with the code and permissions of the actual request, as the system
        // would.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Passes only if the grant started location updates; otherwise fix would wait forever.
        fix();
    }

    @Test
    public void aFixAfterLeavingAndReturningIsShown() throws Exception {
        // Goes through onRestart to check that updates resume after the screen comes back.
        screen.pause().stop().restart().resume();
        fix();
    }

    @Test
    public void searchByNameDrawsPlaceWithItsStopsAndCars() throws Exception {
        // The name search finds 廟口; the camera moves to 25.1284, 121.7434 and its stops and cars
        // are drawn around it.
        search("廟口");
        assertEquals(R.drawable.man, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.trash_yellow, marker("愛三路口").getIcon().getResourceId());
        assertEquals(R.drawable.trash_blue, marker("孝三路口").getIcon().getResourceId());
        Marker car = marker("KLA-001");
        assertEquals(R.drawable.dir3, car.getIcon().getResourceId());
        assertEquals(new LatLng(25.1284, 121.7434), map.getCameraTarget());
    }

    @Test
    public void searchByStreetGoesToGeocoderWithCity() throws Exception {
        // Only the full text "基隆市中正區正濱路" is registered, so the search can only find it if the page
        // adds the city prefix before asking the geocoder.
        place("基隆市中正區正濱路", 25.1338, 121.7712);
        search("中正區正濱路");
        assertEquals(new LatLng(25.1338, 121.7712), marker("基隆市中正區正濱路").getPosition());
        marker("正濱路口");
    }

    @Test
    public void rangeDialogAndRefreshRedraw() throws Exception {
        fix();
        home.findViewById(R.id.ItemSel).performClick();
        shadowOf(dialog()).clickOnItem(3);
        // Cleared before confirming so the wait sees only the redraw at 500 m.
        map.clear();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("範圍設定為:500", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> !map.getCircles().isEmpty());
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        Marker far = marker("正濱路口");

        // Refresh removes the old markers and draws new ones; the stop is looked up again on the
        // new drawing.
        home.findViewById(R.id.ItemRefresh).performClick();
        idleUntil(far::isRemoved);
        marker("正濱路口");
    }

    @Test
    public void draggingManSearchesAroundDropPointAndResetReturns() throws Exception {
        fix();
        // Dropping the man about 1.7 km west moves the search centre; the new drawing has three
        // markers: the man, 義一路口 and car KLB-203.
        map.dragMarker(marker("基隆市"), new LatLng(25.1318, 121.7512));
        idleUntil(() -> map.getMarkers().size() == 3);
        assertEquals(new LatLng(25.1318, 121.7512), map.getCircles().get(0).getCenter());
        marker("義一路口");
        assertEquals(R.drawable.dir2, marker("KLB-203").getIcon().getResourceId());

        map.clear();
        // Reset goes back to the reverse-geocoded point 25.13181, 121.76851 and not to the drop
        // point.
        home.findViewById(R.id.img_reset).performClick();
        idleUntil(() -> !map.getCircles().isEmpty());
        assertEquals(new LatLng(25.13181, 121.76851), map.getCircles().get(0).getCenter());
    }

    @Test
    public void stopOfOneRunAddsFavouriteWithAlertAndOpensItsTimes() throws Exception {
        search("廟口");
        Marker stop = marker("孝三路口");
        map.tapMarker(stop);
        assertEquals("孝三路口", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("仁愛一線", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("101#孝三路口#1004#一、三、五#1#E53935#2", favourites());
        // the arrival alerts the server holds for this device (no messaging token: device "")
        idleUntil(() -> server("/xml/AppPushRecord.ashx?device=").contains("仁愛一線 孝三路口"));

        map.tapMarker(stop);
        // Negative opens StopTimeSearch for the stop's run, passing runId and routeName as extras.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StopTimeSearch.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("runId"));
        assertEquals("仁愛一線", next.getStringExtra("routeName"));
    }

    @Test
    public void stopOfTwoRunsListsRunsFirst() throws Exception {
        fix();
        Marker stop = marker("中正路口");
        map.tapMarker(stop);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("加入我的最愛", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("102#中正路口#2001#二、四、六#0#1E88E5#2;201#中正路口#2001#一、四#0#43A047#2", favourites());

        map.tapMarker(stop);
        // Opening times for a stop with two runs asks which run; item 1 is run 201, 資收信義線.
        press(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("201", next.getStringExtra("runId"));
        assertEquals("資收信義線", next.getStringExtra("routeName"));
    }

    @Test
    public void searchThatFindsNothingSaysSo() throws Exception {
        fix();
        // A name with no match and an address the geocoder cannot find give the same toast, and
        // both leave the map empty.
        search("火星");
        assertEquals("搜尋不到，請重新輸入!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        search("基隆市無此地址");
        assertEquals("搜尋不到，請重新輸入!", ShadowToast.getTextOfLatestToast());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void searchByNameShowsStopsAroundEveryPlaceFound() throws Exception {
        // A name that matches several places draws each of them with the stops around it.
        search("基隆");
        marker("基隆火車站");
        marker("基隆港");
        marker("仁一路口");
    }

    @Test
    public void rangeDialogKeepsRangeWhenConfirmedUnchanged() throws Exception {
        // With range already "400", confirming without picking an item must leave it unchanged.
        app().range = "400";
        home.findViewById(R.id.ItemSel).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("400", app().range);
    }
}
