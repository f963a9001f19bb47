package kz.meltetra.speedometer;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Finds the phone's location on the calling thread, which must have prepared a Looper: the first
 * fix of an enabled provider, or after Constants.LOCATION_TIMEOUT the newest last-known location.
 * The result and its address are handed to LocationResult.gotLocation once.
 */
public class MyLocation {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private Context context;
	private LocationManager locationManager;
	private LocationResult locationResult;
	private Handler timeoutHandler;
	private boolean done;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location, String address);
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			finish(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final Runnable lastKnownLocation = new Runnable() {
		public void run() {
			Location newest = null;
			for (String provider : PROVIDERS) {
				if (!locationManager.isProviderEnabled(provider))
					continue;
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime()))
					newest = location;
			}
			finish(newest);
		}
	};

	/**
	 * Returns false at once when no provider is enabled; otherwise runs the looper until a location
	 * (or none) has been handed on, and returns true.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		this.context = context;
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean anyEnabled = false;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.myLooper());
				anyEnabled = true;
			}
		}
		if (!anyEnabled)
			return false;

		timeoutHandler = new Handler();
		timeoutHandler.postDelayed(lastKnownLocation, Constants.LOCATION_TIMEOUT);
		Looper.loop();
		return true;
	}

	private void finish(Location location) {
		if (done)
			return;
		done = true;
		locationManager.removeUpdates(listener);
		timeoutHandler.removeCallbacks(lastKnownLocation);
		locationResult.gotLocation(location, location == null ? null : getAddress(location));
		Looper.myLooper().quit();
	}

	private String getAddress(Location location) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty())
				return null;
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0)
					text.append(", ");
				text.append(address.getAddressLine(i));
			}
			return text.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
