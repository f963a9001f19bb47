package kz.meltetra.speedometer.crash;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception with the thread and the activity that installed this handler, then
 * hands it on to the handler that was the default before, so the platform still ends the process.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "Speedometer crash";

	private final Activity activity;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public UncaughtExceptionHandler(Activity activity) {
		this.activity = activity;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName() + " of "
				+ activity.getClass().getName() + "\n" + Log.getStackTraceString(ex));
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
