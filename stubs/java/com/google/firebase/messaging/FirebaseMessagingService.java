// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here
// serves: a plain Service whose two hooks do nothing until a subclass overrides them. Nothing
// pushes here; a test calls onNewToken / onMessageReceived on the created service itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
