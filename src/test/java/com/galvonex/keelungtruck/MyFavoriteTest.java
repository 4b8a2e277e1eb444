/*
 * Robolectric tests of MyFavorite, the favourites list. open seeds the device id and the saved
 * route and stop strings, then builds the screen. The tests read rows, tap push toggles and dialog
 * buttons, and then check the saved strings, toasts and alert records that ServerTestBase's server
 * holds for the device. holding swaps in a server that stalls each request until go opens, so a
 * test can act while a refresh or toggle is still waiting on the network; asked reports that such
 * a request has arrived.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFavoriteTest extends ServerTestBase {
    // as StopTimeSearch saves them: run/route/recycle and run#stop#stopId#time#push#color#count
    static final String ROUTE = "101/仁愛一線/一、三、五", STOP = "201#東信路口#2005#19:42#0#43A047#2";

    /**
     * The device id is set on the application and in preferences, and commit writes the strings
     * before the activity is built.
     */
    static MyFavorite open(String device, String routes, String stops) {
        app().deviceID = device;
        prefs().edit().putString("MyDevice", device).putString("MyFavoriteRoute2", routes)
                .putString("MyFavoriteStop2", stops).commit();
        return Robolectric.buildActivity(MyFavorite.class).setup().get();
    }

    /**
     * asked opens when the held server receives its first request; go releases every held request.
     */
    private final CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
    /**
     * Set on the server's thread and read on the test thread, hence volatile.
     */
    private volatile boolean gaveUp;

    /**
     * Points the screen at a server that holds each request until go opens (five seconds at most),
     * then answers an empty 200. Left running, as ServerTestBase's server is, for the refreshes the
     * test's taps start.
     */
    private void holding(MyFavorite a) throws IOException {
        // Port 0 lets the system choose a free port, which is then read back for the URL.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            asked.countDown();
            try {
                if (!go.await(5, TimeUnit.SECONDS)) gaveUp = true;
            } catch (InterruptedException e) {
            }
            // Length -1 sends the 200 with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        s.start();
        a.website_name = "http://127.0.0.1:" + s.getAddress().getPort();
    }

    @Test
    public void listsFavouritesAndPushToggleAddsThenDeletesTheAlert() throws Exception {
        // Rows 1 and 3 are the saved route and stop; their status lines come from the server's
        // answers.
        ListView list = loaded(open("fav1", ROUTE, STOP), R.id.list_fav);
        assertEquals("仁愛一線", text(list, 1, R.id.itemfavoriteno));
        assertEquals("廟口 18:12", text(list, 1, R.id.itemfavoritestatus));
        assertEquals("東信路口", text(list, 3, R.id.itemfavoriteno));
        assertEquals("19:43到達", text(list, 3, R.id.itemfavoritestatus));
        // A stop row drawn into a route row's recycled view must show the push toggle again.
        View reused = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.ItemAddPush).getVisibility()); // a route row's view hid it

        // Turning the alert on sets the push field to 1, records a reminder two stops ahead (the
        // saved count 2), relabels the row and switches the icon to like_on.
        list.getChildAt(3).findViewById(R.id.ItemAddPush).performClick();
        idleUntil(() -> prefs().getString("MyFavoriteStop2", "").equals(STOP.replace("#0#", "#1#")));
        assertTrue(server("/xml/AppPushRecord.ashx?device=fav1").contains("資收信義線 東信路口 前2站提醒"));
        idleUntil(() -> text(list, 3, R.id.itemfavoriteno).equals("東信路口(2站前)"));
        ImageView like = list.getChildAt(3).findViewById(R.id.ItemAddPush);
        assertEquals(R.drawable.like_on, shadowOf(like.getDrawable()).getCreatedFromResId());

        // Turning it off restores the saved string and removes the alert from the server.
        like.performClick();
        idleUntil(() -> prefs().getString("MyFavoriteStop2", "").equals(STOP));
        assertFalse(server("/xml/AppPushRecord.ashx?device=fav1").contains("Msg"));
    }

    @Test
    public void dialogOpensStopTimeSearchAndRemovesFavouritesWithTheirAlert() throws Exception {
        // Seeds the alert the saved stop has on (push 1), so removing the stop must delete it.
        server("/xml/AppArrivalAlertAdd.ashx?device=fav2&run=201&stop=2005&count=2&key=1");
        MyFavorite a = open("fav2", ROUTE, STOP.replace("#0#", "#1#"));
        ListView list = loaded(a, R.id.list_fav);
        shadowOf(list).performItemClick(3);
        assertEquals("東信路口", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StopTimeSearch.class.getName(), next.getComponent().getClassName());
        assertEquals("201", next.getStringExtra("runId"));

        // Removing the route empties its string and leaves two rows, so the stop moves to position
        // 1.
        shadowOf(list).performItemClick(1);
        assertEquals("仁愛一線", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getString("MyFavoriteRoute2", "x"));
        idleUntil(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);
        // Removing the last favourite empties the string, shows the nothing-saved toast and
        // deletes the alert.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getString("MyFavoriteStop2", "x"));
        assertEquals("尚未設定我的最愛！", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> !server("/xml/AppPushRecord.ashx?device=fav2").contains("Msg"));
    }

    @Test
    public void removingAStopKeepsTheOtherSavedStops() throws Exception {
        // With no routes, position 2 is the second stop; removing it must keep a and c in order,
        // even though b lacks a count.
        String a = "101#廟口#1003#18:10#0#E53935#2", b = "101#孝三路口#1004#18:15#0#E53935", // saved without a count
                c = "101#信二路口#1005#18:20#0#E53935#2";
        ListView list = loaded(open("fav3", "", a + ";" + b + ";" + c), R.id.list_fav);
        shadowOf(list).performItemClick(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a + ";" + c, prefs().getString("MyFavoriteStop2", ""));
    }

    @Test
    public void pushToggleNotAnswered200ChangesNothing() throws Exception {
        MyFavorite a = open("fav4", "", STOP);
        ListView list = loaded(a, R.id.list_fav);
        a.website_name = server.baseUrl() + "/moved"; // the server answers 404
        // Lays the rows out so getChildAt returns them.
        shadowOf(list).populateItems();
        ImageView like = list.getChildAt(1).findViewById(R.id.ItemAddPush);
        like.performClick();
        Thread.sleep(300); // the answer is handled on the main thread once it arrives
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STOP, prefs().getString("MyFavoriteStop2", ""));
        // A non-200 answer leaves both the saved string and the icon as they were.
        assertEquals(R.drawable.like_off, shadowOf(like.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pushTogglesLeaveTheScreenFreeWhileTheServerAnswers() throws Exception {
        // The second stop starts with its alert on, so the two taps below toggle in opposite
        // directions.
        String alerted = "101#孝三路口#1004#18:15#1#E53935#4";
        MyFavorite a = open("fav6", "", STOP + ";" + alerted);
        ListView list = loaded(a, R.id.list_fav);
        // Installed after loading, so only requests made from here on are held.
        holding(a);
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.ItemAddPush).performClick(); // on
        list.getChildAt(2).findViewById(R.id.ItemAddPush).performClick(); // off
        // Had a tap waited for its answer, go would still be closed, the held request would time
        // out after five seconds, and gaveUp would be true.
        assertFalse("a tap waited for the server", gaveUp);
        go.countDown();
        // Compared as sets because the two answers may be handled in either order.
        Set<String> toggled = Set.of(STOP.replace("#0#", "#1#"), alerted.replace("#1#", "#0#"));
        idleUntil(() -> Set.of(prefs().getString("MyFavoriteStop2", "").split(";")).equals(toggled));
    }

    @Test
    public void aTapWhileTheListRefreshesOpensTheRowShown() throws Exception {
        MyFavorite a = open("fav7", ROUTE, STOP);
        ListView list = loaded(a, R.id.list_fav);
        ListAdapter before = list.getAdapter();
        holding(a);
        // Thirty seconds of main-thread time fires the refresh timer; asked confirms the refresh
        // is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the timer's refresh
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // The tap is taken while the refresh is held, and must open the row on screen; once
        // released, the refresh installs a new adapter.
        shadowOf(list).performItemClick(3);
        assertEquals("東信路口", shadowOf(dialog()).getTitle());
        go.countDown();
        idleUntil(() -> list.getAdapter() != before);
    }

    @Test
    public void aStopSavedWithoutColourIsListed() throws Exception {
        // A stop saved with only four fields is still listed.
        ListView list = loaded(open("fav8", "", "201#東信路口#2005#19:42"), R.id.list_fav);
        assertEquals("東信路口", text(list, 1, R.id.itemfavoriteno));
    }

    @Test
    public void nothingSavedOrNoNetworkGivesItsToast() throws Exception {
        open("fav5", "", "");
        idleUntil(() -> "尚未設定我的最愛！".equals(ShadowToast.getTextOfLatestToast()));

        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are collected rather than run, so the empty list proves no load was
        // started without a network.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open("fav5", ROUTE, STOP);
        assertEquals("請連上網路!", ShadowToast.getTextOfLatestToast());
        assertTrue(tasks.isEmpty());
    }
}
