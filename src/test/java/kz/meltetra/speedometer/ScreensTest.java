/*
 * Drives the main screen and the map screen under Robolectric with native graphics, so that drawn
 * pixels can be read back. Results are first stored through MyDataBaseAdapter, then the activity
 * is opened and its start-up dialogs, result list, long-press menu, share buttons and map link are
 * used as a user would. The map test judges the popup by pixels from a drawn bitmap rather than by
 * internal fields, and also checks the zoom keys, the menu reload and recreation of the activity.
 * The map screen's statics are cleared after each test on top of what AppTestSupport clears.
 */
package kz.meltetra.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestSupport {

    /**
     * Clears the map screen's static handler and pin, so neither carries over into the next test.
     */
    @After
    public void endMapProcess() throws Exception {
        setStatic(MyMapActivity.class, "reDrawMapHandler", null);
        setStatic(MyMapActivity.class, "pinToSet", null);
    }

    private static void insert(HistoryDBItem... results) {
        for (HistoryDBItem result : results)
            MyDataBaseAdapter.getInstance().insertLine(result);
    }

    private static ListView list(SpeedtestActivity activity) {
        return activity.findViewById(R.id.result_list);
    }

    /**
     * Asks the adapter for a fresh view at that position instead of reading the list's children,
     * so rows outside the visible area can be checked as well.
     */
    private static View row(SpeedtestActivity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void withMobileDataOffTheDataOffDialogOffersTheSettings() {
        // Mobile data is switched off in secure settings before start-up, so the main screen opens
        // the data-off dialog.
        Settings.Secure.putInt(app().getContentResolver(), "mobile_data", 0);
        SpeedtestActivity activity = openMainScreen();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.data_off_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.data_off_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The positive button must start the phone's settings activity, matched here by its class
        // name.
        assertEquals("com.android.phone.Settings", settings.getComponent().getClassName());
    }

    @Test
    public void with2gOnlyThe2gDialogClosesOnContinue() {
        // With preferred_network_mode set to 1 start-up shows the 2G/3G dialog, whose negative
        // button must do no more than close it.
        Settings.Secure.putInt(app().getContentResolver(), "preferred_network_mode", 1);
        SpeedtestActivity activity = openMainScreen();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.g2_g3), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.disabled_3g), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);

        assertFalse(dialog.isShowing());
    }

    @Test
    public void receiptsShowSpeedsNotesAndLocationNewestFirst() {
        // Three results in insert order; the list shows them newest first, so the GPRS result is
        // row 0 and the WiFi one is row 2.
        insert(result(512, 999, Constants.ConnectionTypes.WIFI, "<b>Fast</b> <a href=\"http://x.example\">more</a>",
                        76.9, 43.2, "Abay Avenue"),
                result(1536, 1000, Constants.ConnectionTypes.EDGE, "Good", 76.9, 43.2, null),
                result(100, 0, Constants.ConnectionTypes.GPRS, "Good", 0, 0, null));
        SpeedtestActivity activity = openMainScreen();
        assertEquals(3, list(activity).getCount());

        View newest = row(activity, 0);
        // The third result made gets 10:00:03 as its time.
        assertEquals("18.12.2026 10:00:03", text(newest, R.id.results_date));
        assertEquals("GPRS", text(newest, R.id.results_network));
        assertEquals("Download - 100 kbps", text(newest, R.id.results_download));
        // With x and y both 0 and no location text, the row reads location undefined.
        assertEquals("location undefined", text(newest, R.id.results_location));

        View middle = row(activity, 1);
        // 1536 kbps shows as 1.5 Mbps and an upload of 1000 as 1 Mbps, while 999 on the oldest row
        // stays 999 kbps.
        assertEquals("Download - 1.5 Mbps", text(middle, R.id.results_download));
        assertEquals("Upload - 1 Mbps", text(middle, R.id.results_upload));
        // With coordinates but no address text, the row shows x and y themselves.
        assertEquals("Location: 76.9, 43.2", text(middle, R.id.results_location));

        View oldest = row(activity, 2);
        assertEquals("WiFi", text(oldest, R.id.results_network));
        assertEquals("Upload - 999 kbps", text(oldest, R.id.results_upload));
        // Notes are rendered as HTML: the bold and link markup drops out and only their text
        // remains.
        assertEquals("Fast more", text(oldest, R.id.results_notes));
        assertEquals("Abay Avenue", text(oldest, R.id.results_location));
        ImageView bottom = oldest.findViewById(R.id.results_receipt_bottom);
        // The last row ends with the bottom image and the rows above it with a separator.
        assertEquals(R.drawable.list_bottom, shadowOf(bottom.getDrawable()).getCreatedFromResId());
        ImageView separator = middle.findViewById(R.id.results_receipt_bottom);
        assertEquals(R.drawable.list_separator, shadowOf(separator.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteRemovesTheLongPressedReceiptAlsoFromARecycledRowAndDeleteAllEmptiesTheList() {
        // Twelve results are more than the screen shows, so the list reuses row views while it
        // scrolls.
        for (int i = 1; i <= 12; i++)
            insert(result(i, i, 10, "Good", 0, 0, null));
        SpeedtestActivity activity = openMainScreen();
        ListView list = list(activity);
        // Scrolling down to 8 and back to 4 makes the top child a reused view that showed another
        // item before.
        list.setSelection(8);
        idle(100);
        list.setSelection(4);
        idle(100);
        // Remembers the item under the first visible child, the row the long press hits.
        HistoryDBItem pressed = (HistoryDBItem) list.getItemAtPosition(list.getFirstVisiblePosition());

        // Menu item 0 deletes only the pressed receipt; the loop checks that its ID is at no
        // position any more.
        longPressAndChoose(list.getChildAt(0), 0);

        assertEquals(11, list.getCount());
        for (int i = 0; i < list.getCount(); i++)
            assertNotEquals(pressed.getID(), ((HistoryDBItem) list.getItemAtPosition(i)).getID());

        // Menu item 1 deletes every receipt, emptying both the list and the stored history.
        longPressAndChoose(list.getChildAt(0), 1);

        assertEquals(0, list.getCount());
        assertEquals(0, MyDataBaseAdapter.getHistorySize());
        for (int i = 1; i <= 11; i++)
            insert(result(100 + i, i, 10, "Good", 0, 0, null));
        // After eleven new inserts a refresh shows them newest first, so row 0 has download 111
        // from the last insert.
        activity.showTestResults(false);
        assertEquals(111, ((HistoryDBItem) list.getItemAtPosition(0)).getDownload());
    }

    /**
     * The long-press dialog must be showing; clickOnItem picks its entry by position.
     */
    private static void longPressAndChoose(View row, int item) {
        assertTrue(row.performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(100);
    }

    @Test
    public void tweetAndFacebookOpenTheBrowserWithTheResult() {
        insert(result(512, 2048, Constants.ConnectionTypes.G3, "Good", 0, 0, null));
        SpeedtestActivity activity = openMainScreen();
        String tweet = ((HistoryDBItem) list(activity).getAdapter().getItem(0)).toTweet();
        // The tweet text joins both speeds and the network type; 2048 kbps reads as 2 Mbps.
        assertEquals("Download 512 kbps, Upload 2 Mbps (3G)", tweet);

        // Each click starts one activity and getNextStartedActivity takes them in that order, so
        // the first intent is the tweet one.
        row(activity, 0).findViewById(R.id.results_tweet).performClick();
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        row(activity, 0).findViewById(R.id.results_facebook).performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertTrue(twitter.getDataString(), twitter.getDataString().startsWith("http://twitter.com/intent/tweet?text="));
        assertTrue(twitter.getDataString().contains(tweet));
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertTrue(facebook.getDataString(), facebook.getDataString().startsWith("http://www.facebook.com/sharer"));
        // Both share links carry the tweet text, the Facebook one as its last parameter, the
        // summary.
        assertTrue(facebook.getDataString().endsWith("&p[summary]=" + tweet));
    }

    /** Whether a popup stands over the pin at this point, read off the drawn map. */
    private static boolean popupShownAbove(MapView map, GeoPoint pin) {
        // Draws the whole map into an ARGB bitmap, so the check looks at pixels that were actually
        // painted.
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        Point at = map.getProjection().toPixels(pin, null);
        int markerHeight = app().getResources().getDrawable(R.drawable.map_pin).getIntrinsicHeight();
        // Samples one point in the popup area: 4 px in from the left edge of a 257 dip wide box
        // centred over the pin, halfway up a 40 dip high box that sits on top of the marker.
        int popupPixel = drawn.getPixel(at.x - Constants.DipCalculator.getDIP(257) / 2 + 4,
                at.y - markerHeight - Constants.DipCalculator.getDIP(40) / 2);
        // A red channel below 128 is taken as the popup drawn there; anything lighter counts as no
        // popup.
        return Color.red(popupPixel) < 128;
    }

    private static void tap(MapView map, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap for the map's overlays to
        // hit-test.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    @Test
    public void theMapShowsTheTenNewestLocatedResultsWithTheChosenOnesPopup() throws Exception {
        // Twelve located results 0.004 degrees apart in y, then one without coordinates, which
        // gets no pin.
        for (int i = 1; i <= 12; i++)
            insert(result(100 * i, 50, 10, "Good", 76.9, 43.2 + i * 0.004, null));
        insert(result(5, 5, 10, "Good", 0, 0, null));
        SpeedtestActivity activity = openMainScreen();
        // Row 0 is the unlocated result and row 1 the twelfth located one, so row 2 is the
        // eleventh, with y 43.2 + 11 × 0.004 = 43.244.
        HistoryDBItem chosen = (HistoryDBItem) list(activity).getAdapter().getItem(2);

        row(activity, 2).findViewById(R.id.results_location).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyMapActivity.class.getName(), opened.getComponent().getClassName());
        // The map activity is built from the very intent the row click started, so it gets
        // whatever the row put into it.
        ActivityController<MyMapActivity> mapController = Robolectric.buildActivity(MyMapActivity.class, opened).setup();
        MyMapActivity mapScreen = mapController.get();
        MapView map = mapScreen.findViewById(R.id.mapview);
        // Polls, idling the looper, until the map holds its single pin overlay.
        waitUntil(() -> map.getOverlays().size() == 1);
        idle(100);

        ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
        // Nine pins to begin with; the reload from the menu later raises the count to 12, one for
        // each located result.
        assertEquals(9, pins.size());
        // GeoPoint takes latitude then longitude as microdegrees, so y goes first and x second.
        GeoPoint chosenPin = new GeoPoint((int) (chosen.getY() * 1E6), (int) (chosen.getX() * 1E6));
        // The tenth located result's pin, one 0.004 step below the chosen one.
        GeoPoint otherPin = new GeoPoint((int) ((43.2 + 10 * 0.004) * 1E6), (int) (76.9 * 1E6));
        // The chosen result's popup is open from the start, and the other pin has none.
        assertTrue(popupShownAbove(map, chosenPin));
        assertFalse(popupShownAbove(map, otherPin));
        Point chosenPoint = map.getProjection().toPixels(chosenPin, null);
        // Tapping the pin whose popup is open leaves the popup showing.
        tap(map, chosenPoint.x, chosenPoint.y);
        assertTrue(popupShownAbove(map, chosenPin));

        Point other = map.getProjection().toPixels(otherPin, null);
        // A tap 5 px above another pin moves the popup to that pin; a tap near the bottom-left
        // corner, away from both pins, closes it.
        tap(map, other.x, other.y - 5);
        assertTrue(popupShownAbove(map, otherPin));
        tap(map, 5, map.getHeight() - 5);
        assertFalse(popupShownAbove(map, otherPin));

        // Pixel gap between the two pins; volume up must double it and volume down bring it back,
        // each within 1 px.
        int spacing = map.getProjection().toPixels(otherPin, null).y - map.getProjection().toPixels(chosenPin, null).y;
        mapScreen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2 * spacing, map.getProjection().toPixels(otherPin, null).y
                - map.getProjection().toPixels(chosenPin, null).y, 1);
        mapScreen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(spacing, map.getProjection().toPixels(otherPin, null).y
                - map.getProjection().toPixels(chosenPin, null).y, 1);

        // Menu item 1 reloads the pins; half a second of real time later the count must still be
        // 9, because the new set is only put in place when the main looper runs.
        shadowOf(mapScreen).clickMenuItem(1);
        Thread.sleep(500);
        assertEquals("pins are set on the main thread", 9, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
        waitUntil(() -> ((ItemizedOverlay<?>) map.getOverlays().get(0)).size() == 12);
        idle(100);
        // After the reload no popup stands over the chosen pin.
        assertFalse(popupShownAbove(map, chosenPin));

        // Recreating the activity, as a rotation does, yields a new MapView; the reload started
        // from the new activity must reach that view and redraw it.
        MapView turned = mapController.recreate().get().findViewById(R.id.mapview);
        waitUntil(() -> turned.getOverlays().size() == 1);
        idle(100);
        // Clearing the flag first makes wasInvalidated report only a redraw caused by the reload.
        shadowOf(turned).clearWasInvalidated();
        shadowOf(mapController.get()).clickMenuItem(1);
        waitUntil(() -> ((ItemizedOverlay<?>) turned.getOverlays().get(0)).size() == 12);
        idle(100);
        assertTrue(shadowOf(turned).wasInvalidated());
    }
}
