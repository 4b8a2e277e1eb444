// Stand-in for Google Play services' FusedLocationProviderClient, which needs the Play services
// app, not on this host: hands each request on to the platform LocationManager's GPS provider and
// delivers every location that arrives to the LocationCallback, as a LocationResult, on the given
// looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    // The platform listener standing behind each registered callback.
    private final Map<LocationCallback, LocationListener> listeners =
            Collections.synchronizedMap(new IdentityHashMap<LocationCallback, LocationListener>());

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers the callback with the GPS provider; a callback already registered is replaced.
     * The platform gets the request's fastest interval (at most its interval) as the minimum time
     * and its smallest displacement as the minimum distance between updates. Throws
     * SecurityException, as the platform does, without location permission.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        long minTime = Math.min(request.getInterval(), request.getFastestInterval());
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime,
                request.getSmallestDisplacement(), listener,
                looper != null ? looper : Looper.myLooper());
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
