/*
 * Tests MyLocation.getLocation on a background thread that prepares its own looper, since the
 * method blocks in Looper.loop until a result has been handed on. Results reach the test thread
 * through AtomicReferences, because the callback runs on the locating thread while the assertions
 * run on the test thread. Robolectric's ShadowLocationManager supplies provider states, simulated
 * fixes and last-known locations, and PhoneGeocoder supplies the addresses.
 */
package kz.meltetra.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import host.PhoneGeocoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGeocoder.class)
public class MyLocationTest extends AppTestSupport {
    /**
     * Written by the locating thread and read by the test thread; AtomicReference makes each value
     * visible across the two.
     */
    private final AtomicReference<Location> gotLocation = new AtomicReference<>();
    private final AtomicReference<String> gotAddress = new AtomicReference<>();
    /**
     * Stays null until getLocation returns, so after a join it tells whether the method ran to its
     * end and which value it returned.
     */
    private final AtomicReference<Boolean> started = new AtomicReference<>();

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current wall time, so it counts as newer than a location given a small
        // fixed time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Runs getLocation on its own looper thread, as SpeedTester's LocationThread does. */
    private Thread locate() {
        Thread thread = new Thread(() -> {
            // getLocation creates a Handler and calls Looper.loop on the calling thread, and both
            // throw on a thread without a prepared looper.
            Looper.prepare();
            started.set(new MyLocation().getLocation(app(), new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location, String address) {
                    gotLocation.set(location);
                    gotAddress.set(address);
                }
            }));
        });
        thread.start();
        return thread;
    }

    @Test
    public void withNoProviderEnabledItReturnsFalseAtOnce() throws Exception {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // Joined with a limit, so a thread stuck in its loop fails the assertions instead of
        // hanging the test.
        locate().join(5000);

        // started is FALSE, not null: the method returned at once without entering the loop.
        assertFalse(started.get());
        assertNull(gotLocation.get());
    }

    @Test
    public void aFixIsHandedOnWithTheGeocodersAddress() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Abay Avenue");
        address.setAddressLine(1, "Almaty");
        PhoneGeocoder.setAddresses(Collections.singletonList(address));
        Location fix = location(LocationManager.GPS_PROVIDER, 43.238, 76.945);

        Thread thread = locate();
        // The fix is simulated again on each poll, because the listener may not be registered yet
        // when an earlier simulation happens.
        waitUntil(() -> {
            locationManager().simulateLocation(fix);
            return gotLocation.get() != null;
        });
        thread.join(5000);

        assertEquals(Boolean.TRUE, started.get());
        assertEquals(76.945, gotLocation.get().getLongitude(), 1e-9);
        // The geocoder's two address lines come back joined by a comma and a space.
        assertEquals("12 Abay Avenue, Almaty", gotAddress.get());
    }

    @Test
    public void withNoFixTheNewestLastKnownLocationComesAtTheTimeout() throws Exception {
        Location older = location(LocationManager.NETWORK_PROVIDER, 1, 2);
        // Time 1000 is far older than the GPS location's wall-clock time, so at the timeout the
        // GPS location is picked, which latitude 3 confirms below.
        older.setTime(1000);
        locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, older);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 3, 4));

        Thread thread = locate();
        // The real sleep lets the thread register its listeners and post the timeout before the
        // clock is moved.
        Thread.sleep(500);
        // Moves the clock to one second short of the timeout, when no location may have been
        // handed on yet.
        idle(Constants.LOCATION_TIMEOUT - 1000);
        Thread.sleep(500);
        assertNull(gotLocation.get());
        // waitUntil keeps idling, which moves the clock past the timeout and runs the
        // last-known-location lookup.
        waitUntil(() -> gotLocation.get() != null);
        thread.join(5000);

        assertEquals(3, gotLocation.get().getLatitude(), 1e-9);
        // No address is expected, since no geocoder addresses were set in this test.
        assertNull(gotAddress.get());
        // The looper quits once the result is handed on, so getLocation returns and the thread
        // ends.
        assertFalse(thread.isAlive());
    }
}
