/*
 * Checks what starting the app leaves behind: the speed_test.db database at schema version 3 with
 * both its Tests and Statistics tables, an enabled start button over an empty result list, and the
 * app's crash handler installed as the thread default. Further tests upgrade a version-2 database
 * by hand, check that termination trims the stored results, and pass an exception through the
 * crash handler. Each test reads the database file through its own SQLiteDatabase handle beside
 * the app's adapter, and AppTestSupport clears the app's statics after each one.
 */
package kz.meltetra.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kz.meltetra.speedometer.crash.UncaughtExceptionHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    /**
     * Opens the same file the app uses, read-write, through a separate handle, so the assertions
     * see what actually reached the database.
     */
    private static SQLiteDatabase database() {
        return SQLiteDatabase.openDatabase(app().getDatabasePath("speed_test.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Runs a one-value query and returns the first column of the first row; callers pass count(*)
     * or min(...) without GROUP BY, which yield exactly one row, so the result of moveToFirst is
     * not checked.
     */
    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void appStartOpensTheDatabaseAtVersion3AndShowsTheMainScreen() {
        SpeedtestActivity activity = openMainScreen();

        SQLiteDatabase db = database();
        assertEquals(3, db.getVersion());
        assertEquals(2, count(db, "SELECT count(*) FROM sqlite_master WHERE type='table'"
                + " AND name IN ('Tests','Statistics')"));
        assertTrue(((Button) activity.findViewById(R.id.start_button)).isEnabled());
        assertEquals(0, ((ListView) activity.findViewById(R.id.result_list)).getCount());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
    }

    @Test
    public void fromVersion2OnlyStatisticsIsRebuilt() {
        // Closes the app's adapter first, so the init call below opens the altered file afresh and
        // runs the upgrade from version 2.
        MyDataBaseAdapter.close();
        SQLiteDatabase db = database();
        db.execSQL("DROP TABLE Statistics");
        db.execSQL("CREATE TABLE Statistics (_id INTEGER PRIMARY KEY, download INTEGER)");
        ContentValues row = new ContentValues();
        row.put("download", 100);
        db.insert("Statistics", null, row);
        // The same row also goes into Tests; after the upgrade Tests still holds it while
        // Statistics is empty, which shows that only Statistics was rebuilt.
        db.insert("Tests", null, row);
        db.setVersion(2);
        db.close();

        assertTrue(MyDataBaseAdapter.init(app()));

        db = database();
        assertEquals(3, db.getVersion());
        assertEquals(1, count(db, "SELECT count(*) FROM Tests"));
        assertEquals(0, count(db, "SELECT count(*) FROM Statistics"));
        // A new statistics row must get an id above 0, so the rebuilt table accepts the columns
        // the app writes.
        assertTrue(MyDataBaseAdapter.getInstance().insertLineStat(result(100, 50, 10, "", 0, 0, null)) > 0);
    }

    @Test
    public void terminationKeepsTheNewest50ResultsAndClosesTheDatabase() {
        // Downloads run from 1 to 55; keeping the newest 50 drops downloads 1 to 5, so the
        // smallest one left is 6.
        for (int i = 1; i <= 55; i++)
            MyDataBaseAdapter.getInstance().insertLine(result(i, i, 10, "", 0, 0, null));

        app().onTerminate();

        SQLiteDatabase db = database();
        assertEquals(50, count(db, "SELECT count(*) FROM Tests"));
        assertEquals(6, count(db, "SELECT min(download) FROM Tests"));
        // After termination the adapter answers -2 for an insert, which the test takes as a closed
        // database.
        assertEquals(-2, MyDataBaseAdapter.getInstance().insertLine(result(1, 1, 10, "", 0, 0, null)));
    }

    @Test
    public void theCrashHandlerLogsAndHandsTheExceptionOnToTheEarlierHandler() {
        List<Throwable> handedOn = new ArrayList<>();
        // Set before the main screen opens, so the app's handler records this lambda as its
        // previous handler when it is constructed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        openMainScreen();
        RuntimeException crash = new RuntimeException("boom");

        // Calls whatever is now the default, which is the app's handler; it must pass the very
        // same exception object on exactly once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
    }
}
