/*
 * Checks the five-item bottom bar on each of the five main screens, 25 presses in total. Each
 * press must either start nothing or start the matching screen with exactly
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTest extends ServerTestBase {

    /** The menu's items in order and the screen each one stands for. */
    private static final int[] ITEMS = {R.id.navigation_first, R.id.navigation_home, R.id.navigation_stop,
            R.id.navigation_route, R.id.navigation_notifications};
    /**
     * Matches ITEMS index for index; for example ITEMS[3], navigation_route, must open SCREENS[3],
     * ShowMessage.
     */
    private static final Class<?>[] SCREENS = {MapsActivity.class, ShowRouteData.class, MyFavorite.class,
            ShowMessage.class, ShowOtherData.class};

    @Test
    @SuppressWarnings("unchecked")
    public void everyItemOnEveryScreenOpensItsScreen() {
        for (Class<?> screen : SCREENS) {
            // setup runs create, start and resume, so the bar's listener is in place before the
            // presses.
            Activity a = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            BottomNavigationView bar = a.findViewById(R.id.navigation);
            shadowOf(a).clearNextStartedActivities(); // MapsActivity's location permission request
            for (int i = 0; i < ITEMS.length; i++) {
                // Selecting an item by id fires the same listener a tap would.
                bar.setSelectedItemId(ITEMS[i]);
                Intent next = shadowOf(a).getNextStartedActivity();
                // a screen's own item starts nothing, except on ShowMessage, which reopens itself
                if (SCREENS[i] == screen && screen != ShowMessage.class) {
                    assertNull(screen.getSimpleName(), next);
                } else {
                    assertEquals(screen.getSimpleName(), SCREENS[i].getName(), next.getComponent().getClassName());
                    // Checks the flags for equality, so any extra flag on the intent fails the
                    // test.
                    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
                }
            }
        }
    }
}
