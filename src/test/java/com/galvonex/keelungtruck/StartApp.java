package com.galvonex.keelungtruck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (Robolectric): runs the server stand-in, launches MainActivity as
 * the launcher does, follows it to the home screen and prints the routes it lists.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent home = shadowOf(main).getNextStartedActivity();
        ShowRouteData screen = Robolectric.buildActivity(ShowRouteData.class, home).setup().visible().get();
        ListView routes = screen.findViewById(R.id.list);
        idleUntil(() -> routes.getAdapter() != null);
        System.out.println("Home screen (" + screen.getClass().getSimpleName() + "), server " + server.baseUrl());
        for (int i = 0; i < routes.getAdapter().getCount(); i++) {
            TextView name = routes.getAdapter().getView(i, null, routes).findViewById(R.id.itemroutename);
            TextView header = routes.getAdapter().getView(i, null, routes).findViewById(R.id.addexam_list_item_text);
            System.out.println("  " + (name != null ? name.getText() : "[" + header.getText() + "]"));
        }
    }
}
