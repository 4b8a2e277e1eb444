/*
 * Robolectric tests of MyFirebaseMessagingService, calling its callbacks directly and reading
 * posted notifications from the shadow NotificationManager. A new token becomes the device id in
 * both preferences and the application, a message's body becomes a notification that opens
 * MainActivity, and a message with no data posts nothing.
 */
package com.galvonex.keelungtruck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * A fresh service for each test, since JUnit builds a new instance per test method.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    private List<Notification> posted() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void newTokenIsStoredAsTheDevice() {
        service.onNewToken("token-42");
        assertEquals("token-42", service.getSharedPreferences("KeeLungTruck", Context.MODE_PRIVATE)
                .getString("MyDevice", null));
        assertEquals("token-42", ((GlobalVariable) service.getApplication()).deviceID);
    }

    @Test
    public void bodyBecomesANotificationWhoseTapOpensMainActivity() throws Exception {
        // The body is both the notification text and the appmessage extra of the MainActivity it
        // opens.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("body", "垃圾車即將到達")));
        Notification n = posted().get(0);
        assertEquals("垃圾車即將到達", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("keelungtruck", n.getChannelId());
        n.contentIntent.send();
        Intent opened = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("垃圾車即將到達", opened.getStringExtra("appmessage"));
    }

    @Test
    public void messageWithoutDataPostsNothing() {
        // The message carries only a notification part and no data, so no notification is posted.
        service.onMessageReceived(new RemoteMessage("sender", null,
                new RemoteMessage.Notification()));
        assertTrue(posted().isEmpty());
    }
}
