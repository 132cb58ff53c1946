package com.quadarix.example;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.quadarix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the example app under Robolectric (the Android host here) with the stand-in server running:
 * {@code mvn -B test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws InterruptedException {
        StubServer server = StubServer.start(0);
        // Set before the activity is built, since loading begins in onCreate.
        server.setSystemProperties();
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            long deadline = System.currentTimeMillis() + 60_000;
            while (!activity.finished && System.currentTimeMillis() < deadline) {
                // Runs tasks posted to the main looper, such as the runOnUiThread blocks; without
                // it those never run here.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("the example finished", activity.finished);
        } finally {
            // Stopped even when the assertion fails.
            server.stop();
        }
    }
}
