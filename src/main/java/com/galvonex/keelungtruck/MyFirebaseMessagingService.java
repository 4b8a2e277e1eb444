/*
 * Handles Firebase Cloud Messaging. When a new token arrives, it is saved in GlobalVariable and
 * shared preferences and then sent to the server on a background task. When a message arrives with
 * a data payload, its "body" value becomes a notification that opens MainActivity. On Android O
 * and later, a high-importance channel with a custom sound is created before the notification is
 * posted.
 */
package com.galvonex.keelungtruck;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String deviceID) {
        super.onNewToken(deviceID);

        // This cast works only because the application class is GlobalVariable.
        GlobalVariable myDevice = (GlobalVariable) getApplicationContext();

        if (deviceID != null)
        {
            myDevice.deviceID = deviceID;

            //寫入deviceID
            SharedPreferences myPreference =
                    getApplicationContext().getSharedPreferences("KeeLungTruck",
                            MODE_PRIVATE);
            SharedPreferences.Editor myEditor = myPreference.edit();

            myEditor.putString("MyDevice", deviceID);
            // commit writes synchronously, so the token is on disk before the server registration
            // starts.
            myEditor.commit();

            InsertData insertData =  new InsertData();
            // Registers the token with the server in the background. The task returns 1, or 0 when
            // the request fails.
            insertData.execute(deviceID);

        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // 判斷訊息內容是否空白
        if (remoteMessage.getData().size() > 0)
        {
            Map<String, String> params = remoteMessage.getData();
            JSONObject object = new JSONObject(params);
            // optString gives an empty string when there is no "body" key, so the notification
            // then has empty text.
            String message = object.optString("body");

            sendNotification(message);

        }

        remoteMessage.getNotification();

    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String messageBody) {

        //訊息內容與Activity連結
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity receives the message text in the "appmessage" extra.
        intent.putExtra("appmessage",messageBody);
        // Each notification gets its own request code, so FLAG_UPDATE_CURRENT does not replace
        // an older notification's "appmessage" extra with the latest text.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //客製化通知聲音
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id "keelungtruck" must match the channel created below, or the notification
        // is not shown on Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"keelungtruck")
                .setSmallIcon(R.drawable.pushicon)
                .setContentTitle("基隆市清運e點通")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Points to the bundled horn sound. It is used only as the channel sound, so it plays only
        // on Android O and later; older versions use the default sound set on the builder.
        Uri defaultSoundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.truck__carhorn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            //建立通道
            NotificationChannel notificationChannel = new NotificationChannel("keelungtruck", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // Calling createNotificationChannel again for an existing id only updates its name and
            // description. The sound and importance stay as they were first set.
            notificationChannel.setDescription(messageBody);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            notificationChannel.setSound(defaultSoundUri, audioAttributes);
            if (notificationManager != null) {
                //通知處理器中建立通道
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // The notification id is the millisecond clock modulo 10000. For example, 1700000012345
        // gives 2345, so two notifications whose times share the last four digits use the same id,
        // and the later one replaces the earlier.
        notificationManager.notify((int) (System.currentTimeMillis() % 10000), notificationBuilder.build());
    }

    /**
     * Registers a token with the server off the main thread. The token is the first execute
     * argument.
     */
    class InsertData extends AsyncTask<String, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(String... params)
        {
            StringBuilder builder;
            GlobalVariable myDevice = (GlobalVariable) getApplicationContext();

            // The response is read in chunks of up to 65535 characters.
            final int read_buffer_size = 65535;
            int bytes_read = 0;
            char[] buffer = new char[read_buffer_size];

            builder = new StringBuilder();

            String device = params[0];
            try
            {
                // The token is URL-encoded, but android_id is added as it is. The base address
                // comes from GlobalVariable.website_name.
                URL link = new URL(myDevice.website_name + "/json/AppInsertDevice.ashx?device=" + URLEncoder.encode(device) + "&android_id="+myDevice.android_id);

                // The request goes out only when UrlFilter.arrayFilter accepts the URL. Any
                // exception gives 0.
                if (UrlFilter.arrayFilter(link))
                {
                    //Get a large input stream from the server
                    try (Reader reader = new InputStreamReader(link.openStream(), "UTF-8"))
                    {
                        //Read until the end of the stream
                        while ((bytes_read = reader.read(buffer, 0, read_buffer_size)) >= 0)
                        {
                            // read returns -1 at end of stream, which ends the loop. Only the
                            // number of characters actually read is appended.
                            builder.append(buffer,0, bytes_read); //Transform the chars to a String
                        }
                    }
                }
            } catch (Exception e){
                return 0;
            }
            // This is also reached when UrlFilter rejects the link, so 1 does not mean a request
            // was sent.
            return 1;
        }

        protected void onPostExecute(int state_code)
        {
            super.onPostExecute(state_code);
        }
    }

}
