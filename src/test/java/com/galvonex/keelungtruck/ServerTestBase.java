package com.galvonex.keelungtruck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.TruckServer;

/**
 * Runs the server stand-in for a test class and points the app's settings object at it. The server
 * is never stopped: a request that a test's tasks set going may still reach it after the test, and
 * most of the app's requests set no read timeout, so a server stopped under one would leave
 * AsyncTask's shared serial executor waiting for ever. It ends with the JVM.
 */
public abstract class ServerTestBase {
    protected static TruckServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TruckServer.start(0);
    }

    @Before
    public void pointAppAtServer() {
        app().website_name = server.baseUrl();
    }

    protected static GlobalVariable app() {
        return (GlobalVariable) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (AsyncTasks finish on real threads). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The server's answer ("" when the request fails); the alert paths are POSTed. */
    protected static String server(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            if (path.contains("Alert")) c.setRequestMethod("POST");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /** The app's saved settings (favourites, device id). */
    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("KeeLungTruck", Context.MODE_PRIVATE);
    }

    /** The activity's list once its task has filled it. */
    protected static ListView loaded(Activity a, int id) throws InterruptedException {
        ListView list = a.findViewById(id);
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** The text of a view in a row of the list. */
    protected static String text(ListView list, int row, int id) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the latest dialog (its handler runs on the main looper); gives that dialog. */
    protected static AlertDialog press(int button) {
        AlertDialog d = dialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** A GPS fix at the point, given to the context's location manager. */
    protected static void simulateFix(Context context, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
    }
}
