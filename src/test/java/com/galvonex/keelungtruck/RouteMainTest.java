/*
 * Runs on RouteMain the same routes checks that RouteFragmentTest runs on the home screen. It also
 * checks that, with no network, RouteMain shows only a toast and never fills its list.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteMainTest extends ServerTestBase {

    @Test
    public void listsTheRunsUnderClassHeadersAndATapOpensTheRunsStops() throws Exception {
        RouteMain screen = Robolectric.buildActivity(RouteMain.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(RouteFragmentTest.RUNS, RouteFragmentTest.rows(list));
        RouteFragmentTest.tapsOpenStopTimeSearch(screen, list);
    }

    @Test
    public void withoutNetworkOnlyAToastAndNoLoading() {
        // The network is removed before the activity is built, so the checks at its start already
        // see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RouteMain screen = Robolectric.buildActivity(RouteMain.class).setup().get();
        assertEquals("請連上網路!", ShadowToast.getTextOfLatestToast());
        // Idling 31 seconds of main-looper time lets any timer of up to 30 seconds fire; a
        // still-null adapter shows nothing was loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(((ListView) screen.findViewById(R.id.list)).getAdapter());
    }
}
