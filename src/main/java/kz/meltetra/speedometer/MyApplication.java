/*
 * Opens the app-wide database when the process starts and closes it in onTerminate, logging
 * whether each step succeeded; the database is opened before super.onCreate runs.
 */
package kz.meltetra.speedometer;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		boolean databaseStatus = MyDataBaseAdapter.init(this.getApplicationContext());
		NotifyUtil.post("DataBase was "+(databaseStatus?"":"not ")+"opened", NotifyUtil.MESSAGE_INFO);
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		boolean databaseStatus = MyDataBaseAdapter.close();
		NotifyUtil.post("DataBase was "+(databaseStatus?"":"not ")+"closed", NotifyUtil.MESSAGE_INFO);
		super.onTerminate();
	}
}
