/*
 * Holds app-wide settings, server endpoints, connection type codes and dp-to-pixel conversion.
 * LANGUAGE, BUFFER_SIZE and PING are mutable statics that other code can change at runtime, while
 * the rest are fixed. DipCalculator stores its context statically in the constructor, and getDIP
 * reads it and passes the arithmetic to DipToPixels.
 */
package kz.meltetra.speedometer;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class Constants {
	
	public static String LANGUAGE = "en";
	public static int BUFFER_SIZE = 1024;
    public static int PING = 0;
	public final static int PING_REQUESTS_COUNT = 3;
	public final static int CONNECTION_TIMEOUT = 5 * 1000; // 5sec
	public final static int LOCATION_TIMEOUT = 10 * 1000; // 10sec
	public final static int STATICTICS_SEND_THRESHOLD = 20;
    public final static int NOADS_OPERATOR_CODE = 40102;
    public final static int PINS_ON_MAP = 10;
    public final static int TEST_TIMEOUT = 5;
    public final static int UPDATE_SPEED_PERIOD = 500;
	public final static boolean EMULATOR = false;
	public final static boolean LOGGING = false;
	static class DipCalculator{
		static Context context;
		public DipCalculator(Context c){
			context = c;
		}
		/**
		 * Throws NullPointerException if no DipCalculator has been constructed yet, since context
		 * is still null.
		 */
		public static int getDIP(int pixels){
			return DipToPixels.calucatePixels(pixels, context.getResources());
		}
	}


    public interface URLS {
        public final static String server = "http://speedtest.example";
        public final static String PING = server + "/p.gif";
        public final static String UPLOAD = server + "/post.pl";
        public final static String HUGE = server + "/b/100m.bin";
        /**
         * Meant to be followed by a speed value, then NOTES_LANGUAGE and a language code.
         */
        public final static String NOTES = server + "/pmport/speed.php?speed=";
        public final static String NOTES_LANGUAGE = "&lng=";
        public final static String STATISTICS = server +  "/pmport/statistic.php";
    }


	public static class ConnectionTypes{
		public final static int EDGE = 2;
		public final static int GPRS = 1;
		public final static int WIFI = 10;
        public final static int G3 = 3;
        public final static int NONE = -1;
		public final static int UNDEFINED = 20;
		/**
		 * Only EDGE, GPRS, WiFi and 3G have names. NONE, UNDEFINED and any other code return an
		 * empty string, and the long is cast to int before the switch.
		 */
		public static String getName(long x){
			String result = "";
			switch((int)x){
				case EDGE : result = "EDGE"; return result;
				case GPRS : result = "GPRS"; return result;
				case  WIFI: result = "WiFi"; return result;
                case G3 : result = "3G"; return result;
			}
			return result;
		}
	}
	public static final class DipToPixels{
	    private static Resources mResources = null;

	    /**
	     * Converts dp to pixels with the given resources' display metrics, rounded to the nearest
	     * pixel, so 10 dp at density 1.5 gives 15. mResources keeps only the first Resources
	     * passed, but the conversion always uses res.
	     */
	    public static int calucatePixels(int dip, Resources res){
	        if(mResources == null){
	        	mResources = res;
	        }

	        int pixels = Math.round(TypedValue.applyDimension(
	                TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics()));

	        return pixels;
	    }
	}
}
