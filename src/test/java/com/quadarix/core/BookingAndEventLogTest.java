/*
 * Exercises the booking service and the event log against the test server after loading the
 * solution with its key. call and result turn callback-style service calls into blocking ones:
 * they idle until the listener fires, then hand back its result and error. The booking test books,
 * finds and cancels one room, and is refused for another. The log tests end log sessions through
 * the log manager. They inspect only the packages the server receives after a count taken
 * beforehand, so earlier uploads don't affect them.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadarix.core.errors.MIError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BookingAndEventLogTest {

    /** Runs one service call; returns {result, error}. */
    private static <T> Object[] call(Consumer<OnResultAndDataReadyListener<T>> request) {
        // Three slots: result, error and a done flag. The flag is needed because a finished call
        // may leave both result and error null.
        Object[] out = new Object[3];
        request.accept((result, error) -> {
            out[0] = result;
            out[1] = error;
            out[2] = true;
        });
        // Idles for up to 10 s until the listener has run.
        TestServer.idleUntil(() -> out[2] != null, 10000);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T result(Consumer<OnResultAndDataReadyListener<T>> request) {
        Object[] out = call(request);
        // Any error fails the test before the result is cast to the caller's type.
        assertNull(out[1]);
        return (T) out[0];
    }

    private static List<String> ids(List<MPBooking> bookings) {
        List<String> ids = new ArrayList<>();
        for (MPBooking b : bookings) {
            ids.add(b.getBookingID());
        }
        return ids;
    }

    @Test
    public void bookFindAndCancelARoom() {
        assertNull(TestServer.load(TestServer.KEY));
        MPBookingService service = MPBookingService.getInstance();
        MPLocation room = QuadaRix.getLocationById("loc-meeting-a");
        // The span starts an hour from now and lasts half an hour, so it lies in the future
        // whenever the test runs.
        Date from = new Date(System.currentTimeMillis() + 3600000L);
        Date to = new Date(from.getTime() + 1800000L);

        List<MPLocation> bookable = result(service::getLocationsConfiguredForBooking);
        // Meeting room A is the only location configured for booking.
        assertEquals(List.of(room), bookable);

        MPBooking booking = BookingAndEventLogTest.<MPBooking>result(cb -> service.performBooking(new MPBooking.Builder()
                .setLocation(room).setTimespan(from, to).setTitle("Standup").setParticipants(new String[]{"ann@example.org"}).build(), cb));
        assertNotNull(booking.getBookingID());
        assertEquals(room, booking.getLocation());

        MPBookingsQuery mine = new MPBookingsQuery.Builder().setOwnerId("ann@example.org").setTimespan(from, to).build();
        MPBookingsQuery atRoom = new MPBookingsQuery.Builder().setLocation(room).setTimespan(from, to).build();
        assertEquals(List.of(booking.getBookingID()), ids(BookingAndEventLogTest.<List<MPBooking>>result(cb -> service.getBookingsUsingQuery(mine, cb))));
        assertEquals(List.of(booking.getBookingID()), ids(BookingAndEventLogTest.<List<MPBooking>>result(cb -> service.getBookingsUsingQuery(atRoom, cb))));
        MPBookableQuery span = new MPBookableQuery.Builder().setTimespan(from, to).build();
        // Room A is now booked for the whole span, so no location is bookable in it.
        assertTrue(BookingAndEventLogTest.<List<MPLocation>>result(cb -> service.getBookableLocations(span, cb)).isEmpty());

        assertEquals(booking.getBookingID(), BookingAndEventLogTest.<MPBooking>result(cb -> service.cancelBooking(booking, cb)).getBookingID());
        // After the cancel, the same room query finds nothing.
        assertTrue(BookingAndEventLogTest.<List<MPBooking>>result(cb -> service.getBookingsUsingQuery(atRoom, cb)).isEmpty());

        MPLocation notBookable = QuadaRix.getLocationById("loc-meeting-b");
        Object[] refused = BookingAndEventLogTest.<MPBooking>call(cb -> service.performBooking(new MPBooking.Builder()
                .setLocation(notBookable).setTimespan(from, to).build(), cb));
        assertNull(refused[0]);
        // A booking for room B, which is not configured for booking, is refused with status 400
        // and no result.
        assertEquals(400, ((MIError) refused[1]).status);
    }

    @Test
    public void eventsReachTheServerUnlessDisabled() throws InterruptedException {
        assertNull(TestServer.load(TestServer.KEY));
        int before = TestServer.ensureStarted().receivedLogPackages().size();
        QuadaRix.disableEventLogging(true);
        // MapControl.onDestroy ends the log session this way.
        LogManager.getInstance().finishSession();
        // Real time for background work, then the main looper is idled; with logging disabled, the
        // package count must not change.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(before, TestServer.ensureStarted().receivedLogPackages().size());

        QuadaRix.disableEventLogging(false);
        assertNull(TestServer.load(TestServer.KEY));   // same key again: a new log session
        LogManager.getInstance().finishSession();
        TestServer.idleUntil(() -> TestServer.ensureStarted().receivedLogPackages().size() > before, 10000);
        // The first package received after the count belongs to the new session and carries the
        // instantiated event.
        assertTrue(TestServer.ensureStarted().receivedLogPackages().get(before).contains("quadarix_instantiated"));
    }

    @Test
    public void eachEndedSessionReachesTheServerOnce() {
        int before = TestServer.ensureStarted().receivedLogPackages().size();
        for (int run = 0; run < 2; run++) {
            assertNull(TestServer.load(TestServer.KEY));
            // The session's pending log files live here; an empty or missing directory means they
            // have been sent.
            File logs = FileStore.getFilesDirectory(TestServer.KEY + File.separator + "logs");
            // Two map screens closed: each MapControl.onDestroy ends the log session.
            for (int screen = 0; screen < 2; screen++) {
                LogManager.getInstance().finishSession();
                // Waits for the upload before the next finishSession, so each ended session is
                // sent before another one ends.
                TestServer.idleUntil(() -> logs.list() == null || logs.list().length == 0, 10000);
            }
        }
        List<String> sessions = new ArrayList<>();
        List<String> received = TestServer.ensureStarted().receivedLogPackages();
        for (String body : received.subList(before, received.size())) {
            Matcher id = Pattern.compile("\"sessionId\":\"(\\d+)\"").matcher(body);
            assertTrue(id.find());
            sessions.add(id.group(1));
        }
        assertTrue(sessions.size() >= 2);
        // Every new package has its own session id: at least two sessions arrive and none is sent
        // twice.
        assertEquals(sessions.size(), new HashSet<>(sessions).size());
    }
}
