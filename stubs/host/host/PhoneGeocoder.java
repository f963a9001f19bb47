/*
 * Stand-in for the phone's geocoding service, which can't be had here: every Geocoder answers a
 * point with the addresses that the phone was given (none until then).
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static List<Address> addresses = new ArrayList<>();

    public static void setAddresses(List<Address> known) {
        addresses = known;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
    }
}
