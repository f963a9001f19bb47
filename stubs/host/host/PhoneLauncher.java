/*
 * Stand-in for the phone: Robolectric creates the application from the manifest and launches the
 * launcher activity, as the phone would. The phone has a GPS fix; the speed-test server's
 * stand-in runs on this machine. It taps Start once, waits until the test has ended, prints what
 * the main screen shows and saves target/main-screen.png. Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import kz.meltetra.speedometer.R;
import kz.meltetra.speedometer.SpeedTester;
import kz.meltetra.speedometer.SpeedtestActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneGeocoder.class)
public class PhoneLauncher {
    private static final long TEST_LIMIT_MS = 90_000;

    @Test
    public void start() throws Exception {
        SpeedTestServer server = SpeedTestServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            preparePhone(app);
            SpeedtestActivity activity = Robolectric.buildActivity(SpeedtestActivity.class).setup().get();
            idle(500);
            System.out.println("Main screen: button \"" + ((TextView) activity.findViewById(R.id.start_button)).getText()
                    + "\", " + receipts(activity).getCount() + " receipts");

            View start = activity.findViewById(R.id.start_button);
            start.performClick();
            System.out.println("Start tapped: speed test running");
            long began = System.currentTimeMillis();
            Location fix = gpsFix();
            // The loop sends the same fix again every 100 ms of main-thread time, with the
            // timestamp set once in gpsFix. It stops once Start is enabled again and SpeedTester
            // reports STATE_STOPPED, or after 90 seconds of wall-clock time. A real GPS reports
            // fresh fixes by itself and sets no time limit.
            while ((!start.isEnabled() || SpeedTester.getCurrentStatus() != SpeedTester.STATE_STOPPED)
                    && System.currentTimeMillis() - began < TEST_LIMIT_MS) {
                shadowOf(locationManager(app)).simulateLocation(fix);
                idle(100);
                Thread.sleep(50);
            }
            idle(1000);
            System.out.println("Test ended after " + (System.currentTimeMillis() - began) + " ms");
            printReceipts(activity);
            saveScreen(activity, "target/main-screen.png");
        } finally {
            server.stop();
        }
    }

    /** What the user allowed, and where the phone is. */
    static void preparePhone(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Abay Avenue, Almaty");
        PhoneGeocoder.setAddresses(Collections.singletonList(address));
        // The app's raw/snd sound is registered as lasting 100 ms with no preparation delay, so
        // playing it produces no audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/raw/snd")), new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static Location gpsFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.238);
        fix.setLongitude(76.945);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Lets the phone's clock and its main thread run on. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ListView receipts(SpeedtestActivity activity) {
        return (ListView) activity.findViewById(R.id.result_list);
    }

    private static void printReceipts(SpeedtestActivity activity) {
        ListView list = receipts(activity);
        System.out.println("Receipts shown: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[] { R.id.results_date, R.id.results_network, R.id.results_download,
                    R.id.results_upload, R.id.results_notes, R.id.results_location })
                text.append(" | ").append(((TextView) row.findViewById(id)).getText());
            System.out.println("  #" + (i + 1) + text);
        }
    }

    static void saveScreen(SpeedtestActivity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
    }
}
