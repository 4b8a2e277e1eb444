/*
 * Checks the home screen's routes list against the runs the server serves, and checks the intents
 * a tap on a run sends to StopTimeSearch. The helpers are static so RouteMainTest can run the same
 * checks on its own screen. rows flattens the adapter into one string. tapsOpenStopTimeSearch taps
 * rows and reads the activities they start. extras joins chosen intent extras for one comparison.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen's routes tab (RouteFragment in ShowRouteData). */
@RunWith(RobolectricTestRunner.class)
public class RouteFragmentTest extends ServerTestBase {
    /**
     * The expected output of rows: a header reads "[class] " with no '|', and a run reads name,
     * recycle day and status followed by '|'. With two headers and five runs the adapter has seven
     * positions, and the headers sit at 0 and 3.
     */
    static final String RUNS = "[一般垃圾] 仁愛一線(KLA-001) 回收日:一、三、五 行駛中|中正二線 回收日:二、四、六 未發車|"
            + "[資源回收] 資收信義線(KLB-203) 回收日:一、四 行駛中|資收安樂線 回收日:二、五 已收班|"
            + "資收暖暖線 回收日:三、六 未發車|";

    /** The rows as shown: a header as [class], a run as name, recycle day and car status. */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // Asking getView with a null convertView inflates a fresh row for each position, so the
        // rows are read without any ListView layout pass.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Only header rows carry this text view; on a run row findViewById gives null, and the
            // run's three fields are read instead.
            TextView header = v.findViewById(R.id.addexam_list_item_text);
            b.append(header != null ? "[" + header.getText() + "] " : text(v, R.id.itemroutename) + " "
                    + text(v, R.id.itemtrash) + " " + text(v, R.id.itemstatus) + "|");
        }
        return b.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the header (nothing opens), then runs 資收信義線 and 資收暖暖線, and checks what StopTimeSearch is given. */
    static void tapsOpenStopTimeSearch(Activity screen, ListView list) {
        while (shadowOf(screen).getNextStartedActivity() != null) ; // e.g. the stops tab's permission request
        // Position 3 is the 資源回收 header; the loop above has drained earlier intents, so a null
        // next intent proves the tap started nothing.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Position 4 is 資收信義線, the first run under the second header.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        Intent it = shadowOf(screen).getNextStartedActivity();
        assertEquals(StopTimeSearch.class.getName(), it.getComponent().getClassName());
        assertEquals("201/資收信義線/回收日:一、四/2/True/KLB-203/43A047/",
                extras(it, "runId routeName recycle status_id push car_no color"));
        // The empty segments for car_no and color show these extras are sent as empty strings; a
        // missing extra would read "null".
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6); // a run with no colour set
        assertEquals("203/資收暖暖線/回收日:三、六/0/False///",
                extras(shadowOf(screen).getNextStartedActivity(), "runId routeName recycle status_id push car_no color"));
    }

    /** The named string extras, each followed by '/'. */
    static String extras(Intent it, String names) {
        StringBuilder b = new StringBuilder();
        // StringBuilder.append(null) writes "null", so an absent extra stays visible in the joined
        // string.
        for (String name : names.split(" ")) b.append(it.getStringExtra(name)).append('/');
        return b.toString();
    }

    @Test
    public void listsTheRunsUnderClassHeadersAndATapOpensTheRunsStops() throws Exception {
        // setup() takes the activity through create, start and resume; the list is filled by a
        // task on a real thread, hence the wait below.
        ShowRouteData home = Robolectric.buildActivity(ShowRouteData.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(RUNS, rows(list));
        tapsOpenStopTimeSearch(home, list);
    }
}
