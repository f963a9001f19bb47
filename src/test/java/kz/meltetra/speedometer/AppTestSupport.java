/*
 * Shared helpers for the Robolectric tests: they open the main activity with phone-state and
 * location permissions granted, advance the paused main looper's clock, poll for conditions, drain
 * the AsyncTask serial queue, and build HistoryDBItem results. The @After method clears, by
 * reflection, the static fields that hold the database adapter, its cached history, the tester and
 * the notify handler, so each test starts as a fresh process would. Helpers that wait combine real
 * sleeps with idling the main looper, because the app's work runs both on background threads and
 * in messages posted to the main thread.
 */
package kz.meltetra.speedometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.PhoneGeocoder;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as the phone would; after each test the app's process ends (its statics go). */
public abstract class AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Permissions are granted before the activity is built, because setup runs the whole start-up
     * lifecycle at once; the 100 ms idle then runs messages posted during start-up.
     */
    static SpeedtestActivity openMainScreen() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SpeedtestActivity activity = Robolectric.buildActivity(SpeedtestActivity.class).setup().get();
        idle(100);
        return activity;
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every message due within
        // that span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the phone's clock and main thread run until the condition holds, for up to 60 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long began = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            // Wall-clock time is measured, not looper time, so idling the looper cannot make the
            // 60 s limit expire sooner.
            if (System.currentTimeMillis() - began > 60_000)
                throw new AssertionError("timed out");
            idle(100);
            // The real sleep gives background threads time to progress between idles.
            Thread.sleep(20);
        }
    }

    /** Waits until the AsyncTasks queued so far (statistics senders among them) have run. */
    static void waitForQueuedTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this count-down runs only
        // after every task queued before it; idling while waiting lets their main-thread callbacks
        // run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        while (!done.await(20, TimeUnit.MILLISECONDS))
            idle(100);
        // One more idle delivers callbacks posted by the last task that ran.
        idle(100);
    }

    /**
     * Counts the results made since the last reset, so that each one gets a later time stamp.
     */
    private static int resultsMade;

    /** A test result, as SpeedTester collects it, a second after the one made before. */
    static HistoryDBItem result(int download, int upload, int connectionType, String notes, double x, double y,
            String location) {
        Bundle info = new Bundle();
        resultsMade++;
        // The minutes and seconds come from the count: the third result gets 10:00:03, the 75th
        // gets 10:01:15.
        info.putString("date", String.format("18.12.2026 10:%02d:%02d", resultsMade / 60, resultsMade % 60));
        info.putInt("download", download);
        info.putInt("upload", upload);
        // upload_data is 1000 only when an upload speed above 0 was given, otherwise 0.
        info.putLong("upload_data", upload > 0 ? 1000 : 0);
        info.putLong("download_data", 5000);
        info.putInt("connection_type", connectionType);
        info.putString("notes", notes);
        info.putDouble("x", x);
        info.putDouble("y", y);
        info.putString("location", location);
        info.putString("model", "robolectric");
        info.putString("os", "Android 15");
        return new HistoryDBItem(info);
    }

    @After
    public void endProcess() throws Exception {
        // Fields are looked up by name, so a renamed field makes getDeclaredField throw and the
        // test fail instead of leaving state behind.
        setStatic(MyDataBaseAdapter.class, "instance", null);
        setStatic(MyDataBaseAdapter.class, "allHistoryArray", null);
        setStatic(MyDataBaseAdapter.class, "allHistoryCursor", null);
        setStatic(MyDataBaseAdapter.class, "wasChanged", true);
        setStatic(SpeedTester.class, "instance", null);
        setStatic(SpeedTester.class, "STATUS", SpeedTester.STATE_NOTSTARTED);
        setStatic(NotifyUtil.class, "messageHandler", null);
        PhoneGeocoder.reset();
        // Restarts the time stamps at second 1 for the next test.
        resultsMade = 0;
    }

    /**
     * Meant for static fields only: field.set with a null target throws for an instance field.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
