package org.elledor.familystore;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder under Robolectric: an address that starts with a line given to place() is
 * found at its coordinates; any other is not found (set in robolectric.properties).
 */
@Implements(Geocoder.class)
public class ShadowAddressBook {
    private static final Map<String, double[]> places = new HashMap<String, double[]>();

    public static void place(String addressLine, double latitude, double longitude) {
        places.put(addressLine, new double[]{latitude, longitude});
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<Address>();
        for (Map.Entry<String, double[]> place : places.entrySet())
            if (locationName.startsWith(place.getKey())) {
                Address address = new Address(Locale.US);
                address.setLatitude(place.getValue()[0]);
                address.setLongitude(place.getValue()[1]);
                found.add(address);
            }
        listener.onGeocode(found);
    }
}
