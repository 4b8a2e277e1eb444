/*
 * Checks StopTimeSearch for run 101 (仁愛一線): the title, the header, each stop's time and status, a
 * tap opening StopRoute, and the heart and route buttons. Those buttons store favourites in the
 * saved settings, with or without an arrival alert registered on the server. open() waits for six
 * rows: the header at 0 and stops 1 to 5. heart() answers a stop's dialog, and confirmCount()
 * answers the count dialog and waits for the list to reload.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopTimeSearchTest extends ServerTestBase {
    private StopTimeSearch screen;
    private ListView list;

    /** Opens run 101 with the extras the routes tab sends, and waits for its stops. */
    private void open() throws InterruptedException {
        Intent it = new Intent(app(), StopTimeSearch.class).putExtra("runId", "101")
                .putExtra("routeName", "仁愛一線").putExtra("recycle", "回收日:一、三、五").putExtra("status_id", "2")
                .putExtra("push", "True").putExtra("car_no", "KLA-001").putExtra("color", "E53935");
        screen = Robolectric.buildActivity(StopTimeSearch.class, it).setup().get();
        list = screen.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
    }

    private View row(int position) {
        // A fresh view on each call, so a row read after a change shows the adapter's current
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Taps a stop's heart, answers the dialog with the button. */
    private AlertDialog heart(int position, int button) {
        row(position).findViewById(R.id.ItemAdd).performClick();
        // press idles the main looper, so the dialog's handler has run before this returns.
        return press(button);
    }

    /** In "設定幾站前提醒" taps item (-1: none), confirms, waits for the reload; gives the checked item. */
    private int confirmCount(int item) throws InterruptedException {
        AlertDialog d = dialog();
        // With -1 nothing is tapped, and the dialog's preselected item stays checked.
        if (item >= 0) shadowOf(d).clickOnItem(item);
        int checked = d.getListView().getCheckedItemPosition();
        // Confirming reloads the list with a new adapter; comparing against this reference is how
        // the wait knows the reload has ended.
        ListAdapter before = list.getAdapter();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> list.getAdapter() != before);
        return checked;
    }

    private String favourites(String key) {
        // A missing key gives "", so "no favourites" compares as an empty string.
        return prefs().getString(key, "");
    }

    @Test
    public void listsTheRunsStopsAndATapOpensStopRoute() throws Exception {
        open();
        assertEquals("仁愛一線(KLA-001)", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("回收日:一、三、五", text(0, R.id.addexam_list_item_text));
        // Row 0 is the recycle-day header, and its heart is hidden.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.ItemAdd).getVisibility()); // the header is no stop
        assertEquals("18:00(3分)", text(1, R.id.ItemStopTime));
        assertEquals("已清運", text(1, R.id.Itemestimatestop));
        assertEquals("清運中", text(3, R.id.Itemestimatestop));
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.ImageArrow).getVisibility());
        assertEquals("預計18:17到達", text(4, R.id.Itemestimatestop));
        assertEquals(View.GONE, row(4).findViewById(R.id.ImageArrow).getVisibility());

        list.performItemClick(row(5), 5, 5);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StopRoute.class.getName(), next.getComponent().getClassName());
        // Expected extras in the order named: stop name, id, longitude, latitude, time, run and
        // colour.
        assertEquals("信二路口/1005/121.748/25.1296/18:20/101/E53935/",
                RouteFragmentTest.extras(next, "StopName StopId StopLon StopLat StopSTime RunId color"));
    }

    @Test
    public void favouritesWithoutAlertAndTheRouteButton() throws Exception {
        open();
        // BUTTON_NEUTRAL stores the stop without an alert; for row 1 the dialog's title is checked
        // here.
        assertEquals("前兩站無到站提醒 是否加入我的最愛?", shadowOf(heart(1, DialogInterface.BUTTON_NEUTRAL)).getTitle());
        heart(4, DialogInterface.BUTTON_NEUTRAL); // "否": no alert
        // Each favourite is run#stop#stopId#time#alert flag#colour#last field, and entries are
        // joined by ';' in tap order. Without an alert the flag is 0 and the last field is 2.
        assertEquals("101#仁一路口#1001#18:00#0#E53935#2;101#孝三路口#1004#18:15#0#E53935#2",
                favourites("MyFavoriteStop2"));
        ImageView liked = row(4).findViewById(R.id.ItemAdd);
        assertEquals(R.drawable.like_on, shadowOf(liked.getDrawable()).getCreatedFromResId());
        // A liked stop's heart shows like_on and keeps no click listener, so tapping it again does
        // nothing.
        assertFalse(liked.hasOnClickListeners());

        // The route button stores runId/name/recycle day under MyFavoriteRoute2.
        screen.findViewById(R.id.ItemAddRoute).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("101/仁愛一線/回收日:一、三、五", favourites("MyFavoriteRoute2"));
    }

    @Test
    public void alertIsRegisteredAndTheFavouriteStoredOnA200WithTheCheckedCount() throws Exception {
        open();
        heart(4, DialogInterface.BUTTON_POSITIVE); // "是"
        // Item 2 is "4站前", and the count stored is the item index plus 2, here 4, with the flag
        // set to 1.
        confirmCount(2); // "4站前"
        assertEquals("101#孝三路口#1004#18:15#1#E53935#4", favourites("MyFavoriteStop2"));
        // The server's record for the app's device id shows the alert was registered with count 4.
        assertTrue(server("/xml/AppPushRecord.ashx?device=" + app().deviceID).contains("孝三路口 前4站提醒"));
        // The next alert: the count stored is the one the dialog shows checked.
        heart(5, DialogInterface.BUTTON_POSITIVE);
        // Whatever item is preselected, the stored count must equal its position plus 2; for
        // example, position 1 gives 3.
        int checked = confirmCount(-1);
        assertTrue(favourites("MyFavoriteStop2"), favourites("MyFavoriteStop2")
                .endsWith(";101#信二路口#1005#18:20#1#E53935#" + (checked + 2)));
    }

    @Test
    public void noFavouriteIsStoredWhenTheAlertIsNotAccepted() throws Exception {
        open();
        // Every request now goes to a path the server does not serve, so the alert registration
        // gets no 200, and the favourite must not be stored.
        app().website_name = server.baseUrl() + "/moved"; // the server answers 404
        heart(4, DialogInterface.BUTTON_POSITIVE);
        confirmCount(2);
        assertEquals("", favourites("MyFavoriteStop2"));
    }
}
