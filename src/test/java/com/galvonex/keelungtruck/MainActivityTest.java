/*
 * Tests the launcher. Plain start must open the home screen with two tabs and a five-item bar, and
 * finish itself. An "appmessage" extra must appear as the latest toast.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {

    @Test
    public void launcherOpensHomeWithTwoTabsAndFiveItemBar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowRouteData.class.getName(), next.getComponent().getClassName());
        // True because MainActivity calls finish right after starting the home screen.
        assertTrue(main.isFinishing());

        // Builds the home screen from the intent the launcher sent, so it starts exactly as the
        // app would start it.
        ShowRouteData home = Robolectric.buildActivity(ShowRouteData.class, next).setup().get();
        TabLayout tabs = home.findViewById(R.id.TabLayout);
        assertEquals(2, tabs.getTabCount());
        BottomNavigationView bar = home.findViewById(R.id.navigation);
        assertEquals(5, bar.getMenu().size());
    }

    @Test
    public void notificationMessageIsShown() {
        // The same extra key that MainActivity reads.
        Intent intent = new Intent().putExtra("appmessage", "垃圾車即將到達");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("垃圾車即將到達", ShadowToast.getTextOfLatestToast());
    }
}
