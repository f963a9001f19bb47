/*
 * Keeps one SQLite database with two tables, test history and statistics rows, behind a lazily
 * created singleton. init must run first: it opens the file and runs migrate, which builds missing
 * tables by schema version inside a transaction. Every write sets the shared static wasChanged
 * flag, which makes getHistory reload a cached cursor over all test rows; getHistorySize and the
 * getHistoryArray methods read that cache, listing rows from the cursor's last row backward,
 * capped at DB_ITEMS_LIMIT. close trims history to the newest DB_ITEMS_LIMIT tests, releases the
 * cached cursor and closes the database.
 */
package kz.meltetra.speedometer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class MyDataBaseAdapter {

	private static final String	TAG	= "DataBaseAdapter";

	/**
	 * Number of test rows kept by cleanExtraHistory and the largest list getHistoryArray builds.
	 */
	private static int DB_ITEMS_LIMIT = 50;
	
	/**
	 * Starts true so the first read loads the cursor; set by writes to either table and cleared
	 * only in getHistory.
	 */
	private static Boolean wasChanged = true;
	/**
	 * Row count of the cached cursor, current only after getHistory has run since the last write.
	 */
	private static int historySize = 0;

	// a table holding the test history
	private static final String TABLE_TESTS = "Tests";		
	// a table used to save collected data for statistics
	private static final String TABLE_STAT = "Statistics";		


	private SQLiteDatabase myDatabase = null;

	private SQLiteStatement myInsertStatement = null;

	private SQLiteStatement myInsertStatementStat = null;

	private static ArrayList<HistoryDBItem> allHistoryArray = null;
	private static Cursor allHistoryCursor = null;

	private static MyDataBaseAdapter instance = null;

	private MyDataBaseAdapter() {
		myDatabase = null;
	}

	public static MyDataBaseAdapter getInstance() {
		if (instance == null)
			instance = new MyDataBaseAdapter();
		return instance;
	}

	/**
	 * Returns false and prints the stack if opening or migrating throws; when migrate is what
	 * threw, myDatabase is already assigned but its schema is not set up.
	 */
	public static boolean init(Context context) {
		boolean result = false;
		try {
			getInstance().myDatabase = context.openOrCreateDatabase(
					DATABASE_NAME, Context.MODE_PRIVATE, null);
			instance.migrate();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Does nothing and returns false when no database was opened; trimming runs before the close
	 * so at most DB_ITEMS_LIMIT tests survive.
	 */
	public static boolean close() {
		boolean result = false;
		NotifyUtil.post("DataBase closing", TAG, NotifyUtil.MESSAGE_DEBUG);
		if (getInstance().myDatabase != null) {
			cleanExtraHistory();
			if (allHistoryCursor != null) {
				allHistoryCursor.deactivate();
				allHistoryCursor.close();
				allHistoryCursor = null;
			}
			instance.myDatabase.close();
			result = true;
		}
		return result;
	}

	private static final String DATABASE_NAME = "speed_test.db";
	private static final int DATABASE_VERSION = 3; 

	static public boolean cleanExtraHistory() {
		boolean result = true;
		try {
			// The inner query keeps the newest DB_ITEMS_LIMIT rows by test_id and min picks the
			// oldest of them: with ids 1 to 70 and a limit of 50 it yields 21, and the delete
			// removes ids 1 to 20. On an empty table min yields a single NULL row, so last_id is
			// null.
			Cursor myCursor = getInstance().myDatabase.rawQuery(
					"SELECT min(test_id) FROM ( SELECT * FROM " + TABLE_TESTS
							+ " ORDER BY test_id DESC LIMIT " + DB_ITEMS_LIMIT + ")", null);

			if (myCursor.moveToFirst()) {
				String last_id = myCursor.getString(0);
				myCursor.close();
				getInstance().myDatabase.delete(TABLE_TESTS, "test_id<?", new String[] { last_id });
				// Set even when nothing was deleted, so the next read reloads the cursor.
				wasChanged = true;
				NotifyUtil.post("extra history cleaned", TAG, NotifyUtil.MESSAGE_INFO);
			} else {
				NotifyUtil.post("Cannot clean extra history", NotifyUtil.MESSAGE_ERROR);
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public long insertLine(HistoryDBItem hi) {
		// Returns -3 for a null item, -2 when compiling, binding or inserting throws, otherwise
		// the new row id. The statement is compiled once and reused, each call overwriting all
		// eight bindings; wasChanged is set before executing, so a failed insert still forces a
		// reload.
		if (hi == null)
			return -3;

		NotifyUtil.post("Inserting into DB: " + hi.toString(), TAG, NotifyUtil.MESSAGE_DEBUG);
		try {
			if (myInsertStatement == null) {
				myInsertStatement = myDatabase.compileStatement("INSERT INTO "
						+ TABLE_TESTS
						+ " (download,upload,connection_type,notes,date,x,y,location)"
						+ " VALUES (?,?,?,?,?,?,?,?)");
			}
			myInsertStatement.bindLong(1, hi.getDownload());
			myInsertStatement.bindLong(2, hi.getUpload());
			myInsertStatement.bindLong(3, hi.getConnection_type());
			bindString(myInsertStatement, 4, hi.getNotes());
			bindString(myInsertStatement, 5, hi.getFullDate());
			myInsertStatement.bindDouble(6, hi.getX());
			myInsertStatement.bindDouble(7, hi.getY());
			bindString(myInsertStatement, 8, hi.getLocation());

			wasChanged = true;
			return myInsertStatement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}

	
	public boolean removeLine(long lineID) throws Throwable {
		// Returns true whether or not a row had this id.
		myDatabase.delete(TABLE_TESTS, "test_id=?", new String[] {Long.toString(lineID)});
		wasChanged = true;
		return true;
	}

	
	public boolean removeAll() throws Throwable {
		myDatabase.delete(TABLE_TESTS, null, null);
		wasChanged = true;
		return true;
	}

	
	public HistoryDBItem getLine(long id) {
		HistoryDBItem answer = null;
		Cursor cursor = null;
		try {
			// Uses the same column order as getHistory so HistoryDBItem reads both cursors alike;
			// yields null when no row matches or the query throws, and the cursor is closed either
			// way.
			cursor = myDatabase.rawQuery(
					"SELECT test_id,download,upload,connection_type,notes,date,x,y,location FROM "
							+ TABLE_TESTS + " WHERE test_id = " + id, null);

			if (cursor.moveToNext()) {
				answer = new HistoryDBItem(cursor);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return answer;
	}

	
	static private Cursor getHistory() {
		synchronized (wasChanged) {
			// The query has no ORDER BY; both array builders take the cursor's last row as newest
			// and walk backward from it.
			if (wasChanged || allHistoryCursor == null) {
				if (allHistoryCursor != null)
					allHistoryCursor.close();
				try {
					NotifyUtil.post("allHistoryCursor creating", TAG, NotifyUtil.MESSAGE_INFO);
					allHistoryCursor = getInstance().myDatabase.rawQuery(
							"SELECT test_id,download,upload,connection_type,notes,date,x,y,location FROM "
									+ TABLE_TESTS, null);
					historySize = allHistoryCursor.getCount();
					// The cached array was read from the old cursor, so it is rebuilt too.
					allHistoryArray = null;

				} catch (Exception ex) {
					// failures are ignored; the previous size is kept
				}
				// Cleared even if the reload threw, so the next call returns the cursor as it
				// stands without retrying.
				wasChanged = false;
			}
			return allHistoryCursor;
		}
	}

	
	static public int getHistorySize() {
		// Reloads only when flagged; otherwise returns the count from the last reload.
		if (wasChanged)
			getHistory();
		return historySize;
	}

	
	static public ArrayList<HistoryDBItem> getHistoryArray() {
		ArrayList<HistoryDBItem> answer = null;
		try {
			// Returns the shared cached list itself, or null if anything before the assignment
			// throws.
			Cursor cursor = getHistory();
			int historySize = getHistorySize();
			// The cached array is rebuilt when the cursor was reloaded or its size differs from the
			// row count. If the table holds more than DB_ITEMS_LIMIT rows, the array is capped and
			// its size never matches, so it is rebuilt on every call.
			if (allHistoryArray == null
					|| allHistoryArray.size() != historySize) {
				NotifyUtil.post("allHistoryArray creating", TAG, NotifyUtil.MESSAGE_INFO);
				// answer size is the minimum of DB_ITEMS_LIMIT and cursor
				// length
				int answerSize = Math.min(getHistorySize(), DB_ITEMS_LIMIT);
				allHistoryArray = new ArrayList<HistoryDBItem>(answerSize);

				// browse entries from the end of DB cursor and add till the
				// answer array is full
				if (cursor.moveToLast()) {
					HistoryDBItem firstItem = new HistoryDBItem(cursor);
					allHistoryArray.add(firstItem);
					while (cursor.moveToPrevious() && --answerSize > 0) {
						try {
							HistoryDBItem nextItem = new HistoryDBItem(cursor);
							allHistoryArray.add(nextItem);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			answer = allHistoryArray;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return answer;
	}

	
	static public ArrayList<HistoryDBItem> getHistoryArray(int number) {

		ArrayList<HistoryDBItem> answer = null;
		// A count outside 1 to DB_ITEMS_LIMIT falls back to the full capped list.
		if (number < 1 || number > DB_ITEMS_LIMIT)
			return getHistoryArray();

		try {
			Cursor cursor = getHistory();
			int historySize = getHistorySize();

			answer = new ArrayList<HistoryDBItem>(number);
			// A prefix of the cached array is copied only when the cache matches the row count;
			// otherwise rows are read straight from the cursor without updating the cache.
			if (allHistoryArray != null
					&& allHistoryArray.size() == historySize) {
				for (int i = 0; i < Math.min(number, allHistoryArray.size()); i++)
					answer.add(allHistoryArray.get(i));
			} else {
				// browse entries from the end of DB cursor and add till the
				// answer array is full
				if (cursor.moveToLast()) {
					HistoryDBItem lastitem = new HistoryDBItem(cursor);
					answer.add(lastitem);
					// Counts only items that were added, so a failed read does not shrink the
					// result: asking for 5 with 2 rows returns 2 when moveToPrevious runs out.
					int i = 1;
					// only successfully read entries are counted
					while (cursor.moveToPrevious() && i < number)
						try {
							HistoryDBItem nextItem = new HistoryDBItem(cursor);
							answer.add(nextItem);
							i++;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the whole cached array is returned instead, which may be null or longer
			// than number.
			answer = allHistoryArray;
		}
		return answer;
	}

	
	static public void logHisotry(int num) {
		// Logs up to num items; a num outside the accepted range logs the whole cached list.
		ArrayList<HistoryDBItem> allHistoryArray = getHistoryArray(num);
		if (allHistoryArray == null)
			NotifyUtil.post("DataBase returns null", NotifyUtil.MESSAGE_ERROR);
		else {
			NotifyUtil.post("DataBase contains " + getHistorySize()
					+ " entries:", TAG, NotifyUtil.MESSAGE_DEBUG);
			for (HistoryDBItem line : allHistoryArray)
				NotifyUtil.post("History " + line.getID() + " = "
						+ line.toString(), TAG, NotifyUtil.MESSAGE_DEBUG);
		}
	}

	// *******************************************
	// adaptor functions for table Statistics

	public long insertLineStat(HistoryDBItem hi) {
		// Same return codes as insertLine. Binding the twenty placeholders is left to
		// buildStatisticsQuery, and the statement it returns replaces the cached one; wasChanged
		// is set although Tests is untouched, so history reloads too.
		if (hi == null)
			return -3;

		NotifyUtil.post("Inserting Statistics into DB: " + hi.toString(), TAG, NotifyUtil.MESSAGE_DEBUG);
		try {
			if (myInsertStatementStat == null) {
				myInsertStatementStat = myDatabase.compileStatement("INSERT INTO "
						+ TABLE_STAT + " ("
						+ "download,upload,connection_type,x,y,location,"
						+ "download_data, upload_data,connect_time,download_time,upload_time,"
						+ "msisdn,imei,cell_id,lac,dB, model, os, mccmnc, sign"
						+ ")VALUES (?,?,?,?,?,?, " + "?,?,?,?,?, " + "?,?,?,?,?,?,?,?, " + "?)");

			}

			myInsertStatementStat = hi.buildStatisticsQuery(myInsertStatementStat);
			wasChanged = true;
			return myInsertStatementStat.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}

	
	public Cursor getLineStat(long id) {
		Cursor cursor = null;
		try {
			// Returns an open cursor the caller must close, or null if the query threw.
			cursor = myDatabase.rawQuery("SELECT * FROM " + TABLE_STAT + " WHERE _id = " + id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	
	public Cursor getAllStat() {
		Cursor cursor = null;
		try {
			cursor = myDatabase.rawQuery("SELECT * FROM " + TABLE_STAT, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	
	public int getAllStatSize() {
		// getAllStat returns null when its query throws, and getCount is then called on null.
		Cursor cursor = getAllStat();
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	
	public int removeStatLine(int id) {
		// Returns the remaining statistics row count after deleting a row, or -2 when no row had
		// this id.
		boolean result = (myDatabase.delete(TABLE_STAT, "_id = " + id, null) > 0);
		return result ? getAllStatSize() : -2;
	}

	private static void bindString(SQLiteStatement statement, int i,
			String value) {
		// An empty string and null are both stored as SQL NULL.
		if (value == null || value.equals(""))
			statement.bindNull(i);
		else {
			statement.bindString(i, value);
		}
	}

	/**
	 * ********************************
	 * Migrations
	 */

	private boolean migrate() {
		// Version 0 means a new file. The switch has no breaks, so version 0 creates Tests and
		// then Statistics, while versions 1 and 2 only rebuild Statistics; any other version just
		// gets stamped with DATABASE_VERSION. Everything runs in one transaction, so a failing
		// CREATE leaves the stored version unchanged.
		int version = myDatabase.getVersion();

		if (version != DATABASE_VERSION)
			executeAsATransaction(new Runnable() {

				@Override
				public void run() {
					switch (version) {
						case 0:
							createTestTable();
						case 1:
						case 2:
							createStatisticsTable();

					}

					myDatabase.setVersion(DATABASE_VERSION);
				}
			});

		return true;
	}


	/**
	 * The transaction is marked successful only if the action returns normally; endTransaction
	 * then commits, otherwise it rolls back and the exception reaches init. Returns true whenever
	 * it returns.
	 */
	private boolean executeAsATransaction(Runnable action) {
		boolean result = true;
		myDatabase.beginTransaction();
		try {
			action.run();
			myDatabase.setTransactionSuccessful();
		} finally {
			myDatabase.endTransaction();
		}
		return result;
	}

	private void createTestTable() {
		// test_id INTEGER PRIMARY KEY aliases the rowid, so the id executeInsert returns is the
		// test_id and a new row gets an id above the current largest, the ordering
		// cleanExtraHistory relies on.
		myDatabase
				.execSQL("CREATE TABLE " + TABLE_TESTS + " ("
						+ "test_id INTEGER PRIMARY KEY,"
						+ "download INTEGER,"
						+ "upload INTEGER,"
						+ "connection_type INTEGER,"
						+ "notes TEXT,"
						+ "date TEXT,"
						+ "x DOUBLE,"
						+ "y DOUBLE,"
						+ "location TEXT" +
						")");
	}

	private void createStatisticsTable() {
		// Dropping first means upgrading from version 1 or 2 discards any stored statistics rows.
		myDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_STAT);
		myDatabase.execSQL("CREATE TABLE " + TABLE_STAT + " ("
				+"_id INTEGER PRIMARY KEY,"
						+ "download INTEGER,"
						+ "upload INTEGER,"
						+ "connection_type INTEGER,"
						+ "x DOUBLE,"
						+ "y DOUBLE,"
						+ "location TEXT,"
						+ "download_data INTEGER,"
						+ "upload_data INTEGER,"
						+ "connect_time INTEGER,"
						+ "download_time INTEGER,"
						+ "upload_time INTEGER,"
						+ "msisdn TEXT,"
						+ "imei TEXT,"
						+ "cell_id TEXT,"
						+ "lac TEXT,"
						+ "dB TEXT,"
						+ "model TEXT,"
						+ "os TEXT,"
						+ "mccmnc TEXT,"
						+ "sign TEXT "
						+")");
	}

}
