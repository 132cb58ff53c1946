package com.quadarix.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.quadarix.core.errors.MIError;
import com.quadarix.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The stand-in server, started once per test JVM (BuildConfig reads its settings once), and load/wait helpers. */
public final class TestServer {

    public static final String KEY = "demo2026";
    private static StubServer server;

    private TestServer() {
    }

    /**
     * Synchronized so only one server is started, even when called from several threads.
     */
    static synchronized StubServer ensureStarted() {
        if (server == null) {
            server = StubServer.start(0);
            // Set only on the first call, since BuildConfig reads these settings once.
            server.setSystemProperties();
        }
        return server;
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds never
            // fails on the clock.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks posted to the main looper run only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads time to work between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the work posted on the last pass, so the caller sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** QuadaRix.load as an app calls it; returns the error the ready listener got (null when ready). */
    public static MIError load(String key) {
        ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<MIError> result = new AtomicReference<>();
        // Kept apart from the result because a successful load reports a null error.
        boolean[] called = {false};
        QuadaRix.load(app, key, error -> {
            result.set(error);
            called[0] = true;
        });
        idleUntil(() -> called[0], 30000);
        return result.get();
    }

    /** The stand-in GoogleMap of a map view, as getMapAsync hands it to an app. */
    public static GoogleMap googleMapOf(MapView mapView) {
        GoogleMap[] map = {null};
        mapView.getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    /** MapControl.create as an app calls it; waits for ready and fails on a ready error. */
    public static MapControl createMapControl(MPIMapConfig config) {
        MapControl[] control = {null};
        MIError[] error = {null};
        boolean[] called = {false};
        MapControl.create(config, (c, e) -> {
            control[0] = c;
            error[0] = e;
            called[0] = true;
        });
        idleUntil(() -> called[0], 30000);
        assertNull(error[0]);
        return control[0];
    }

    /** The names of the given locations. QuadaRix.getLocations() is a view of a list the SDK refills on other
     *  threads, so it is read through one array copy while a test polls it. */
    static List<String> names(List<MPLocation> locations) {
        List<String> out = new ArrayList<>();
        for (MPLocation l : locations.toArray(new MPLocation[0])) {
            if (l != null) {
                out.add(l.getName());
            }
        }
        return out;
    }
}
