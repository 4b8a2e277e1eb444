package com.galvonex.keelungtruck;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: opens the home screen and closes itself. When started from a push notification,
 * the message put under "appmessage" by MyFirebaseMessagingService is shown first.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra("appmessage");
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        startActivity(new Intent(this, ShowRouteData.class));
        finish();
    }
}
