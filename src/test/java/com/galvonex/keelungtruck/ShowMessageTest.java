/*
 * Checks both tabs of ShowMessage against the server. The news tab lists the server's news and
 * shows a tapped item's title and text in a dialog. The push-record tab lists the alerts
 * registered for the saved device id. One alert is registered first, so that tab has exactly one
 * entry.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowMessageTest extends ServerTestBase {

    @Test
    public void newsAndPushRecordTabsListWhatTheServerHasForTheDevice() throws Exception {
        // The saved id matches the device parameter of the alert registered next, which ties that
        // alert to the record tab.
        prefs().edit().putString("MyDevice", "msg-device").commit();
        // server() POSTs this path because it contains "Alert"; run 101, stop 1003 and count 3
        // give the record text checked at the end.
        server("/xml/AppArrivalAlertAdd.ashx?device=msg-device&run=101&stop=1003&count=3&key=1");
        ShowMessage a = Robolectric.buildActivity(ShowMessage.class).setup().get();

        ListView news = a.fragmentList.get(0).getView().findViewById(R.id.list);
        idleUntil(() -> news.getAdapter() != null); // the news tab (NewsFragment)
        assertEquals(3, news.getAdapter().getCount());
        assertEquals("端午節垃圾車停收公告", text(news, 0, R.id.itemnewdata));
        assertEquals("2024/05/20", text(news, 0, R.id.itemnewtime));
        // The third news row differs from the first in that its Itemnew view is invisible.
        assertEquals(View.INVISIBLE, news.getChildAt(2).findViewById(R.id.Itemnew).getVisibility());
        shadowOf(news).performItemClick(1);
        AlertDialog d = dialog();
        assertEquals("資源回收日調整", shadowOf(d).getTitle());
        assertEquals("信義區資源回收日自五月起改為週一及週四", shadowOf(d).getMessage());

        ((TabLayout) a.findViewById(R.id.TabLayout)).getTabAt(1).select();
        // Selecting tab 1 must also move the pager to page 1 before the second fragment's list is
        // read.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.myViewPager)).getCurrentItem());
        ListView push = a.fragmentList.get(1).getView().findViewById(R.id.list);
        idleUntil(() -> push.getAdapter() != null);
        assertEquals(1, push.getAdapter().getCount());
        assertEquals("仁愛一線 廟口 前3站提醒", text(push, 0, R.id.itemnewdata));
        shadowOf(push).performItemClick(0);
        // The dialog shows the record text under a first line "到站提醒".
        assertEquals("到站提醒\n仁愛一線 廟口 前3站提醒",
                shadowOf(dialog()).getMessage());
    }
}
