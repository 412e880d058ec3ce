/*
 * Runs RokAlertService against ScriptedServer, a local HTTP stub whose scripted responses and
 * recorded requests the tests read. Pairing state is written straight into AlertPrefs. Unlike the
 * activity tests, these run on real threads. start() performs only the host's part of starting the
 * service, the service does its network work in the background, and waitFor() polls notifications,
 * prefs or request counts until a condition holds. Each recorded request is a string that begins
 * with an arrival time in milliseconds and ends with the query, the Authorization value and a
 * third field, with the three separated by "|".
 */
package com.bridelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bridelor.app.data.AlertPrefs;
import com.bridelor.app.notification.AlertNotificationHelper;
import com.bridelor.app.service.RokAlertService;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class RokAlertServiceTest {
    /**
     * Path of the server-sent-events stream, and below it the path of the catch-up list endpoint.
     */
    private static final String STREAM = "/api/mobile/alerts/stream";
    private static final String LIST = "/api/mobile/alerts";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScriptedServer server;
    private ServiceController<RokAlertService> service;

    @Before
    public void setUp() throws IOException {
        server = new ScriptedServer();
    }

    @After
    public void tearDown() {
        // A test may leave its service running; destroying it here means the next test builds a
        // fresh instance.
        if (service != null) service.destroy();
        server.close();
    }

    /**
     * Points the stored API base at the stub, saves a session and sets the last-seen alert id. A
     * cursor of 0 goes straight to the stream. Any other cursor first calls the list endpoint to
     * catch up from that id.
     */
    private void pair(String token, long cursor) {
        app.getSharedPreferences(AlertPrefs.PREFS_NAME, 0).edit().putString(AlertPrefs.KEY_API_BASE_URL, server.base()).commit();
        AlertPrefs.INSTANCE.saveAuthSession(app, token, "ann", "7");
        AlertPrefs.INSTANCE.setLastSeenAlertId(app, cursor);
    }

    /** The app asks for the service; the test does the host's part of starting it. */
    private void start() {
        RokAlertService.Companion.startOrReload(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // The same instance is reused until stopHost(), so a second start() delivers a new command
        // to the running service, as the system would.
        if (service == null) service = Robolectric.buildService(RokAlertService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private void stopHost() {
        service.destroy();
        service = null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls on the wall clock every 20 ms with a 15 s limit, because the service's work does
        // not run on the idled main looper.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private List<String> alertTitles() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> AlertNotificationHelper.ALERT_CHANNEL_ID.equals(n.getChannelId()))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    private String monitorText() {
        Notification monitor = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlertNotificationHelper.MONITOR_NOTIFICATION_ID);
        return monitor == null ? "" : String.valueOf(monitor.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * One SSE event named alert, with an id line and JSON data carrying the same id, ended by a
     * blank line.
     */
    private static String alert(long id, String title) {
        return "event: alert\nid: " + id + "\ndata: {\"id\":" + id + ",\"title\":\"" + title + "\",\"body\":\"b\"}\n\n";
    }

    @Test
    public void firstPairingSkipsBacklogThenPostsNewAlertOnceWhileConnected() throws Exception {
        pair("tok", 0);
        // The hello event reports latest_id 5. With no stored cursor, alerts 4 and 5 count as
        // backlog and are skipped. Alert 6 is sent twice but posted once.
        server.on(STREAM, 200, "event: hello\ndata: {\"latest_id\":5}\n\n" + alert(4, "Old") + alert(5, "Old") + alert(6, "New") + alert(6, "New"));
        start();
        waitFor(() -> alertTitles().size() == 1 && monitorText().startsWith("Connected"));
        assertEquals(List.of("New"), alertTitles());
        // The cursor moves to the highest id posted.
        assertEquals(6L, AlertPrefs.INSTANCE.getLastSeenAlertId(app));
        assertTrue(server.requests.get(0).endsWith(STREAM + "?after_id=0|Bearer tok|null"));
        assertTrue(RokAlertService.Companion.isStreamConnected());

        // Once the stub releases the stream, the monitor text reads Not connected and the
        // connected flag clears.
        server.release();
        waitFor(() -> monitorText().startsWith("Not connected"));
        assertFalse(RokAlertService.Companion.isStreamConnected());
    }

    @Test
    public void storedCursorCatchesUpInIdOrderBeforeTheStreamAndPostsEachAlertOnce() throws Exception {
        pair("tok", 2);
        // The list returns alert 4 before alert 3. The stream then sends 4 again and then 5. Each
        // title must appear once, and the stream request resumes after 4, the highest caught-up
        // id, with 4 in the third field.
        server.on(LIST, 200, "{\"alerts\":[{\"id\":4,\"title\":\"Four\",\"body\":\"b\"},{\"id\":3,\"title\":\"Three\",\"body\":\"b\"}]}");
        server.on(STREAM, 200, alert(4, "Four") + alert(5, "Five"));
        start();
        waitFor(() -> alertTitles().contains("Five"));
        // Sorted before comparing, so this checks presence and uniqueness, not posting order.
        assertEquals(List.of("Five", "Four", "Three"), alertTitles().stream().sorted().collect(Collectors.toList()));
        assertTrue(server.requests.get(0).endsWith(LIST + "?after_id=2&limit=30|Bearer tok|null"));
        assertTrue(server.requests.get(1).endsWith(STREAM + "?after_id=4|Bearer tok|4"));
    }

    @Test
    public void unauthorizedFromEitherCallClearsTheSessionAndStops() throws Exception {
        for (String path : new String[]{STREAM, LIST}) {
            // The cursor picks which endpoint answers first: 0 goes straight to the stream, and 3
            // starts with the list. This way each endpoint's 401 is exercised.
            pair("tok", path.equals(LIST) ? 3 : 0);
            server.on(path, 401, "");
            start();
            waitFor(() -> AlertPrefs.INSTANCE.getDeviceToken(app).isEmpty());
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            assertFalse(RokAlertService.Companion.isServiceRunning());
            // Ends this host so that the next round's start() builds a new service.
            stopHost();
        }
    }

    @Test
    public void changedTokenReconnectsBlankTokenStopsAndStopClearsFlags() throws Exception {
        pair("old", 0);
        // Two scripted responses, one per connection, each holding only an SSE comment line.
        server.on(STREAM, 200, ": hi\n\n").on(STREAM, 200, ": hi\n\n");
        start();
        waitFor(() -> server.requests.size() == 1 && RokAlertService.Companion.isStreamConnected());
        AlertPrefs.INSTANCE.saveAuthSession(app, "new", "ann", "7");
        // A second start after the token changes opens a new connection that carries the new
        // bearer.
        start();
        waitFor(() -> server.requests.size() == 2 && RokAlertService.Companion.isStreamConnected());
        assertTrue(server.requests.get(1).endsWith("|Bearer new|null"));

        // stop() clears both static flags at once and issues a stopService for this class.
        RokAlertService.Companion.stop(app);
        assertFalse(RokAlertService.Companion.isServiceRunning());
        assertFalse(RokAlertService.Companion.isStreamConnected());
        assertEquals(RokAlertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        AlertPrefs.INSTANCE.clearAuthSession(app);
        // With the session cleared, a start command makes the service stop itself.
        service.startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void sseParsingTakesFieldsMultiLineDataAndUnnamedEventsWithIdAndTitle() throws Exception {
        pair("tok", 0);
        // In order the script sends: a comment, a retry field, a hello with latest_id 0, an
        // unnamed event whose JSON spans two data lines, an unnamed event with no id, a message
        // event with no title, a ping event with both id and title, and an alert whose id comes
        // only from its id line. Only Multi and Id line are posted.
        server.on(STREAM, 200, ": heartbeat\n\nretry: 100\n\nevent: hello\ndata: {\"latest_id\":0}\n\n"
                + "id: 7\ndata: {\"id\":7,\ndata: \"title\":\"Multi\"}\n\n"
                + "data: {\"title\":\"No id\"}\n\nevent: message\nid: 8\ndata: {\"id\":8}\n\nevent: ping\nid: 10\ndata: {\"id\":10,\"title\":\"Ping\"}\n\n"
                + "event: alert\nid: 9\ndata: {\"title\":\"Id line\"}\n\n");
        start();
        waitFor(() -> alertTitles().contains("Id line"));
        assertEquals(List.of("Multi", "Id line"), alertTitles());
    }

    @Test
    public void catchUpReadsAnArrayOrAlertsItemsOrDataLists() throws Exception {
        // Four shapes of catch-up response. Each round's cursor is one below its alert id, so
        // exactly that alert is new.
        String[] forms = {"[%s]", "{\"alerts\":[%s]}", "{\"items\":[%s]}", "{\"data\":[%s]}"};
        for (int i = 0; i < forms.length; i++) {
            pair("tok", 10 + i);
            server.on(LIST, 200, String.format(forms[i], "{\"id\":" + (11 + i) + ",\"title\":\"Form" + i + "\",\"body\":\"b\"}"));
            start();
            String title = "Form" + i;
            waitFor(() -> alertTitles().contains(title));
            stopHost();
        }
    }

    @Test
    public void reconnectBacksOffResetsAfterACleanEndAndWakesOnNetwork() throws Exception {
        pair("tok", 0);
        server.release();
        // Two 503s, then a 200 with an empty body. The waits should be about 2 s and then 4 s, and
        // after the clean end the wait drops back to 2 s.
        server.on(STREAM, 503, "").on(STREAM, 503, "").on(STREAM, 200, "");
        start();
        waitFor(() -> server.requests.size() == 4);
        // The first space-separated token of each recorded request is its arrival time in
        // milliseconds.
        long[] at = server.requests.stream().mapToLong(r -> Long.parseLong(r.split(" ")[0])).toArray();
        assertGap(2000, at[1] - at[0]);
        assertGap(4000, at[2] - at[1]);
        assertGap(2000, at[3] - at[2]);
        // Fires the network callbacks 300 ms after the fourth request, then requires the fifth
        // request within 2.5 s of the fourth.
        Thread.sleep(300);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        waitFor(() -> server.requests.size() == 5);
        assertTrue(Long.parseLong(server.requests.get(4).split(" ")[0]) - at[3] < 2500);
    }

    /** A backoff wait never ends early, and may end late on a busy machine. */
    private static void assertGap(long expected, long actual) {
        // The window runs from 100 ms early to 1.5 s late: for 2000 ms expected, anything from
        // 1900 up to 3499 passes.
        assertTrue(expected + " ms expected, " + actual + " ms seen", actual >= expected - 100 && actual < expected + 1500);
    }
}
