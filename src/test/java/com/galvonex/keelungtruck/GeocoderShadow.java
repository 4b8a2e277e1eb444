package com.galvonex.keelungtruck;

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
 * Geocoder answers for every Geocoder the app makes (Robolectric's keeps them per instance):
 * {@link #here} for any position, {@link #named} by address line. Tests reset both in their @Before.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    static Address here;
    static final Map<String, Address> named = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        return here == null ? new ArrayList<>() : List.of(here);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        return named.containsKey(name) ? List.of(named.get(name)) : new ArrayList<>();
    }

    /** Adds a place the geocoder finds by its address line. */
    static Address place(String line, double lat, double lon) {
        Address a = new Address(Locale.TRADITIONAL_CHINESE);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lon);
        named.put(line, a);
        return a;
    }
}
