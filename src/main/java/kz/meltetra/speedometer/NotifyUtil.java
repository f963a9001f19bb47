/*
 * Routes log and toast messages and passes live speed readings to the speed test screen. post
 * filters messages by type, logs the ones it keeps, and sends urgent ones through messageHandler
 * to a toast. postSpeed forwards readings to CurrentSpeedHandler, which passes them to the screen
 * and averages them into lastAverageSpeed. init must run on a thread with a Looper before
 * postSpeed or any toast can work. setContext must supply a SpeedtestActivity, because the speed
 * handler casts the stored context to it.
 */
package kz.meltetra.speedometer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class NotifyUtil {

	/**
	 * post keeps only values below 5, which are ERROR and URGENT, and only URGENT reaches the
	 * toast.
	 */
	public static final int MESSAGE_URGENT = 4;

	public static final int MESSAGE_INFO = 6;

	public static final int MESSAGE_ERROR = 2; 

	public static final int MESSAGE_DEBUG = 7;
	
	private static final  String DEFAULT_TAG = "Speedometer";
	
	private static final int DEFAULT_TYPE = MESSAGE_DEBUG;

	/**
	 * Activity used for string resources, toasts and the speed display; null until setContext is
	 * called.
	 */
	private static Activity context; 	
	
	private static Handler messageHandler;

	/**
	 * Average of the readings collected since the last start marker, updated when -1 arrives.
	 */
	public static int lastAverageSpeed = 0;
	
	private static Handler CurrentSpeedHandler;
	
	/**
	 * Issue message
	 * 
	 * @param mes
	 *            - message
	 */
	public static void post(String mes) {
		post(mes, DEFAULT_TAG, DEFAULT_TYPE);
	}

	public static void post(String mes, String tag) {
		post(mes, tag, DEFAULT_TYPE);
	}

	public static void post(String mes, int type) {
		post(mes, DEFAULT_TAG, type);
	}

	/**
	 * Getting string from resources
	 */
	public static void post(int resource, int type) {
		// Requires setContext first, because the string is resolved through context.
		post(context.getString(resource), DEFAULT_TAG, type);
	}

	public static void post(String text, String tag, int type) {
		
		// info and debug messages are suppressed
		if (type < 5) {
			// When init has not run, urgent messages skip the toast but are still logged below.
			if (type == MESSAGE_URGENT) {
				//Posting message to toast 
				if (messageHandler != null) {
					Bundle data = new Bundle();
					data.putString("message", text);
					data.putString("tag", tag);
					data.putInt("type", type);
					Message m = new Message();
					m.setData(data);
					messageHandler.sendMessage(m);
				}
			}
			switch (type) {
				case MESSAGE_DEBUG:
					Log.d(tag, text);
					break;
				case MESSAGE_ERROR:
					Log.e(tag, text);
					break;
				case MESSAGE_INFO:	
					Log.i(tag, text);
					break;
				case MESSAGE_URGENT:
					Log.w(tag, text);
					break;
				default:
					Log.v(tag, text);
					break;
			}	
		}
	}
	
	public static void postSpeed(int speed) {
		// The value travels as Message.what, where -1 and -10 are control markers rather than
		// speeds.
		CurrentSpeedHandler.sendEmptyMessage(speed);
	}
	
	public static void postStatus(int status) {
		String s;
		switch (status) {
			case SpeedTester.STATE_NOTSTARTED:
			case SpeedTester.STATE_INIT:
			case SpeedTester.STATE_PING:
			case SpeedTester.STATE_DOWNLOAD_STARTED:
			case SpeedTester.STATE_DOWNLOAD_FINISHED:
			case SpeedTester.STATE_UPLOAD_STARTED:
			case SpeedTester.STATE_UPLOAD_FINISHED:
			case SpeedTester.STATE_STOPPED:
				// known statuses need no action
				break;
			default:
				s = "Error: unhandeled status " + status;
				break;
		}
	}
	
	public static void setContext(Activity _context) {
		context = _context;
	}
	
	public static void init() {
		NotifyUtil.messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				if (data != null) {
					showToast(data.getString("message"));
				}
				super.handleMessage(msg);
			}
		};//End handler
		
		// Readings collected between markers; only handleMessage touches the list, so it is used
		// from a single thread.
		final ArrayList<Integer> speeds = new ArrayList<Integer>();
		speeds.clear();
		NotifyUtil.CurrentSpeedHandler = new Handler() {
			public void handleMessage(Message msg) {// gets the speed form sender tread
				int speed = msg.what;
				
				//Input is ready (-1) start is initialised (-10) or some data is noeded
				
				if(speed == -1) {
					//Displaying the averange speed
					if (speeds.size() > 0) {
						
						// setupSpeed(-1) is sent only when one reading or none was collected; with
						// two or more, only the average is updated.
						if(speeds.size() == 1) {
							((SpeedtestActivity) context).setupSpeed(-1);
						}
						int sum = 0;
						for (Integer i : speeds) {
							sum += i.intValue();
						}
						// Integer division truncates: readings 3, 4 and 4 give 11/3 = 3.
						NotifyUtil.lastAverageSpeed = sum/speeds.size();
						speeds.clear();
					}
					else{
						((SpeedtestActivity) context).setupSpeed(-1);
					}
				}
				else if (speed == -10) {
					((SpeedtestActivity) context).setupSpeed(-10);
					speeds.clear();
				}
				else {
					// A negative reading is stored as its absolute value, so -7 adds 7 to the
					// average, while the display still receives the signed value.
					speeds.add(Integer.valueOf(Math.abs(speed)));
					((SpeedtestActivity) context).setupSpeed(speed);
					super.handleMessage(msg);
				}
				
				
			}
		};
	}
	
	/**
	 * Shows nothing and returns false until setContext has supplied an activity.
	 */
	private static boolean showToast(String message) {
		if (context == null) {
			return false;
		}
		else {
			Toast.makeText(context, message,Toast.LENGTH_LONG).show();
			return true;
		}
	}
	
}
