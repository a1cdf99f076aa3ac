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
 * found at its coordinates, and a point within 50 km of a place is found in that place's state;
 * anything else is not found (set in robolectric.properties).
 */
@Implements(Geocoder.class)
public class ShadowAddressBook {
    private static final Map<String, Address> places = new HashMap<String, Address>();

    public static void place(String addressLine, double latitude, double longitude, String state) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAdminArea(state);
        places.put(addressLine, address);
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<Address>();
        float[] metres = new float[1];
        for (Address place : places.values()) {
            android.location.Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
            if (metres[0] < 50000 && found.isEmpty()) found.add(place);
        }
        listener.onGeocode(found);
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<Address>();
        for (Map.Entry<String, Address> place : places.entrySet())
            if (locationName.startsWith(place.getKey())) found.add(place.getValue());
        listener.onGeocode(found);
    }
}
