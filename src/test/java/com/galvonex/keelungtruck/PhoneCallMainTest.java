/*
 * Robolectric tests of PhoneCallMain, the phone book screen, driving its list and dialogs and
 * reading the intents Robolectric records. A call button first asks for CALL_PHONE; Robolectric
 * records that request as a started activity with the request-permissions action, and the call
 * intent is started only after the grant comes back. The second test checks that after one denial,
 * the next tap shows a rationale toast and asks again. One row opens a web form that carries the
 * device id.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallMainTest extends ServerTestBase {

    @Test
    public void phoneBookCallsAfterAskingForThePermissionAndOpensTheForm() throws Exception {
        // This device id appears at the end of the form URL below.
        prefs().edit().putString("MyDevice", "demo-device").commit();
        PhoneCallMain a = Robolectric.buildActivity(PhoneCallMain.class).setup().get();
        ListView list = loaded(a, R.id.list_phone);
        // Five rows, with a header at position 0.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("清潔隊清單", text(list, 0, R.id.header1));
        assertEquals("仁愛區清潔隊", text(list, 1, R.id.itemcname));

        shadowOf(list).performItemClick(1);
        AlertDialog d = dialog();
        assertEquals("仁愛區清潔隊", shadowOf(d).getTitle());
        assertEquals("02-24281235", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // The neutral button carries the second number; tapping it first asks for permission and
        // starts no call.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the grant comes back, the call goes to the number that was tapped, not the first
        // number.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-24281235", call.getDataString()); // the number tapped
        shadowOf(list).performItemClick(1);
        // With the permission held, the positive button calls its number at once.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:02-24281234", shadowOf(a).getNextStartedActivity().getDataString());

        shadowOf(list).performItemClick(3);
        assertEquals("申請", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // This row's positive button, labelled 申請, opens the form in a browser with the device id
        // as the id parameter.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertEquals("https://www.service.example/KL/bulky.aspx?id=demo-device", form.getDataString());
    }

    @Test
    public void aTapAfterOneDenialSaysWhyAndAsksAgain() throws Exception {
        PhoneCallMain a = Robolectric.buildActivity(PhoneCallMain.class).setup().get();
        ListView list = loaded(a, R.id.list_phone);
        shadowOf(list).performItemClick(2);
        press(DialogInterface.BUTTON_POSITIVE);
        // Denies the first request, so the next tap must show the rationale toast before asking
        // again.
        answer(a, shadowOf(a).getNextStartedActivity(), PackageManager.PERMISSION_DENIED);
        // what Android records after a denial
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);

        shadowOf(list).performItemClick(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("撥打電話需要允許電話權限", ShadowToast.getTextOfLatestToast());
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask == null ? null : ask.getAction());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        answer(a, ask, PackageManager.PERMISSION_GRANTED);
        assertEquals("tel:02-24651234", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The user's answer to the permission request, handed back the way Android does. */
    private static void answer(Activity a, Intent ask, int result) {
        // The answer returns as an activity result with the permission names and results extras,
        // which is how the activity receives it here.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }
}
