/*
 * Runs speed tests end to end against a local HTTP server on SpeedTestServer.PORT, with fixes fed
 * through the location manager's shadow and addresses from PhoneGeocoder. A test presses start,
 * waits on SpeedTester's static status, then checks the result list, the stored history and the
 * statistics table. Other cases cover a ping that gets no answer, a note request answered too
 * late, no network, resending stored statistics on start-up, and an error reply from the server.
 * Any server a test starts is stopped afterwards, so the port is free for the next test.
 */
package kz.meltetra.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import host.PhoneGeocoder;
import host.SpeedTestServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGeocoder.class)
public class SpeedTestTest extends AppTestSupport {
    private SpeedTestServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Clicks start and polls until the button is enabled again and the tester reports
     * STATE_STOPPED, feeding the fix on each poll so that a location request in progress receives
     * it.
     */
    private static HistoryDBItem runSpeedTest(SpeedtestActivity activity, Location fix) throws Exception {
        View start = activity.findViewById(R.id.start_button);
        start.performClick();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        waitUntil(() -> {
            if (fix != null)
                shadowOf(locationManager).simulateLocation(fix);
            return start.isEnabled() && SpeedTester.getCurrentStatus() == SpeedTester.STATE_STOPPED;
        });
        ListView list = activity.findViewById(R.id.result_list);
        // Returns row 0, the newest result, or null when the run saved nothing.
        return list.getCount() == 0 ? null : (HistoryDBItem) list.getAdapter().getItem(0);
    }

    /**
     * Reads only the first line of the reply, which is enough for the one-word answers compared
     * here.
     */
    private static String get(String url) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(),
                StandardCharsets.UTF_8))) {
            return in.readLine();
        }
    }

    @Test
    public void aSpeedTestSavesTheReceiptWithItsLocationAndSendsItsStatistics() throws Exception {
        server = SpeedTestServer.start();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Abay Avenue");
        PhoneGeocoder.setAddresses(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.238);
        fix.setLongitude(76.945);
        SpeedtestActivity activity = openMainScreen();
        CountDownLatch holdSenders = new CountDownLatch(1);

        View start = activity.findViewById(R.id.start_button);
        start.performClick();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The fix is fed on each poll until the tester reaches its upload phase.
        waitUntil(() -> {
            shadowOf(locationManager).simulateLocation(fix);
            return SpeedTester.getCurrentStatus() == SpeedTester.STATE_UPLOAD_STARTED;
        });
        // Holds the statistics sender back until the stored row has been looked at.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                holdSenders.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set on the executor thread instead of dropping it.
                Thread.currentThread().interrupt();
            }
        });
        // The blocking task sits ahead of any sender in the serial queue, so the statistics row is
        // still stored when the checks below run.
        waitUntil(() -> start.isEnabled() && SpeedTester.getCurrentStatus() == SpeedTester.STATE_STOPPED);

        HistoryDBItem shown = (HistoryDBItem) ((ListView) activity.findViewById(R.id.result_list)).getAdapter().getItem(0);
        HistoryDBItem saved = MyDataBaseAdapter.getHistoryArray().get(0);
        assertEquals(1, MyDataBaseAdapter.getHistorySize());
        assertEquals(saved.getID(), shown.getID());
        assertTrue(saved.getDownload() > 0 && saved.getUpload() > 0);
        // The note came from the server and is stored with its link markup.
        assertTrue(saved.getNotes(), saved.getNotes().contains("<a href="));
        assertEquals("12 Abay Avenue", saved.getLocation());
        // Longitude is stored as x and latitude as y.
        assertEquals(76.945, saved.getX(), 1e-9);
        assertEquals(43.238, saved.getY(), 1e-9);
        // One statistics row waits while the sender is held back.
        assertEquals(1, MyDataBaseAdapter.getInstance().getAllStatSize());

        // Releasing the latch lets the sender run; after it the table is empty again.
        holdSenders.countDown();
        waitForQueuedTasks();
        assertEquals(0, MyDataBaseAdapter.getInstance().getAllStatSize());
    }

    @Test
    public void withNoAnswerToThePingNothingIsSavedAndStartIsEnabledAgain() throws Exception {
        // Registers the bundled snd sound with a 100 ms duration, so the shadow MediaPlayer can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                Uri.parse("android.resource://" + app().getPackageName() + "/raw/snd")), new MediaInfo(100, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each player created, so the first one's final state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SpeedtestActivity activity = openMainScreen();

        // No server was started, so the ping gets no answer, nothing is listed and null comes
        // back.
        assertEquals(null, runSpeedTest(activity, null));

        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MyDataBaseAdapter.getHistorySize());
        idle(200);
        // 200 ms later the sound's player must be in state END, that is, released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aNoteRequestCutOffByItsTimerStillReachesTheReceiverWithNoNote() throws Exception {
        // Takes the server port on loopback with a plain socket that accepts the connection and
        // then stays silent.
        try (ServerSocket slow = new ServerSocket(SpeedTestServer.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            // Answers a second after the 5 s timer has cut the request off.
            new Thread(() -> {
                try (Socket held = slow.accept()) {
                    Thread.sleep(6000);
                    held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"ok\": \"late\"}\n".getBytes());
                } catch (Exception closed) {
                }
            }).start();
            // "none" means no callback yet; the callback must then deliver null, not the late
            // reply.
            String[] received = { "none" };
            ServerAdapter.getNotesBySpeed(500, new ServerAdapter.NotesReciver() {
                @Override
                public void onNoteRecieve(String note) {
                    received[0] = note;
                }
            });
            waitUntil(() -> !"none".equals(received[0]));
            assertEquals(null, received[0]);
        }
    }

    @Test
    public void withNoNetworkNoTestStarts() {
        SpeedtestActivity activity = openMainScreen();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click must show the connection error, leave the button
        // enabled and leave the tester in STATE_NOTSTARTED.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        activity.findViewById(R.id.start_button).performClick();
        idle(100);

        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.start_button).isEnabled());
        assertEquals(SpeedTester.STATE_NOTSTARTED, SpeedTester.getCurrentStatus());
    }

    @Test
    public void storedStatisticsAreResentOnStartAndKeptWhileTheServerIsDown() throws Exception {
        HistoryDBItem accepted = result(900, 300, 10, "", 76.9, 43.2, "Almaty");
        // Sets private fields by reflection, a phone number and a null os, on the row the server
        // is to accept.
        Field msisdn = HistoryDBItem.class.getDeclaredField("msisdn");
        msisdn.setAccessible(true);
        msisdn.set(accepted, "+77011234567");
        Field os = HistoryDBItem.class.getDeclaredField("os");
        os.setAccessible(true);
        os.set(accepted, null);
        MyDataBaseAdapter.getInstance().insertLineStat(accepted);
        // The second row's ID is kept so that its sign column can be overwritten below.
        long refused = MyDataBaseAdapter.getInstance().insertLineStat(result(800, 200, 2, "", 0, 0, null));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("speed_test.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues forged = new ContentValues();
        forged.put("sign", "0123456789abcdef0123456789abcdef");
        // This sign does not belong to the row, so the server answers it with something other than
        // OK.
        db.update("Statistics", forged, "_id = ?", new String[] { Long.toString(refused) });
        db.close();

        // Started with no server running, the resend fails and both rows stay stored.
        openMainScreen();
        waitForQueuedTasks();
        assertEquals(2, MyDataBaseAdapter.getInstance().getAllStatSize());

        server = SpeedTestServer.start();
        // Builds each stored row's query the way the app does and sends it straight to the server:
        // the first row is accepted, the second refused.
        try (Cursor rows = MyDataBaseAdapter.getInstance().getAllStat()) {
            rows.moveToFirst();
            assertEquals("OK", get(Constants.URLS.STATISTICS + HistoryDBItem.buildStatisticsURL(rows)));
            rows.moveToNext();
            assertNotEquals("OK", get(Constants.URLS.STATISTICS + HistoryDBItem.buildStatisticsURL(rows)));
        }
        // Opening the main screen again resends both; afterwards neither row is kept, the refused
        // one included.
        openMainScreen();
        waitForQueuedTasks();
        assertEquals(0, MyDataBaseAdapter.getInstance().getAllStatSize());
    }

    @Test
    public void anErrorFromSpeedPhpLeavesTheDefaultNote() throws Exception {
        // Answers every path on the server's port with status 200 and an error JSON body.
        HttpServer errors = HttpServer.create(new InetSocketAddress("127.0.0.1", SpeedTestServer.PORT), 0);
        errors.createContext("/", exchange -> {
            byte[] body = "{\"error\": \"unknown\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        errors.start();
        try {
            SpeedtestActivity activity = openMainScreen();

            HistoryDBItem saved = runSpeedTest(activity, null);

            // The saved note stays the default one, and the server's error text is logged at error
            // level.
            assertEquals(activity.getString(R.string.default_speednote), saved.getNotes());
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR
                    && log.msg.equals("Server error: unknown")));
        } finally {
            errors.stop(0);
        }
    }
}
