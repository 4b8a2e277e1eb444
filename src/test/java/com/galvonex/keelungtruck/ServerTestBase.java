package com.galvonex.keelungtruck;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubserver.TruckServer;

/**
 * Runs the server stand-in for a test class and points the app's settings object at it.
 */
public abstract class ServerTestBase {
    protected static TruckServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TruckServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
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
}
