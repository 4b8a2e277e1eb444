/*
 * Checks that ShowPro lists the three entries the server has for the saved device id, each with
 * its title in itemnewdata and its text in itemnewtime.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowProTest extends ServerTestBase {

    @Test
    public void listsTheEntriesOfTheSavedDevice() throws Exception {
        prefs().edit().putString("MyDevice", "demo-device").commit();
        // loaded waits until the task has set the list's adapter.
        ListView list = loaded(Robolectric.buildActivity(ShowPro.class).setup().get(), R.id.list_other);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("廚餘分類宣導", text(list, 0, R.id.itemnewdata));
        assertEquals("生廚餘與熟廚餘請分開投放", text(list, 0, R.id.itemnewtime));
        assertEquals("清運時間異動", text(list, 2, R.id.itemnewdata));
    }
}
