/*
 * Checks the six rows of ShowOtherData: each label comes from the string resources otherdata1 to
 * otherdata6, and a tap starts either a screen of the app or a web address.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowOtherDataTest extends ServerTestBase {

    @Test
    public void eachOfTheSixRowsOpensItsTarget() {
        // The id contains a space, which the second expected address carries as '+'.
        prefs().edit().putString("MyDevice", "demo device").commit();
        ShowOtherData a = Robolectric.buildActivity(ShowOtherData.class).setup().get();
        ListView list = a.findViewById(R.id.list_other);
        String[] opens = {PhoneCallMain.class.getName(),
                "https://www.app-backend.example/KL/satisfy.aspx?device_id=demo+device",
                ShowPro.class.getName(),
                "https://airtw.epa.gov.tw/CHT/default.aspx",
                "https://www.app-backend.example/KL/WasteRequest.aspx",
                "https://www.app-backend.example/MIS/subsystem/app/usedock_android.htm"};
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            // Row i's label name is built as "otherdata" + (i + 1), so row 0 is checked against
            // otherdata1.
            String label = a.getString(a.getResources().getIdentifier("otherdata" + (i + 1), "string", a.getPackageName()));
            assertEquals(label, text(list, i, R.id.tvsetmsg));
            shadowOf(list).performItemClick(i);
            Intent next = shadowOf(a).getNextStartedActivity();
            // An intent with a component is a screen of the app, compared by class name; one
            // without is compared by its data string, the address opened.
            assertEquals(opens[i], next.getComponent() != null
                    ? next.getComponent().getClassName() : next.getDataString());
        }
    }
}
