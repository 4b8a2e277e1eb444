/*
 * Checks StopRoute's map for stop 信二路口 of run 101: the run's line, the stop and car markers, and
 * the info window listing the runs that serve the stop. It also checks the timing: a reload every
 * 30 seconds, the refresh button, no reloads after destroy, and the countdown going on once the
 * network returns. Each test starts with open(), which builds the activity from StopTimeSearch's
 * extras and waits for markers. titled() picks markers by title.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.Duration;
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
public class StopRouteTest extends ServerTestBase {
    /**
     * The controller is kept so a test can take the activity further through its lifecycle.
     */
    private ActivityController<StopRoute> controller;
    private StopRoute screen;
    private GoogleMap map;

    /** Opens StopRoute with the extras StopTimeSearch sends for stop 信二路口, the last of run 101. */
    private void open() throws InterruptedException {
        Intent it = new Intent(app(), StopRoute.class).putExtra("StopName", "信二路口")
                .putExtra("StopId", "1005").putExtra("StopLon", "121.748").putExtra("StopLat", "25.1296")
                .putExtra("StopSTime", "18:20").putExtra("RunId", "101").putExtra("color", "E53935");
        controller = Robolectric.buildActivity(StopRoute.class, it).setup();
        screen = controller.get();
        // The map is taken from the fragment so the test can read the markers, polylines, camera
        // target and info window it holds.
        map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getStandInMap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // map ready, first countdown tick
        // Markers are drawn after a task on a real thread ends, so idling the looper once is not
        // enough.
        idleUntil(() -> !map.getMarkers().isEmpty());
    }

    private List<Marker> titled(String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).collect(Collectors.toList());
    }

    @Test
    public void drawsRunLineStopsCarsAndTheRunsServingTheStop() throws Exception {
        open();
        // The last polyline drawn is the run's line. It must end at StopLat, StopLon (25.1296,
        // 121.748) because 信二路口 is the run's last stop.
        Polyline line = map.getPolylines().get(map.getPolylines().size() - 1);
        assertEquals(new LatLng(25.1296, 121.748), line.getPoints().get(line.getPoints().size() - 1));
        // The colour extra "E53935" is drawn as "#E53935".
        assertEquals(Color.parseColor("#E53935"), line.getColor());
        assertEquals(new LatLng(25.1296, 121.748), map.getCameraTarget());
        for (String stop : "仁一路口 愛三路口 廟口 孝三路口 信二路口".split(" ")) {
            assertFalse(stop, titled(stop).isEmpty()); // the last stop too
        }
        // Cars are markers titled with their run's name; each run's expected icon is checked by
        // resource id.
        assertEquals(R.drawable.dir3, titled("仁愛一線").get(0).getIcon().getResourceId());
        assertEquals(R.drawable.dir2, titled("資收信義線").get(0).getIcon().getResourceId());

        // At start the stop's own marker has its info window open.
        assertEquals("信二路口", map.getInfoWindowMarker().getTitle());
        String runs = ((TextView) map.getShownInfoWindow().findViewById(R.id.tv_data)).getText().toString();
        // The window text is the failure message. Each run line holds the name, the stop time and
        // either an expected arrival or 已清運.
        assertTrue(runs, runs.contains("仁愛一線 18:20 預計18:22到達") && runs.contains("資收信義線 19:30 已清運"));
    }

    @Test
    public void theHalfMinuteReloadsRedrawTheCarsAndKeepTheStopsInfoWindowOpen() throws Exception {
        // Tasks run on the calling thread, so a reload started by a tick has drawn before the
        // looper idles further.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each tick's task ends before the next, as on a phone
        open();
        for (int reload = 1; reload <= 2; reload++) {
            Marker shown = map.getInfoWindowMarker();
            // Thirty seconds of looper time reach the reload. The wait for the old marker's
            // removal shows the redraw happened, and the window must then be open on the new 信二路口
            // marker. Looping twice checks that a second reload behaves like the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            idleUntil(shown::isRemoved);
            Marker open = map.getInfoWindowMarker();
            assertEquals("reload " + reload, "信二路口", open == null ? null : open.getTitle());
            assertFalse("reload " + reload, titled("仁愛一線").isEmpty());
        }
    }

    @Test
    public void refreshRedrawsAndStreetViewShowsTheStop() throws Exception {
        open();
        Marker before = map.getMarkers().get(0);
        int drawn = map.getMarkers().size();
        // After refresh, the first marker's removal shows a redraw, and an equal marker count
        // shows nothing was doubled or lost.
        screen.findViewById(R.id.imageButton).performClick();
        idleUntil(before::isRemoved);
        assertEquals(drawn, map.getMarkers().size());

        // Street view is opened as a VIEW intent whose cbll parameter holds the stop's latitude
        // and longitude.
        screen.findViewById(R.id.ItemRoadmap).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().contains("cbll=25.1296,121.748"));
    }

    @Test
    public void leavingTheScreenEndsTheCountdownAndItsReloads() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each tick's task ends within the tick
        open();
        Marker shown = map.getInfoWindowMarker();
        // Walking pause, stop and destroy leaves the screen; 31 seconds later the window's marker
        // must still not be removed, so no reload ran.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // past the 30-second reload
        assertFalse("reloaded after destroy", shown.isRemoved());
    }

    @Test
    public void offlineItWarnsAndCountsOnOnceTheConnectionIsBack() throws Exception {
        open();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the next one-second tick shows the toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("請連上網路!", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView label = screen.findViewById(R.id.tvref);
        // One second after the network returns, the label reads 29 followed by update_time's text.
        assertEquals("29" + screen.getString(R.string.update_time), label.getText().toString());
    }
}
