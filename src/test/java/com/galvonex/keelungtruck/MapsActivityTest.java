/*
 * Robolectric tests for the full map screen, opened from another screen's bottom bar. The screen
 * starts with the stored point from GlobalVariable and location granted or not. A test sends a fix
 * and checks the drawing: runs, stops, cars, range circle and position. Other tests change the
 * stop or car range through dialogs, refresh, and step the 30-second countdown one second per
 * looper tick. They also cover going offline, leaving the screen, and late permission grants.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest extends ServerTestBase {
    // The app's stored starting point (GlobalVariable.clat / clon), ~40 m from 2001 中正路口.
    private static final LatLng START = new LatLng(25.131648, 121.768895);

    /**
     * Kept so tests can pause, resume or destroy the screen.
     */
    private ActivityController<MapsActivity> screen;
    private MapsActivity maps;
    private GoogleMap map;

    /** Opens the map screen from the bottom bar of the others screen, as the app does. */
    private void open(boolean granted) {
        if (granted) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Opening through the bottom bar gives MapsActivity the same intent, flags included, that
        // the app sends.
        ShowOtherData other = Robolectric.buildActivity(ShowOtherData.class).setup().get();
        ((BottomNavigationView) other.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_first);
        Intent intent = shadowOf(other).getNextStartedActivity();
        screen = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        maps = screen.get();
        map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getStandInMap();
    }

    /** A GPS fix at 2001 中正路口, then waits until the cars are drawn. */
    private void fixAndDraw() throws InterruptedException {
        fix();
        // KLB-203 is the car within range, so its marker means both the fix and the car request
        // have been drawn.
        idleUntil(() -> marker("KLB-203") != null);
    }

    private void fix() {
        // Sent through the application rather than the activity.
        simulateFix(app(), 25.1318, 121.7685);
    }

    private Marker marker(String title) {
        // Needs an exact title match and gives null when the marker is missing, so it can serve as
        // a wait condition.
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
    }

    private List<String> cars() {
        // Car markers are the ones titled with the "KL" plate prefix, sorted so the order of
        // drawing does not matter.
        return map.getMarkers().stream().filter(m -> m.getTitle().startsWith("KL"))
                .map(Marker::getTitle).sorted().collect(Collectors.toList());
    }

    private AlertDialog choose(int button, Integer item) {
        maps.findViewById(button).performClick();
        if (item != null) {
            shadowOf(dialog()).clickOnItem(item);
        }
        return press(DialogInterface.BUTTON_POSITIVE); // the button's click arrives through the looper
    }

    private void tick() {
        // One second of main-looper time is one step of the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void firstFixDrawsRunsStopsCarsRangeAndPosition() throws Exception {
        open(true);
        fixAndDraw();

        // The camera and the position marker sit on the stored START point, not on the fix at
        // 25.1318, 121.7685.
        assertEquals(START, map.getCameraTarget());
        assertEquals(14f, map.getCameraZoom(), 0);
        Marker here = marker("現在位置");
        assertEquals(START, here.getPosition());
        assertEquals(R.drawable.gps, here.getIcon().getResourceId());
        assertEquals(500, map.getCircles().get(0).getRadius(), 0);
        // runs 102 (4 stops) and 201 (5 stops) have a stop within 500 m; 101 and 202 do not
        List<Marker> stops = map.getMarkers().stream().filter(m -> m.getIcon().getBitmap() != null)
                .collect(Collectors.toList());
        // Stop markers are the ones with bitmap icons: 4 for run 102 plus 5 for run 201 makes 9.
        assertEquals(9, stops.size());
        assertTrue(stops.stream().noneMatch(m -> m.getSnippet().equals("仁愛一線")));
        Marker first = stops.stream().filter(m -> m.getSnippet().equals("中正二線")).findFirst().get();
        assertEquals("19:00", first.getTitle());
        assertEquals(new LatLng(25.1318, 121.7685), first.getPosition());
        assertEquals(150, first.getIcon().getBitmap().getWidth());
        // run 102's whole line in its colour
        List<LatLng> line102 = Arrays.asList(new LatLng(25.1318, 121.7685), new LatLng(25.1328, 121.7699),
                new LatLng(25.1338, 121.7712), new LatLng(25.1360, 121.7738), new LatLng(25.1385, 121.7762));
        Polyline full = map.getPolylines().stream().filter(p -> p.getPoints().equals(line102)).findFirst().get();
        // Run 102's colour 1E88E5 with full alpha gives 0xFF1E88E5.
        assertEquals(0xFF1E88E5, full.getColor());
        // both cars are within 3 km, each with its direction arrow
        assertEquals(Arrays.asList("KLA-001", "KLB-203"), cars());
        assertEquals(R.drawable.dir3, marker("KLA-001").getIcon().getResourceId());
        assertEquals(R.drawable.dir2, marker("KLB-203").getIcon().getResourceId());
        assertEquals("資收信義線", marker("KLB-203").getSnippet());
    }

    @Test
    public void stopRangeDialogSetsRangeAndRedraws() throws Exception {
        open(true);
        fixAndDraw();
        Marker old = marker("現在位置");

        // Item 2 of the stop range list is 200 m.
        choose(R.id.img_stop, 2); // 200
        assertEquals("範圍設定為:200", ShadowToast.getTextOfLatestToast());
        assertEquals("200", app().stop_range);
        // Waits for both removal and redraw, so a half-finished redraw does not pass.
        idleUntil(() -> old.isRemoved() && marker("KLB-203") != null);
        assertEquals(200, map.getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void carRangeDialogSetsRangeAndRedrawsCars() throws Exception {
        open(true);
        fixAndDraw();
        Marker old = marker("KLB-203");

        // Item 1 of the car range list is 2000 m; KLA-001, about 2.5 km away, falls out.
        choose(R.id.img_car, 1); // 2公里
        assertEquals("2000", app().car_range);
        idleUntil(() -> old.isRemoved() && marker("KLB-203") != null);
        assertEquals(2000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(Arrays.asList("KLB-203"), cars()); // KLA-001 is ~2.5 km away
    }

    @Test
    public void refreshFetchesCarsAgain() throws Exception {
        open(true);
        fixAndDraw();
        Marker old = marker("KLA-001");

        maps.findViewById(R.id.img_go).performClick();
        idleUntil(() -> old.isRemoved() && marker("KLA-001") != null);
        assertEquals(Arrays.asList("KLA-001", "KLB-203"), cars());
    }

    @Test
    public void countdownCountsAndRefreshesAfterThirtySeconds() throws Exception {
        open(true);
        fixAndDraw();
        TextView last = maps.findViewById(R.id.tv_last);
        Marker old = marker("KLA-001");
        // Ticks 1 to 30 show 30 down to 1 seconds, one less per tick.
        for (int left = 30; left > 0; left--) {
            tick();
            assertEquals(left + "秒後更新", last.getText().toString());
        }
        // the 30th count cleared the flag: this tick fetches the cars and redraws
        tick();
        assertEquals("更新中…", last.getText().toString());
        idleUntil(() -> old.isRemoved() && marker("KLA-001") != null);
    }

    @Test
    public void withNoRunsNearbyItCountsAndOfflineItWarnsUntilTheConnectionIsBack() throws Exception {
        // Moving the stored point far away leaves no run in range, so norundata is set and the
        // countdown runs over an empty map.
        app().clat = "25.0"; // the stored point is far from every run and car
        app().clon = "121.5";
        open(true);
        fix();
        idleUntil(() -> maps.norundata);
        TextView last = maps.findViewById(R.id.tv_last);
        tick();
        assertEquals("30秒後更新", last.getText().toString());
        assertTrue(map.getMarkers().isEmpty() && map.getCircles().isEmpty());

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network a tick shows the offline toast once and the label stays at 30, so
        // the countdown does not advance.
        shadowOf(cm).setActiveNetworkInfo(null);
        tick();
        assertEquals("請連上網路!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("30秒後更新", last.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Once the network is back, the next tick counts on from 30 to 29.
        tick();
        assertEquals("29秒後更新", last.getText().toString());
    }

    @Test
    public void leavingTheScreenEndsTheCountdownAndItsRedraws() throws Exception {
        // Background tasks run inline here, so any redraw a late tick started would already be
        // visible below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each tick's task ends within the tick
        open(true);
        fixAndDraw();
        Marker old = marker("KLA-001");
        screen.pause().stop().destroy();
        // Runs past the point where a 30-second reload would happen; the old car marker must
        // survive because nothing redraws after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32)); // past the 30-second reload
        assertFalse("redrawn after destroy", old.isRemoved());
    }

    @Test
    public void fixesComeAgainAfterAPauseBeforeTheFirstFix() throws Exception {
        open(true);
        // A pause and resume before any fix must not stop later fixes from arriving.
        screen.pause().resume();
        fixAndDraw();
    }

    @Test
    public void rangeDialogsKeepTheCheckedRangeWhenConfirmedUntouched() {
        open(true);
        // Opens the dialog and confirms without picking an item, which keeps the default.
        AlertDialog stop = choose(R.id.img_stop, null);
        // The defaults are checked at positions 3, 500 m for stops, and 2, 3000 m for cars.
        assertEquals(3, stop.getListView().getCheckedItemPosition());
        assertEquals("500", app().stop_range);
        AlertDialog car = choose(R.id.img_car, null);
        assertEquals(2, car.getListView().getCheckedItemPosition());
        assertEquals("3000", app().car_range);
    }

    @Test
    public void withoutPermissionItAsksAndTheGrantStartsTheFixes() throws Exception {
        open(false);
        // Without permission the screen asks for fine location on its own.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, the permission result must start the location updates so a fix is
        // drawn.
        maps.onRequestPermissionsResult(shadowOf(maps).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        fixAndDraw();
    }
}
